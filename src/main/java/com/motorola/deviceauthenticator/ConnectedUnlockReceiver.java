/*
 * Forwards trusted-state change broadcasts to TrustedDeviceService. It drops everything when a
 * required feature is missing and ignores null intents or any other action, then starts the
 * service with a new intent of the same action that carries every incoming extra.
 */
package com.motorola.deviceauthenticator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ConnectedUnlockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Constants.DEBUG) Log.d("ConnectedUnlockReceiver", "onReceive() called");
        if (!DeviceAuthApplication.isAppCompatible(context.getApplicationContext())) {
            Log.e("ConnectedUnlockReceiver", "App incompatible");
            return;
        }
        if (intent == null || intent.getAction() == null
                || !intent.getAction().equals(
                        "com.motorola.authentication.ACTION_TRUSTED_STATE_CHANGE") || context == null) {
            return;
        }
        if (Constants.DEBUG) {
            Log.d("ConnectedUnlockReceiver", "Action received: " + intent.getAction()
                    + "Starting TrustedDeviceService");
        }
        final Intent serviceIntent = new Intent("com.motorola.authentication.ACTION_TRUSTED_STATE_CHANGE");
        // putExtras copies only the extras, and setClass makes the intent explicit so it reaches
        // this app's service.
        serviceIntent.putExtras(intent).setClass(context.getApplicationContext(),
                TrustedDeviceService.class);
        context.startService(serviceIntent);
    }
}
