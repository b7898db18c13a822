/*
 * Acts as a gate that asks the system to check the current lock as soon as it is created and, on
 * success, opens ChooseBluetoothDevice by explicit class name. It finishes in every case, so it
 * never stays on the back stack.
 */
package com.motorola.deviceauthenticator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DeviceAuthActivity extends Activity {
    private static String TAG = "DeviceAuthActivity";

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate called");
        try {
            final Intent intent = new Intent();
            intent.setAction("android.app.action.VERIFY_CURRENT_LOCK");
            // Request code 10 is the one onActivityResult accepts.
            this.startActivityForResult(intent, 10);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "could not find settings activity to verify Lock");
            this.finish();
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {

        if (requestCode == 10 && resultCode == RESULT_OK) {
            final Intent intent = new Intent();
            intent.setClassName("com.motorola.deviceauthenticator",
                    "com.motorola.deviceauthenticator.ChooseBluetoothDevice");
            this.startActivity(intent);
        } else {
            Log.e(TAG, "confirmation of security failed! exiting");
        }
        // Runs for both outcomes and for any other request code, so this activity always closes
        // after the check.
        this.finish();
    }
}
