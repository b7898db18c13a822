/*
 * Runs the trusted-device settings screen, which opens only after the system confirms the user's
 * current lock. Creation and every new intent start that check, and its result can turn the
 * feature on, add a MAC address from the intent to the stored device list, and then refresh the
 * view. Each resume rebuilds the list of bonded Bluetooth devices in place. The action-bar switch
 * writes the feature setting and logs enable or disable checkin events. The mShow and mStoredValue
 * flags decide when the power-button notice appears as the switch is turned on.
 */
package com.motorola.deviceauthenticator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.motorola.deviceauthenticator.reflect.MotorolaSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class ChooseBluetoothDevice extends Activity implements
        CompoundButton.OnCheckedChangeListener {

    private static String TAG = "ChooseBTDevice";
    private ActionBar mActionBar;
    private BluetoothArrayAdapter mBleAdapter;
    private ArrayList<BluetoothDevice> mDevices;
    private ListView mDeviceListView;
    private TextView mEmptyView;
    /**
     * True from launching the lock check until onActivityResult, so a second launch from
     * onNewIntent is skipped while one is still outstanding.
     */
    private boolean mConfirmationPending;
    /**
     * Last state of the notice dialog's do-not-show checkbox, kept across dialogs so the box
     * reopens as the user left it.
     */
    private boolean mChecked;
    /**
     * Becomes true once updateView finds the feature off or the switch has fired; the power-button
     * notice can only appear after that.
     */
    private boolean mShow;
    /**
     * Cached copy of the do-not-show preference, loaded in onCreate and set to true when the user
     * confirms the dialog with the box ticked.
     */
    private boolean mStoredValue;
    private Switch mSwitch;

    public ChooseBluetoothDevice() {
        mBleAdapter = null;
        mConfirmationPending = false;
        mChecked = false;
        mShow = false;
        mStoredValue = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Constants.DEBUG) Log.d(TAG, "onCreate called");
        this.mDevices = new ArrayList<>();
        // The lock check starts before the layout is set; its result reaches onActivityResult only
        // after onCreate returns, when these views already exist.
        this.launchConfirmationActivity();
        this.setContentView(R.layout.activity_ble_pairing);
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View header = inflater.inflate(R.layout.connected_lock_bypass, null);
        this.mDeviceListView = (ListView) this.findViewById(R.id.bleDeviceList);
        // Passing false for isSelectable keeps the header above the device rows without letting it
        // act as a clickable row.
        this.mDeviceListView.addHeaderView(header, null, false);
        this.mEmptyView = (TextView) this.findViewById(R.id.empty_view);
        // The adapter is given the same list object that scanForDevices clears and refills on each
        // resume.
        this.mBleAdapter = new BluetoothArrayAdapter(this, this.mDevices);
        this.mSwitch = new Switch(this);
        this.mSwitch.setOnCheckedChangeListener(this);
        this.mSwitch.setPadding(0, 0, 16, 0);
        this.setupActionBar();
        this.mStoredValue =
                this.getSharedPreferences("device_auth_app_shared_prefs", MODE_PRIVATE).getBoolean(
                        "power_button_do_not_show_shared_prefs", false);
    }

    private void setupActionBar() {
        this.mActionBar = this.getActionBar();
        // The mask limits the change to the custom-view bit, so other display options keep their
        // values; the switch then sits at the end of the bar, centred vertically.
        this.mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        this.mActionBar.setCustomView(mSwitch, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
        this.mActionBar.setTitle(R.string.app_name);
        this.mActionBar.setHomeButtonEnabled(true);
        this.mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in setupActionBar closes this screen rather than navigating to
            // a parent.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return false;
        }
    }

    private void updateView() {
        // Only a stored value of 1 counts as on; an absent setting reads as 0 and takes the else
        // branch.
        if (MotorolaSettings.getInstance(this.getApplicationContext()).getInt("auth_devices_enabled", 0) == 1) {
            this.mBleAdapter.setList(this.mDevices);
            this.mDeviceListView.setAdapter(this.mBleAdapter);
            this.mEmptyView.setVisibility(View.GONE);
            // Detaching the listener while forcing the switch on keeps onCheckedChanged from
            // writing the setting again, logging a second enable or showing the notice.
            this.mSwitch.setOnCheckedChangeListener(null);
            this.mSwitch.setChecked(true);
            this.mSwitch.setOnCheckedChangeListener(this);
        } else {
            // The listener stays attached here, so if the switch was on, setChecked(false) runs
            // onCheckedChanged(false), which writes 0 and logs a disable.
            this.mDeviceListView.setAdapter(null);
            this.mSwitch.setChecked(false);
            this.mShow = true;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cleared for every result, whatever the request code, so the next
        // launchConfirmationActivity call can start a new check.
        this.mConfirmationPending = false;
        if (requestCode != 10) {
            return;
        }
        if (resultCode == RESULT_OK) {
            // The extras come from the activity's current intent, which onNewIntent replaces, not
            // from the result data.
            final boolean enableFeature =
                    this.getIntent().getBooleanExtra("EXTRA_ENABLE_FEATURE", false);
            // The feature is only switched on when it is off, so an already enabled feature
            // produces no second enable checkin.
            if (enableFeature
                    && MotorolaSettings.getInstance(this.getApplicationContext()).getInt(
                    "auth_devices_enabled", 0) == 0) {
                MotorolaSettings.getInstance(this.getApplicationContext()).putInt(
                        "auth_devices_enabled", 1);
                final DeviceAuthCheckin deviceCheckin = DeviceAuthCheckin.getInstance();
                if (deviceCheckin != null) {
                    deviceCheckin.logEnable(this.getApplicationContext());
                }
            }
            final String macId = this.getIntent().getStringExtra("EXTRA_MAC_ID");
            if (macId != null) {
                this.storeNewBluetoothDevice(macId);
            }
            this.updateView();
        } else {
            // Any result other than RESULT_OK, including a cancelled check, closes the screen.
            if (Constants.DEBUG) Log.d(TAG, "confirmation of security failed! exiting");
            this.finish();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (Constants.DEBUG) Log.d(TAG, "onNewintentCalled");
        // setIntent has to come before the relaunch so that onActivityResult reads this new
        // intent's extras.
        this.setIntent(intent);
        // Does nothing while an earlier check is still pending.
        this.launchConfirmationActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so devices bonded in the system Bluetooth settings opened by
        // pairNewDevice show up on return.
        this.scanForDevices();
        if (Constants.DEBUG) Log.d(TAG, "onResume called");
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (isChecked) {
            this.mEmptyView.setVisibility(View.GONE);
            this.mDeviceListView.setAdapter(this.mBleAdapter);
            this.mDeviceListView.setVisibility(View.VISIBLE);
            // Example: updateView finds the feature off and sets mShow; the user turns the switch
            // on with no stored preference, so the notice appears; after OK with the box ticked,
            // mStoredValue is true and the notice never appears again.
            if (this.mShow && !this.mStoredValue) {
                this.showPowerButtonNotice();
            }
            MotorolaSettings.getInstance(this.getApplicationContext()).putInt(
                    "auth_devices_enabled", 1);
            final DeviceAuthCheckin deviceCheckin = DeviceAuthCheckin.getInstance();
            if (deviceCheckin != null) {
                deviceCheckin.logEnable(this.getApplicationContext());
            }
        } else {
            this.mEmptyView.setVisibility(View.VISIBLE);
            this.mDeviceListView.setAdapter(null);
            MotorolaSettings.getInstance(this.getApplicationContext()).putInt(
                    "auth_devices_enabled", 0);
            final DeviceAuthCheckin deviceCheckin = DeviceAuthCheckin.getInstance();
            if (deviceCheckin != null) {
                deviceCheckin.logDisable(this.getApplicationContext());
            }
        }
        // Any switch change arms the notice for later turn-ons.
        this.mShow = true;
    }

    private void showPowerButtonNotice() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(this.getString(R.string.so_you_know));
        alert.setMessage(this.getString(R.string.power_button_instantly_locks));
        alert.setIcon(android.R.drawable.ic_dialog_info);

        final CheckBox c = new CheckBox(this);
        // Restores the box to the state it had when the last dialog in this activity closed.
        c.setChecked(this.mChecked);
        c.setText(this.getString(R.string.pls_do_not_show));
        c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                ChooseBluetoothDevice.this.mChecked = isChecked;
            }
        });
        alert.setView(c);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // Only a checked box is written; unchecking never clears a stored true.
                if (ChooseBluetoothDevice.this.mChecked) {
                    ChooseBluetoothDevice.this.getSharedPreferences("device_auth_app_shared_prefs", MODE_PRIVATE)
                            .edit().putBoolean("power_button_do_not_show_shared_prefs", true).apply();
                    ChooseBluetoothDevice.this.mStoredValue = true;
                }
            }
        });
        alert.show();
    }

    private void scanForDevices() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Clearing in place keeps the adapter's list reference valid; setList and
        // notifyDataSetChanged then make the view redraw.
        this.mDevices.clear();
        final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (final BluetoothDevice device : pairedDevices) {
            this.mDevices.add(device);
        }

        if (this.mBleAdapter != null) {
            this.mBleAdapter.setList(this.mDevices);
            this.mBleAdapter.notifyDataSetChanged();
        }
    }

    private void launchConfirmationActivity() {
        if (Constants.DEBUG) Log.d(TAG, "launchConfirmationActivity called");
        if (!this.mConfirmationPending) {
            try {
                final Intent intent = new Intent();
                intent.setAction("android.app.action.VERIFY_CURRENT_LOCK");
                // The flag is set before starting; if no activity handles the action, the catch
                // finishes the screen.
                this.mConfirmationPending = true;
                this.startActivityForResult(intent, 10);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "could not find settings activity to verify Lock");
                this.finish();
            }
        }
    }

    /**
     * Opens the system Bluetooth settings; the View parameter gives the signature a layout onClick
     * handler needs.
     */
    public void pairNewDevice(final View v) {
        this.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
    }

    public void launchLearnMore(final View v) {
        final Intent i = new Intent();
        // Starts DeviceAuthWizard by explicit class name with learn_more_wizard set to true.
        i.putExtra("learn_more_wizard", true);
        i.setClassName("com.motorola.deviceauthenticator",
                "com.motorola.deviceauthenticator.DeviceAuthWizard");
        this.startActivity(i);
    }

    private void storeNewBluetoothDevice(final String macId) {
        // A null array is treated as empty, and the list is written back only when it changes.
        // Example: stored {A, B} with macId B writes nothing, while macId C stores {A, B, C}.
        final String[] storedDevices = MotorolaSettings.getInstance(this.getApplicationContext()).getStringArray("auth_device_list");
        final ArrayList<String> selectedDevices = new ArrayList<>();
        if (storedDevices != null) {
            selectedDevices.addAll(Arrays.asList(storedDevices));
        }
        if (!selectedDevices.contains(macId)) {
            selectedDevices.add(macId);
            MotorolaSettings.getInstance(this.getApplicationContext()).putStringArray(
                    "auth_device_list",
                    selectedDevices.toArray(new String[selectedDevices.size()]));
        }
    }
}
