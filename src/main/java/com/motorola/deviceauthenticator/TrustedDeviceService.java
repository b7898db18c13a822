/*
 * Runs as a sticky started service and hands trusted-state-change intents to one ConnectedUnlock.
 * That object is created on first use and kept until onDestroy. After a restart with no intent,
 * the service broadcasts a request for the last change instead.
 */
package com.motorola.deviceauthenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Forwards trusted state change intents to ConnectedUnlock.
 */
public class TrustedDeviceService extends Service {
    /**
     * Static, so the instance outlives a single service object until onDestroy clears it.
     */
    private static ConnectedUnlock mConnectedUnlock;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (Constants.DEBUG) Log.d("TrustedDeviceService", "onStartCommand " + intent + " flag=" + flags + " startId=" + startId);
        if (intent == null) {
            // Restarted without an intent: request the last trusted state change again.
            Intent i = new Intent("com.motorola.authentication.ACTION_REQUEST_LAST_TRUSTED_STATE_CHANGE");
            // Only receivers that hold this permission get the request.
            sendBroadcast(i,"com.motorola.permission.AUTHENTICATION_CONTROL");
        } else {
           // Intents with any other action, or none, are ignored.
           if (intent.getAction() != null && intent.getAction().equals("com.motorola.authentication.ACTION_TRUSTED_STATE_CHANGE")) {
                if (mConnectedUnlock == null) {
                    mConnectedUnlock = new ConnectedUnlock(this);
                }
                mConnectedUnlock.onActionTrustedStateChange(intent);
            }
        }

        // START_STICKY makes the system restart the service with a null intent, which is the case
        // handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The next trusted-state intent will create a fresh ConnectedUnlock.
        mConnectedUnlock = null;
        super.onDestroy();
        if (Constants.DEBUG) Log.v("TrustedDeviceService", "onDestroy");
    }
}
