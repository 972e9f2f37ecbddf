/*
 * Runs the store once inside a Robolectric application and prints its state. It registers a
 * subscriber on the default EventBus and resets every setting with update. It then applies a JSON
 * object that mixes accepted and refused values. Last it prints the fields, the applied keys, the
 * loaded flag, and the result of check with any event that check posted.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's part, under Robolectric as the Android host: run by `mvn -B -q test -Dtest=SettingsStoreExample`.
// It prints what the store does; it asserts nothing.
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreExample {
    /**
     * Keeps only the latest failure event; each post overwrites the one before.
     */
    public static class FailurePrinter {
        public SettingsFailureEvent received;

        @Subscribe
        public void onFailure(SettingsFailureEvent event) {
            received = event;
        }
    }

    @Test
    public void run() throws JSONException {
        Context context = RuntimeEnvironment.getApplication();
        FailurePrinter printer = new FailurePrinter();
        // Registered first because a posted event reaches only subscribers already on the bus.
        EventBus.getDefault().register(printer);
        SettingsStore.update(context);
        print("after update");
        System.out.println("isLoaded: " + SettingsStore.isLoaded());
        SettingsStore.apply(new JSONObject()
                .put("radius", 10) // below its minimum
                .put("timeoutMillis", JSONObject.NULL) // brings its default
                .put("tracking", false) // read-only run-time state
                .put("maxRecords", "all") // of the wrong type
                .put("distance", 50.5)
                .put("url", "https://example.test/locations"));
        print("after apply");
        System.out.println("appliedKeys: " + SettingsStore.appliedKeys);
        System.out.println("isLoaded: " + SettingsStore.isLoaded());
        System.out.println("check: " + SettingsStore.check(context));
        // Read right after check: under EventBus's default thread mode, delivery happens on the
        // posting thread before post returns, so a null here means no event was posted.
        SettingsFailureEvent event = printer.received;
        System.out.println(event == null ? "no event received"
                : "event received: title '" + event.title + "', message '" + event.message + "'");
        // The default bus is shared by the whole process, so the printer comes off it before any
        // later test.
        EventBus.getDefault().unregister(printer);
    }

    private static void print(String when) {
        System.out.println(when + ": radius " + SettingsStore.radius + ", distance " + SettingsStore.distance
                + ", timeoutMillis " + SettingsStore.timeoutMillis + ", tracking " + SettingsStore.tracking
                + ", maxRecords " + SettingsStore.maxRecords + ", url '" + SettingsStore.url + "'");
    }
}
