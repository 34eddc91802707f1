/*
 * Wraps an event name; toString returns the name unchanged, so the event prints as its name.
 */
package com.jalretia;

/**
 * An event of the banking web app, logged to Apptentive under its name.
 */
public class SpaEvent {

    private final String name;

    public SpaEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
