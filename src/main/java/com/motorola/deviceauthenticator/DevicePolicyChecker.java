/*
 * Decides from device policy whether trusted devices may be used; a null context or a missing
 * policy service gives false.
 */
package com.motorola.deviceauthenticator;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.util.Log;

public class DevicePolicyChecker {
    private static final String TAG = DevicePolicyChecker.class.getSimpleName();

    public static boolean trustedDevicesAllowed(Context ctx) {
        boolean allowed = false;

        if (ctx != null) {
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                Log.e(TAG,"Unable to get device policy manager");
            } else if (dpm.getMaximumTimeToLock(null) == 0){
                if (Constants.DEBUG) Log.d(TAG,"Allowed due to no timeout in policy");
                allowed = true;
            } else {
                int features = dpm.getKeyguardDisabledFeatures(null);
                // If a timeout is set, access is still allowed unless the keyguard-widgets-all bit
                // is set in the disabled-features mask.
                if ((features & DevicePolicyManager.KEYGUARD_DISABLE_WIDGETS_ALL) == 0) {
                    if (Constants.DEBUG) Log.d(TAG,"Allowed due to keyguard features allowed");
                    allowed = true;
                } else {
                    if (Constants.DEBUG) Log.d(TAG,"Not allowed by policy");
                }
            }
        }
        return allowed;
    }
}
