/*
 * Runs a foreground Android service that keeps the device reported as present to a server by
 * sending heartbeats on a background HandlerThread. The static start, stop and teacherForceStop
 * helpers send intents to onStartCommand, which either begins a self-rescheduling tick or tears
 * presence down. Each tick authenticates when due, sends a heartbeat, caches any unlock code, and
 * turns a quit command into a teacher stop posted back through the service. Status is broadcast
 * inside the app's package and saved through CmPrefs. The running, consecutiveFailures and
 * ticksSinceAuth fields are shared between the main thread and the worker thread.
 */
package com.evvalin.classroommonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class StudentPresenceService extends Service {
    public static final String ACTION_START = "com.evvalin.classroommonitor.START_PRESENCE";
    public static final String ACTION_STOP = "com.evvalin.classroommonitor.STOP_PRESENCE";
    /** Teacher requested quit — always allows stop + exit. */
    public static final String ACTION_TEACHER_STOP = "com.evvalin.classroommonitor.TEACHER_STOP";
    public static final String ACTION_STATUS = "com.evvalin.classroommonitor.PRESENCE_STATUS";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_TEACHER_QUIT = "teacher_quit";

    private static final String CHANNEL_ID = "cm_student_presence";
    private static final int NOTIF_ID = 4201;
    /**
     * After a successful authentication, the next 12 ticks only increment ticksSinceAuth, and the
     * 13th tick authenticates again.
     */
    private static final int REAUTH_EVERY_TICKS = 12;

    /**
     * Used to run notification updates and quit-command handling on the main thread rather than
     * the worker thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private HandlerThread workerThread;
    private Handler worker;
    private boolean running;
    private int consecutiveFailures;
    /**
     * Starts above REAUTH_EVERY_TICKS, so the first tick after a start always authenticates.
     */
    private int ticksSinceAuth = 999;

    /**
     * On Android O and later, startForegroundService requires the service to call startForeground
     * soon after, which onStartCommand does for every non-stop action.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, StudentPresenceService.class);
        i.setAction(ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    /**
     * Goes through startService so that onStartCommand handles the stop on the main thread.
     */
    public static void stop(Context context) {
        Intent i = new Intent(context, StudentPresenceService.class);
        i.setAction(ACTION_STOP);
        context.startService(i);
    }

    /**
     * Same path as stop, but onStartCommand also marks exit as unlocked and tags the stopped
     * broadcast as a teacher quit.
     */
    public static void teacherForceStop(Context context) {
        Intent i = new Intent(context, StudentPresenceService.class);
        i.setAction(ACTION_TEACHER_STOP);
        context.startService(i);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that was already queued before stopPresence cleared running ends here without
            // sending anything or rescheduling.
            if (!running) {
                return;
            }
            doHeartbeatCycle();
            int intervalMs = CmPrefs.getHeartbeatInterval(StudentPresenceService.this) * 1000;
            // Failures shorten the wait to 5 s plus 1 s per failure, counting up to four failures,
            // without exceeding the configured interval: with 15 s configured, 1 failure gives
            // 6000 ms and 3 failures give 8000 ms.
            if (consecutiveFailures > 0) {
                intervalMs = Math.min(intervalMs, 5000 + Math.min(consecutiveFailures, 4) * 1000);
            }
            if (worker != null) {
                // Never waits less than 4000 ms, so a 2-second configured interval still waits
                // 4000 ms.
                worker.postDelayed(this, Math.max(4000, intervalMs));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
        workerThread = new HandlerThread("cm-presence");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a start, so a sticky restart by the system resumes presence.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action) || ACTION_TEACHER_STOP.equals(action)) {
            boolean teacher = ACTION_TEACHER_STOP.equals(action);
            if (teacher) {
                CmPrefs.setExitUnlocked(this, true);
            }
            stopPresence(true, teacher);
            return START_NOT_STICKY;
        }
        // Called on every start request, including repeats, so the notification text resets to the
        // connecting message each time.
        startForeground(NOTIF_ID, buildNotification("Connecting…"));
        // Repeated start requests while running skip this block, so no second tick loop is
        // scheduled.
        if (!running) {
            running = true;
            consecutiveFailures = 0;
            ticksSinceAuth = 999;
            CmPrefs.setStudentEnabled(this, true);
            CmPrefs.setExitUnlocked(this, false);
            // Removing any pending tick before posting keeps at most one tick queued.
            worker.removeCallbacks(tick);
            worker.post(tick);
        }
        // Sticky, unlike the stop path, so the system restarts the service and the null-intent
        // case above resumes presence.
        return START_STICKY;
    }

    /**
     * Runs on the worker thread, one call per tick.
     */
    private void doHeartbeatCycle() {
        String clientId = CmPrefs.ensureClientId(this);
        String name = CmPrefs.deviceLabel(this);

        // Two failures in a row force authentication on every following tick until one succeeds.
        if (ticksSinceAuth >= REAUTH_EVERY_TICKS || consecutiveFailures >= 2) {
            CmApiClient.Result auth = CmApiClient.authenticate(clientId, name, name);
            // A failed authentication counts as a failure and skips the heartbeat for this tick.
            if (!auth.ok) {
                consecutiveFailures++;
                publishStatus("error", auth.message, clientId, false);
                CmPrefs.setLastStatus(this, "error", auth.message);
                updateNotification("Offline: " + safeShort(auth.message));
                return;
            }
            ticksSinceAuth = 0;
            if (auth.json != null) {
                String serverClientId = auth.json.optString("client_id", clientId);
                // Only a server id with the AND_ prefix replaces the local one, and it is written
                // straight into the cm_android shared preferences under client_id.
                if (serverClientId != null && serverClientId.startsWith("AND_")) {
                    clientId = serverClientId;
                    getSharedPreferences("cm_android", MODE_PRIVATE)
                            .edit().putString("client_id", clientId).apply();
                }
                String unlock = auth.json.optString("unlock_code", "");
                if (unlock != null && !unlock.isEmpty()) {
                    CmPrefs.setCachedUnlockCode(this, unlock);
                }
                // Stores the server's heartbeat interval, using 15 when the config object lacks
                // that key.
                if (auth.json.has("config") && auth.json.optJSONObject("config") != null) {
                    CmPrefs.setHeartbeatInterval(this,
                            auth.json.optJSONObject("config").optInt("heartbeat_interval", 15));
                }
            }
        } else {
            ticksSinceAuth++;
        }

        CmApiClient.Result hb = CmApiClient.heartbeat(clientId, false);
        // A 404 triggers one re-authentication and one retry, with the id that it returns as
        // above. If that fails, the original failed result goes to the error branch below.
        if (!hb.ok && hb.httpCode == 404) {
            CmApiClient.Result recover = CmApiClient.authenticate(clientId, name, name);
            if (recover.ok) {
                ticksSinceAuth = 0;
                String serverClientId = recover.json != null ? recover.json.optString("client_id", clientId) : clientId;
                if (serverClientId != null && serverClientId.startsWith("AND_")) {
                    clientId = serverClientId;
                    getSharedPreferences("cm_android", MODE_PRIVATE)
                            .edit().putString("client_id", clientId).apply();
                }
                hb = CmApiClient.heartbeat(clientId, false);
            }
        }
        // Any successful heartbeat, including the retry after a 404, clears the failure count.
        if (hb.ok) {
            consecutiveFailures = 0;
            if (hb.json != null) {
                String unlock = hb.json.optString("unlock_code", "");
                if (unlock != null && !unlock.isEmpty()) {
                    CmPrefs.setCachedUnlockCode(this, unlock);
                }
            }
            List<String> commands = CmApiClient.commandsFromHeartbeat(hb);
            for (String cmd : commands) {
                // The first of these four commands ends the cycle, so later commands are ignored
                // and no online status is published. The posted block broadcasts stopped with the
                // teacher flag, then teacherForceStop leads to stopPresence, which broadcasts
                // stopped a second time.
                if ("stop_presence".equals(cmd) || "quit_client".equals(cmd)
                        || "force_quit".equals(cmd) || "close_client".equals(cmd)) {
                    main.post(() -> {
                        CmPrefs.setExitUnlocked(this, true);
                        Intent out = new Intent(ACTION_STATUS);
                        out.setPackage(getPackageName());
                        out.putExtra(EXTRA_STATUS, "stopped");
                        out.putExtra(EXTRA_TEACHER_QUIT, true);
                        // Reads the id from prefs rather than the local clientId, so it reflects
                        // any id saved earlier in this cycle.
                        out.putExtra(EXTRA_CLIENT_ID, CmPrefs.getClientId(this));
                        sendBroadcast(out);
                        teacherForceStop(this);
                    });
                    return;
                }
            }
            publishStatus("online", "", clientId, false);
            CmPrefs.setLastStatus(this, "online", "");
            updateNotification("Online as " + name + " (" + clientId + ")");
        } else {
            consecutiveFailures++;
            // Setting the counter to the threshold makes the next tick authenticate again.
            ticksSinceAuth = REAUTH_EVERY_TICKS;
            publishStatus("error", hb.message, clientId, false);
            CmPrefs.setLastStatus(this, "error", hb.message);
            updateNotification("Heartbeat failed: " + safeShort(hb.message));
        }
    }

    private void stopPresence(boolean notifyServer, boolean teacherQuit) {
        // Cleared first, so queued ticks and pending notification updates see the stop and do
        // nothing.
        running = false;
        if (worker != null) {
            worker.removeCallbacks(tick);
        }
        CmPrefs.setStudentEnabled(this, false);

        if (notifyServer) {
            String clientId = CmPrefs.getClientId(this);
            // The final heartbeat is sent only for ids carrying the AND_ prefix. It runs on the
            // worker thread, and quitSafely in onDestroy still delivers messages that are already
            // due, so it can complete after stopSelf.
            if (clientId != null && clientId.startsWith("AND_") && worker != null) {
                worker.post(() -> CmApiClient.heartbeat(clientId, true));
            }
        }

        CmPrefs.setLastStatus(this, "stopped", "");
        publishStatus("stopped", "", CmPrefs.getClientId(this), teacherQuit);
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        stopSelf();
    }

    /**
     * setPackage limits delivery to this app. Null error or id values become empty strings, so
     * receivers always read strings.
     */
    private void publishStatus(String status, String error, String clientId, boolean teacherQuit) {
        Intent i = new Intent(ACTION_STATUS);
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_STATUS, status);
        i.putExtra(EXTRA_ERROR, error == null ? "" : error);
        i.putExtra(EXTRA_CLIENT_ID, clientId == null ? "" : clientId);
        i.putExtra(EXTRA_TEACHER_QUIT, teacherQuit);
        sendBroadcast(i);
    }

    private void ensureChannel() {
        // Notification channels exist only from Android O onward, and older versions use the
        // builder's priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Student presence",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Keeps this Android device visible on the Teacher console");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(String text) {
        Intent open = new Intent(this, StudentActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        // The flag FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Classroom Monitor")
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void updateNotification(String text) {
        // Heartbeat cycles call this from the worker thread, so the notify call is posted to the
        // main looper. Once presence has stopped it is dropped, so no notification outlives the
        // service.
        main.post(() -> {
            if (!running) return;
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.notify(NOTIF_ID, buildNotification(text));
            }
        });
    }

    private static String safeShort(String s) {
        if (s == null) {
            return "";
        }
        // Limits error text in the notification to 80 characters, so a 120-character message shows
        // only its first 80.
        return s.length() > 80 ? s.substring(0, 80) : s;
    }

    @Override
    public void onDestroy() {
        // Stops the loop even when the system destroys the service without going through
        // stopPresence.
        running = false;
        if (worker != null) {
            worker.removeCallbacks(tick);
        }
        if (workerThread != null) {
            // Quitting safely ends the worker looper once messages already due, such as the final
            // heartbeat, have run.
            workerThread.quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
