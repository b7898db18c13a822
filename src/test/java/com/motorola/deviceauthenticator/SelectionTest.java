/*
 * Covers DeviceAuthActivity and the ChooseBluetoothDevice screen, each of which first asks the
 * platform to verify the current lock and goes on only on RESULT_OK. verified starts an activity,
 * checks that its first launch is the lock check, clears the started-activity queue and feeds back
 * the given result, so later getNextStartedActivity calls see only what followed. choose fakes two
 * bonded devices before opening the selection screen. While the feature is on, its list holds one
 * header row plus a row for each bonded device; while it is off, only the header.
 */
package com.motorola.deviceauthenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SelectionTest extends PhoneTest {
    /**
     * The second bonded device, a pointing peripheral, which starts out as the unchecked row.
     */
    private static final String MOUSE = "66:77:88:99:AA:BB";

    /** Starts the activity and answers the platform's lock check with the given result. */
    private <T extends Activity> T verified(Class<T> activityClass, Intent intent, int result) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // The lock check must be the first activity started for a result; its intent is handed
        // back so that the result routes to it.
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.app.action.VERIFY_CURRENT_LOCK", check.intent.getAction());
        shadowOf(app).clearNextStartedActivities();
        shadowOf(activity).receiveResult(check.intent, result, null);
        return activity;
    }

    private ChooseBluetoothDevice choose(Intent intent) {
        // A LinkedHashSet keeps the watch before the mouse, so list rows 1 and 2 have a fixed
        // order.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device(WATCH, "Watch", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET));
        bonded.add(device(MOUSE, "Mouse", BluetoothClass.Device.PERIPHERAL_POINTING));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        return verified(ChooseBluetoothDevice.class, intent.setClass(app, ChooseBluetoothDevice.class),
                Activity.RESULT_OK);
    }

    private static Switch featureSwitch(Activity activity) {
        // The feature switch is the action bar's custom view.
        return (Switch) activity.getActionBar().getCustomView();
    }

    @Test
    public void verifyThenManage() {
        // After a verified lock the activity forwards to the selection screen and finishes. After
        // a cancelled check it starts nothing and still finishes.
        DeviceAuthActivity activity = verified(DeviceAuthActivity.class, new Intent(), Activity.RESULT_OK);
        assertEquals(ChooseBluetoothDevice.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = verified(DeviceAuthActivity.class, new Intent(), Activity.RESULT_CANCELED);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectionEnablesTrustsTheDeviceAndListsBonded() throws Exception {
        // Opened with the enable extras, as the wizard sends them, the screen turns the feature
        // on, trusts the given MAC and publishes a check-in with enabled 1. It shows no
        // power-button notice.
        ChooseBluetoothDevice activity = choose(new Intent()
                .putExtra("EXTRA_ENABLE_FEATURE", true).putExtra("EXTRA_MAC_ID", WATCH));

        assertEquals(1, settings().getInt("auth_devices_enabled", 0));
        assertArrayEquals(new String[] {WATCH}, settings().getStringArray("auth_device_list"));
        assertEquals("1", checkins(1).get(0).getAsString("enabled"));
        assertTrue(featureSwitch(activity).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        // 3 is the header plus the two bonded devices.
        assertEquals(3, ((ListView) activity.findViewById(R.id.bleDeviceList)).getAdapter().getCount());
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // A cancelled lock check finishes the screen.
        activity = verified(ChooseBluetoothDevice.class, new Intent(app, ChooseBluetoothDevice.class),
                Activity.RESULT_CANCELED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchTurnsTheFeatureOnWithTheNoticeAndOff() throws Exception {
        ChooseBluetoothDevice activity = choose(new Intent());
        ListView list = activity.findViewById(R.id.bleDeviceList);
        assertFalse(featureSwitch(activity).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        // With the feature off, only the header row is counted and the empty view shows.
        assertEquals(1, list.getAdapter().getCount());

        // Switching on stores 1 and shows the notice. Clicking its custom view before OK stores
        // the power-button don't-show flag.
        featureSwitch(activity).setChecked(true);
        assertEquals(1, settings().getInt("auth_devices_enabled", 0));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.so_you_know), shadowOf(notice).getTitle());
        assertEquals(app.getString(R.string.power_button_instantly_locks), shadowOf(notice).getMessage());
        shadowOf(notice).getView().performClick();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("power_button_do_not_show_shared_prefs", false));

        featureSwitch(activity).setChecked(false);
        assertEquals(0, settings().getInt("auth_devices_enabled", 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        // Check-ins are published on their own threads, so the test looks for an enabled 0 event
        // among the first two rather than at a fixed index.
        assertTrue(checkins(2).stream().anyMatch(event -> "0".equals(event.getAsString("enabled"))));

        featureSwitch(activity).setChecked(true);
        // With the flag stored, switching on again shows no second dialog, so the shown count
        // stays at 1.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void headerButtonsAndUp() {
        settings().putInt("auth_devices_enabled", 1);
        ChooseBluetoothDevice activity = choose(new Intent());
        ListView list = activity.findViewById(R.id.bleDeviceList);
        // Row 0 is the header holding the pair and learn-more buttons, which the test finds by
        // their labels.
        View header = list.getAdapter().getView(0, null, list);

        withText(header, app.getString(R.string.pair_new_device)).performClick();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        withText(header, app.getString(R.string.learn_more)).performClick();
        Intent learnMore = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceAuthWizard.class.getName(), learnMore.getComponent().getClassName());
        assertTrue(learnMore.getBooleanExtra("learn_more_wizard", false));

        // android.R.id.home is the Up action, which finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trustedListRowsShowAndStoreTheChoice() {
        settings().putInt("auth_devices_enabled", 1);
        // Stored lowercase while the device reports uppercase, yet the watch row must still come
        // up checked, so the matching ignores case.
        settings().putStringArray("auth_device_list", new String[] {WATCH.toLowerCase()});
        ChooseBluetoothDevice activity = choose(new Intent());
        ListView list = activity.findViewById(R.id.bleDeviceList);
        ListAdapter adapter = list.getAdapter();
        View watch = adapter.getView(1, null, list);
        View mouse = adapter.getView(2, null, list);

        assertEquals("Watch", ((TextView) watch.findViewById(R.id.text_apps)).getText().toString());
        assertEquals(R.drawable.ic_bt_headset_hfp, icon(watch));
        assertEquals(R.drawable.ic_bt_pointing_hid, icon(mouse));
        assertTrue(((CheckBox) watch.findViewById(R.id.check_apps)).isChecked());
        assertFalse(((CheckBox) mouse.findViewById(R.id.check_apps)).isChecked());

        // Checking the mouse appends its MAC after the existing entry. Unchecking removes it again
        // and keeps the watch entry as it was stored, in lowercase.
        mouse.findViewById(R.id.check_apps).performClick();
        assertArrayEquals(new String[] {WATCH.toLowerCase(), MOUSE}, settings().getStringArray("auth_device_list"));
        mouse.findViewById(R.id.check_apps).performClick();
        assertArrayEquals(new String[] {WATCH.toLowerCase()}, settings().getStringArray("auth_device_list"));
    }

    @Test
    public void rowIconsByDeviceClassAndEmptySelectionStoredAsNull() {
        // The adapter is built directly with three devices, outside the activity. The last device
        // has no BluetoothClass and gets the fallback network icon.
        BluetoothArrayAdapter adapter = new BluetoothArrayAdapter(app, new ArrayList<>(List.of(
                device(WATCH, "Phone", BluetoothClass.Device.PHONE_SMART),
                device(MOUSE, "Keyboard", BluetoothClass.Device.PERIPHERAL_KEYBOARD),
                device("01:02:03:04:05:06", "Unknown", null))));
        assertEquals(R.drawable.ic_bt_cellphone, icon(adapter.getView(0, null, null)));
        assertEquals(R.drawable.ic_bt_keyboard_hid, icon(adapter.getView(1, null, null)));
        assertEquals(R.drawable.ic_bt_network_pan, icon(adapter.getView(2, null, null)));

        View phone = adapter.getView(0, null, null);
        // Checking and then unchecking the only entry first stores the MAC, then clears the
        // setting, which reads back as null.
        phone.findViewById(R.id.check_apps).performClick();
        assertArrayEquals(new String[] {WATCH}, settings().getStringArray("auth_device_list"));
        phone.findViewById(R.id.check_apps).performClick();
        assertNull(settings().getStringArray("auth_device_list"));
    }

    private static int icon(View row) {
        // getCreatedFromResId tells which drawable resource the row's icon was loaded from.
        return shadowOf(((ImageView) row.findViewById(R.id.bluetooth_icon)).getDrawable()).getCreatedFromResId();
    }
}
