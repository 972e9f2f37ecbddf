package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    public static class FailureSubscriber {
        public final List<SettingsFailureEvent> events = new ArrayList<>();

        @Subscribe
        public void onFailure(SettingsFailureEvent event) {
            events.add(event);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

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
    }
}
