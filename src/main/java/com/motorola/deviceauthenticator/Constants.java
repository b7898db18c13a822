/*
 * Holds the DEBUG flag, which is true on every build type except user and gates debug logging.
 */
package com.motorola.deviceauthenticator;

import android.os.Build;

public class Constants {
    public static final boolean DEBUG = !"user".equals(Build.TYPE);
}
