/*
 * Application subclass that only logs its lifecycle and offers a static check, used by
 * ConnectedUnlockReceiver before it acts, that the device has every feature this package marks as
 * required.
 */
package com.motorola.deviceauthenticator;

import android.app.Application;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

public class DeviceAuthApplication extends Application {

    private static final String TAG = DeviceAuthApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        if (Constants.DEBUG) {
            Log.d(TAG, "onCreate");
        }
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        if (Constants.DEBUG) {
            Log.d(TAG, "onTerminate");
        }
        super.onTerminate();

    }

    /**
     * Walks the package's declared features: a missing feature counts only if it has FLAG_REQUIRED
     * and a non-empty name, so optional entries and nameless ones such as a GL ES version are
     * skipped. A null list, whether from a lookup failure or no declarations, counts as
     * compatible. Example: required A present and required B absent returns false at B.
     */
    public static final boolean isAppCompatible(final Context appContext) {
        boolean compatible = false;
        final FeatureInfo[] reqFeatures = getRequiredFeatures(appContext,
                appContext.getPackageName());
        if (reqFeatures != null) {
            if (Constants.DEBUG) {
                Log.d(TAG, "Required features: " + Arrays.toString(reqFeatures));
            }
            final PackageManager pkgManager = appContext.getPackageManager();
            for (int i = 0; i < reqFeatures.length; i++) {
                if ((reqFeatures[i].flags & FeatureInfo.FLAG_REQUIRED) != 0) {
                    final String featureName = reqFeatures[i].name;
                    if (!TextUtils.isEmpty(featureName) && !pkgManager.hasSystemFeature(featureName)) {
                        Log.e(TAG, "Required feature is not available");
                        return compatible;
                    }
                }
            }
            compatible = true;
        } else {
            compatible = true;
        }
        return compatible;
    }

    private static final FeatureInfo[] getRequiredFeatures(final Context appContext,
            final String pkgName) {
        try {
            final PackageManager pkgManager = appContext.getPackageManager();
            final PackageInfo packageInfo;
            // GET_CONFIGURATIONS is the flag that fills reqFeatures; a failed lookup is logged and
            // null is returned.
            if (pkgManager != null && (packageInfo = pkgManager.getPackageInfo(pkgName,
                    PackageManager.GET_CONFIGURATIONS)) != null) {
                return packageInfo.reqFeatures;
            }
        } catch (final PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Error " + ex + " getting package info for: " + pkgName);
        }
        return null;
    }
}
