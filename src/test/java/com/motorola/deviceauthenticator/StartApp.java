/*
 * Prints the launcher activity's title and its visible text to standard output rather than
 * asserting anything. launch turns on Bluetooth, resolves the launcher intent's class by name and
 * sets that activity up with Robolectric. print then walks the decor view depth-first, skipping
 * hidden views along with their children, and puts button labels in brackets.
 */
package com.motorola.deviceauthenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: opens the app from its launcher on a phone with Bluetooth and prints
 * what the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        // Null when the manifest declares no launcher activity, in which case the next line throws
        // and ends the run.
        Intent launcher = pm.getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        // A TextView with empty text is neither printed nor descended into. Button extends
        // TextView, so its label prints as [label].
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "[" : "")
                    + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
