/*
 * Carries light-module frames to and from the service app. The three send methods all go through
 * send, which drops blank input, trims it and broadcasts it as "rawCan?" followed by the frames.
 * handleRawCan does the reverse: it splits an incoming payload on whitespace and passes each frame
 * to LightController in order, marked as the module's own report.
 */
package com.renrilin.advantage.lighting;

import android.content.Context;
import android.content.Intent;

/**
 * The light-module bus as the on-wall service app carries it. Frames go out in the global
 * MESSAGE_TO_CB broadcast as "rawCan?<frames separated by spaces>"; frames coming back (cmd
 * rawCan) are handed to LightController one by one.
 */
public class SettingsStore {
    static final String ACTION_TO_CB = "com.renrilin.advantage.MESSAGE_TO_CB";
    private static SettingsStore instance;

    private SettingsStore() {
    }

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /** One frame. */
    public void sendMessage(Context context, String message) {
        send(context, message);
    }

    /** One or more frames separated by spaces. */
    public void sendData(Context context, String data) {
        send(context, data);
    }

    /** A status request: one or more frames separated by spaces. */
    public void sendRequest(Context context, String request) {
        send(context, request);
    }

    private void send(Context context, String frames) {
        // Null or whitespace-only input sends no broadcast at all.
        if (frames == null || frames.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent(ACTION_TO_CB);
        // The extra's key is the same string as the action name; the payload is trimmed, so
        // "rawCan?" is followed directly by the first frame.
        intent.putExtra(ACTION_TO_CB, "rawCan?" + frames.trim());
        context.sendBroadcast(intent);
    }

    /** Frames received from the light modules; each is handled as a module's own report. */
    public void handleRawCan(Context context, String message) {
        LightController controller = LightController.getInstance();
        // Splits on runs of whitespace; the empty check covers an all-blank message, which splits
        // to a single empty string.
        for (String frame : message.trim().split("\\s+")) {
            if (frame.isEmpty()) {
                continue;
            }
            controller.handleCanMessage(context, frame, true);
        }
    }

    /** Two hex digits for each char, in order; lower case unless upperCase is set. */
    public static String encode(char[] data, boolean upperCase) {
        StringBuilder sb = new StringBuilder();
        for (char c : data) {
            // Only the low byte of each char is kept: 'A' gives "41", and a char of 0x141 also
            // gives "41".
            sb.append(String.format(upperCase ? "%02X" : "%02x", c & 0xff));
        }
        return sb.toString();
    }
}
