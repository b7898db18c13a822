/*
 * Adapts a list of Bluetooth devices into rows with a class-based icon, the device name and a
 * checkbox. The selected set is a list of device addresses loaded from the MotorolaSettings key
 * "auth_device_list" whenever the adapter is built or given a new list. Each checkbox click adds
 * or removes that row's address in memory and immediately writes the whole list back to the same
 * key. An empty selection is stored as null. Row checkboxes are drawn from this list with a
 * case-insensitive address match.
 */
package com.motorola.deviceauthenticator;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.deviceauthenticator.reflect.BluetoothClass;
import com.motorola.deviceauthenticator.reflect.MotorolaSettings;

import java.util.ArrayList;
import java.util.Arrays;

public class BluetoothArrayAdapter extends BaseAdapter{

    private Context mContext;
    private ArrayList<BluetoothDevice> mDevices;
    /**
     * After the constructor runs, this is never null, because loadStoredDevices always assigns a
     * list. Entries are address strings exactly as stored.
     */
    private ArrayList<String> mSelectedDevices = null;

    public BluetoothArrayAdapter (Context context , ArrayList<BluetoothDevice> devices){
        mContext = context;
        mDevices = devices;
        // The selection must be loaded before the first getView, which reads it to set each
        // checkbox.
        loadStoredDevices(); //Loading the stored devices into memory
    }

    public void setList (ArrayList<BluetoothDevice> devices) {
        mDevices = devices;
        // The selection is reloaded from storage as well, so rows reflect any change made outside
        // this adapter.
        loadStoredDevices();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the device; callers wanting the device must index their
        // own list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView( int position , View convertView , ViewGroup parent ){
        View rowView = convertView;

        // A recycled row is reused as is; only a new row is inflated.
        if (convertView == null) {
            rowView = View.inflate(mContext, R.layout.activity_ble_pairing_card, null);
        }

        ImageView icon = (ImageView) rowView.findViewById(R.id.bluetooth_icon);
        TextView name = (TextView) rowView.findViewById(R.id.text_apps);
        CheckBox check = (CheckBox) rowView.findViewById(R.id.check_apps);

        icon.setImageResource(getBluetoothIcon(mDevices.get(position)));
        name.setText(mDevices.get(position).getName());
        //mapping the checkbox with the listener
        check.setTag( position );
        check.setChecked(isBluetoothDeviceSelected(
                mDevices.get(position).getAddress() ));
        check.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb != null){
                    // The position read here comes from the tag set at the last bind. It indexes
                    // mDevices, so the list must not shrink between binding and the click.
                    int position = (Integer) cb.getTag();
                    if ( cb.isChecked() ) {
                        // The address is stored exactly as the device reports it. addDevice does
                        // not check for duplicates.
                        addDevice( mDevices.get(position).getAddress());
                    } else {
                        removeDevice( mDevices.get(position).getAddress());
                    }
                    // The whole selection is written on every click, not just the change.
                    storeSelectedBluetoothDevices();
                }
            }
        });
        return rowView;
    }

    /**
     * A device with no class, or with an unlisted major class, gets the network icon. Peripherals
     * are split into a pointing icon or a keyboard icon by comparing the full device class with a
     * value read through the reflect wrapper.
     */
    private int getBluetoothIcon( BluetoothDevice device ) {
        int iconRes = R.drawable.ic_bt_network_pan;
        if( device.getBluetoothClass() != null ) {
            if(Constants.DEBUG) {
                Log.d("BluetoothArrayAdptr" , "Device Major Class =" + device.getBluetoothClass().getMajorDeviceClass());
            }
            switch (device.getBluetoothClass().getMajorDeviceClass()){
                case android.bluetooth.BluetoothClass.Device.Major.NETWORKING :
                    iconRes = R.drawable.ic_bt_network_pan;
                    break;
                case android.bluetooth.BluetoothClass.Device.Major.AUDIO_VIDEO :
                    iconRes = R.drawable.ic_bt_headset_hfp;
                    break;
                case android.bluetooth.BluetoothClass.Device.Major.IMAGING :
                    iconRes = R.drawable.ic_bt_imaging;
                    break;
                case android.bluetooth.BluetoothClass.Device.Major.MISC :
                    iconRes = R.drawable.ic_bt_network_pan;
                    break;
                case android.bluetooth.BluetoothClass.Device.Major.PHONE :
                    iconRes = R.drawable.ic_bt_cellphone;
                    break;
                case android.bluetooth.BluetoothClass.Device.Major.UNCATEGORIZED :
                    iconRes = R.drawable.ic_bt_network_pan;
                    break;
                case android.bluetooth.BluetoothClass.Device.Major.WEARABLE :
                    iconRes = R.drawable.ic_bt_headset_hfp;
                    break;
                case android.bluetooth.BluetoothClass.Device.Major.COMPUTER :
                    iconRes = R.drawable.ic_bt_laptop;
                    break;
                default :
                    iconRes = R.drawable.ic_bt_network_pan;
                    break;
                // Although it follows default, this case is still chosen by value, so peripherals
                // never fall into default.
                case android.bluetooth.BluetoothClass.Device.Major.PERIPHERAL :
                    if ( device.getBluetoothClass().getDeviceClass() == BluetoothClass.getFieldPeripheralPointing() ){
                        iconRes = R.drawable.ic_bt_pointing_hid;
                    } else {
                        iconRes = R.drawable.ic_bt_keyboard_hid;
                    }
                    break;
            }
        }
        return iconRes;
    }

    private void storeSelectedBluetoothDevices (){
        // An empty list is stored as null; loadStoredDevices reads a null back as an empty list,
        // so both states load the same way.
        if (mSelectedDevices == null || mSelectedDevices.size() <= 0){
            //Nothing selected: clear the stored list
            MotorolaSettings.getInstance(mContext)
                    .putStringArray (
                            "auth_device_list",
                            null);
        } else {
            MotorolaSettings.getInstance(mContext)
                    .putStringArray (
                            "auth_device_list",
                            mSelectedDevices.toArray(new String[mSelectedDevices.size()]));
        }
    }

    private void addDevice (String macId) {
        mSelectedDevices.add(macId);
    }

    private void loadStoredDevices () {
        String [] list = MotorolaSettings.getInstance(mContext)
                .getStringArray("auth_device_list");
        if (list != null) {
            mSelectedDevices = new ArrayList<>(Arrays.asList(list));
        } else {
            mSelectedDevices = new ArrayList<>();
        }
    }

    private void removeDevice (String macId) {
        // Removes only the first entry equal to the address. The match is case-sensitive, unlike
        // isBluetoothDeviceSelected.
        mSelectedDevices.remove(macId);
    }

    /**
     * The match ignores case; for example, a stored "aa:bb:cc:dd:ee:ff" matches a device reporting
     * "AA:BB:CC:DD:EE:FF". An empty or null selection returns false.
     */
    private boolean isBluetoothDeviceSelected(String macId){
        boolean selected = false;
        if (mSelectedDevices != null && mSelectedDevices.size() != 0){
            for (String device : mSelectedDevices ) {
                if(macId.equalsIgnoreCase(device)){
                    selected = true;
                    break;
                }
            }
        }
        return selected;
    }
}
