/*
 * Shared Robolectric base for the tests. Before each test it turns on the Bluetooth feature and
 * marks the keyguard secure. Its helpers change the lock and the admin policy, build named
 * Bluetooth devices, send broadcasts and wait for check-in inserts. Because the @Before runs
 * first, anything a subclass sets in its test body overrides these defaults.
 */
package com.motorola.deviceauthenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.motorola.deviceauthenticator.reflect.MotorolaSettings;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** A phone with Bluetooth and a secure lock, and what the tests read off it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    /**
     * A fixed MAC used as the watch in several tests. SelectionTest also stores it lowercased to
     * check that matching ignores case.
     */
    protected static final String WATCH = "00:11:22:33:44:55";
    protected Application app;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        // Secure by default; tests call setSecure(false) to reach the insecure-lock paths.
        setSecure(true);
    }

    protected void setSecure(boolean secure) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    /** An admin limits the lock time and, when asked, disables all keyguard widgets. */
    protected void setPolicy(boolean widgetsDisabled) {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, "Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        // The same 30-second maximum lock time is set in both cases, so only the disabled-features
        // value differs between a forbidding and an allowing policy.
        dpm.setMaximumTimeToLock(admin, 30000);
        dpm.setKeyguardDisabledFeatures(admin,
                widgetsDisabled ? DevicePolicyManager.KEYGUARD_DISABLE_WIDGETS_ALL : 0);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("device_auth_app_shared_prefs", Context.MODE_PRIVATE);
    }

    protected MotorolaSettings settings() {
        return MotorolaSettings.getInstance(app);
    }

    protected BluetoothDevice device(String mac, String name, Integer deviceClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // A null deviceClass leaves the device with no BluetoothClass, which the unknown-icon case
        // relies on.
        shadowOf(device).setBluetoothClass(deviceClass == null ? null : new BluetoothClass(deviceClass));
        return device;
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the check-in events that were published on their own threads. */
    protected List<ContentValues> checkins(int count) throws InterruptedException {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Polls at most 200 times at 10 ms each, about two seconds. It returns whatever was
        // inserted even if fewer than count events arrived, leaving the caller's index or
        // assertion to fail.
        for (int i = 0; i < 200 && resolver.getInsertStatements().size() < count; i++) {
            Thread.sleep(10);
        }
        List<ContentValues> events = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            events.add(insert.getContentValues());
        }
        return events;
    }

    /**
     * A depth-first search that returns the first TextView whose text equals text exactly, or
     * null. Callers use it to click buttons by their label.
     */
    protected static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
