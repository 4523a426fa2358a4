package com.renrilin.advantage;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renrilin.advantage.data.ApiRequest;
import com.renrilin.advantage.mode.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

class HttpRequestTask extends StreamReader implements Runnable {
    private static final String TAG = "HttpRequestTask";
    private final WeakReference<Context> contextRef;
    /**
     * Restored after each completed or abandoned attempt; timeout is the value actually applied to
     * the connection.
     */
    private final int defaultTimeout;
    private boolean notifyOnError = false;
    private ApiRequest request;
    private int timeout;

    HttpRequestTask(Context context, ApiRequest request, int timeout, boolean notifyOnError) {
        this.contextRef = new WeakReference<>(context);
        this.request = request;
        this.timeout = timeout;
        this.defaultTimeout = timeout;
        this.notifyOnError = notifyOnError;
    }

    /**
     * Request-less form: setRequest must be called before run, because run dereferences request
     * straight away.
     */
    HttpRequestTask(Context context, boolean notifyOnError) {
        this.contextRef = new WeakReference<>(context);
        this.request = null;
        // 4000 ms bounds both connecting and each read.
        this.timeout = 4000;
        this.defaultTimeout = 4000;
        this.notifyOnError = notifyOnError;
    }

    void setRequest(ApiRequest request) {
        this.request = request;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @Override
    public void run() {
        StringBuilder urlString;
        InputStream instream = null;
        byte[] bytes = null;

        try {
            urlString = new StringBuilder();
            urlString.append(request.ipAddress);
            urlString.append(":");
            urlString.append(request.port);
            urlString.append("/");
            String messageRequest = request.messageRequest;
            // Null or empty parameters leave the path without a query string.
            if ((request.messageParameters == null) || (request.messageParameters.equals(""))) {

            } else {
                messageRequest = messageRequest + "?" + request.messageParameters;
            }
            urlString.append(messageRequest);

            try {
                URL url = new URL("http://" + urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(timeout);
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setRequestMethod("GET");
                Messages.setUserAgent(urlConnection);
                // Tags socket traffic from this thread for TrafficStats accounting.
                TrafficStats.setThreadStatsTag(345);

                // getInputStream sends the request and throws on connection failure or on an HTTP
                // error status, which lands in the catch blocks below.
                instream = urlConnection.getInputStream();
                bytes = readBytes(instream);
            } finally {
                // Closed in finally so the stream is released even when readBytes throws.
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException e) {
                        Messages.logErrorMessage(e, "trying to open: " + urlString);
                    }
                }
            }

        } catch (UnknownHostException e1) {
            // this happens when no network available
            Messages.logError(e1);
            // An unknown host is neither retried nor broadcast.
            Log.d(TAG, "Unknown host error");
            return;
        } catch (SocketTimeoutException e) {
            if (!request.scanningForDevice) {
                Log.d(TAG, "SocketTimeoutException " + request.ipAddress + " " + request.messageRequest + " retry " + request.retryMessageSend);
            }
            // Timeouts retry through handleFailure straight away, without the one-second pause
            // used for refused connections.
            handleFailure();
            return;
        } catch (final ConnectException e) {
            if (!request.scanningForDevice) {
                Log.d(TAG, "ConnectException " + request.ipAddress + " " + request.messageRequest);
            }
            FileLogger.getInstance().log("app_error", "ConnectException " + request.ipAddress + "/" + request.messageRequest + " " + request.messageParameters);

            // Waits one second before retrying so a refusing host is not hit again at once; this
            // blocks the worker thread.
            SystemClock.sleep(1000);

            handleFailure();

            if (!request.scanningForDevice) {
                if (notifyOnError) {
                    Context context = contextRef.get();
                    if (context == null) return;
                    Messages.broadcastAction(context, "com.renrilin.advantage.connectionIssue");
                }
            }
            return;
        } catch (NoRouteToHostException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            // Any other I/O error, including an HTTP error status, is logged but neither retried
            // nor broadcast.
            Messages.logNonFatal(e);
            if (!request.scanningForDevice) {
                Log.d(TAG, "IOException " + request.ipAddress + " " + request.messageRequest);
            }
            FileLogger.getInstance().log("app_error", "IOException " + request.ipAddress + "/" + request.messageRequest + " " + request.messageParameters);

            return;
        } catch (Messages.MissingActivityException ex) {
            Messages.logErrorMessage(ex, "Activity is dead!");
            return;
        }

        // Reached only when the body was read; scan probes send no success broadcast.
        if (!request.scanningForDevice) {
            Context context = contextRef.get();
            if (context != null) {
                Messages.broadcastAction(context, "com.renrilin.advantage.connectionSuccess");
            }
        }

        timeout = defaultTimeout;
        if (bytes != null) {
            // Bytes are dropped unless MessageSendThread.canSend still allows this request name.
            if (MessageSendThread.canSend(request.messageRequest)) {
                Context context = contextRef.get();
                if (context == null) return;
                // A scan hit that arrives after LocalScanner.scanning was cleared is handled
                // synchronously on this worker thread with fromScan set; every other response is
                // posted to the main looper.
                if (request.scanningForDevice && !LocalScanner.scanning.get()) {
                    Log.d(TAG, "Found system but scan is cancelled.");
                    new ResponseHandler(context, bytes, request, true).run();
                } else {
                    Runnable runnable = new ResponseHandler(context, bytes, request);
                    (new Handler(Looper.getMainLooper())).post(runnable);
                }
            } else {
                Log.d(TAG, "Not allowed to process this message due to block.");
            }
        }
    }

    /**
     * Retries at most once: retryMessageSend is cleared before run is re-entered on the same
     * thread, so a failure in the nested run takes the give-up branch. Nothing happens at all
     * while ActivityMain.stateSaved is set.
     */
    private void handleFailure() {
        if (ActivityMain.stateSaved) {
            return;
        }
        if (request.retryMessageSend) {
            //retry
            if (!request.scanningForDevice) {
                Log.d(TAG, "Retry again " + request.ipAddress + " " + request.messageRequest);
            }
            request.retryMessageSend = false;
            run();
        } else {
            //reset timeout and give up for now
            if (!request.scanningForDevice) {
                Log.d(TAG, "Retry failed " + request.ipAddress + "/" + request.messageRequest);
            }
            FileLogger.getInstance().log("app_error", "Retry failed " + request.ipAddress + "/" + request.messageRequest + " " + request.messageParameters);
            // Restores the timeout before giving up; non-scan requests then broadcast a connection
            // issue.
            timeout = defaultTimeout;
            if (!request.scanningForDevice) {
                Context context = contextRef.get();
                if (context == null) return;
                Messages.broadcastAction(context, "com.renrilin.advantage.connectionIssue");
            }
        }
    }
}
