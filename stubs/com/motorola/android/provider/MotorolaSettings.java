/*
 * Stand-in for the platform's settings store (reached by reflect/MotorolaSettings). Keeps the
 * values in Settings.Secure through the given resolver; an array is one comma-joined string.
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

public class MotorolaSettings {
    public static int getInt(ContentResolver resolver, String name, int def) {
        return Settings.Secure.getInt(resolver, name, def);
    }

    public static boolean putInt(ContentResolver resolver, String name, int value) {
        return Settings.Secure.putInt(resolver, name, value);
    }

    public static String[] getStringArray(ContentResolver resolver, String name) {
        String value = Settings.Secure.getString(resolver, name);
        return value == null ? null : TextUtils.split(value, ",");
    }

    public static boolean putStringArray(ContentResolver resolver, String name, String[] values) {
        return Settings.Secure.putString(resolver, name, values == null ? null : TextUtils.join(",", values));
    }
}
