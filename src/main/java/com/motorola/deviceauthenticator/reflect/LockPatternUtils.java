/*
 * Wraps the platform's com.android.internal.widget.LockPatternUtils class through reflection. The
 * static block resolves its Context constructor and two no-argument methods once. Each wrapper
 * instance then builds one hidden object, and both query methods invoke on that object. A failure
 * at either stage is logged and disables the wrapper, so the queries return false instead of
 * throwing.
 */
package com.motorola.deviceauthenticator.reflect;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class LockPatternUtils {
	
	private static final boolean sSuccessfullyInit;
	
	private static final Constructor<?> sMethodConstructor;
	private static final Method sMethodGetPowerButtonInstantlyLocks;
	private static final Method sMethodIsSecure;
	
	static {
		boolean tempSuccessfullyInit = true;
		Constructor<?> tempConstructor = null;
		Method tempGetPowerButtonInstantlyLocks = null;
		Method tempIsSecure  = null;
		try {
			Class<?> clazz = Class.forName("com.android.internal.widget.LockPatternUtils");
			tempConstructor = clazz.getDeclaredConstructor(Context.class);
			// getDeclaredMethod also finds non-public methods, but only those declared on this
			// class itself. getMethod also searches inherited public methods.
			tempGetPowerButtonInstantlyLocks = clazz.getDeclaredMethod("getPowerButtonInstantlyLocks");
			tempIsSecure = clazz.getMethod("isSecure");
		} catch (Throwable e) {
			Log.w("LockPatternUtils", "Reflection failed");
			tempSuccessfullyInit = false;
		}
		
		sSuccessfullyInit = tempSuccessfullyInit;
		sMethodConstructor = tempConstructor;
		sMethodGetPowerButtonInstantlyLocks = tempGetPowerButtonInstantlyLocks;
		sMethodIsSecure = tempIsSecure;
	}
	
	private final Object mObjLockPatternUtils;
	private final boolean mIsInitialized;
	
	public LockPatternUtils(Context context) {
		
		boolean tempIsInitialized = false;
		Object tempObjLockPatternUtils = null;
		// Construction is attempted only when every reflective member resolved. Otherwise
		// mIsInitialized stays false and both queries return false.
		if (sSuccessfullyInit) {
			try {
				tempObjLockPatternUtils = sMethodConstructor.newInstance(context);
				tempIsInitialized = true;
			} catch (Throwable e) {
				Log.w("LockPatternUtils", "unable to construct");
			} 
		} 
		
		mIsInitialized = tempIsInitialized;
		mObjLockPatternUtils = tempObjLockPatternUtils;
	}
	
	public boolean getPowerButtonInstantlyLocks() {
		boolean ret = false;
		if(mIsInitialized) {
			try {
				// Errors are swallowed and ret stays false, so a false result looks the same as a
				// failed call.
				ret = (Boolean) sMethodGetPowerButtonInstantlyLocks.invoke(mObjLockPatternUtils);
			} catch (Throwable e) {
				Log.w("LockPatternUtils", "unable to invoke getPowerButtonInstantlyLocks");
			}
		}
		return ret;
		
	}
	
	public boolean isSecure() {
		boolean ret = false;
		if(mIsInitialized) {
			try {
				ret = (Boolean) sMethodIsSecure.invoke(mObjLockPatternUtils);
			} catch (Throwable e) {
				Log.w("LockPatternUtils", "unable to invoke isSecure");
			}
		}
		return ret;
		
	}
}
