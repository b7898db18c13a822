/*
 * Turns trusted-state change intents into the foreground notification of TrustedDeviceService and
 * into unlock or lock alert dialogs. Two sources, trusted device (bit 1) and trusted locations
 * (bit 2), share one mask in shared preferences: show sets a bit, hide clears it, and showOrHide
 * picks the matching notification or stops the service when the mask reaches 0. The service is
 * held weakly, and each path returns quietly once it is gone. Every mask change is also reported
 * to DeviceAuthCheckin as a connect or disconnect.
 */
package com.motorola.deviceauthenticator;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ConnectedUnlock {
    private LockNotification mLockNotification;
    private Notification mNotification;
    /**
     * A weak reference, so this helper never keeps the service alive; every use checks get() for
     * null first.
     */
    private final WeakReference<TrustedDeviceService> mServiceRef;

    protected ConnectedUnlock(final TrustedDeviceService service) {
        this.mServiceRef = new WeakReference<>(service);
    }

    /**
     * Created lazily on the first state change and reused afterwards, so its cached content
     * intents live as long as this ConnectedUnlock.
     */
    private class LockNotification {
        /**
         * Last content intents per source, kept so that a re-render called with a null intent, as
         * hide always does, keeps the tap target.
         */
        private PendingIntent mTrustedDeviceActivityIntent;
        private PendingIntent mTrustedLocationsActivityIntent;
        private SharedPreferences mPrefs;

        LockNotification(final Context context) {
            this.mPrefs = context.getSharedPreferences("device_auth_app_shared_prefs", Context.MODE_PRIVATE);
        }

        void show(final Context context, final int mode,
                final PendingIntent activityIntent) {
            // The mask is read from preferences on every call rather than held in a field, so each
            // call sees the last value written, even from an earlier LockNotification.
            int oldMode = this.mPrefs.getInt("notification_mode", 0);
            if (Constants.DEBUG) {
                Log.d("ConnectedUnlock", "show: old mode: " + oldMode + " new mode: " + mode);
            }
            // Example: old mask 2 (locations) with mode 1 gives 3, which selects the combined
            // notification.
            int newMode = oldMode | mode;
            SharedPreferences.Editor edit = this.mPrefs.edit();
            edit.putInt("notification_mode", newMode);
            edit.apply();
            this.showOrHide(context, newMode, activityIntent);
        }

        void hide(final Context context, final int mode) {
            int oldMode = this.mPrefs.getInt("notification_mode", 0);
            if (Constants.DEBUG) {
                Log.d("ConnectedUnlock", "show: old mode: " + oldMode + " new mode: " + mode);
            }
            // Example: old mask 3 with mode 2 gives 3 & ~2 = 1, so only the trusted-device
            // notification remains and it reuses its cached intent.
            int newMode = oldMode & ~mode;
            SharedPreferences.Editor edit = this.mPrefs.edit();
            edit.putInt("notification_mode", newMode);
            edit.apply();
            this.showOrHide(context, newMode, null);
        }

        // mode is a bit mask: 1 = trusted device, 2 = trusted locations
        void showOrHide(final Context context, final int mode,
                final PendingIntent activityIntent) {
            final TrustedDeviceService parent = ConnectedUnlock.this.mServiceRef.get();
            if (parent != null) {
                if (mode == 0) {
                    if (Constants.DEBUG) Log.d("ConnectedUnlock", "Hide notification");
                    // Dropping the cached intents means a later show without an intent builds a
                    // notification with no tap target.
                    mTrustedDeviceActivityIntent = null;
                    mTrustedLocationsActivityIntent = null;
                    // With no source left, the service stops itself instead of staying in the
                    // foreground.
                    parent.stopSelf();
                } else {
                    if ((mode & 1) != 0
                            && (mode & 2) != 0) {
                        mNotification = this.getCombinedNotification(context,
                                activityIntent);
                    } else if ((mode & 1) != 0) {
                        mNotification = this.getTrustedDeviceNotification(context,
                                activityIntent);
                    } else if ((mode & 2) != 0) {
                        mNotification = this.getTrustedLocationsNotification(context,
                                activityIntent);
                    } else {
                        // Reached only for a nonzero mask with neither bit 1 nor bit 2 set, such
                        // as 4; the method returns before startForeground and the checkin.
                        Log.e("ConnectedUnlock", "Error: no corresponding notification for mode: "
                                + mode);
                        return;
                    }
                    if (Constants.DEBUG) Log.d("ConnectedUnlock", "Show notification: " + mode);
                    // The same id is used every time, so each call replaces the one foreground
                    // notification instead of adding another.
                    parent.startForeground(733, mNotification);
                }
                final DeviceAuthCheckin deviceCheckin = DeviceAuthCheckin.getInstance();
                if (deviceCheckin != null) {
                    // Runs after every mask change, including 1 to 3; logConnectStatus keeps the
                    // first connect time, so repeated connects do not restart the duration.
                    deviceCheckin.logConnectStatus(context, mode != 0);
                }
            }
        }

        Notification getTrustedDeviceNotification(final Context context,
                final PendingIntent activityIntent) {
            if (activityIntent != null) {
                // A null argument keeps the previously cached intent.
                this.mTrustedDeviceActivityIntent = activityIntent;
            }
            return this.getNotification(context, mTrustedDeviceActivityIntent,
                    context.getString(R.string.connected_unlock_notification_ticker),
                    context.getString(R.string.connected_unlock_notification_text));
        }

        Notification getTrustedLocationsNotification(final Context context,
                final PendingIntent activityIntent) {
            if (activityIntent != null) {
                this.mTrustedLocationsActivityIntent = activityIntent;
            }
            return this.getNotification(context, mTrustedLocationsActivityIntent,
                    context.getString(R.string.connected_unlock_trusted_locations_notification_ticker),
                    context.getString(R.string
                            .connected_unlock_trusted_locations_notification_text));
        }

        Notification getCombinedNotification(final Context context,
                final PendingIntent activityIntent) {
            // The combined notification carries no content intent; the one passed in is neither
            // used nor cached.
            return this.getNotification(context, null,
                    context.getString(R.string.combined_notification_ticker),
                    context.getString(R.string.combined_notification_text));
        }

        Notification getNotification(final Context context,
                final PendingIntent activityIntent,
                final String tickerText,
                final String contentText) {

            // Tapping the notification's lock action sends the LOCK_NOW broadcast; FLAG_IMMUTABLE
            // stops other apps from filling in this intent.
            final PendingIntent actionIntent = PendingIntent
                    .getBroadcast(context, 0, new Intent("com.motorola.deviceauthenticator.LOCK_NOW"),
                            PendingIntent.FLAG_IMMUTABLE);
            // BigTextStyle lets the longer content text expand, while ongoing, no timestamp and
            // maximum priority keep the notification pinned and prominent.
            return new Notification.BigTextStyle(new Notification.Builder(context)
                                .setSmallIcon(R.drawable.ic_unlock)
                                .setTicker(tickerText)
                                .setContentTitle(context.getString(R.string
                                        .connected_unlock_notification_title))
                                .setContentIntent(activityIntent)
                                .setShowWhen(false)
                                .setPriority(Notification.PRIORITY_MAX)
                                .addAction(R.drawable.ic_lock,
                                        context.getString(R.string
                                                .connected_unlock_notification_action_text),
                                        actionIntent)
                                .setOngoing(true)).bigText(contentText).build();
        }
    }

    void onActionTrustedStateChange(final Intent intent) {
        final TrustedDeviceService parent = this.mServiceRef.get();
        if (parent == null) {
            return;
        }
        final Context context = parent.getApplicationContext();
        if (context == null) {
            return;
        }
        // The application context, not the service, is handed to LockNotification for its
        // preferences.
        if (this.mLockNotification == null) {
            this.mLockNotification = new LockNotification(context);
        }
        // State 0 means the source dropped away; any other value counts as connected.
        final int state = intent.getIntExtra("extras_auth_device_state", 0);
        if (Constants.DEBUG) {
            Log.d("ConnectedUnlock", "onReceive(): ACTION_TRUSTED_STATE_CHANGE: " + state);
        }

        // The extra_trusted_locations flag selects the source: absent or false means trusted
        // device (bit 1), true means trusted locations (bit 2).
        if (!intent.getBooleanExtra("extra_trusted_locations", false)) {
            if (state == 0) {
                if (Constants.DEBUG) Log.d("ConnectedUnlock", "hide trusted device");
                this.mLockNotification.hide(context, 1);
                // A lost trusted device also closes any unlock or lock alert dialog still showing.
                this.cancelDialogs();
            } else {
                if (Constants.DEBUG) Log.d("ConnectedUnlock", "show trusted device");
                // Passing null keeps any cached trusted-device intent; the dialog shown next
                // depends on whether the keyguard is locked right now.
                this.mLockNotification.show(context, 1,
                        null);
                final boolean isLocked = this.isKeyGuardActivated(context);
                this.showDialog(context, isLocked);
            }
        } else {
            if (state == 0) {
                if (Constants.DEBUG) Log.d("ConnectedUnlock", "hide trusted locations");
                this.mLockNotification.hide(context, 2);
            } else {
                if (Constants.DEBUG) Log.d("ConnectedUnlock", "show trusted locations");
                // The supplied Intent is wrapped in a PendingIntent only if it resolves to an
                // exported activity that needs no permission; otherwise the notification has no
                // tap target.
                final Intent i = intent.getParcelableExtra("extra_assist_pending_intent");
                PendingIntent activityIntent = null;
                if (i != null && isPubliclyLaunchable(context, i)) {
                    // Clearing the URI grant flags means the PendingIntent, which is sent under
                    // this app's identity, passes on no read or write access to URIs.
                    i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    activityIntent = PendingIntent.getActivity(context, 0, i,
                            PendingIntent.FLAG_IMMUTABLE);
                }
                this.mLockNotification.show(context, 2,
                        activityIntent);
            }
        }
    }

    private void showDialog(final Context context, final boolean isLocked) {
        if (Constants.DEBUG) Log.d("ConnectedUnlock", "show the Dialog");
        Intent dialogActivityIntent;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("device_auth_app_shared_prefs", Context.MODE_PRIVATE);
        // Each dialog has its own do-not-show preference, so turning off the unlock alert leaves
        // the lock alert alone, and the reverse.
        if (!isLocked) {
            final boolean doNotShowUnlock =
                    sharedPreferences.getBoolean("alert_unlock_do_not_show_shared_prefs", false);
            if (doNotShowUnlock) {
                return;
            }
            dialogActivityIntent = new Intent(context, AlertDialogActivity.class);
        } else {
            final boolean doNotShowLock =
                    sharedPreferences.getBoolean("alert_lock_do_not_show_shared_prefs", false);
            if (doNotShowLock) {
                return;
            }
            dialogActivityIntent = new Intent(context, LockAlertDialogActivity.class);
        }

        // NEW_TASK is required to start an activity from a non-activity context; NO_HISTORY keeps
        // the dialog off the back stack once the user leaves it.
        dialogActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogActivityIntent);

    }

    private static boolean isPubliclyLaunchable(final Context context, final Intent intent) {
        // Resolved with flags 0; true only for a target that is exported and declares no
        // permission.
        final ActivityInfo info = intent.resolveActivityInfo(context.getPackageManager(), 0);
        return info != null && info.exported && info.permission == null;
    }

    private void cancelDialogs() {
        LockAlertDialogActivity.cancelDialog();
        AlertDialogActivity.cancelDialog();
    }

    private boolean isKeyGuardActivated(final Context context) {
        final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked();
    }
}
