/*
 * Gives access to integer and string-array settings of a vendor settings class found by
 * reflection, through one shared instance. The static block resolves four static methods once.
 * getInstance lazily builds the singleton from the first Context it receives. Each accessor then
 * invokes the matching static method with that Context's ContentResolver. If resolution failed,
 * reads return the caller's default or null, and writes do nothing.
 */
package com.motorola.deviceauthenticator.reflect;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;

public class MotorolaSettings {
	
	private static final Uri CONTENT_URI = Uri.parse("content://" + "com.motorola.android.providers.settings" + "/secure");
	
	private static final Method sMethodGetInt;
	private static final Method sMethodGetStringArray;
	private static final Method sMethodPutInt;
	private static final Method sMethodPutStringArray;
	
	private static final boolean sInitialized;
	
	private static MotorolaSettings sInstance = null;
	
	static {
		Class<?> clazz = null;
		// A single lookup failure marks the whole class uninitialized, even if earlier methods
		// already resolved.
		boolean initialized = true;
		Method getInt = null;
		Method putInt = null;
		Method getStringArray = null;
		Method putStringArray = null;
		try {
			clazz = Class.forName("com.motorola.android.provider.MotorolaSettings");
			getInt = clazz.getMethod("getInt", ContentResolver.class, String.class, int.class);
			putInt = clazz.getMethod("putInt", ContentResolver.class, String.class, int.class);
			getStringArray = clazz.getMethod("getStringArray", ContentResolver.class, String.class);
			putStringArray = clazz.getMethod("putStringArray", ContentResolver.class, String.class, String[].class);
		} catch (Throwable ex) {
			initialized = false;
		}
		sInitialized = initialized;
		sMethodGetInt = getInt;
		sMethodGetStringArray = getStringArray;
		sMethodPutInt = putInt;
		sMethodPutStringArray = putStringArray;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance. Later calls ignore
	 * their context argument and return the instance holding the first one.
	 */
	public static final synchronized MotorolaSettings getInstance(Context context) {
		if (sInstance == null) {
		    sInstance = new MotorolaSettings(context);
		}
		return sInstance;
	}
		
		
	private final Context mContext;
	private final boolean mInitialized;
	
	private MotorolaSettings(Context context) {
		mContext = context;
		mInitialized = sInitialized;
	}
	
	public int getInt(String key, int def) {
		try {
			if (mInitialized) {
				// The target methods are static, so invoke receives null as the instance. Any
				// exception is swallowed and def is returned, so getInt("k", 5) yields 5 when the
				// lookup failed.
				return (Integer) sMethodGetInt.invoke(null, mContext.getContentResolver(), key, def);				
			}
		} catch (Throwable ex) {
        	//empty caught block
        }
    	return def;
	}
	
	public String[] getStringArray(String key) {
        try {
        	if (mInitialized) {
				return (String[]) sMethodGetStringArray.invoke(null, mContext.getContentResolver(), key);
			}
        } catch (Throwable ex) {
        	Log.e("MotSettings", "exception " + ex.toString());
        }
        // The result is null both when the class is uninitialized and when the call throws.
        return null;
    }
	
	public void putInt(String key, int value){
        try {
        	if (mInitialized) {
        		// Write failures are only logged, so the caller gets no signal that the value was
        		// not stored.
        		sMethodPutInt.invoke(null, mContext.getContentResolver(), key, value);
        	}
        } catch (Throwable ex) {
        	Log.e("MotSettings", "exception " + ex.toString());
        }
    }
	
	public void putStringArray(String key, String[] array){
        try {
        	if (mInitialized) {
        		sMethodPutStringArray.invoke(null, mContext.getContentResolver(), key, array);
        	}
        } catch (Throwable ex) {
        	Log.e("MotSettings", "exception " + ex.toString());
        }
    }
}
