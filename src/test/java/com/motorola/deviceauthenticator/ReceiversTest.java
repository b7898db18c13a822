/*
 * Checks the Bluetooth bond receiver and the device policy receiver through real broadcasts.
 * Bonding an eligible device posts an offer notification that opens the wizard, and unbonding
 * drops the device from the stored trusted list. A phone, an insecure lock or a forbidding policy
 * suppresses the offer. bond wraps the platform bond-state broadcast, and notifications reads the
 * shadow notification manager, where the offer is expected under id 1.
 */
package com.motorola.deviceauthenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class ReceiversTest extends PhoneTest {
    /**
     * A second MAC, so that removal can be checked on a list with two entries.
     */
    private static final String KEYBOARD = "66:77:88:99:AA:BB";

    private void bond(BluetoothDevice device, int state) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    private BluetoothDevice watch() {
        return device(WATCH, "Watch", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void newBondIsOfferedAndUnbondIsRemoved() {
        bond(watch(), BluetoothDevice.BOND_BONDED);
        Notification offer = notifications().getNotification(1);
        assertEquals(app.getString(R.string.trusted_devices, "Watch"),
                offer.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals(DeviceAuthWizard.class.getName(), tap.getComponent().getClassName());
        assertEquals(WATCH, tap.getStringExtra("EXTRA_MAC_ID"));
        assertEquals("Watch", tap.getStringExtra("devname"));
        assertTrue(tap.getBooleanExtra("show_extra", false));

        // With KEYBOARD stored before WATCH, unbonding the watch must keep the other entry.
        // Removing the last entry leaves no array at all, so it reads back as null.
        settings().putStringArray("auth_device_list", new String[] {KEYBOARD, WATCH});
        bond(watch(), BluetoothDevice.BOND_NONE);
        assertArrayEquals(new String[] {KEYBOARD}, settings().getStringArray("auth_device_list"));
        bond(device(KEYBOARD, "Keyboard", BluetoothClass.Device.PERIPHERAL_KEYBOARD), BluetoothDevice.BOND_NONE);
        assertNull(settings().getStringArray("auth_device_list"));
    }

    @Test
    public void noOfferForPhonesInsecureLockOrForbiddingPolicy() {
        settings().putStringArray("auth_device_list", new String[] {WATCH});
        // A smartphone using the stored MAC: bonding gets no offer, and unbonding leaves the
        // trusted list untouched.
        bond(device(WATCH, "Phone", BluetoothClass.Device.PHONE_SMART), BluetoothDevice.BOND_BONDED);
        bond(device(WATCH, "Phone", BluetoothClass.Device.PHONE_SMART), BluetoothDevice.BOND_NONE);
        assertArrayEquals(new String[] {WATCH}, settings().getStringArray("auth_device_list"));

        // First an insecure lock, then a secure lock with all widgets disabled: neither bond may
        // post anything, so the count stays 0.
        setSecure(false);
        bond(watch(), BluetoothDevice.BOND_BONDED);
        setSecure(true);
        setPolicy(true);
        bond(watch(), BluetoothDevice.BOND_BONDED);
        assertEquals(0, notifications().size());
    }

    @Test
    public void policyChangeDismissesTheOfferOnlyWhenForbidden() {
        bond(watch(), BluetoothDevice.BOND_BONDED);
        Intent policyChanged = new Intent(DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED);
        // The offer must survive a policy change with no admin and one with an allowing policy;
        // only the forbidding policy removes it.
        broadcast(policyChanged);
        setPolicy(false);
        broadcast(policyChanged);
        assertNotNull(notifications().getNotification(1));

        setPolicy(true);
        broadcast(policyChanged);
        assertNull(notifications().getNotification(1));
    }
}
