/*
 * Holds one process-wide flag, enabled, in a lazily created singleton. It starts false and is an
 * AtomicBoolean, so threads can read and set it without the class lock.
 */
package com.renrilin.advantage.lighting;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Device-side settings of the wall screen. While {@code enabled} is set, MasterStore flags every
 * parsed system for an update and passes its device ids on as a setMySystem request.
 */
public class AppSettings {
    private static AppSettings instance;

    public final AtomicBoolean enabled = new AtomicBoolean(false);

    private AppSettings() {
    }

    /**
     * The context is not used; the single instance is created on the first call under the class
     * lock.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }
}
