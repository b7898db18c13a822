/*
 * Stand-in for the platform's check-in event (reached by reflect/CheckinEventWrapper). publish()
 * inserts the header and the values as one row into CONTENT_URI through the given resolver.
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public class CheckinEvent {
    public static final Uri CONTENT_URI = Uri.parse("content://checkin/events");

    private final ContentValues mValues = new ContentValues();

    public CheckinEvent(String tag, String eventName, String version, long timestamp) {
        mValues.put("tag", tag);
        mValues.put("event", eventName);
        mValues.put("version", version);
        mValues.put("timestamp", timestamp);
    }

    public void setValue(String name, String value) {
        mValues.put(name, value);
    }

    public void publish(ContentResolver resolver) {
        resolver.insert(CONTENT_URI, mValues);
    }
}
