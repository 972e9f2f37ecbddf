/*
 * Keeps the location manager's configuration in public static fields, mirrored into a private
 * SharedPreferences file and described by a list of SettingDescriptor entries. The static
 * initializer registers one descriptor per setting, giving its key (equal to a field name), a type
 * code and a default. update opens the preferences and then either runs the manifest key check or
 * resets unstored settings to their defaults. apply takes a JSON config and, for each writable key
 * present, coerces and clamps the value, optionally passes it through a named static setter,
 * assigns the field by reflection and writes the preference. check compares a manifest meta-data
 * key with a digest of the package name and posts a SettingsFailureEvent on mismatch. prefs is
 * null until update has run, so apply, toJson, applyDefaults and the persisting setters all depend
 * on that call coming first.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

/**
 * All state is static, so one copy is shared by the whole process. assignField finds a setting's
 * field by its descriptor key, so renaming a field without also changing its key breaks loading
 * that setting.
 */
public class SettingsStore {
    /**
     * The boxed setting fields stay null until apply or applyDefaults assigns them, so the getters
     * that unbox them, such as getDurationMillis, need one of those calls to have run first.
     */
    public static Long durationMillis;
    public static final long DEFAULT_DELAY_MINUTES = 5L;
    public static Integer accuracy;
    public static final float DEFAULT_RADIUS = 100.0F;
    public static ArrayList<Integer> activityTypes;
    public static Boolean autoStart;
    public static final long DEFAULT_INTERVAL_MS = 10000L;
    public static Integer mode;
    public static final int DEFAULT_LEVEL = 75;
    public static Long expiryMillis;
    public static Boolean preventSuspend;
    public static final boolean DEFAULT_DEBUG = false;
    public static Boolean limitEnabled;
    public static final int DEFAULT_MODE = 0;
    public static Integer retryCount;
    public static final boolean DEFAULT_AUTO_START = false;
    public static Integer limit;
    public static final int DEFAULT_PRIORITY = 1;
    public static String token;
    public static final int DEFAULT_LIMIT = -1;
    public static String requestMethod;
    public static Boolean active;
    public static Integer threshold;
    public static final boolean DEFAULT_ENABLED = true;
    public static Boolean foreground;
    public static Integer batchSize;
    public static final boolean DEFAULT_BATCH = false;
    public static JSONObject params;
    public static final int DEFAULT_MAX_RECORDS = -1;
    public static JSONObject headers;
    public static JSONObject extras;
    public static String url;
    public static String template;
    public static String headerTemplate;
    public static String format;
    public static final boolean DEFAULT_PERSIST = false;
    public static Integer maxRecords;
    public static final boolean DEFAULT_LOG_ENABLED = true;
    public static Long lastTimestamp;
    public static final boolean DEFAULT_STOP_ON_TERMINATE = false;
    public static Boolean debug;
    public static final boolean DEFAULT_START_ON_BOOT = false;
    public static Boolean persistEnabled;
    public static final int DEFAULT_MAX_AGE = -1;
    public static Boolean logEnabled;
    public static final boolean DEFAULT_FOREGROUND = false;
    public static Integer maxAge;
    public static Boolean startOnBoot;
    public static Boolean stopOnTerminate;
    public static Boolean motionEnabled;
    /**
     * Assigned only by initialize; every read and write helper below dereferences it.
     */
    private static SharedPreferences prefs;
    public static Boolean heartbeatEnabled;
    public static Boolean networkEnabled;
    public static Boolean scheduleEnabled;
    public static final int DEFAULT_LOG_LEVEL = 5;
    public static Integer timeout;
    public static final int DEFAULT_LOG_MAX_DAYS = 3;
    public static Boolean foregroundService;
    public static Boolean moving;
    public static Integer sampleSize;
    public static Boolean tracking;
    public static String title;
    public static String state;
    public static String text;
    public static Boolean stationary;
    public static String icon;
    public static Float totalDistance;
    public static String label;
    public static final int DEFAULT_ACCURACY = 0;
    public static Float distance;
    public static String labelOverride;
    public static final long DEFAULT_FASTEST_INTERVAL_MS = 1000L;
    public static Integer confidence;
    public static String color;
    public static final long DEFAULT_TIMEOUT_MS = 10000L;
    public static Float speedThreshold;
    public static JSONArray schedule;
    public static final long DEFAULT_SAMPLE_INTERVAL_MS = 1000L;
    public static Long intervalMillis;
    public static String layout;
    public static final boolean DEFAULT_TRACKING = true;
    public static Long delayMillis;
    public static Boolean batchSync;
    public static Integer radius;
    public static String category;
    public static final boolean DEFAULT_VERBOSE = false;
    public static Long timeoutMillis;
    public static Integer queueSize;
    public static Boolean scalingDisabled;
    public static final long DEFAULT_OFFSET_MS = 0L;
    public static Float distanceMultiplier;
    public static final int DEFAULT_MIN_DISTANCE = 25;
    public static Boolean enabled;
    /**
     * Name of the preferences file that initialize opens with MODE_PRIVATE.
     */
    public static final String PREFS_NAME = Application.decodeString("");
    public static final String ACTION = Application.decodeString("");
    public static final String EVENT = Application.decodeString("");
    public static final String CATEGORY = Application.decodeString("");
    public static final String EMPTY_URL;
    public static final String EMPTY_METHOD;
    public static final String DEFAULT_ROOT;
    public static final String EMPTY_TEMPLATE;
    public static final String EMPTY_HEADER;
    public static final String DEFAULT_TRIGGER;
    private static final String SETTINGS_TAG;
    public static final String DEFAULT_PRIORITY_NAME;
    public static final String EMPTY_TITLE;
    public static final String EMPTY_TEXT;
    public static final String DEFAULT_CHANNEL;
    public static final Float DEFAULT_FILTER_RADIUS;
    /**
     * Walked in insertion order by apply, applyDefaults and toJson; every key here must match a
     * static field of this class for assignField to succeed.
     */
    public static ArrayList<SettingDescriptor> descriptors;
    /**
     * Keys found in the most recent config given to apply; cleared at the start of each apply call
     * and queried by wasApplied.
     */
    public static ArrayList<String> appliedKeys;
    /**
     * In memory only; while true, isActive reports false whatever the active setting holds.
     */
    private static boolean suspended;
    /**
     * Set by markHashComputed once checkKey obtains a digest instance; initialize reads it
     * together with keyChecked and metaKeyFound.
     */
    private static boolean hashComputed;
    private static boolean keyChecked;
    private static boolean validateOnLoad;
    /**
     * Set by readMetaKey when the manifest meta-data holds a key; the shown code never clears it.
     */
    private static boolean metaKeyFound;
    /**
     * Refreshed by checkKey; when true, reportFailure replaces the caller's title and message with
     * fixed texts.
     */
    private static boolean debuggable;
    /**
     * Becomes true once apply has finished its loop and is exposed through isLoaded.
     */
    private static boolean loaded;
    public static final Float DEFAULT_DISTANCE;
    public static final Integer DEFAULT_INTERVAL_SECONDS;
    public static final Float DEFAULT_MULTIPLIER;
    public static final Integer DEFAULT_MIN_RADIUS;
    public static final Boolean DEFAULT_FLAG;
    public static final Integer DEFAULT_COUNT;
    public static final Integer DEFAULT_PERIOD_MS;
    public static final Integer DEFAULT_OFFSET;
    public static final String DEFAULT_TOKEN;
    public static Boolean verbose;
    public static Integer logLevel;
    public static Integer logMaxDays;

    static {
        EMPTY_URL = "";
        EMPTY_METHOD = "";
        DEFAULT_ROOT = Application.decodeString("");
        EMPTY_TEMPLATE = "";
        EMPTY_HEADER = "";
        DEFAULT_TRIGGER = Application.decodeString("");
        SETTINGS_TAG = Application.decodeString("");
        DEFAULT_PRIORITY_NAME = Application.decodeString("");
        EMPTY_TITLE = "";
        EMPTY_TEXT = "";
        DEFAULT_CHANNEL = Application.decodeString("");
        DEFAULT_FILTER_RADIUS = 100.0F;
        descriptors = new ArrayList<>();
        appliedKeys = new ArrayList<>();
        suspended = false;
        hashComputed = false;
        keyChecked = false;
        validateOnLoad = false;
        metaKeyFound = false;
        debuggable = false;
        loaded = false;
        DEFAULT_DISTANCE = 10.0F;
        DEFAULT_INTERVAL_SECONDS = 60;
        DEFAULT_MULTIPLIER = 1.0F;
        DEFAULT_MIN_RADIUS = 25;
        DEFAULT_FLAG = Boolean.FALSE;
        DEFAULT_COUNT = 0;
        DEFAULT_PERIOD_MS = 60000;
        // Aliases DEFAULT_COUNT, so both hold 0.
        DEFAULT_OFFSET = DEFAULT_COUNT;
        DEFAULT_TOKEN = null;
        // These three start with values here, so getLogLevel and getLogMaxDays can be read before
        // apply or applyDefaults assigns them.
        verbose = DEFAULT_FLAG;
        logLevel = DEFAULT_LOG_LEVEL;
        logMaxDays = DEFAULT_LOG_MAX_DAYS;
        // A descriptor pairs a key, a type code (0 string, 1 int, 2 float, 3 boolean, 4 long, 5
        // JSON object, 6 JSON array, as readStored and writeValue switch on them) and a default
        // whose boxed class must match that code. Both methods cast the default to the type, so a
        // long entry needs 0L; a plain 0 would be an Integer and fail the cast to Long.
        descriptors.add(new SettingDescriptor("durationMillis", 4, 0L));
        descriptors.add(new SettingDescriptor("accuracy", 1, DEFAULT_ACCURACY));
        // The fourth argument names a static setter that transform finds by reflection, here
        // parseActivityTypes. The preference therefore keeps the raw string while the field
        // receives the parsed ArrayList<Integer>.
        descriptors.add(new SettingDescriptor("activityTypes", 0, "", "parseActivityTypes", null, false, false));
        descriptors.add(new SettingDescriptor("autoStart", 3, DEFAULT_AUTO_START));
        descriptors.add(new SettingDescriptor("mode", 1, DEFAULT_MODE));
        descriptors.add(new SettingDescriptor("expiryMillis", 4, 0L));
        descriptors.add(new SettingDescriptor("preventSuspend", 3, false));
        descriptors.add(new SettingDescriptor("limitEnabled", 3, false));
        descriptors.add(new SettingDescriptor("retryCount", 1, 0));
        descriptors.add(new SettingDescriptor("limit", 1, DEFAULT_LIMIT));
        descriptors.add(new SettingDescriptor("token", 0, DEFAULT_TOKEN));
        descriptors.add(new SettingDescriptor("requestMethod", 0, EMPTY_METHOD));
        descriptors.add(new SettingDescriptor("active", 3, false));
        descriptors.add(new SettingDescriptor("threshold", 1, 0));
        descriptors.add(new SettingDescriptor("foreground", 3, DEFAULT_FOREGROUND));
        descriptors.add(new SettingDescriptor("batchSize", 1, 0));
        descriptors.add(new SettingDescriptor("params", 5, new JSONObject()));
        descriptors.add(new SettingDescriptor("headers", 5, new JSONObject()));
        descriptors.add(new SettingDescriptor("extras", 5, new JSONObject()));
        descriptors.add(new SettingDescriptor("url", 0, EMPTY_URL));
        descriptors.add(new SettingDescriptor("template", 0, EMPTY_TEMPLATE));
        descriptors.add(new SettingDescriptor("headerTemplate", 0, EMPTY_HEADER));
        descriptors.add(new SettingDescriptor("format", 0, ""));
        descriptors.add(new SettingDescriptor("maxRecords", 1, DEFAULT_MAX_RECORDS));
        // This entry passes true for both trailing flags. apply skips keys marked readOnly, and
        // applyDefaults keeps a stored value when preserve is set, so entries like this cannot be
        // set from a config and are not reset on start.
        descriptors.add(new SettingDescriptor("lastTimestamp", 4, 0L, null, null, true, true));
        descriptors.add(new SettingDescriptor("debug", 3, DEFAULT_DEBUG));
        descriptors.add(new SettingDescriptor("persistEnabled", 3, DEFAULT_PERSIST));
        descriptors.add(new SettingDescriptor("logEnabled", 3, DEFAULT_LOG_ENABLED));
        descriptors.add(new SettingDescriptor("maxAge", 1, DEFAULT_MAX_AGE));
        descriptors.add(new SettingDescriptor("startOnBoot", 3, DEFAULT_START_ON_BOOT));
        descriptors.add(new SettingDescriptor("stopOnTerminate", 3, DEFAULT_STOP_ON_TERMINATE));
        descriptors.add(new SettingDescriptor("motionEnabled", 3, false));
        descriptors.add(new SettingDescriptor("heartbeatEnabled", 3, false));
        descriptors.add(new SettingDescriptor("networkEnabled", 3, false));
        descriptors.add(new SettingDescriptor("scheduleEnabled", 3, false));
        descriptors.add(new SettingDescriptor("timeout", 1, 0));
        descriptors.add(new SettingDescriptor("foregroundService", 3, false));
        descriptors.add(new SettingDescriptor("moving", 3, false, null, null, true, true));
        descriptors.add(new SettingDescriptor("sampleSize", 1, 0));
        descriptors.add(new SettingDescriptor("tracking", 3, DEFAULT_TRACKING, null, null, true, true));
        descriptors.add(new SettingDescriptor("title", 0, EMPTY_TITLE));
        descriptors.add(new SettingDescriptor("state", 0, "", null, null, true, true));
        descriptors.add(new SettingDescriptor("text", 0, EMPTY_TEXT));
        descriptors.add(new SettingDescriptor("stationary", 3, false, null, null, true, true));
        descriptors.add(new SettingDescriptor("icon", 0, ""));
        descriptors.add(new SettingDescriptor("totalDistance", 2, 0F, null, null, true, true));
        descriptors.add(new SettingDescriptor("label", 0, ""));
        descriptors.add(new SettingDescriptor("distance", 2, DEFAULT_DISTANCE));
        descriptors.add(new SettingDescriptor("labelOverride", 0, ""));
        descriptors.add(new SettingDescriptor("confidence", 1, 0));
        descriptors.add(new SettingDescriptor("color", 0, ""));
        descriptors.add(new SettingDescriptor("speedThreshold", 2, 0F));
        descriptors.add(new SettingDescriptor("schedule", 6, new JSONArray()));
        descriptors.add(new SettingDescriptor("intervalMillis", 4, DEFAULT_INTERVAL_MS));
        descriptors.add(new SettingDescriptor("layout", 0, ""));
        descriptors.add(new SettingDescriptor("delayMillis", 4, 0L));
        descriptors.add(new SettingDescriptor("batchSync", 3, DEFAULT_BATCH));
        // The extra DEFAULT_MIN_RADIUS argument acts as the minimum in readJson. A config radius
        // of 10 is logged and raised to 25, while 40 passes through unchanged.
        descriptors.add(new SettingDescriptor("radius", 1, DEFAULT_MIN_RADIUS, null, DEFAULT_MIN_RADIUS, false, false));
        descriptors.add(new SettingDescriptor("category", 0, ""));
        descriptors.add(new SettingDescriptor("timeoutMillis", 4, DEFAULT_TIMEOUT_MS));
        descriptors.add(new SettingDescriptor("queueSize", 1, 0));
        descriptors.add(new SettingDescriptor("scalingDisabled", 3, false));
        descriptors.add(new SettingDescriptor("distanceMultiplier", 2, DEFAULT_MULTIPLIER));
        descriptors.add(new SettingDescriptor("enabled", 3, DEFAULT_ENABLED));
        descriptors.add(new SettingDescriptor("verbose", 3, DEFAULT_VERBOSE));
        descriptors.add(new SettingDescriptor("logLevel", 1, DEFAULT_LOG_LEVEL));
        descriptors.add(new SettingDescriptor("logMaxDays", 1, DEFAULT_LOG_MAX_DAYS));
    }

    // Always on from Android 8 (API 26) onwards.
    private static boolean isForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            foregroundService = Boolean.TRUE;
        }
        // Below API 26 the stored setting decides, so it must already have been assigned.
        return foregroundService;
    }

    private static boolean isDebug() {
        return debug;
    }

    private static long getLastTimestamp() {
        return lastTimestamp;
    }

    private static String getHeaderTemplate() {
        // An empty template is reported as null. headerTemplate itself has to be non-null here;
        // applyDefaults gives it the empty-string default.
        return !headerTemplate.isEmpty() ? headerTemplate : null;
    }

    private static JSONObject getHeaders() {
        return headers;
    }

    private static String getLayout() {
        return layout;
    }

    private static Integer getTimeout() {
        return timeout;
    }

    private static String getRequestMethod() {
        // A null stored method falls back to a built-in default instead of being returned.
        return requestMethod == null ? Application.decodeString("") : requestMethod;
    }

    private static String getUrl() {
        return url;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static boolean isTracking() {
        return tracking;
    }

    private static String getTemplate() {
        return !template.isEmpty() ? template : null;
    }

    private static Integer getRadius() {
        return radius;
    }

    private static long getIntervalMillis() {
        return intervalMillis;
    }

    // Falls back to the default format when the stored one is not one of the two accepted values.
    private static String getFormat() {
        // The replacement is written only to the field, not to the preferences, so the stored text
        // stays as it was until the next apply.
        if (!format.equalsIgnoreCase(Application.decodeString(""))
                && !format.equalsIgnoreCase(Application.decodeString(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("")
                    + format));
            format = Application.decodeString("");
        }
        return format;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getLogMaxDays() {
        return logMaxDays;
    }

    private static int getBatchSize() {
        return batchSize;
    }

    private static int getRetryCount() {
        return retryCount;
    }

    private static Integer getLimit() {
        return limit;
    }

    private static Integer getAccuracy() {
        return accuracy;
    }

    private static String getIcon() {
        return icon;
    }

    private static String getLabel() {
        return label;
    }

    private static String getColor() {
        return color;
    }

    private static Integer getSampleSize() {
        return sampleSize;
    }

    private static String getEffectiveLabel() {
        // labelOverride must be non-null; an empty override yields label.
        return !labelOverride.isEmpty() ? labelOverride : label;
    }

    // Grows the distance by the multiplier for every 5 units of speed, unless scaling is disabled.
    private static float getScaledDistance(float speed) {
        if (!(speed <= 0.0F) && !isScalingDisabled()) {
            // floor(speed / 5 + 0.5) * 5 / 5 is speed / 5 rounded to the nearest whole step. For
            // speed 12: 2.4 + 0.5 = 2.9, floor 2, so with distance 10 and multiplier 1 the result
            // is 10 + 10 * 1 * 2 = 30. Speed 2 gives 0.9, floor 0, so the result is 10.
            float steps = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
            float clamped = !(steps < 0.0F) ? steps : 0.0F;
            return distance + distance * distanceMultiplier * clamped;
        }
        return distance;
    }

    private static long getDurationMillis() {
        return durationMillis;
    }

    private static Boolean wasApplied(String key) {
        return appliedKeys.contains(key);
    }

    /**
     * Reads one stored setting by its type code, using the descriptor default when the key is
     * absent.
     */
    private static Object readStored(SettingDescriptor descriptor) {
        Object value;
        try {
            String text = null;
            value = null;
            // SharedPreferences getters throw ClassCastException when the stored value has a
            // different type, and the casts on defaultValue throw it when the default's class does
            // not match the code. The outer catch turns either case into the descriptor default.
            switch (descriptor.type) {
                case 0:
                    {
                        // A null default, as for token, makes the fallback null instead of the
                        // text "null".
                        if (descriptor.defaultValue != null) {
                            text = descriptor.defaultValue.toString();
                        }
                        return prefs.getString(descriptor.key, text);
                    }
                case 1:
                    return prefs.getInt(descriptor.key, (Integer) descriptor.defaultValue);
                case 2:
                    return prefs.getFloat(descriptor.key, (Float) descriptor.defaultValue);
                case 3:
                    return prefs.getBoolean(descriptor.key, (Boolean) descriptor.defaultValue);
                case 4:
                    return prefs.getLong(descriptor.key, (Long) descriptor.defaultValue);
                case 5:
                    // JSON kinds are stored as text. Text that fails to parse is logged, becomes
                    // an empty object, and leaves the switch through break to the final return.
                    try {
                        return new JSONObject(prefs.getString(descriptor.key, descriptor.defaultValue.toString()));
                    } catch (JSONException parseError) {
                        TSLog.logger.error(TSLog.error(Application.decodeString("")
                                + descriptor.key));
                        value = new JSONObject();
                        parseError.printStackTrace();
                        break;
                    }
                case 6:
                    try {
                        return new JSONArray(prefs.getString(descriptor.key, descriptor.defaultValue.toString()));
                    } catch (JSONException parseError) {
                        TSLog.logger.error(TSLog.error(Application.decodeString("")
                                + descriptor.key));
                        value = new JSONArray();
                        parseError.printStackTrace();
                        break;
                    }
                default:
                    return value;
            }
        } catch (ClassCastException castError) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("")
                    + descriptor.key
                    + Application.decodeString("")));
            value = descriptor.defaultValue;
        }
        return value;
    }

    // Passes the value through the descriptor's named setter, when it has one.
    private static Object transform(Object value, SettingDescriptor descriptor) {
        // A null value is replaced by the default before any setter sees it.
        if (value == null) {
            value = descriptor.defaultValue;
        }
        String setterName = descriptor.setterName;
        if (setterName == null) {
            return value;
        }
        try {
            int type = descriptor.type;
            Method method;
            // A setter is looked up only for string, int, float and long types. For boolean and
            // JSON types no method is found, so a setter name on such a descriptor makes this
            // return the default.
            if (type != 0) {
                if (type != 1) {
                    if (type != 2) {
                        if (type != 4) {
                            method = null;
                        } else {
                            method = SettingsStore.class.getDeclaredMethod(setterName, Long.class);
                        }
                    } else {
                        method = SettingsStore.class.getDeclaredMethod(setterName, Float.class);
                    }
                } else {
                    method = SettingsStore.class.getDeclaredMethod(setterName, Integer.class);
                }
            } else {
                method = SettingsStore.class.getDeclaredMethod(setterName, String.class);
            }
            // The setters are static, so invoke gets a null receiver. Its return value, for
            // example the parsed list from parseActivityTypes, is what assignField stores.
            return method != null ? method.invoke(null, value) : descriptor.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // Reached after any reflection failure; the null is then assigned to the field by the
        // caller.
        return null;
    }

    // Reads the typed value from the config and raises it to the descriptor's minimum if it is below.
    private static Object readJson(JSONObject object, SettingDescriptor descriptor) throws JSONException {
        // apply only calls this for keys the config has, so get does not fail on a missing key.
        // JSONObject.NULL compares equal to null, so an explicit JSON null yields the default.
        Object value = object.get(descriptor.key);
        Object minimum = null;
        if (value.equals(null)) {
            return descriptor.defaultValue;
        }
        try {
            int type = descriptor.type;
            // Int, float, boolean and long are coerced through org.json, which also accepts
            // numeric or boolean strings, so "30" for an int key becomes 30. Types 0, 5 and 6 keep
            // the object that get returned unchanged.
            if (type != 1) {
                if (type != 2) {
                    if (type != 3) {
                        if (type == 4) {
                            value = object.getLong(descriptor.key);
                        }
                    } else {
                        value = object.getBoolean(descriptor.key);
                    }
                } else {
                    value = (float) object.getDouble(descriptor.key);
                }
            } else {
                value = object.getInt(descriptor.key);
            }
        } catch (JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("")
                    + descriptor.key + Application.decodeString("") + value
                    + Application.decodeString("")
                    + descriptor.defaultValue + Application.decodeString("")));
            return descriptor.defaultValue;
        }
        if (descriptor.minimum == null) {
            return value;
        }
        int type = descriptor.type;
        // The nested conditional picks the comparison that matches the type: int, float or long.
        // Boolean, string and JSON values are never clamped.
        if (type != 1
                ? type != 2 ? type == 4 && (Long) value < (Long) descriptor.minimum
                : (Float) value < (Float) descriptor.minimum
                : (Integer) value < (Integer) descriptor.minimum) {
            minimum = descriptor.minimum;
        }
        if (minimum != null) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("")
                    + descriptor.key + Application.decodeString("") + value + Application.decodeString("") + minimum));
            value = minimum;
        }
        return value;
    }

    private static void setLastTimestamp(long value) {
        lastTimestamp = value;
        // The field changes first, so readers see the new value at once, while apply() writes to
        // disk asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decodeString(""),
                lastTimestamp);
        editor.apply();
    }

    private static void setTracking(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        tracking = value;
        editor.putBoolean(Application.decodeString(""), value);
        editor.apply();
    }

    private static void setTotalDistance(Float value) {
        totalDistance = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decodeString(""), totalDistance);
        editor.apply();
    }

    private static void setMode(Integer value) {
        // Only the field changes; the stored mode stays as it was until the next apply.
        mode = value;
    }

    /**
     * Stages one value on the caller's editor, which the caller commits. value must already have
     * the boxed class of the type code, or the cast throws.
     */
    private static void writeValue(Object value, SettingDescriptor descriptor, SharedPreferences.Editor editor) {
        switch (descriptor.type) {
            case 0:
                // A null string goes through putString(key, null), which SharedPreferences treats
                // as removing the key. prefs.contains then reports it absent, so applyDefaults
                // resets it on the next start.
                editor.putString(descriptor.key, value != null ? value.toString() : null);
                return;
            case 1:
                {
                    editor.putInt(descriptor.key, (Integer) value);
                    return;
                }
            case 2:
                {
                    editor.putFloat(descriptor.key, (Float) value);
                    return;
                }
            case 3:
                {
                    editor.putBoolean(descriptor.key, (Boolean) value);
                    return;
                }
            case 4:
                {
                    editor.putLong(descriptor.key, (Long) value);
                    return;
                }
            case 5:
            case 6:
                // JSON values are stored as their text form; readStored parses them back.
                editor.putString(descriptor.key, value.toString());
                return;
            default:
                return;
        }
    }

    private static void reportFailure(String title, String message) {
        // When the app is debuggable, both texts are swapped for fixed ones before they are logged
        // and posted.
        if (debuggable) {
            title = Application.decodeString("");
            message = Application.decodeString("");
        }
        String output = new StringBuffer().append(TSLog.header(title)).append(TSLog.boxRow(message)).toString();
        Log.i(Application.decodeString(""),
                output);
        // Subscribers on the default EventBus receive the failure with the same title and message
        // that were logged.
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    /**
     * Applies a JSON config to the fields and the preferences, then updates the logger settings
     * and marks the store loaded.
     */
    public static void apply(JSONObject object) {
        appliedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int index = 0; index < descriptors.size(); index++) {
            SettingDescriptor descriptor = descriptors.get(index);
            // Read-only descriptors and keys missing from the config are skipped, so settings left
            // out of the config keep their current values.
            if (!descriptor.readOnly && object.has(descriptor.key)) {
                try {
                    // The key is recorded before reading, so it stays in appliedKeys even when
                    // reading or assigning then fails.
                    appliedKeys.add(descriptor.key);
                    Object value = readJson(object, descriptor);
                    // The field receives the transformed value while the preferences receive the
                    // value from readJson. For activityTypes that means a list in the field and
                    // the original string on disk.
                    assignField(transform(value, descriptor), descriptor);
                    writeValue(value, descriptor, editor);
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // This runs after the loop, so the logger uses any logLevel and logMaxDays that the config
        // just set.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogMaxDays());
        // All staged writes go out in one asynchronous commit.
        editor.apply();
        // Set even when some keys failed along the way.
        loaded = true;
    }

    private static void setSuspended(boolean value) {
        suspended = value;
    }

    private static boolean isKeyValid(Context context) {
        return checkKey(context);
    }

    private static String getText() {
        return text;
    }

    // Maps an accuracy value to a location request priority.
    private static Integer toPriority(Integer value) {
        // The value is unboxed, so it must be non-null. Worked values: -2, -1 and 0 give 100; 10
        // gives 102; 100 gives 104; 1000 or 3000 gives 105; any other value, such as 50, gives
        // 102.
        int intValue = value;
        Integer priority;
        if (intValue != -2 && intValue != -1 && intValue != 0) {
            int code;
            if (intValue != 10) {
                if (intValue == 100) {
                    code = 104;
                } else if (intValue == 1000 || intValue == 3000) {
                    code = 105;
                } else {
                    code = 102;
                }
            } else {
                code = 102;
            }
            priority = code;
        } else {
            priority = 100;
        }
        return priority;
    }

    private static void setDistance(float value) {
        distance = value;
    }

    private static void initialize(Context context) {
        // The file is private to the app. This assignment must come before checkKey or
        // applyDefaults, since both use prefs.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // When validateOnLoad is set, only the key check runs. Otherwise defaults are applied only
        // for a non-debuggable app where at least one of hashComputed, keyChecked or metaKeyFound
        // is still false.
        if (validateOnLoad) {
            checkKey(context);
        } else if (!isDebuggable(context) && (!hashComputed || !keyChecked || !metaKeyFound)) {
            applyDefaults();
        }
    }

    // Sets the static field whose name is the descriptor's key.
    private static void assignField(Object value, SettingDescriptor descriptor) {
        try {
            // The fields are public and static, so Field.set needs no setAccessible call and takes
            // a null receiver.
            Field declaredField = SettingsStore.class.getDeclaredField(descriptor.key);
            declaredField.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("")
                    + descriptor.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("")
                    + descriptor.key));
            e.printStackTrace();
        }
    }

    private static void setState(String value) {
        state = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decodeString(""),
                state);
        editor.apply();
    }

    private static void setMoving(boolean value) {
        moving = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decodeString(""), value);
        editor.apply();
    }

    private static boolean isEnabled() {
        return enabled;
    }

    private static String getTitle() {
        return title;
    }

    /**
     * Inputs -2 through 2 map to the same numbers and any other input is returned unchanged, so 1
     * yields 1 and 7 yields 7. value is unboxed first, so it must be non-null.
     */
    private static Integer normalizeLevel(Integer value) {
        int intValue = value;
        int level = -2;
        if (intValue != -2) {
            level = -1;
            if (intValue != -1) {
                if (intValue == 0) {
                    value = 0;
                    return value;
                }
                level = 1;
                if (intValue != 1) {
                    level = 2;
                    if (intValue != 2) {
                        return value;
                    }
                }
            }
        }
        value = level;
        return value;
    }

    private static String readMetaKey(Context context) {
        try {
            // 128 is PackageManager.GET_META_DATA; without it metaData is not filled in.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            String value = metaData == null ? null : metaData.getString(Application.decodeString(""));
            if (value == null) {
                return null;
            }
            metaKeyFound = true;
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setToken(String value) {
        token = value;
    }

    private static void setStationary(boolean value) {
        stationary = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decodeString(""),
                value);
        editor.apply();
    }

    private static boolean isActive() {
        // Suspension wins: an active setting reads as inactive while suspended is true.
        return active && !suspended;
    }

    private static Float getTotalDistance() {
        return totalDistance;
    }

    private static Integer getThreshold() {
        return threshold;
    }

    // Translates activity names into activity type codes; unknown names are logged and skipped.
    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> list = new ArrayList<>();
        // Characters matching one pattern are removed, then the rest is split on another. Each
        // piece is compared with the known names ignoring case.
        for (String name : Arrays.asList(value.replaceAll(Application.decodeString(""), "")
                .split(Application.decodeString("")))) {
            int code;
            if (name.equalsIgnoreCase(Application.decodeString(""))) {
                code = 0;
            } else if (name.equalsIgnoreCase(Application.decodeString(""))) {
                code = 1;
            } else if (name.equalsIgnoreCase(Application.decodeString(""))) {
                code = 2;
            } else if (name.equalsIgnoreCase(Application.decodeString(""))) {
                code = 8;
            } else {
                if (!name.equalsIgnoreCase(Application.decodeString(""))) {
                    // Unknown names are logged and skipped, so input made only of unknown names
                    // yields an empty list rather than an error.
                    TSLog.logger.warn(TSLog.error(Application.decodeString("")
                            + name));
                    continue;
                }
                code = 7;
            }
            list.add(code);
        }
        return list;
    }

    // Tests the application's flags against an ApplicationInfo flag looked up by name.
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            int flags;
            int flag;
            try {
                // The flag constant is a static int of ApplicationInfo read by reflection. For a
                // static field, getInt ignores the object argument.
                Field declaredField = ApplicationInfo.class
                        .getDeclaredField(Application.decodeString(""));
                flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                flag = declaredField.getInt(declaredField);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            // True when the app's flags contain that bit; a reflection failure or an unknown
            // package gives false.
            return (flags & flag) != 0;
        } catch (PackageManager.NameNotFoundException e) {}
        return false;
    }

    private static JSONObject getParams() {
        return params;
    }

    private static boolean isForeground() {
        return foreground;
    }

    /**
     * Public entry point for the key check. It relies on readMetaKey and the digest, not on prefs.
     */
    public static boolean check(Context context) {
        return isKeyValid(context);
    }

    private static boolean isLimitActive() {
        // limit's default of -1 counts as non-zero, so enabling the limit with that default
        // already makes this true; only a limit of exactly 0 turns it off.
        return limitEnabled && limit != 0;
    }

    private static Integer getQueueSize() {
        return queueSize;
    }

    /**
     * Public entry point that must run before apply, toJson or any setter that persists.
     */
    public static void update(Context context) {
        initialize(context);
    }

    private static JSONArray getSchedule() {
        return schedule;
    }

    private static String getCategory() {
        return category;
    }

    // Compares the key from the manifest meta-data with a hex digest of the package name; reports a failure otherwise.
    private static boolean checkKey(Context context) {
        // Refreshed first so that reportFailure, called at the end, sees whether the current build
        // is debuggable.
        debuggable = isDebuggable(context);
        String packageName = context.getPackageName();
        String metaKey = readMetaKey(context);
        String failureTitle;
        // With no manifest key, both the failure title and the reported package text are fixed
        // values.
        if (metaKey == null) {
            failureTitle = Application.decodeString("");
            packageName = Application.decodeString("");
        } else {
            verify: {
                MessageDigest digest;
                try {
                    // If the digest algorithm is unavailable, break verify leaves the labelled
                    // block and goes straight to the mismatch report.
                    digest = MessageDigest.getInstance(Application.decodeString(""));
                } catch (Exception e) {
                    break verify;
                }
                // Marked as soon as a digest exists, even if the comparison below fails.
                markHashComputed();
                try {
                    // The hashed input is the package name followed by two fixed suffixes, encoded
                    // with a named charset before digesting.
                    byte[] hash = digest.digest((packageName + Application.decodeString("")
                            + Application.decodeString(""))
                            .getBytes(Application.decodeString("")));
                    // The pattern's width is twice the hash length, two characters per byte, for
                    // example 64 for a 32-byte hash. BigInteger with signum 1 treats the bytes as
                    // unsigned, and the comparison with the manifest key ignores case.
                    if (String.format(Application.decodeString("") + hash.length * 2 + Application.decodeString(""),
                            new BigInteger(1, hash)).equalsIgnoreCase(metaKey)) {
                        // A match returns at once, so no failure event is posted.
                        return true;
                    }
                } catch (Exception e) {
                    // Any error while hashing or formatting is logged and falls through to the
                    // failure report.
                    TSLog.logger.error(TSLog.error(Application.decodeString("")));
                }
            }
            failureTitle = Application.decodeString("");
        }
        // Reached for a missing key, an unavailable digest, a hashing error or a mismatch; each
        // case posts a SettingsFailureEvent and returns false.
        reportFailure(failureTitle, packageName);
        return false;
    }

    private static boolean isStationary() {
        return stationary;
    }

    private static boolean isVerbose() {
        return verbose;
    }

    private static boolean isLogEnabled() {
        return logEnabled;
    }

    private static long getTimeoutMillis() {
        return timeoutMillis;
    }

    // Collects every stored setting into a JSON object.
    private static JSONObject toJson() {
        JSONObject object = new JSONObject();
        for (int index = 0; index < descriptors.size(); index++) {
            SettingDescriptor descriptor = descriptors.get(index);
            // Only keys that exist in the preferences appear in the result; settings that were
            // never stored are left out.
            if (prefs.contains(descriptor.key)) {
                Object value = readStored(descriptor);
                if (descriptor.type == 2) {
                    // Floats are widened through their text form, so 0.1f becomes 0.1 instead of
                    // 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    object.put(descriptor.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decodeString("")
                            + descriptor.key + Application.decodeString("")), e);
                }
            }
        }
        return object;
    }

    private static Integer getConfidence() {
        return confidence;
    }

    private static Integer getMode() {
        return mode;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static Integer getMaxAge() {
        return maxAge;
    }

    private static boolean isSuspended() {
        return suspended;
    }

    private static boolean isPreventSuspend() {
        return preventSuspend;
    }

    private static boolean isScalingDisabled() {
        return scalingDisabled;
    }

    private static boolean isPersistEnabled() {
        return persistEnabled;
    }

    private static boolean isAutoStart() {
        return autoStart;
    }

    private static long getExpiryMillis() {
        return expiryMillis;
    }

    private static float getDistance() {
        return distance;
    }

    private static String getState() {
        return state;
    }

    private static float getDistanceMultiplier() {
        return distanceMultiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isBatchSync() {
        return batchSync;
    }

    private static String getToken() {
        return token;
    }

    private static boolean isMoving() {
        return moving;
    }

    private static void refresh() {}

    private static JSONObject getExtras() {
        return extras;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static long getDelayMillis() {
        return delayMillis;
    }

    private static boolean isDefaultState() {
        // state must be non-null; its default is the empty string.
        return state.equalsIgnoreCase(Application.decodeString(""));
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static void logSettings() {
        StringBuffer buffer = new StringBuffer(4096);
        buffer.append(TSLog.header(Application.decodeString("")));
        try {
            // Indented two spaces per level. If serialising fails, only the header and trailer are
            // logged.
            buffer.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buffer.append(Application.decodeString(""));
        TSLog.logger.info(buffer.toString());
    }

    private static boolean isMotionEnabled() {
        return motionEnabled;
    }

    // Resets every setting that is not stored, or not preserved, to its default.
    private static void applyDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int index = 0; index < descriptors.size(); index++) {
            SettingDescriptor descriptor = descriptors.get(index);
            // A setting is reset when the preferences lack it or its descriptor does not preserve
            // it. A preserved entry that is already stored keeps its stored value, and its field
            // is not assigned here.
            if (!prefs.contains(descriptor.key) || !descriptor.preserve) {
                // The default goes through the same setter as a config value, so activityTypes
                // gets a parsed list in the field while the preference gets the default string.
                assignField(transform(descriptor.defaultValue, descriptor), descriptor);
                writeValue(descriptor.defaultValue, descriptor, editor);
            }
        }
        // Staged defaults are written together in one asynchronous commit.
        editor.apply();
    }

    private static boolean isNetworkEnabled() {
        return networkEnabled;
    }

    private static void markHashComputed() {
        hashComputed = true;
    }

    private static boolean isStartOnBoot() {
        return startOnBoot;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean isScheduleEnabled() {
        return scheduleEnabled;
    }
}
