/*
 * Drives the trusted-state broadcast through its receiver into TrustedDeviceService, then checks
 * the foreground notification, the notice dialogs, the restart request and the check-in events
 * that follow. stateChange is the single entry point: it broadcasts, takes the service intent the
 * receiver started and delivers it to one ServiceController kept across calls, so each call sees
 * the state that earlier calls left. The @After hook destroys that controller, so the next test
 * starts without a service.
 */
package com.motorola.deviceauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConnectedUnlockTest extends PhoneTest {
    /**
     * Created by the first stateChange and then reused so the service keeps its state between
     * broadcasts; null in tests that never send one.
     */
    private ServiceController<TrustedDeviceService> service;

    /** The platform's broadcast, handed on by the receiver to the service that it starts. */
    private void stateChange(int state, boolean trustedLocations) {
        broadcast(new Intent("com.motorola.authentication.ACTION_TRUSTED_STATE_CHANGE")
                .putExtra("extras_auth_device_state", state)
                .putExtra("extra_trusted_locations", trustedLocations));
        // getNextStartedService consumes the recorded start, so each call gets only the intent
        // from its own broadcast.
        Intent started = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(TrustedDeviceService.class, started).create();
        }
        // startCommand runs onStartCommand on the existing instance rather than creating a new
        // service.
        service.withIntent(started).startCommand(0, 1);
    }

    private Notification ongoing() {
        // Reads the last notification passed to startForeground, so it reflects the most recent
        // state change.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private String ongoingTicker() {
        return ongoing().tickerText.toString();
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void trustedDeviceShowsOngoingNotificationAndNoticeThenHides() {
        stateChange(1, false);
        Notification n = ongoing();
        assertEquals(app.getString(R.string.connected_unlock_notification_title),
                n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.connected_unlock_notification_ticker), ongoingTicker());
        assertEquals(app.getString(R.string.connected_unlock_notification_action_text), n.actions[0].title);
        // The notification action's PendingIntent is expected to be immutable.
        assertTrue(n.actions[0].actionIntent.isImmutable());
        assertEquals(AlertDialogActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Back to state 0 with no other mode active, the service is expected to stop itself.
        stateChange(0, false);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void modeBitsCombineAndHidingOneKeepsTheOther() {
        // The two mode bits combine: trusted locations alone, then both together with the combined
        // ticker, then clearing the device bit leaves the locations ticker. Only clearing both
        // stops the service.
        stateChange(1, true);
        assertEquals(app.getString(R.string.connected_unlock_trusted_locations_notification_ticker), ongoingTicker());
        stateChange(1, false);
        assertEquals(app.getString(R.string.combined_notification_ticker), ongoingTicker());
        stateChange(0, false);
        assertEquals(app.getString(R.string.connected_unlock_trusted_locations_notification_ticker), ongoingTicker());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        stateChange(0, true);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void noticeOverLockScreenUnlessDeclined() {
        // With the keyguard locked, the notice goes to the lock-screen variant of the dialog
        // activity.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        stateChange(1, false);
        assertEquals(LockAlertDialogActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once both don't-show flags are stored, neither the locked nor the unlocked state change
        // may start any notice activity, so the queue checked at the end stays empty.
        prefs().edit().putBoolean("alert_lock_do_not_show_shared_prefs", true)
                .putBoolean("alert_unlock_do_not_show_shared_prefs", true).commit();
        stateChange(1, false);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        stateChange(1, false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void restartWithoutIntentAsksForTheLastState() {
        stateChange(1, false);
        // A null intent, as on a system restart of the service, should make it broadcast a request
        // for the last trusted state. Index 1 skips the test's own broadcast at index 0.
        service.get().onStartCommand(null, 0, 2);
        Intent request = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.motorola.authentication.ACTION_REQUEST_LAST_TRUSTED_STATE_CHANGE", request.getAction());
    }

    @Test
    public void connectionsAndDisconnectionsAreCheckedIn() throws Exception {
        stateChange(1, false);
        // checkins waits because the events are published on other threads; the first event is the
        // connect with conn 1.
        ContentValues connect = checkins(1).get(0);
        assertEquals("DEVAUTH_CONNECT", connect.getAsString("event"));
        assertEquals("1", connect.getAsString("conn"));

        stateChange(0, false);
        ContentValues disconnect = checkins(2).get(1);
        assertEquals("0", disconnect.getAsString("conn"));
        // The disconnect event also carries an uptime, which must parse as a non-negative number.
        assertTrue(Long.parseLong(disconnect.getAsString("uptime")) >= 0);
    }

    @Test
    public void noticesStoreDontShowAgainOnOkAndCloseOnCancel() {
        // The test clicks the dialog's custom view before OK, then idles the looper and expects
        // the unlock don't-show flag stored and the activity finishing.
        Activity unlock = Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_dialog_message_unlock), shadowOf(dialog).getMessage());
        shadowOf(dialog).getView().performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("alert_unlock_do_not_show_shared_prefs", false));
        assertTrue(unlock.isFinishing());

        Activity lock = Robolectric.buildActivity(LockAlertDialogActivity.class).setup().get();
        // The lock variant must show over the keyguard. Cancelling it through the static
        // cancelDialog finishes it without storing its flag.
        assertTrue((lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        LockAlertDialogActivity.cancelDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isFinishing());
        assertFalse(prefs().getBoolean("alert_lock_do_not_show_shared_prefs", false));
    }
}
