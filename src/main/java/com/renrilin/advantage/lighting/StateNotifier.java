/*
 * Takes a system's JSON on the calling thread and applies it to MasterStore on one shared worker
 * thread, so a caller holding the SettingsRepository.class lock never waits here for the
 * MasterStore.class lock. The executor has a single thread, so changes reach MasterStore in the
 * order notifyChange was called.
 */
package com.renrilin.advantage.lighting;

import android.content.Context;

import com.google.gson.Gson;
import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.model.MasterStore;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Hands a changed wall system on to MasterStore, so that the wall's own screens show it. Callers
 * hold the SettingsRepository.class lock, which MasterStore refuses, so the JSON is taken now and
 * delivered on a worker thread.
 */
public class StateNotifier {
    private static StateNotifier instance;
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private volatile Context context;
    private final Gson gson = new Gson();

    private StateNotifier() {
    }

    public static synchronized StateNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new StateNotifier();
        }
        // Replaced on every call with the application context, so the singleton holds no activity
        // and always has the latest caller's context.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** json is the saved JSON of the system, or a tag, in which case the system is serialised. */
    public void notifyChange(AirSystem system, String json) {
        // The value is chosen before the task is queued, so edits made to system after this call
        // are not picked up by the worker.
        final String systemJson = (json != null && json.startsWith("{")) ? json : gson.toJson(system);
        // Copied into a local so the task uses the context current at this call, even if
        // getInstance replaces the field before the task runs.
        final Context context = this.context;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (MasterStore.class) {
                    MasterStore.getInstance().updateFromJson(context, systemJson, null, false, true);
                }
            }
        });
    }
}
