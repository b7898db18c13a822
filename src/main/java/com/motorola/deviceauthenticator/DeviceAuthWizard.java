/*
 * Shows either an intro page or a learn-more page in a ViewFlipper, or skips straight to the
 * ChooseBluetoothDevice activity. onCreate and onNewIntent read the same intent extras. With
 * learn_more_wizard set, the learn-more child is shown. Otherwise EXTRA_MAC_ID is stored, and the
 * intro appears when show_extra is set or the seen flag is missing from shared preferences.
 * Tapping next on the intro writes that flag and launches the chooser with the enable extra, so
 * later launches skip the intro. On an incompatible install, only an error dialog is shown, and
 * closing it in any way finishes the activity.
 */
package com.motorola.deviceauthenticator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.motorola.deviceauthenticator.reflect.LockPatternUtils;

public class DeviceAuthWizard extends Activity{
    private static final String TAG = "DeviceAuthWizard";
    private ViewFlipper mFlipper;
    /**
     * Holds the id from the latest intent that is not a learn-more intent; it is passed on to the
     * chooser only when non-null.
     */
    private String mMacId = null;
    /**
     * Holds the incompatibility dialog so onDestroy can cancel it.
     */
    private AlertDialog mDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Constants.DEBUG) Log.d(TAG,"onCreate called");

        // On this branch no layout is set, so mFlipper stays null; onNewIntent returns early on
        // the same check before it touches the flipper.
        if (!DeviceAuthApplication.isAppCompatible(getApplicationContext())) {
            showAppIncompatibleError();
        } else {
            boolean learnMore = getIntent().
                getBooleanExtra("learn_more_wizard", false);
            setContentView(R.layout.main_wizard);
            mFlipper = (ViewFlipper) findViewById(R.id.wizard_flipper);
            if (learnMore) {
                setTitleBarLearnMore();
                // indexOfChild turns the child view into its position in the flipper, so the
                // layout order of the children can change freely.
                mFlipper.setDisplayedChild(mFlipper.indexOfChild(findViewById(R.id.wizard_learn_more)));
            } else {
                hideTitlebar();
                mMacId= getIntent().getStringExtra("EXTRA_MAC_ID");
                boolean showIntro = getIntent().getBooleanExtra("show_extra",false);
                // show_extra forces the intro even after the seen flag has been stored.
                if (showIntro || !introAlreadySeen()) {
                    String name = getIntent().getStringExtra("devname");
                    setIntro(name);
                } else {
                    // Passing false adds no EXTRA_ENABLE_FEATURE, and the wizard finishes at once.
                    launchActivity(false);
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Constants.DEBUG) Log.d(TAG,"onNewIntent called");
        if (!DeviceAuthApplication.isAppCompatible(getApplicationContext())) {
            return;
        }
        if (intent.getBooleanExtra("learn_more_wizard",false)) {
            // Unlike onCreate, this path leaves the title bar as it already is.
            mFlipper.setDisplayedChild(mFlipper.indexOfChild(findViewById(R.id.wizard_learn_more)));
        } else {
            // Overwrites any earlier id, with null if the new intent has no extra.
            mMacId = intent.getStringExtra("EXTRA_MAC_ID");
            boolean showIntro = intent.getBooleanExtra("show_extra",false);
            if (showIntro || !introAlreadySeen()) {
                String name = intent.getStringExtra("devname");
                setIntro(name);
            } else {
                launchActivity(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    private void setIntro(String deviceName) {
        mFlipper.setDisplayedChild(mFlipper.indexOfChild(findViewById(R.id.wizard_child_intro)));

        LockPatternUtils lockPatternUtils = new LockPatternUtils(this);
        View powerText = findViewById(R.id.intro_text_4);
        // The intro_text_4 line is shown only when LockPatternUtils reports that the power button
        // locks at once.
        if (lockPatternUtils.getPowerButtonInstantlyLocks()) {
            powerText.setVisibility(View.VISIBLE);
        } else {
            powerText.setVisibility(View.GONE);
        }

        if(deviceName != null){
            TextView text1 = (TextView) findViewById(R.id.intro_text_1);
            // deviceName fills both the first and second format arguments; when the name is null,
            // the layout's default text stays.
            String dynamicText = String.format(
                    getApplicationContext().getResources().getString(R.string.wizard_dynamic_intro_text_1),
                    deviceName, deviceName);
            if (text1 != null) {
                text1.setText(dynamicText);
            }
        }
    }

    private void hideTitlebar() {
        ActionBar aBar = getActionBar();
        aBar.hide();
    }

    private void setTitleBarLearnMore() {
        ActionBar aBar = getActionBar();
        aBar.setTitle(R.string.app_name);
        aBar.setHomeButtonEnabled(true);
        aBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch(item.getItemId()) {
            // The up arrow finishes the activity and returns true to mark the item handled; any
            // other item returns false so the framework can handle it.
            case android.R.id.home:
                hideTitlebar();
                finish();
                break;
            default:
                ret = false;
        }
        return ret;
    }

    public void wizardRemindLater(View v) {
        finish();
    }

    public void wizardIntroNext(View v) {
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // introAlreadySeen sees true right away.
        SharedPreferences settings = getSharedPreferences("device_auth_app_shared_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("welcome_do_not_show_shared_prefs", true);
        editor.apply();
        launchActivity(true);
    }

    public void launchActivity(boolean enableFeature) {
        Intent intent = new Intent();
        // Uses an explicit component name, so the intent goes only to the chooser activity.
        intent.setClassName("com.motorola.deviceauthenticator",
                "com.motorola.deviceauthenticator.ChooseBluetoothDevice");
        if (mMacId != null) {
            intent.putExtra("EXTRA_MAC_ID", mMacId);
        }
        if (enableFeature) {
            intent.putExtra("EXTRA_ENABLE_FEATURE",true);
        }
        startActivity(intent);
        // Finishing here keeps the wizard out of the back stack.
        finish();
    }

    public boolean introAlreadySeen() {
        SharedPreferences settings = getSharedPreferences("device_auth_app_shared_prefs", Context.MODE_PRIVATE);
        // Returns false until wizardIntroNext has stored the flag.
        return settings.getBoolean("welcome_do_not_show_shared_prefs",false);
    }

    private void showAppIncompatibleError() {
        mDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.app_incompatible_error_title)
            .setMessage(R.string.app_incompatible_error_message)
            .setPositiveButton(R.string.app_uninstall_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this package's page in system app settings; the new-task flag starts
                    // it in its own task.
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on any dismissal, including the cancel in onDestroy, so the activity
                    // never stays open behind a closed error.
                    finish();
                }
            })
            .create();
        mDialog.show();
    }
}
