/*
 * Looks up the public static PERIPHERAL_POINTING constant of the platform's nested
 * BluetoothClass.Device class by reflection once, when the class loads, and reads its int value on
 * demand. If the lookup or the read fails, the result falls back to 0.
 */
package com.motorola.deviceauthenticator.reflect;

import android.util.Log;

import java.lang.reflect.Field;

public class BluetoothClass {
	
	private static final Field sFieldPeripheralPointing;
	
	private static final boolean sSuccessfullyInit;
	
	static {
		boolean tempSuccessfullyInit = false;
		Field tempFieldPeripheralPointing = null;
		
		try {
			// nested classes are looked up by their binary name
			tempFieldPeripheralPointing = Class.forName("android.bluetooth.BluetoothClass$Device" ).getField("PERIPHERAL_POINTING");
			
			tempSuccessfullyInit = true;
		} catch (Throwable e) {
			Log.w("BtDeviceClass", "Reflection failed" );
		}
		
		sSuccessfullyInit = tempSuccessfullyInit;
		sFieldPeripheralPointing = tempFieldPeripheralPointing;
	}
	
	public static boolean isInitialized() {
		return sSuccessfullyInit;
	}
	
	public static int getFieldPeripheralPointing() {
		if ( isInitialized()  && sFieldPeripheralPointing != null) {
			try {
				// The field is static, so get receives null as the instance, and the boxed Integer
				// result is unboxed on return.
				return (Integer) sFieldPeripheralPointing.get(null);
			} catch (Throwable e) {
				//empty
			}
		}
		return 0;
	}

}
