/*
 * Stand-in for the settings extension whose column names AuthDynamicPrefsProvider reads.
 */
package com.motorola.extensions;

public class DynamicPreferenceDataProvider {
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_ENABLED = "enabled";
    public static final String COLUMN_VISIBLE = "visible";
    public static final String PREFERENCE = "preference";
}
