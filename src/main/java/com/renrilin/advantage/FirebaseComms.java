/*
 * A single-threaded scheduled worker runs every cloud request and the one-second poll, so requests
 * never overlap and run in the order they were queued. Results reach the main thread through
 * mainHandler, where MasterStore is changed under its class lock and local broadcasts are sent.
 * Several atomics hold the shared state: polling and blocked gate the phone's fetch, wallRid (set
 * by sendAirconUpdate) turns on the wall screen's command fetch, and connected records whether the
 * last request got any HTTP reply. onCreate must run before any public method, since it creates
 * the worker, and getInstance is null before onCreate and after onDestroy.
 */
package com.renrilin.advantage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.DeviceEntry;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The cloud link (remote access). On a phone it reaches a remembered system by its rid: it polls
 * the system's data from the cloud into MasterStore, as a LAN poll does, and sends commands there
 * while MasterStore.guiState is 5. On the wall screen it publishes the system's data for its rid
 * and runs the commands that phones left for it. Google Home accounts are paired per system.
 * Failures are reported with the local broadcast remoteConnectionIssueUpdate, errorCode 1 (the
 * wall screen can't be reached), 2 (this device was never seen on the wall screen's LAN) or 3
 * (remote access not enabled on the wall screen).
 * The cloud's address is the setting "remoteAccessServer" (default: the string
 * remote_access_server).
 */
public class FirebaseComms extends Service {
    private static final String TAG = "FirebaseComms";
    private static final String CHANNEL_ID = "remoteAccess";
    /**
     * logRemoteMessage keeps the log at this many lines by dropping the oldest.
     */
    private static final int MAX_LOG_LINES = 200;
    public static final String SERVER_SETTING = "remoteAccessServer";
    private static final String USER_ID_SETTING = "remoteAccessUserId";

    /** This device's user id; LAN polls send it so the wall screen learns which devices may connect. */
    public static final AtomicReference<String> userId = new AtomicReference<>("");
    /** The rid of the system reached through the cloud. */
    public static final AtomicReference<String> remoteId = new AtomicReference<>("");
    /** Remote access log, newest last. */
    public static final ConcurrentLinkedDeque<String> logLines = new ConcurrentLinkedDeque<>();

    /**
     * Published at the end of onCreate and cleared first in onDestroy, so callers of getInstance
     * must handle null.
     */
    private static volatile FirebaseComms instance;

    /**
     * Every request runs on the one worker thread, so these timeouts limit how long a silent cloud
     * can hold up the next poll or queued command.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS).build();
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * blocked and polling are read on both the worker and the main thread; connected is written by
     * call after each request.
     */
    private final AtomicBoolean blocked = new AtomicBoolean(false);
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicBoolean polling = new AtomicBoolean(false);
    /** The rid the wall screen publishes under, taken from its own system data. */
    private final AtomicReference<String> wallRid = new AtomicReference<>("");
    private ScheduledExecutorService worker;

    public static FirebaseComms getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The id is created once and kept in preferences, so the same id is sent on every start.
        String uid = prefs.getString(USER_ID_SETTING, "");
        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString(USER_ID_SETTING, uid).apply();
        }
        userId.set(uid);
        worker = Executors.newSingleThreadScheduledExecutor();
        // instance is set before the poll is scheduled, so the first poll, one second later, finds
        // the service published.
        instance = this;
        // With a fixed delay, a slow request pushes the next poll back instead of starting a
        // second one alongside it.
        worker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O a started service needs a notification channel and a foreground
        // notification; older versions skip both and run as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.remote_access_title), NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(getString(R.string.remote_access_title)).build());
        }
        // A phone connects to the system it was using, else to its single remembered system with a
        // rid; with more the user picks one in FragmentChooseSystem.
        if (!HardwareDetector.isAaServiceDevice(this)) {
            RemoteSystemStore store = RemoteSystemStore.getInstance(this);
            DeviceEntry first = store.getFirstSystem();
            // Example: remoteId empty and one stored system with rid "X" makes "X" the target;
            // with two stored systems, or a first system with a null rid, nothing is chosen and no
            // polling starts.
            if (remoteId.get().isEmpty() && store.getSystemCount() == 1 && first.rid != null) {
                remoteId.set(first.rid);
            }
            if (!remoteId.get().isEmpty()) {
                connectToRemoteId();
            }
        }
        // START_STICKY lets the system restart the service after it is killed; the intent is not
        // read, so a restart with a null intent takes the same path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        polling.set(false);
        connected.set(false);
        // shutdownNow interrupts a request in progress and drops queued commands, events and
        // publishes that have not run yet.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** While blocked (a local system is in use) no cloud data reaches MasterStore. */
    public void setBlocked(boolean block) {
        blocked.set(block);
    }

    public boolean isConnected() {
        return connected.get();
    }

    /** Starts polling the system whose rid is in remoteId. */
    public void connectToRemoteId() {
        logRemoteMessage("connect " + remoteId.get(), "NR");
        // Clearing blocked lets fetched data reach MasterStore at once; an empty remoteId leaves
        // polling off.
        blocked.set(false);
        polling.set(!remoteId.get().isEmpty());
    }

    /** Stops polling; with forget the rid is dropped too. */
    public void disconnect(boolean forget) {
        // blocked and connected are left as they are, so a later connectToRemoteId resumes the
        // poll without other steps.
        polling.set(false);
        if (forget) {
            remoteId.set("");
        }
    }

    public void sendCommand(final String command, final String params) {
        // The rid is read when the call is made, so a command already queued still goes to that
        // system if remoteId changes before it runs.
        final String rid = remoteId.get();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Example: command "setAircon" with null params gives the path ending
                // "&cmd=setAircon&params="; report is true, so a failure is broadcast with its
                // errorCode.
                String path = "/systems/" + encode(rid) + "/command?uid=" + encode(userId.get())
                        + "&cmd=" + encode(command) + "&params=" + encode(params == null ? "" : params);
                call(path, null, true);
            }
        });
    }

    /** Called by MasterStore with the wall screen's own data: published for its rid. */
    public void sendAirconUpdate(AirSystem airSystem, boolean cloudConnected) {
        // With remote access switched off on the wall screen (RemoteAccessFragment) nothing is
        // published, and phones find the system offline.
        if (!cloudConnected || airSystem == null || airSystem.system.rid == null || airSystem.system.rid.isEmpty()
                || !AppPrefs.isRemoteEnabled(this)) {
            return;
        }
        // Setting wallRid here turns on the command fetch in the next poll tick; that fetch still
        // checks isRemoteEnabled each time.
        wallRid.set(airSystem.system.rid);
        final String rid = airSystem.system.rid;
        // The system is serialised on the calling thread, so the JSON sent is the object's state
        // at call time, not when the worker reaches it.
        final String json = gson.toJson(airSystem);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                call("/systems/" + encode(rid) + "/data", json, false);
            }
        });
    }

    public void logRemoteMessage(String message, String type) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this method is called from more than one thread.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        logLines.add(time + " " + type + " " + message);
        // The oldest lines are removed until no more than MAX_LOG_LINES remain, so the deque stays
        // in time order, newest last.
        while (logLines.size() > MAX_LOG_LINES) {
            logLines.pollFirst();
        }
    }

    /** Logs the event and leaves it, with its time, in the system's event list in the cloud. */
    public void pushTimestampedEvent(final String event, String type) {
        logRemoteMessage(event, type);
        final String rid = systemRid();
        // The cloud copy is stamped with epoch milliseconds, while the local log line uses the
        // formatted date and time.
        final String line = System.currentTimeMillis() + " " + type + " " + event;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                call("/systems/" + encode(rid) + "/events", line, false);
            }
        });
    }

    /** Pairs the Google Home account waiting with this PIN; googleHomePairingSuccess/Failed follows. */
    public void pairGoogleHome(final String pin) {
        final String rid = systemRid();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Any successful HTTP reply, even an empty one, counts as a pairing; every
                // failure, network errors included, is reported with the same PIN-not-found text.
                String reply = call("/systems/" + encode(rid) + "/googleHome/pair?pin=" + encode(pin), null, false);
                Intent intent;
                if (reply != null) {
                    intent = new Intent("com.renrilin.advantage.googleHomePairingSuccess");
                } else {
                    intent = new Intent("com.renrilin.advantage.googleHomePairingFailed");
                    intent.putExtra("com.renrilin.advantage.googleHomePairingFailed", "PIN " + pin + " not found");
                }
                broadcast(intent);
                if (reply != null) {
                    // The count request is queued on the same worker, so it runs only after this
                    // pairing task has finished.
                    countPairedAccounts();
                }
            }
        });
    }

    /** Asks for the number of paired accounts; googleHomeNoOfPairedAccountsUpdate follows. */
    public void countPairedAccounts() {
        final String rid = systemRid();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String reply = call("/systems/" + encode(rid) + "/googleHome/count", null, false);
                if (reply == null) {
                    return;
                }
                // The reply body is expected to be a decimal count; trim removes a trailing
                // newline or spaces before parsing.
                final long count = Long.parseLong(reply.trim());
                // The store is updated on the main thread under the class lock, like MasterStore's
                // other writers; broadcast also posts to mainHandler, after this, so receivers run
                // once the count is stored.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MasterStore.class) {
                            MasterStore.getInstance().googleHomePairedCount.set(count);
                        }
                    }
                });
                Intent intent = new Intent("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate");
                intent.putExtra("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate", count);
                broadcast(intent);
            }
        });
    }

    public void unpairAllGoogleHomeAccounts() {
        final String rid = systemRid();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                call("/systems/" + encode(rid) + "/googleHome/unpairAll", null, false);
            }
        });
    }

    /** The phone's chosen rid, or else the wall screen's own. */
    private String systemRid() {
        // Example: remoteId "" and wallRid "W" give "W"; remoteId "P" gives "P" even on the wall
        // screen.
        return remoteId.get().isEmpty() ? wallRid.get() : remoteId.get();
    }

    /** Runs every second on the worker: a phone fetches its system, the wall takes its commands. */
    private void poll() {
        if (polling.get() && !blocked.get()) {
            // report is true, so while the cloud cannot be reached a remoteConnectionIssueUpdate
            // is broadcast every poll tick.
            final String reply = call("/systems/" + encode(remoteId.get()) + "/data?uid=" + encode(userId.get()), null, true);
            if (reply != null) {
                // Between this fetch and the posted run, disconnect or setBlocked may have been
                // called, so receiveSystemData checks both flags again on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiveSystemData(reply);
                    }
                });
            }
        }
        // This half runs in the same tick as the phone half above; on a device where both apply,
        // both requests are made one after the other.
        if (!wallRid.get().isEmpty() && AppPrefs.isRemoteEnabled(this)) {
            // Each reply line is one command: the name before the first '?' and the params after
            // it, e.g. "setAircon?x=1" gives "setAircon" and "x=1", while "refresh" gives empty
            // params. Failures are not reported.
            String reply = call("/systems/" + encode(wallRid.get()) + "/commands", null, false);
            if (reply != null) {
                for (final String line : reply.split("\n")) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    // One post per line, so commands run on the main thread in the order received.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            int q = line.indexOf('?');
                            logRemoteMessage(line, "R");
                            Messages.sendMessage(FirebaseComms.this, q < 0 ? line : line.substring(0, q),
                                    q < 0 ? "" : line.substring(q + 1));
                        }
                    });
                }
            }
        }
    }

    /** On the main thread: the system's data goes to MasterStore as a LAN poll's would. */
    private void receiveSystemData(String json) {
        if (blocked.get() || !polling.get()) {
            return;
        }
        AirSystem airSystem;
        try {
            airSystem = gson.fromJson(json, AirSystem.class);
        } catch (JsonSyntaxException e) {
            Messages.logError(e);
            return;
        }
        if (airSystem == null) {
            return;
        }
        // Data that carries a mid also refreshes the remembered system entry in RemoteSystemStore.
        if (airSystem.system.mid != null) {
            RemoteSystemStore.getInstance(this).updateSystem(this, airSystem.system);
        }
        synchronized (MasterStore.class) {
            MasterStore.getInstance().applyMasterData(this, airSystem, false);
        }
    }

    /**
     * One request to the cloud: GET, or POST of body. Returns the reply, or null on failure; with
     * report a failure is broadcast as remoteConnectionIssueUpdate.
     */
    private String call(String path, String body, boolean report) {
        // The server setting is read on every request, so changing it affects the next request
        // without restarting the service.
        String server = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SERVER_SETTING, getString(R.string.remote_access_server));
        Request.Builder builder = new Request.Builder().url(server + path);
        if (body != null) {
            // A body makes the request a text/plain POST; without one it is a GET.
            builder.post(RequestBody.create(MediaType.parse("text/plain"), body));
        }
        int errorCode;
        try (Response response = client.newCall(builder.build()).execute()) {
            // Any HTTP reply, including an error status, means the cloud was reached, so connected
            // is set before the status is checked.
            connected.set(true);
            if (response.isSuccessful()) {
                return response.body().string();
            }
            // 403: this user was never seen on the system's LAN; 409: remote access not enabled
            errorCode = response.code() == 403 ? 2 : response.code() == 409 ? 3 : 1;
        } catch (IOException | IllegalArgumentException e) {
            Log.d(TAG, "Cloud not reached: " + e);
            // Only a failure to reach the cloud clears connected; errorCode 1 matches "wall screen
            // can't be reached".
            connected.set(false);
            errorCode = 1;
        }
        if (report) {
            Intent intent = new Intent("com.renrilin.advantage.remoteConnectionIssueUpdate");
            intent.putExtra("errorCode", errorCode);
            broadcast(intent);
        }
        return null;
    }

    private void broadcast(final Intent intent) {
        // Every broadcast is posted to the main thread, so receivers always run there, whichever
        // thread called.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(FirebaseComms.this).sendBroadcast(intent);
            }
        });
    }

    private static String encode(String value) {
        // URL form encoding is used, so a space in a value becomes "+".
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }
}
