/*
 * Reacts to Bluetooth bond-state broadcasts for trusted-device setup. When a device that is not a
 * phone becomes bonded, the lock is secure and policy allows it, the receiver posts notification
 * id 1. Tapping it opens DeviceAuthWizard with the device address and name. When a device becomes
 * unbonded, its address is removed from the stored "auth_device_list". Nothing is done if the
 * application reports itself as incompatible or the intent is not a bond-state change. onReceive
 * must set mNotificationManager before it calls createNotification.
 */
package com.motorola.deviceauthenticator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.motorola.deviceauthenticator.reflect.LockPatternUtils;
import com.motorola.deviceauthenticator.reflect.MotorolaSettings;

import java.util.ArrayList;
import java.util.Arrays;

public class BluetoothPairReceiver extends BroadcastReceiver {
    /**
     * Set in onReceive just before use; createNotification depends on it being assigned first.
     */
    NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked before anything else, so an incompatible install neither offers devices nor
        // edits the stored list.
        if ( !DeviceAuthApplication.isAppCompatible(context.getApplicationContext())) {
            Log.e("BTPairReceiver", "App incompatible");
            return;
        }
        LockPatternUtils lockPatternUtils = new LockPatternUtils(context);
        if (intent != null) {
            String action = intent.getAction();
            if (action != null &&
                    action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // These checks hold back only the offer: an unbond still reaches the stored list.
                boolean unbonded = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0) ==
                        BluetoothDevice.BOND_NONE;
                // An insecure lock stops a new bond from being offered, but an unbond still passes
                // through.
                if (!unbonded && !lockPatternUtils.isSecure()) {
                    if (Constants.DEBUG) {
                        Log.d("BTPairReceiver", "Unlock or Slide");
                    }
                    return;
                }
                if (!unbonded && !DevicePolicyChecker.trustedDevicesAllowed(context)) {
                    if (Constants.DEBUG) {
                        Log.d("BTPairReceiver", "Disallowed by policy");
                    }
                    return;
                }
                // This must be assigned before createNotification, which posts through this field.
                mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String name = "";
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    BluetoothDevice device = (BluetoothDevice)
                            bundle.get(BluetoothDevice.EXTRA_DEVICE);
                    // Without a device in the extras there is no address to offer or remove, so
                    // the receiver stops.
                    if (device == null) {
                        if (Constants.DEBUG) {
                            Log.d("BTPairReceiver", "no bluetooth device found");
                        }
                        return;
                    }
                    String macId = device.getAddress();
                    name = device.getName();
                    BluetoothClass btClass = device.getBluetoothClass();

                    // Phones are skipped for both the offer and the removal. A device with no
                    // class is treated as not a phone.
                    if (btClass != null) {
                        if (btClass.getMajorDeviceClass() ==
                                BluetoothClass.Device.Major.PHONE) {
                            return;
                        }
                    }
                    // Only BONDED posts a notification and only NONE removes an address. Other
                    // states, such as bonding in progress, do nothing.
                    if (bundle.getInt(BluetoothDevice.EXTRA_BOND_STATE) ==
                            BluetoothDevice.BOND_BONDED) {
                        // Only one offer is shown at a time: the previous one is cleared before
                        // the new one is posted under the same id.
                        mNotificationManager.cancel(1);
                        createNotification(context, name, macId);
                    } else if (unbonded) {
                        removeBTFromTrustedList(context, macId);
                    }
                }
                return;
            }
        }
        if (Constants.DEBUG) {
            Log.d("BTPairReceiver", " Invalid intent received ");
        }
    }

    private void removeBTFromTrustedList (Context context , String macId) {
        String[] list = MotorolaSettings.getInstance(context)
                .getStringArray("auth_device_list");
        // With no stored list, there is nothing to remove and nothing is written.
        if (list != null) {
            ArrayList<String> selectedDevices = new ArrayList<String>(Arrays.asList(list));
            // The address must match exactly, including case, for it to be removed.
            if (selectedDevices.contains(macId)) {
                selectedDevices.remove(macId);
                // Removing the last address stores null rather than an empty array.
                if (selectedDevices.size() > 0) {
                    MotorolaSettings.getInstance(context)
                            .putStringArray("auth_device_list",
                                    selectedDevices.toArray(
                                            new String[selectedDevices.size()]));
                } else {
                    if (Constants.DEBUG) {
                        Log.d("BTPairReceiver", "storing the empty list");
                    }
                    MotorolaSettings.getInstance(context)
                            .putStringArray("auth_device_list", null);
                }
            }
        }
    }

    void createNotification(Context context, String name , String macId){
        Intent intent = new Intent(context, DeviceAuthWizard.class);
        intent.putExtra("EXTRA_MAC_ID", macId);
        intent.putExtra("show_extra", true);
        intent.putExtra("devname", name);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. The notification therefore always opens the wizard for the most recently bonded
        // device.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification =
                new Notification.Builder(context)
                        .setContentTitle(String.format(context.getResources().getString(
                                R.string.trusted_devices),name))
                        .setTicker(String.format(context.getResources().getString(
                                R.string.trusted_devices_ticker),name))
                        .setOnlyAlertOnce(true)
                        .setContentText(context.getResources().getString(
                            R.string.notification_summary))
                        .setShowWhen(false)
                        .setSmallIcon(R.drawable.ic_lock_add)
                        .setContentIntent(pi)
                        .build();

        // Assigning the flags replaces those the builder set. Auto-cancel removes the notification
        // when it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND;
        // It uses the same id 1 that onReceive cancels, so a later bond replaces this
        // notification.
        mNotificationManager.notify(1, notification);
    }

}
