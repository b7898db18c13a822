/*
 * On each broadcast it checks the policy again and, if trusted devices are no longer allowed,
 * cancels notification id 1.
 */
package com.motorola.deviceauthenticator;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PolicyChangeReceiver extends BroadcastReceiver {
    private static final String TAG = PolicyChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
       // Any broadcast delivered here triggers the check; the intent's action is not examined.
       if (DevicePolicyChecker.trustedDevicesAllowed(context)) {
            if (Constants.DEBUG) Log.d(TAG,"Still allowed by policy");
        } else {
            // Trusted devices are no longer allowed by policy; dismiss the pairing notification.
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (Constants.DEBUG) Log.d(TAG,"Dismiss any BT pair notifications");
                notificationManager.cancel(1);
            }
        }
    }
}
