/*
 * Forwards tagged messages to java.util.logging, using the tag as the logger name. d, i, w and e
 * map to FINE, INFO, WARNING and SEVERE.
 */
package com.lordevel.checkcapture.core.micr;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The check capture core's logger, on java.util.logging so the core runs on any JVM.
 */
public final class CCLog {

    private CCLog() {
    }

    private static void log(Level level, String tag, String msg) {
        Logger.getLogger(tag).log(level, msg);
    }

    public static void d(String tag, String msg) {
        // FINE is below the INFO level that java.util.logging prints by default, so debug lines
        // stay hidden unless the configuration lowers it.
        log(Level.FINE, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Level.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Level.WARNING, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Level.SEVERE, tag, msg);
    }
}
