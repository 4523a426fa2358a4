/*
 * Base activity that keeps the device's network state in static fields and owns the two background
 * workers used to find systems: a MessageSendThread for local scanning and a PollingThread for
 * system polling. NetworkReceiver calls updateNetworkInfo on each connectivity broadcast, which
 * refreshes connected, mobileData, localIp and gatewayIp, and LocalScanner reads those same
 * statics before every sweep. The start methods stop any existing worker first, so each kind is
 * held at most once, and stopAll and stopLocalScanAndSystemScan tear both down. Because the
 * network fields are static, every instance and thread shares one view of the network.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("UnusedAssignment")
public abstract class BaseScanActivity extends android.support.v7.app.AppCompatActivity {

    private static final String logTag = "BaseScanActivity";

    //network info variables
    static boolean connected = false;
    /**
     * Used only to tell whether polling was started; stopping goes through the static
     * PollingThread.stopPolling, so this reference is cleared afterwards rather than used to stop
     * the thread.
     */
    private PollingThread mainScanThread = null;
    public static boolean mobileData = false;
    /**
     * Atomic references let scanner threads read values written by updateNetworkInfo; an empty
     * string means unknown or not on Wi-Fi, and LocalScanner sleeps instead of scanning while
     * localIp is empty.
     */
    public static final AtomicReference<String> wifiName = new AtomicReference<>("");
    public static final AtomicReference<String> localIp = new AtomicReference<>("");
    public static final AtomicReference<String> gatewayIp = new AtomicReference<>("");

    final protected NetworkReceiver networkReceiver = new NetworkReceiver();
    /**
     * LocalScanner keeps this activity only through a weak reference, so the scanner ends itself
     * once the activity is collected.
     */
    protected final LocalScanner localScanner = new LocalScanner(this);
    private MessageSendThread scanController = null;

    // receiver for network connectivity changes
    @SuppressWarnings("WeakerAccess")
    static public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("updateNetworkInfo", "$$$network ");
            // only interested in connectivity
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                updateNetworkInfo(context);
            }
        }
    }

    // check the current network state and related ip addresses
    static void updateNetworkInfo(Context context) {
        // With no active network, or one not yet CONNECTED, only connected is cleared; localIp,
        // gatewayIp and mobileData keep their previous values.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;

                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

                    WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // WifiInfo gives the address as an int, which Formatter.formatIpAddress turns
                    // into dotted text such as 192.168.1.23.
                    int ipAddress = wifiMgr.getConnectionInfo().getIpAddress();
                    String ipText = Formatter.formatIpAddress(ipAddress);

                    if (ipText != null) {
                        localIp.set(ipText);
                        //set default gateway for local scan
                        ipText = Formatter.formatIpAddress(wifiMgr.getDhcpInfo().gateway);
                        if (ipText != null) {
                            gatewayIp.set(ipText);
                        } else {
                            gatewayIp.set("");
                        }
                    } else {
                        localIp.set("");
                    }
                    mobileData = false;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Blanking localIp on mobile data makes LocalScanner sleep instead of
                    // scanning.
                    localIp.set("");
                    mobileData = true;
                } else {
                    localIp.set("");
                    mobileData = false;
                }
            } else {
                connected = false;
            }
        } else {
            connected = false;
        }
    }

    void stopAll() {
        stopLocalScan();
        stopSystemScan();
    }

    //Stop the local scan
    protected void stopLocalScan() {
        // Only empties the pending queue; the MessageSendThread keeps running and stays
        // referenced.
        if (scanController != null) {
            scanController.clearQueue();
        }
    }


    //Stop the polling thread
    void stopSystemScan() {
        if (mainScanThread != null) {
            // stopPolling is static, so it acts on polling class-wide rather than on the held
            // instance.
            PollingThread.stopPolling();
            mainScanThread = null;
        }
    }

    //Start the local scan thread, stopping any running one first
    protected void startLocalScan() {
        // An existing controller is told to stop sending, and polling is stopped too, before a new
        // controller replaces it.
        if (scanController != null) {
            stopLocalScanAndSystemScan();
        }

        scanController = new MessageSendThread(this);
        scanController.start();
    }

    protected void stopLocalScanAndSystemScan() {
        if (scanController != null) {
            scanController.stopSending();
        }

        stopSystemScan();
    }

    //Start the polling by creating the thread
    protected void startSystemScan(Context launchActivity) {
        // Stopping first leaves only one PollingThread referenced at a time.
        stopSystemScan();
        mainScanThread = new PollingThread(launchActivity);
        mainScanThread.start();
    }


    void unregisterNetworkReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered or was already removed; it is logged and ignored so teardown can
            // continue.
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            Messages.logNonFatal(e);
        }

    }
}
