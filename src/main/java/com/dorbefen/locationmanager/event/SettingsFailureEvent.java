package com.dorbefen.locationmanager.event;

// Posted on EventBus's default bus when the settings store's licence check fails.
public class SettingsFailureEvent {
    /**
     * Both fields are set once and never change; null or empty strings are kept as given.
     */
    public final String title;
    public final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
