/*
 * Exercises DeviceAuthWizard: its intro page, the don't-show flag that makes later launches skip
 * straight to the selection screen, the learn-more page and the error shown when the phone lacks
 * Bluetooth. fromNotification rebuilds the intent that the bond notification sends. shownPage
 * reports which ViewFlipper child is on screen by its id, and buttons are found by their label
 * text through withText.
 */
package com.motorola.deviceauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class WizardTest extends PhoneTest {
    private ActivityController<DeviceAuthWizard> start(Intent intent) {
        return Robolectric.buildActivity(DeviceAuthWizard.class, intent).setup();
    }

    private Intent fromNotification() {
        // The same extras as the offer notification: the MAC, show_extra and the device name.
        return new Intent(app, DeviceAuthWizard.class).putExtra("EXTRA_MAC_ID", WATCH)
                .putExtra("show_extra", true).putExtra("devname", "Watch");
    }

    private static int shownPage(DeviceAuthWizard wizard) {
        return ((ViewFlipper) wizard.findViewById(R.id.wizard_flipper)).getCurrentView().getId();
    }

    @Test
    public void introNamesTheDeviceAndNextOpensSelectionToEnable() {
        DeviceAuthWizard wizard = start(fromNotification()).get();
        assertEquals(R.id.wizard_child_intro, shownPage(wizard));
        // The intro names the device given in devname, and the power-button line shows while that
        // setting is unset.
        assertTrue(((TextView) wizard.findViewById(R.id.intro_text_1)).getText().toString().contains("Watch"));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.intro_text_4).getVisibility());

        // Next stores the welcome flag, opens the selection screen with the enable extra and the
        // MAC, then finishes.
        withText(wizard.getWindow().getDecorView(), app.getString(R.string.wizard_next)).performClick();

        assertTrue(prefs().getBoolean("welcome_do_not_show_shared_prefs", false));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseBluetoothDevice.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_ENABLE_FEATURE", false));
        assertEquals(WATCH, next.getStringExtra("EXTRA_MAC_ID"));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void remindLaterClosesAndPowerLineFollowsTheSetting() {
        // A power button that does not lock instantly hides the fourth intro line.
        Settings.Secure.putInt(app.getContentResolver(), "lockscreen.power_button_instantly_locks", 0);
        DeviceAuthWizard wizard = start(new Intent(app, DeviceAuthWizard.class)).get();
        assertEquals(View.GONE, wizard.findViewById(R.id.intro_text_4).getVisibility());

        // Remind later only finishes: it starts no activity and stores no flag.
        withText(wizard.getWindow().getDecorView(), app.getString(R.string.wizard_remind_later)).performClick();

        assertTrue(wizard.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs().getBoolean("welcome_do_not_show_shared_prefs", false));
    }

    @Test
    public void introSeenForwardsStraightUnlessTheNotificationAsks() {
        // Once the intro has been seen, a plain launch forwards to the selection screen without
        // the enable extra and finishes, while the notification's show_extra still brings up the
        // intro.
        prefs().edit().putBoolean("welcome_do_not_show_shared_prefs", true).commit();
        DeviceAuthWizard wizard = start(new Intent(app, DeviceAuthWizard.class)).get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseBluetoothDevice.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("EXTRA_ENABLE_FEATURE"));
        assertTrue(wizard.isFinishing());

        wizard = start(fromNotification()).get();
        assertEquals(R.id.wizard_child_intro, shownPage(wizard));
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void learnMorePageAndUpCloses() {
        ActivityController<DeviceAuthWizard> controller = start(fromNotification());
        // A new intent with learn_more_wizard flips a running wizard to the learn-more page.
        controller.newIntent(new Intent().putExtra("learn_more_wizard", true));
        assertEquals(R.id.wizard_learn_more, shownPage(controller.get()));

        DeviceAuthWizard wizard = start(new Intent(app, DeviceAuthWizard.class)
                .putExtra("learn_more_wizard", true)).get();
        assertEquals(R.id.wizard_learn_more, shownPage(wizard));
        // The learn-more page shows the action bar, whose Up item closes the wizard.
        assertTrue(wizard.getActionBar().isShowing());
        shadowOf(wizard).clickMenuItem(android.R.id.home);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void incompatibleDeviceShowsOnlyTheErrorAndReceiversDoNothing() {
        // Without the Bluetooth feature the wizard sets no flipper layout and shows only the
        // incompatible-app dialog.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
        DeviceAuthWizard wizard = start(new Intent(app, DeviceAuthWizard.class)).get();
        assertNull(wizard.findViewById(R.id.wizard_flipper));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_incompatible_error_title), shadowOf(dialog).getTitle());

        // The dialog's positive button opens this package's app details settings and finishes the
        // wizard.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        assertTrue(wizard.isFinishing());

        // After that, bond and trusted-state broadcasts must post no notification and start no
        // service.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(WATCH, "Watch", null))
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        broadcast(new Intent("com.motorola.authentication.ACTION_TRUSTED_STATE_CHANGE")
                .putExtra("extras_auth_device_state", 1));
        assertEquals(0, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
