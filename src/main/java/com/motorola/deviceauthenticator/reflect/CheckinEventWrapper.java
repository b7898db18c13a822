/*
 * Wraps a platform check-in event class that is looked up by reflection, so the app still loads
 * where that class is absent. A static block resolves the constructor and the setValue and publish
 * methods once. Each instance then builds one event in setHeader, adds fields with setValue and
 * sends it with publish, in that order. setValue and publish do nothing until setHeader has
 * produced an event, and every reflective failure is logged and swallowed rather than thrown.
 */
package com.motorola.deviceauthenticator.reflect;

import android.content.ContentResolver;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class CheckinEventWrapper {
	
	/**
	 * True only when the class and all three members resolved; isInitialized and setHeader both
	 * read it.
	 */
	private static final boolean sSuccessfullyInit;
	
	private static final Constructor<?> sMethodConstructor;
	private static final Method sMethodSetValue;
	private static final Method sMethodPublish;
	
	static {
		// All-or-nothing: one failed lookup disables every method.
		boolean tempSuccessfullyInit = true;
		// Locals collect the lookups so that each final static field is assigned exactly once
		// after the try, whatever fails.
		Constructor<?> tempConstructor = null;
		Method tempSetValue = null;
		Method tempPublish = null;
		try {
			Class<?> clazz = Class.forName("com.motorola.android.provider.CheckinEvent");
			// The signature is three strings and then a primitive long timestamp; a lookup with a
			// boxed Long parameter would not match it.
			tempConstructor = clazz.getConstructor(String.class, String.class, String.class, long.class);
			tempSetValue = clazz.getMethod("setValue", String.class, String.class);
			tempPublish = clazz.getMethod("publish", ContentResolver.class);
		} catch (Throwable e) {
			Log.w("CheckinEventWrapper", "Reflection failed");
			tempSuccessfullyInit = false;
		}
		
		// Members found before a failure are still stored, but the false flag means the
		// constructor is never called, so no event exists for them to act on.
		sSuccessfullyInit = tempSuccessfullyInit;
		sMethodConstructor = tempConstructor;
		sMethodSetValue = tempSetValue;
		sMethodPublish = tempPublish;
	}
	
	public static boolean isInitialized() {
		return sSuccessfullyInit;
	}
	
	private Object mObjCheckinEvent = null;
	
	public CheckinEventWrapper() {
	}
	
	/**
	 * Creates the platform event; false when it could not be created.
	 */
	public boolean setHeader(String tag, String eventName, String version, long timestamp) {
		// Cleared first, so a failed call drops any event from an earlier setHeader and turns
		// later setValue and publish calls into no-ops.
		mObjCheckinEvent = null;
		if (sSuccessfullyInit) {
			try {
				// The timestamp is autoboxed to Long for newInstance, which unboxes it for the
				// long parameter.
				mObjCheckinEvent = sMethodConstructor.newInstance(tag, eventName, version, timestamp);
			} catch (Throwable e) {
				Log.w("CheckinEventWrapper", "unable to construct");
			}
		}
		return mObjCheckinEvent != null;
	}
	
	public void setValue(String name, String value) {
		// Ignored silently when no event exists; failures in the invocation, including exceptions
		// thrown inside the event, are only logged.
		if (mObjCheckinEvent != null) {
			try {
				sMethodSetValue.invoke(mObjCheckinEvent, name, value);
			} catch (Throwable e) {
				Log.w("CheckinEventWrapper", "unable to invoke setValue");
			}
		}
	}
	
	public void publish(ContentResolver resolver) {
		// The event stays set after publishing, so a second publish call invokes it again on the
		// same object.
		if (mObjCheckinEvent != null) {
			try {
				sMethodPublish.invoke(mObjCheckinEvent, resolver);
			} catch (Throwable e) {
				Log.w("CheckinEventWrapper", "unable to invoke publish");
			}
		}
	}
}
