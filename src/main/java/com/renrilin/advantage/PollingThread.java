/*
 * Runs a loop that, every 1 or 5 seconds, builds the next poll request for the stored controller
 * address and sends it through an HttpRequestTask called from this thread. Each pass picks the
 * light or default command list from the Wi-Fi name, and resets the index and interval when the
 * list changes or runs past its end. The send is skipped when MessageSendThread.canSend rejects
 * the command. The static running flag ties stopPolling to the loop.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.data.ApiRequest;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Polls the selected system to get updates from the Controller.
 */
class PollingThread extends Thread {

    /**
     * TAG for logging.
     */
    private static final String TAG = "PollingThread";
    /**
     * The commands to poll for device update
     */
    private final String[] defaultPollCommands = {"getSystemData"};
    private final String[] lightPollCommands = {"getSystemData"};
    private int pollIndex = 0;
    private WeakReference<Context> contextRef;
    /**
     * Chooses the 5 s sleep over the 1 s one; it is set when pollIndex runs past the end of the
     * current list and cleared when the list changes.
     */
    private boolean slowPolling = false;
    /**
     * boolean to indicate that the thread is running
     */
    private static boolean running = false;

    /**
     * reference to the currently scheduled message
     */
    private ApiRequest currentRequest;

    /**
     * Sends the polling requests
     */
    private final HttpRequestTask requestSender;

    PollingThread(Context context) {
        setName("ThreadPolling");
        pollIndex = 0;
        contextRef = new WeakReference<>(context);
        requestSender = new HttpRequestTask(context, false);
    }
    /**
     * Ends the polling loop
     */
    static void stopPolling() {
        running = false;
    }

    public void run() {
        // Starts empty, so the first pass matches neither list and no reset happens.
        String previousPollCommands[] = {};

        Log.d(TAG, "ThreadPolling started");
        // Setting running here means stopPolling only ends a loop that has already started;
        // because the flag is static, it ends the loop of every PollingThread.
        running = true;
        while (running) {
            // pause as for short or longer polling interval depending on slowPolling boolean
            if (!slowPolling) {
                SystemClock.sleep(1000);
            } else {
                SystemClock.sleep(5000);
            }

            // Handle any changes in polling dictated by the current device.

            if (ActivityMain.wifiName.get().contains("Light")) {
                // Arrays.equals compares contents, and both lists hold only getSystemData, so
                // after the first pass this test matches every time. pollIndex then goes back to 0
                // and slowPolling stays false, keeping the 1 s interval. The wrap branch is
                // reached only on the first pass, or if the lists come to differ.
                if (Arrays.equals(previousPollCommands, defaultPollCommands)) {
                    pollIndex = 0;
                    slowPolling = false;
                } else if (pollIndex >= lightPollCommands.length) {
                    pollIndex = 0;
                    slowPolling = true;
                }
                previousPollCommands = lightPollCommands;
            } else {
                if (Arrays.equals(previousPollCommands, lightPollCommands)) {
                    pollIndex = 0;
                    slowPolling = false;
                } else if (pollIndex >= defaultPollCommands.length) {
                    pollIndex = 0;
                    slowPolling = true;
                }
                previousPollCommands = defaultPollCommands;
            }


            currentRequest = null;
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();

                if (masterStore.ipAddress != null && !masterStore.ipAddress.isEmpty()) {
                    // pollIndex is in range here because the branches above reset it once it
                    // reaches the list length.
                    String commandUrl = previousPollCommands[pollIndex];

                    // Skips this pass when MessageSendThread recorded, within the last 5 seconds,
                    // a key contained in the command.
                    if (MessageSendThread.canSend(commandUrl)) {
                        String params = "";

                        // Only getSystemData carries a uid parameter, and only when the user id is
                        // non-empty.
                        if(commandUrl.startsWith("getSystemData") && contextRef.get() != null) {
                            if (!FirebaseComms.userId.get().isEmpty()) {
                                params = "uid=" + FirebaseComms.userId.get();
                            }
                        }

                        currentRequest = new ApiRequest(commandUrl, params);
                        currentRequest.updateIpAddress(masterStore.ipAddress);
                        currentRequest.retryMessageSend = false;
                    }
                }
            }

            // Advanced even when nothing was built, so a skipped command is not retried on the
            // next pass.
            pollIndex++;

            if (currentRequest != null && currentRequest.messageRequest != null && !currentRequest.ipAddress.equals("0.0.0.0")) {
                requestSender.setRequest(currentRequest);
                requestSender.run();
            }

        }
        Log.d(TAG, "ThreadPolling stopped");
    }


}
