/*
 * Holds one setting in final fields: its key, a numeric type code, a default, an optional setter
 * name and minimum, and read-only and preserve flags; it stores them without any checks.
 */
package com.dorbefen.locationmanager.settings;

// One setting of SettingsStore. type: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
public class SettingDescriptor {
    public final String key;
    public final int type;
    public final Object defaultValue;
    public final String setterName;
    public final Object minimum;
    public final boolean readOnly;
    public final boolean preserve;

    public SettingDescriptor(String key, int type, Object defaultValue) {
        // Shorthand for a plain setting: no setter name, no minimum, and both flags false.
        this(key, type, defaultValue, null, null, false, false);
    }

    public SettingDescriptor(String key, int type, Object defaultValue, String setterName, Object minimum,
            boolean readOnly, boolean preserve) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.setterName = setterName;
        this.minimum = minimum;
        this.readOnly = readOnly;
        this.preserve = preserve;
    }
}
