/*
 * Checks SettingsStore through its static fields and its shared preferences file under
 * Robolectric. It covers the defaults written by update, how apply takes, raises or skips each
 * key, and how apply hands log settings to TSLog. It also checks that check fails and posts one
 * event for an app without a key.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The store's fields are static and outlive each test: every test starts with update(context), and the
// names run in order, so that the isLoaded test, whose flag nothing clears, comes before any apply.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsStoreTest {
    /**
     * Keeps every event so a test can count them.
     */
    public static class FailureSubscriber {
        public final List<SettingsFailureEvent> events = new ArrayList<>();

        @Subscribe
        public void onFailure(SettingsFailureEvent event) {
            events.add(event);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void bringTheStoreUp() {
        // Resets every setting before each test; the preferences handle is fetched with the
        // store's own file name.
        SettingsStore.update(context);
        prefs = context.getSharedPreferences(SettingsStore.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void aStoreIsLoadedOnlyAfterApply() throws JSONException {
        assertFalse(SettingsStore.isLoaded());
        SettingsStore.apply(new JSONObject().put("distance", 20));
        assertTrue(SettingsStore.isLoaded());
    }

    @Test
    public void applySetsFieldsAndPreferencesAndListsTheKeys() throws JSONException {
        // The unknown key is neither set nor listed, and intervalMillis, put as an int, comes out
        // as a Long in both the field and the preferences.
        SettingsStore.apply(new JSONObject().put("distance", 50.5).put("url", "https://example.test/locations")
                .put("intervalMillis", 30000).put("unknown", 1));
        assertEquals(50.5F, SettingsStore.distance, 0F);
        assertEquals("https://example.test/locations", SettingsStore.url);
        assertEquals(Long.valueOf(30000L), SettingsStore.intervalMillis);
        assertEquals(50.5F, prefs.getFloat("distance", 0F), 0F);
        assertEquals("https://example.test/locations", prefs.getString("url", null));
        assertEquals(30000L, prefs.getLong("intervalMillis", 0L));
        // The list holds only accepted keys, and not in the order of the puts: distance was put
        // before url.
        assertEquals(Arrays.asList("url", "distance", "intervalMillis"), SettingsStore.appliedKeys);
    }

    @Test
    public void applyRaisesToTheMinimumDefaultsNullsAndSkipsReadOnlyAndMistypedKeys() throws JSONException {
        // A first apply moves distance away from its default, so the NULL below can be seen to
        // restore it.
        SettingsStore.apply(new JSONObject().put("distance", 50));
        SettingsStore.apply(new JSONObject().put("radius", 10).put("distance", JSONObject.NULL)
                .put("tracking", false).put("maxRecords", "all").put("url", 5).put("limit", 5));
        // A radius of 10 lies below the minimum and is raised to it; the stored value shows that
        // minimum is 25.
        assertEquals(SettingsStore.DEFAULT_MIN_RADIUS, SettingsStore.radius);
        assertEquals(25, prefs.getInt("radius", 0));
        assertEquals(SettingsStore.DEFAULT_DISTANCE, SettingsStore.distance);
        // The false for tracking is skipped, so the field and the preferences both stay true.
        assertEquals(Boolean.TRUE, SettingsStore.tracking);
        assertTrue(prefs.getBoolean("tracking", false));
        assertEquals(Integer.valueOf(SettingsStore.DEFAULT_MAX_RECORDS), SettingsStore.maxRecords);
        // The number 5 is the wrong type for url, so url keeps EMPTY_URL, while 5 for limit is
        // taken.
        assertEquals(SettingsStore.EMPTY_URL, SettingsStore.url);
        assertEquals(Integer.valueOf(5), SettingsStore.limit);
    }

    @Test
    public void applyHandsTheLogLevelAndHistoryToTSLog() throws JSONException {
        SettingsStore.apply(new JSONObject().put("logLevel", 1).put("logMaxDays", 7));
        // Level 1 maps to ERROR in TSLog.setLogLevel, so errors pass and warnings do not.
        assertTrue(TSLog.logger.isErrorEnabled());
        assertFalse(TSLog.logger.isWarnEnabled());
        // Takes the first appender to be the file appender from TSLog.setMaxHistory, which
        // detaches any earlier one before adding its own.
        RollingFileAppender<?> appender = (RollingFileAppender<?>) ((Logger) TSLog.logger).iteratorForAppenders().next();
        assertEquals(7, ((TimeBasedRollingPolicy<?>) appender.getRollingPolicy()).getMaxHistory());
    }

    @Test
    public void checkFailsAndPostsOneEventForAnAppWithoutAKey() {
        FailureSubscriber subscriber = new FailureSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            assertFalse(SettingsStore.check(context));
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        assertEquals(1, subscriber.events.size());
        // ShadowLog records android.util.Log calls, so this needs a message sent through Log that
        // opens with the box TSLog.header draws for an empty title.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(TSLog.header(""))));
    }

    @Test
    public void updateBringsEverySettingToItsDefault() {
        assertEquals(SettingsStore.DEFAULT_MIN_RADIUS, SettingsStore.radius);
        assertEquals(25, prefs.getInt("radius", 0));
        assertEquals(Long.valueOf(SettingsStore.DEFAULT_TIMEOUT_MS), SettingsStore.timeoutMillis);
        assertEquals(Integer.valueOf(SettingsStore.DEFAULT_LOG_LEVEL), SettingsStore.logLevel);
        assertEquals("{}", prefs.getString("params", null));
        assertNotNull(SettingsStore.activityTypes);
    }

    @Test
    public void updateKeepsPreservedStateButResetsChangedSettings() throws JSONException {
        // commit writes at once, so the false is in place when the update below runs. The
        // preserved key keeps it, while distance, changed by apply, returns to its default of 10.
        prefs.edit().putBoolean("tracking", false).commit();
        SettingsStore.apply(new JSONObject().put("distance", 50));
        SettingsStore.update(context);
        assertFalse(prefs.getBoolean("tracking", true));
        assertEquals(SettingsStore.DEFAULT_DISTANCE, SettingsStore.distance);
        assertEquals(10F, prefs.getFloat("distance", 0F), 0F);
    }
}
