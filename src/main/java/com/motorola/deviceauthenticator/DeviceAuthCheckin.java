/*
 * Sends enable, disable and connect or disconnect events to checkin through CheckinEventWrapper,
 * using a single shared instance. Each event is published on its own low-priority thread, so
 * callers on the main thread never wait on the content resolver. The connection start time is kept
 * in shared preferences so that a disconnect can report how long the connection lasted, even
 * across instances.
 */
package com.motorola.deviceauthenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.motorola.deviceauthenticator.reflect.CheckinEventWrapper;

public class DeviceAuthCheckin {

    private static DeviceAuthCheckin sInstance = null;
    /**
     * Milliseconds of the current connection's start, or -1 when none is open; it is reloaded from
     * preferences on each logConnectStatus call, so the stored value takes precedence.
     */
    private long mConnectionTime = -1;

    private DeviceAuthCheckin() {
    }

    public static DeviceAuthCheckin getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceAuthCheckin();
        }
        return sInstance;
    }

    private static class EventPair {
        String mName;
        String mValue;

        private EventPair(final String name, final String value) {
            this.mName = name;
            this.mValue = value;
        }
    }

    /**
     * Returns at once if the wrapper is not initialized; if setHeader fails, nothing is published
     * and the pairs are dropped.
     */
    private void logEvent(final Context context, final String segName,
            final EventPair[] pairArray) {
        if (!CheckinEventWrapper.isInitialized()) {
            return;
        }
        final Thread logThread = new Thread("logEventThread") {
            @Override
            public void run() {
                final CheckinEventWrapper event = new CheckinEventWrapper();
                final long timeStamp = System.currentTimeMillis();
                // The header names the tag, the segment, version 1.0 and the time the thread ran,
                // not the time logEvent was called.
                if (event.setHeader("DEVICE_AUTH_STATS_L2", segName, "1.0", timeStamp)) {
                    if (pairArray != null) {
                        for (int i = 0; i < pairArray.length; i++) {
                            event.setValue(pairArray[i].mName, pairArray[i].mValue);
                        }
                    }
                    event.publish(context.getContentResolver());
                }
            }
        };
        logThread.setPriority(Thread.MIN_PRIORITY);
        logThread.start();
    }

    public void logEnable(final Context context) {
        if (context == null) {
            Log.w("DeviceAuthCheckin", "bad context, aborting checkin");
        } else {
            // Log Enable/Disable event
            final EventPair[] pairs = {
                new EventPair("enabled", "1")
            };
            // Enable and disable share the DEVAUTH_ENABLE segment and differ only in the enabled
            // value, 1 here and 0 in logDisable.
            this.logEvent(context, "DEVAUTH_ENABLE", pairs);
        }
    }

    public void logDisable(final Context context) {
        if (context == null) {
            Log.w("DeviceAuthCheckin", "bad context, aborting checkin");
        } else {
            // Log Enable/Disable event
            final EventPair[] pairs = {
                new EventPair("enabled", "0")
            };
            this.logEvent(context, "DEVAUTH_ENABLE", pairs);
        }
    }

    public void logConnectStatus(final Context context, final boolean connecting) {
        if (context == null) {
            Log.w("DeviceAuthCheckin", "bad context, aborting checkin");
        } else {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(
                "device_auth_app_shared_prefs", Context.MODE_PRIVATE);
            this.mConnectionTime = sharedPreferences.getLong("key_connection_time", -1);
            long timeDelta = -1;
            if (connecting) {
                // Only the first connect records a time, so a repeated connect, such as a second
                // trusted source, keeps the original start.
                if (this.mConnectionTime < 0) {
                    this.mConnectionTime = System.currentTimeMillis();
                }
            } else {
                if (this.mConnectionTime > 0) {
                    // Example: a stored start of 1000 and a current time of 61000 give an uptime
                    // of 60000 ms.
                    timeDelta = System.currentTimeMillis() - this.mConnectionTime;
                } else {
                    Log.w("DeviceAuthCheckin", "bad connection time calculation!");
                }
                // Reset after every disconnect so the next connect starts a fresh interval.
                this.mConnectionTime = -1;
            }
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // Persisted on every call, so a connect writes the start time and a disconnect writes
            // -1.
            editor.putLong("key_connection_time", this.mConnectionTime);
            editor.apply();
            // Log connection/disconnection event
            final EventPair[] pairs = {
                new EventPair("conn", connecting ? "1" : "0"),
                // Log how long in milliseconds this connection lasted
                new EventPair("uptime", String.valueOf(timeDelta))
            };
            // Now, generate log
            this.logEvent(context, "DEVAUTH_CONNECT", pairs);
        }
    }
}
