/*
 * Serves dynamic preference rows to another component through the ContentProvider interface. Its
 * column names come by reflection from an extension class in a static block, and if that lookup
 * fails, query returns null and update changes nothing. A query builds a one-row cursor for the
 * key taken from the last URI segment. Its enabled, visible and text columns are derived from
 * whether the screen lock is secure and whether device policy allows trusted devices. An update
 * stores the value column under the same key in preferences named after the authority, then
 * notifies observers.
 */
package com.motorola.deviceauthenticator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.deviceauthenticator.reflect.LockPatternUtils;

public class AuthDynamicPrefsProvider extends ContentProvider {
    /**
     * These hold column names read from the extension class, and stay null if the class or field
     * cannot be found.
     */
    private static final String sColumnValueField;
    private static final String sColumnEnabledField;
    private static final String sColumnVisibleField;
    private static final String sPreferenceTypeField;
    private static final boolean sInitialized;

    private LockPatternUtils mLockPatternUtils;

    static {
        // Any Throwable, including a missing class, leaves sInitialized false. Fields read before
        // the failure keep their values, so callers must test isInitialized rather than the
        // fields.
        boolean isInitialized = false;
        String columnValue = null;
        String columnEnabled = null;
        String columnVisible = null;
        String preferenceType = null;

        try {
            final Class<?> clsDynamicPrefProvider = Class.forName("com.motorola.extensions.DynamicPreferenceDataProvider");
            columnValue = (String)clsDynamicPrefProvider.getField("COLUMN_VALUE").get(null);
            columnEnabled = (String)clsDynamicPrefProvider.getField("COLUMN_ENABLED").get(null);
            columnVisible = (String)clsDynamicPrefProvider.getField("COLUMN_VISIBLE").get(null);
            preferenceType = (String)clsDynamicPrefProvider.getField("PREFERENCE").get(null);

            isInitialized = true;

        } catch (Throwable t) {
            Log.e("AuthDynamicPfsPvdr", "throwable error " + t.toString());
        }

        sColumnValueField = columnValue;
        sColumnEnabledField = columnEnabled;
        sColumnVisibleField = columnVisible;
        sPreferenceTypeField = preferenceType;
        sInitialized = isInitialized;
    }

    /**
     * Logs a warning on every call while initialization has failed, then returns the flag.
     */
    public static boolean isInitialized() {
        if (!sInitialized) {
            Log.w("AuthDynamicPfsPvdr", "No access. Initialization Error");
        }

        return sInitialized;
    }

    @Override
    public boolean onCreate() {
        // Created once per provider. isVisible, isEnabled and getString all depend on it, so it
        // must exist before any query.
        mLockPatternUtils = new LockPatternUtils(getContext());
        return true;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(
        final Uri uri,
        final ContentValues values,
        final String selection,
        final String[] selectionArgs
    ) {
        int updatedRows = 0;
        // For example, a URI ending in "/connected_device_lock_mode_secure" gives the key
        // "connected_device_lock_mode_secure".
        String key = uri.getLastPathSegment();

        if ((values != null) && (values.size() != 0) && isInitialized()) {

            // Only the value column is written; any other entries in values are ignored. The
            // result is 1 only when putString succeeds.
            if (values.containsKey(sColumnValueField)) {
                if (putString(key, values.getAsString(sColumnValueField))) {
                    updatedRows = 1;
                }
            }

            // Observers are notified only after a write, so a no-op update triggers no requery.
            if (updatedRows > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return updatedRows;
    }

    @Override
    public final Cursor query(
        final Uri uri,
        final String[] projection,
        final String selection,
        final String[] selectionArgs,
        final String sortOrder
    ) {
        MatrixCursor mc = null;
        String key = null;

        // The caller gets a null cursor, not an empty one, when the column names are unknown.
        if (!isInitialized()) {
            mc = null;
        } else {
            mc = new MatrixCursor(
                    new String[] {
                        sColumnEnabledField,
                        sColumnVisibleField,
                        sColumnValueField
                    }
                );
            key = uri.getLastPathSegment();

            // Booleans are stored as 1 or 0 in the same column order as the cursor header:
            // enabled, visible, value.
            Object[] values = new Object[] {
                isEnabled(key) ? 1 : 0,
                isVisible(key) ? 1 : 0,
                getString(key)
            };

            mc.addRow(values);
        }

        return mc;
    }

    protected String getAuthority() {
        return "com.motorola.deviceauthenticator.dynamicprefprovider";
    }

    protected boolean isVisible(final String key) {
        boolean visible = false;

        // The two keys are opposites, so at most one row is visible: the unsecure key when the
        // lock is not secure, the secure key when it is. Any other key is never visible.
        if ("connected_device_lock_mode_unsecure".equals(key)) {
            visible = !mLockPatternUtils.isSecure();
        } else if ("connected_device_lock_mode_secure".equals(key)) {
            visible = mLockPatternUtils.isSecure();
        }

        return visible;
    }

    protected boolean isEnabled(final String key) {
        // This ignores the key. A row is enabled only when the lock is secure and policy allows
        // trusted devices.
        return mLockPatternUtils.isSecure() && DevicePolicyChecker.trustedDevicesAllowed(getContext());
    }

    protected String getString(final String key) {
        boolean allowedByPolicy = DevicePolicyChecker.trustedDevicesAllowed(getContext());

        // Secure and allowed gives the select text, and secure but disallowed gives the policy
        // text. An insecure lock always gives the disabled text, whatever the policy says.
        if (mLockPatternUtils.isSecure()) {
           return allowedByPolicy ? getContext().getResources().getString(R.string.connected_device_select) :
                   getContext().getResources().getString(R.string.dissallowed_by_policy);
        } else {
           return getContext().getResources().getString(R.string.connected_device_disabled);
        }
    }

    /**
     * Returns false only when there is no preferences file, that is, when getAuthority is empty.
     */
    protected boolean putString(final String key, final String value) {
        boolean added = false;
        SharedPreferences prefs = getSharedPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
            added = true;
        }

        return added;
    }

    private SharedPreferences getSharedPreferences() {
        String authority = getAuthority();
        // The preferences file is named after the authority string, so a subclass overriding
        // getAuthority writes to a different file.
        return TextUtils.isEmpty(authority) ? null :
            getContext().getSharedPreferences(authority, Context.MODE_PRIVATE);
    }
}
