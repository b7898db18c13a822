/*
 * Stand-in for the platform's lock settings helper, in the form that the app was written for
 * (reached by reflect/LockPatternUtils). Answers from the host's state: isSecure() from
 * KeyguardManager, getPowerButtonInstantlyLocks() from a secure setting that is on unless set off.
 * Loaded in place of android-all's class by host/LockPatternUtilsClassLoader.
 */
package com.android.internal.widget;

import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;

/**
 * Answers only for the current user: isSecure and getPowerButtonInstantlyLocks take no user id,
 * unlike the platform class's versions.
 */
public class LockPatternUtils {
    public static final String POWER_BUTTON_INSTANTLY_LOCKS = "lockscreen.power_button_instantly_locks";

    private final Context mContext;

    // Must not reach KeyguardManager: its own constructor builds one of these.
    public LockPatternUtils(Context context) {
        mContext = context;
    }

    public boolean isSecure() {
        return mContext.getSystemService(KeyguardManager.class).isDeviceSecure();
    }

    public boolean getPowerButtonInstantlyLocks() {
        return Settings.Secure.getInt(mContext.getContentResolver(), POWER_BUTTON_INSTANTLY_LOCKS, 1) != 0;
    }
}
