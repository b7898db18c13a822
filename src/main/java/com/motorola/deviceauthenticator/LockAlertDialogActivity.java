/*
 * Shows an info dialog over the lock screen, turning the screen on, with a do-not-show checkbox.
 * The checkbox starts from a stored preference, and OK stores true only when the box is checked.
 * Both OK and cancel finish the activity. The dialog is kept in a static field so cancelDialog can
 * close it from outside, and onDestroy clears that field.
 */
package com.motorola.deviceauthenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class LockAlertDialogActivity extends Activity {
    /**
     * Static, so all instances share it; a newer instance's dialog replaces the one stored.
     */
    private static AlertDialog sDialog;
    private boolean mChecked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        SharedPreferences settings = getSharedPreferences("device_auth_app_shared_prefs", Context.MODE_PRIVATE);
        // Preloading the stored choice makes the checkbox show a choice made earlier.
        mChecked = settings.getBoolean("alert_lock_do_not_show_shared_prefs", false);

        showAlertDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sDialog != null) {
            sDialog.cancel();
            sDialog = null;
        }
    }

    private void showAlertDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.accessory_found));
        alert.setMessage(getString(R.string.alert_dialog_message_lock));
        alert.setIcon(android.R.drawable.ic_dialog_info);

        CheckBox checkBox = new CheckBox(getApplicationContext());
        checkBox.setChecked(mChecked);
        checkBox.setText(getString(R.string.pls_do_not_show));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mChecked = isChecked;
            }
        });

        alert.setView(checkBox);

        alert.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int id) {
                    // Only ever writes true; unchecking the box later leaves an earlier true in
                    // place.
                    if (mChecked) {
                        SharedPreferences settings = getSharedPreferences("device_auth_app_shared_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("alert_lock_do_not_show_shared_prefs", true);
                        editor.apply();
                    }
                    finish();
                }
            }
        );
        // show() returns the built dialog, so the cancel listener is attached after it is already
        // visible.
        sDialog = alert.show();
        sDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    public static void cancelDialog() {
        // Cancelling fires the cancel listener, which finishes the activity; onDestroy then clears
        // the field.
        if (sDialog != null) {
            sDialog.cancel();
        }
    }
}
