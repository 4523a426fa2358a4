package com.renrilin.advantage;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.renrilin.advantage.data.ApiRequest;
import com.renrilin.advantage.model.MasterStore;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * We first put our pending requests on the queue and this thread takes the messages off the queue and processes them
 */
class MessageSendThread extends Thread {
    /**
     * TAG for logging.
     */
    private static final String TAG = "MessageSendThread";
    /**
     * true until stopSending(), so a stop that comes before the thread runs still holds
     */
    private boolean running = true;
    /**
     * count of retries used for the current message request. Retries timeout after three attempts
     * and we move to the next message
     */
    private int retryCount = 0;
    /**
     * Holds the non-static state. The queue and the recent-request map below are static, so every
     * instance shares them.
     */
    private final StreamReader streamReader;
    /**
     * Keys of recently queued requests and the time they were queued
     */
    private static final ConcurrentHashMap<String, Long> recentMessages = new ConcurrentHashMap<>();
    /**
     * Pending requests. Access must be synchronized
     */
    private static final ArrayList<ApiRequest> messageQueue = new ArrayList<>();
    /**
     * Current message
     */
    private ApiRequest currentRequest;

    private final WeakReference<Context> contextRef;

    MessageSendThread(Context context) {
        setName("Thread Send Messages");
        streamReader = new StreamReader();
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Add request to queue. Ignore requests that have no request string or ip address.
     */
    static void enqueue(ApiRequest request) {
        // Empty message request, ignore
        if (request.messageRequest == null) {
            return;
        }

        // No target IP, ignore
        if (request.ipAddress == null) {
            return;
        }

        // The key is recorded even when the request is not queued below. canSend then holds off
        // polling of the matching get command for 5 seconds.
        final String recentMessageKey = buildRequestKey(request);

        if (recentMessageKey != null) {
            recentMessages.put(recentMessageKey, System.currentTimeMillis());
        }

        // While guiState is 3, the request is only recorded in recentMessages and is never queued.
        if (MasterStore.guiState.get() == 3) {
            return;
        }

        //mutable iterators of lists and collections are not guaranteed safe in Java
        synchronized (messageQueue){
            // Rules for a queued request with the same name and IP. Identical parameters mean the
            // new request is dropped. Parameters that match up to the last "=" mean the older one
            // is removed, unless the name is setAircon, setAirconSnapShot or setLightGroup, which
            // keep both. If both have null parameters, the older one is removed. For example,
            // "zone=1&value=20" and "zone=1&value=25" share the prefix "zone=1&value".
            Iterator<ApiRequest> i = messageQueue.iterator(); // Must be in synchronized block
            while (i.hasNext()) {

                if (i.hasNext()) {
                    ApiRequest queued = i.next();
                    if (queued.messageRequest.equals(request.messageRequest) && queued.ipAddress.equals(request.ipAddress)) {

                        if (queued.messageParameters != null && request.messageParameters != null) {
                            if (queued.messageParameters.equals(request.messageParameters)) {
                                return;
                            } else if (queued.messageParameters.contains("=") && request.messageParameters.contains("=")) {
                                // If both parameters are not empty and contain an = sign then we can compare before the =
                                if (queued.messageParameters.substring(0, queued.messageParameters.lastIndexOf("="))
                                        .equals(request.messageParameters.substring(0, request.messageParameters.lastIndexOf("=")))) {
                                    if (!request.messageRequest.equals("setAircon") &&
                                        !request.messageRequest.equals("setAirconSnapShot") &&
                                        !request.messageRequest.equals("setLightGroup")) {
                                        i.remove();
                                    }
                                }
                            }
                        } else if (queued.messageParameters == null && request.messageParameters == null) {
                            i.remove();
                        }
                    }
                }
            }
            // Every accepted request goes to the tail, so a replaced value moves behind requests
            // queued after it.
            messageQueue.add(request);
        }
    }

    /**
     * A null key means no polling is suppressed for that command. The default case drops the first
     * three characters, so "setClock" becomes "getClock". setScheduleData needs parameters of at
     * least 10 characters, or substring throws.
     */
    private static String buildRequestKey(ApiRequest request) {
        String recentMessageKey;

        switch(request.messageRequest) {
            case "setLight":{
                recentMessageKey = null;
                break;
            }
            case "setLightName", "setLightNewGroupName", "setLightGroupName", "setLightGroup", "setLightToGroup": {
                recentMessageKey = null;
                break;
            }
            case "setLightScene": {
                recentMessageKey = null;
                break;
            }
            case "setScheduleData": {
                recentMessageKey = "getScheduleData?" + request.messageParameters.substring(0, 10);
                break;
            }
            case "setAircon", "setAirconSnapShot": {
                recentMessageKey = null;
                break;
            }
            case "setZoneData", "setSystemData": {
                recentMessageKey = null;
                break;
            }
            // Most setX commands, e.g. setClock, can be handled as a getX command to prevent duplicate polling (i.e. setClock to getClock)
            default:
                recentMessageKey = "get" + request.messageRequest.substring(3);
                break;
        }
        return recentMessageKey;
    }

    /**
     * fast check on local HashList to determine if a similar messages has been recently sent.
     * also cleans out any messages that are older than 5 seconds so we dont hold on to them forever
     */
    static boolean canSend(String messageRequest) {

        Long sendTime = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = recentMessages.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            String recentMesRequest = entry.getKey();
            if (recentMesRequest != null) {
                Long recentMesTime = entry.getValue();
                // if messages has been sent successfully in last 5 seconds then do not send it
                if (messageRequest.contains(recentMesRequest)) {
                    if (sendTime - recentMesTime < 5000) { // 5 senconds
                        return false;
                    }
                } else if (sendTime - recentMesTime > 5000) {
                    it.remove();
                }
            }
        }
        return true;
    }

    /**
     * Send message and if successful remove from list if successful
     */
    @Override
    public void run() {
        // Anything queued before the thread started is discarded.
        messageQueue.clear();
        recentMessages.clear();
        while (running) {
            SystemClock.sleep(100);
            System.currentTimeMillis();

            // If message hasn't been removed from queue after 3rd retry then must have been dropped, so get next message from the queue
            if (currentRequest == null || retryCount > 3) {
                // If we have retried 3 times then must be a connection issue
                if (retryCount > 3) {
                    Context context = contextRef.get();
                    if (context == null) {
                        this.running = false;
                        return;
                    } else {
                        Messages.broadcastAction(context, "com.renrilin.advantage.connectionIssue");
                    }
                }
                // each request gets its own count of attempts
                retryCount = 0;

                synchronized (messageQueue) {
                    if (messageQueue.size() != 0) {
                        currentRequest = messageQueue.remove(0);
                    } else {
                        currentRequest = null;
                    }
                }
            } else {
                retryCount++;
            }

            if (currentRequest != null && currentRequest.messageRequest != null  && !currentRequest.ipAddress.equals("0.0.0.0")) {
                String urlString = currentRequest.ipAddress + ":" + currentRequest.port + "/";
                String mr = currentRequest.messageRequest;
                if (mr == null) continue;
                if (currentRequest.messageParameters != null && !currentRequest.messageParameters.equals("")) {
                    mr += "?" + currentRequest.messageParameters;
                }
                // Only spaces are encoded. Any other character goes into the URL as it is.
                mr = mr.replaceAll(" ", "%20");
                urlString += mr;

                byte[] reply;
                try {
                    InputStream stream = null;
                    try {
                        URL url = new URL("http://" + urlString);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // Either timeout ends up in the SocketTimeoutException branch, which
                        // leaves the request set for a retry.
                        urlConnection.setReadTimeout(4000 /* milliseconds */);
                        urlConnection.setConnectTimeout(4000 /* milliseconds */);
                        Messages.setUserAgent(urlConnection);
                        stream = urlConnection.getInputStream();
                        reply = streamReader.readBytes(stream);
                    }
                    finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                }
                catch (SocketTimeoutException e) {
                    Log.d(TAG, "SocketTimeoutException " + currentRequest.ipAddress + " " + currentRequest.messageRequest);
                    Messages.logError(e);
                    continue;
                }
                catch (ConnectException e) {
                    Log.d(TAG, "ConnectException " + currentRequest.ipAddress + " " + currentRequest.messageRequest);
                    Messages.logNonFatal(e);
                    continue;
                }
                catch (UnknownHostException e){
                    Log.d(TAG, "Unknown host error");
                    Messages.logError(e);
                    continue;
                }
                catch (NoRouteToHostException e){
                    Messages.logNonFatal(e);
                    continue;
                } catch (IOException e) {
                    Log.d(TAG, "IOException error");
                    Messages.logError(e);
                    continue;
                } catch (Messages.MissingActivityException e) {
                    Log.d(TAG, "I'm running and the activity is dead!");
                    Messages.logError(e);
                    running = false;
                    continue;
                }
                handleResponse(new String(reply), currentRequest);
            }
        }

        synchronized (messageQueue) {
            messageQueue.clear();
        }
    }

    /**
     * Clears the message queue, allowing the current job to complete
     */
    void clearQueue() {
        Context context = contextRef.get();

        if (context == null) {
            this.running = false;
        } else {
            synchronized (messageQueue) {
                messageQueue.clear();
            }
        }
    }

    /**
     * Called from run(). Takes the response and decides what to do next
     * failed auth leads to a re auth
     */
    private void handleResponse(String str, ApiRequest cr) {
        if (str == null || str.equals("")) {
            return;
        }

        // JSON reply
        if (str.startsWith("{") && str.endsWith("}")) {
            Log.d(TAG, "Got Json reply - " + str);
            currentRequest = null;
        } else if ((!str.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><iZS10.3>") &&
                !str.startsWith("<iZS10.3>") || !str.endsWith("></iZS10.3>")) &&
                str.equals("Example Vendor Waca v1")) {
            Log.d(TAG, cr.messageRequest + " " + cr.messageParameters + " got a null response");
            currentRequest = null;
            return;
        }

        // If un-authenticated
        if (str.contains("<authenticated>0</authenticated>")) {
            ApiRequest m = new ApiRequest("login", "password=password");
            m.ipAddress = cr.ipAddress;
            m.name = cr.name;
            m.port = cr.port;
            MessageSendThread.enqueue(m);
            MessageSendThread.enqueue(currentRequest);
            currentRequest = null;
            return;
        }

        // An acknowledged or rejected request is finished, so drop it
        if (str.contains("<ack>1</ack>")) {
            if (!str.contains("setSystemData") && !str.contains("setZoneData") && !str.contains("setZoneTimer")
                    && !str.contains("setClock") && !str.contains("setScheduleData")) {
                str.contains("changeName");
            }
            currentRequest = null;
        } else if (str.contains("<ack>0</ack>")) {
            currentRequest = null;
        }
    }


    void stopSending() {
        this.running = false;
    }
}
