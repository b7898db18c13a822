/*
 * Queries the app's settings content provider as the settings app would. It checks the enabled,
 * visible and value columns of the secure and insecure lock-mode entries against the lock state
 * and the admin policy. entry flattens one row into a string such as "1 0 text". An update with a
 * value must store it in the provider's own preferences file and notify the entry URI; an update
 * without one changes nothing.
 */
package com.motorola.deviceauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;

public class SettingsEntriesTest extends PhoneTest {
    private static final String AUTHORITY = "content://com.motorola.deviceauthenticator.dynamicprefprovider/";
    private static final String SECURE = "connected_device_lock_mode_secure";
    private static final String UNSECURE = "connected_device_lock_mode_unsecure";

    /** enabled, visible and the summary, as the settings app reads them. */
    private String entry(String key) {
        // Reads only the first row; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(Uri.parse(AUTHORITY + key), null, null, null, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow("enabled")) + " " + c.getInt(c.getColumnIndexOrThrow("visible"))
                    + " " + c.getString(c.getColumnIndexOrThrow("value"));
        }
    }

    @Test
    public void entriesFollowTheLockAndStoreUpdates() {
        // With a secure lock and no policy, both entries are enabled, but only the secure one is
        // visible.
        assertEquals("1 1 " + app.getString(R.string.connected_device_select), entry(SECURE));
        assertEquals("1 0 " + app.getString(R.string.connected_device_select), entry(UNSECURE));

        ContentValues values = new ContentValues();
        values.put("value", "1");
        Uri uri = Uri.parse(AUTHORITY + SECURE);
        // The update reports 1 row and writes the value as a string under the entry key.
        assertEquals(1, app.getContentResolver().update(uri, values, null, null));
        assertEquals("1", app.getSharedPreferences(
                "com.motorola.deviceauthenticator.dynamicprefprovider", Context.MODE_PRIVATE).getString(SECURE, null));
        assertEquals(uri, shadowOf(app.getContentResolver()).getNotifiedUris().get(0).uri);
    }

    @Test
    public void insecureLockPolicyAndUpdateWithoutValue() {
        setPolicy(true);
        // A forbidding policy disables the secure entry and shows the policy text. An insecure
        // lock then hides that entry and makes the insecure one visible, both of them disabled.
        assertEquals("0 1 " + app.getString(R.string.dissallowed_by_policy), entry(SECURE));
        setSecure(false);
        assertEquals("0 0 " + app.getString(R.string.connected_device_disabled), entry(SECURE));
        assertEquals("0 1 " + app.getString(R.string.connected_device_disabled), entry(UNSECURE));

        ContentValues values = new ContentValues();
        values.put("enabled", 1);
        // Without a value column the update returns 0, stores nothing and sends no change
        // notification.
        assertEquals(0, app.getContentResolver().update(Uri.parse(AUTHORITY + SECURE), values, null, null));
        assertFalse(app.getSharedPreferences(
                "com.motorola.deviceauthenticator.dynamicprefprovider", Context.MODE_PRIVATE).contains(SECURE));
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().isEmpty());
    }
}
