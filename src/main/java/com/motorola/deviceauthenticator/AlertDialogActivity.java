/*
 * Shows an information dialog about unlocking that has a "please do not show" checkbox, then
 * closes the activity. The saved choice is read in onCreate to set the checkbox's starting state,
 * and each toggle updates mChecked. Pressing OK saves true only if the box is ticked, then
 * finishes. Cancelling the dialog also finishes. The dialog is kept in a static field, so
 * cancelDialog can close it from outside, and onDestroy cancels and clears it.
 */
package com.motorola.deviceauthenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class AlertDialogActivity extends Activity {
    /**
     * Static, so it holds the dialog from the most recent showAlertDialog call across instances,
     * and cancelDialog can reach it without an activity reference.
     */
    private static AlertDialog sDialog = null;
    private boolean mChecked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs =
                getSharedPreferences("device_auth_app_shared_prefs", Context.MODE_PRIVATE);
        // If the key has never been written, the checkbox starts unchecked.
        mChecked = prefs.getBoolean("alert_unlock_do_not_show_shared_prefs", false);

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

    private void showAlertDialog () {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.so_you_know));
        alert.setMessage(getString(R.string.alert_dialog_message_unlock));
        alert.setIcon(android.R.drawable.ic_dialog_info);

        CheckBox c = new CheckBox(getApplicationContext());
        c.setChecked(mChecked);
        c.setText(getString(R.string.pls_do_not_show));
        c.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mChecked = isChecked;
            }
        });

        alert.setView(c);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // An unchecked box writes nothing, so a stored true is never reset to false by
                // this dialog.
                if (mChecked) {
                    SharedPreferences prefs = getSharedPreferences("device_auth_app_shared_prefs",
                                                                   Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("alert_unlock_do_not_show_shared_prefs", true);
                    edit.apply();
                }
                finish();
            }
        });

        sDialog = alert.show();
        // Cancelling, from the back key or from cancelDialog, finishes the activity so no empty
        // activity is left behind.
        sDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface arg) {
                finish();
            }
        });
    }

    /**
     * This only cancels the dialog; the field is set to null in onDestroy, which runs after the
     * cancel listener has finished the activity.
     */
    public static void cancelDialog () {
        if (sDialog != null) {
            sDialog.cancel();
        }
    }
}
