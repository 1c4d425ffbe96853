/*
 * Runs a foreground service that records adapter readings for one transport session into a JSON
 * Lines file per recording, and offers static helpers that report status, list recordings and page
 * through a file. onStartCommand checks the session with TransportManager, then starts the
 * notification, the wake lock and a worker thread that cycles through PIDS via
 * TransportManager.command, appending one timestamped row per reply. The worker, the stop action
 * and onDestroy share the stop flag and the static status fields, and every path that ends a
 * recording goes through finishRecording or onDestroy. SharedPreferences keep the last id, the
 * last error and an in-progress marker across process restarts.
 */
package ru.ixberel.lab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingService extends Service {
    /**
     * Written by the main and worker threads and read by status() from any caller, hence volatile;
     * they reset with the process, which is why status() falls back to preferences.
     */
    static volatile boolean active = false;
    static volatile String currentId = null;
    static volatile long rows = 0;
    static volatile String lastError = "";
    /**
     * Sent in this order on every recording cycle; each must be in TransportManager.SAFE, or
     * command() throws and the recording ends.
     */
    private static final String[] PIDS = {
        "010C","010D","0104","0105","010B","0111","0146","015E"
    };

    /**
     * Set on the main thread by finishRecording or onDestroy and polled by the worker between
     * requests.
     */
    private volatile boolean stop = false;
    private Thread recording;
    private PowerManager.WakeLock wake;
    private String recordingSession;
    /**
     * Makes the teardown in finishRecording run once, since both the stop action and the worker's
     * finally block call it.
     */
    private boolean finished = false;

    /**
     * Creates the recordings directory on first use; when it already exists, mkdirs just returns
     * false.
     */
    private static File folder(Context context) {
        File target = new File(context.getFilesDir(), "obd-recordings");
        target.mkdirs();
        return target;
    }

    /**
     * A fresh SimpleDateFormat per call, since the class is not thread-safe; it gives UTC time
     * with milliseconds and a literal Z suffix.
     */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT
        );
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and the notification's stop action both go to finishRecording, which
        // clears the in-progress marker and stops the service even if nothing was recording.
        if (intent == null || "stop".equals(intent.getAction())) {
            finishRecording();
            return START_NOT_STICKY;
        }
        // A second start while recording is ignored, so at most one worker and one file are
        // active.
        if (active) return START_NOT_STICKY;
        String session = intent.getStringExtra("session");
        // The token from TransportManager.connect must still be current; a stale or missing one
        // stops the service before it goes foreground.
        if (!TransportManager.matches(session)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        recordingSession = session;
        finished = false;

        NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
            "ixberel-recording", "Запись поездки",
            NotificationManager.IMPORTANCE_LOW
        );
        // Creating an existing channel again is a no-op, so this can run on every start.
        manager.createNotificationChannel(channel);

        PendingIntent openApp = PendingIntent.getActivity(
            this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Request code 1 keeps this PendingIntent apart from openApp's code 0; it sends the stop
        // action back to onStartCommand.
        PendingIntent stopIntent = PendingIntent.getService(
            this, 1, new Intent(this, RecordingService.class).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification notification = new Notification.Builder(this, "ixberel-recording")
            .setContentTitle("IxbeRel записывает поездку")
            .setContentText("Показатели сохраняются только на устройстве")
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentIntent(openApp)
            .addAction(new Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel, "Остановить", stopIntent
            ).build())
            .setOngoing(true)
            .build();
        startForeground(302, notification);

        // rows counts written lines, not finished cycles.
        active = true; stop = false; rows = 0; lastError = "";
        currentId = UUID.randomUUID().toString();
        // wasActive stays true until finishRecording clears it, so status() can flag a recording
        // during which the process died.
        getSharedPreferences("obd-recording", MODE_PRIVATE)
            .edit().putString("lastId", currentId).putBoolean("wasActive", true).apply();
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IxbeRel:recording");
        // 4 × 60 × 60 × 1000 = 14,400,000 ms, so the CPU is held for at most four hours even if
        // teardown never runs.
        wake.acquire(4 * 60 * 60 * 1000L);

        // The UUID plus .jsonl is the exact name form that list() filters on and read() rebuilds.
        File file = new File(folder(this), currentId + ".jsonl");
        recording = new Thread(() -> {
            try (FileOutputStream fileOutput = new FileOutputStream(file, true);
                 OutputStreamWriter output = new OutputStreamWriter(
                     fileOutput, StandardCharsets.UTF_8
                 )) {
                // Also leaves the loop once the session is replaced or disconnected, for example
                // after a timeout inside command().
                while (!stop && TransportManager.matches(session)) {
                    for (String pid : PIDS) {
                        if (stop) break;
                        // Waits up to 8000 ms for the reply; any failure throws out of both loops
                        // into the catch.
                        String raw = TransportManager.command(pid, session, 8000);
                        JSONObject row = new JSONObject();
                        row.put("timestamp", now());
                        row.put("pid", pid);
                        row.put("raw", raw);
                        output.write(row.toString());
                        output.write('\n');
                        rows++;
                    }
                    // Flushing and syncing after each cycle of eight rows writes it to storage, so
                    // a crash loses at most the rows of the cycle in progress.
                    output.flush();
                    fileOutput.getFD().sync();
                    // The size is checked only after a full cycle, so the file can pass 64 × 1024
                    // × 1024 = 67,108,864 bytes by up to one cycle before recording stops with
                    // this message.
                    if (file.length() > 64L * 1024 * 1024) {
                        lastError = "Достигнут лимит журнала 64 МБ. Начните новый сеанс.";
                        break;
                    }
                    Thread.sleep(1000);
                }
            } catch (Exception error) {
                // Errors raised after stop was set come from the teardown itself, such as the
                // interrupt or the closed connection, and are not reported.
                if (!stop) {
                    lastError = error.getMessage() == null
                        ? "Связь с адаптером потеряна" : error.getMessage();
                }
            } finally {
                // Posted to the main looper so stopForeground and stopSelf run on the main thread;
                // the finished flag makes this a no-op if the stop action got there first.
                new Handler(Looper.getMainLooper()).post(RecordingService.this::finishRecording);
            }
        }, "IxbeRel recorder");
        recording.start();
        return START_NOT_STICKY;
    }

    /**
     * Order matters: the stop flag and disconnect make a blocked command() fail, the interrupt
     * ends the worker's sleep, then the wake lock is released, the outcome is saved and the
     * service stops; onDestroy then clears active.
     */
    private void finishRecording() {
        if (finished) return;
        finished = true;
        stop = true;
        if (recordingSession != null) TransportManager.disconnect(recordingSession);
        if (recording != null) recording.interrupt();
        if (wake != null && wake.isHeld()) wake.release();
        getSharedPreferences("obd-recording", MODE_PRIVATE)
            .edit().putBoolean("wasActive", false).putString("lastError", lastError)
            .apply();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Repeats the teardown for paths that skip finishRecording; disconnect with a token that
        // is no longer current returns without closing anything.
        stop = true;
        active = false;
        if (recording != null) recording.interrupt();
        if (recordingSession != null) TransportManager.disconnect(recordingSession);
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    /**
     * Combines live static values with preferences; after a process restart currentId is null and
     * lastError is empty, so id and lastError come from the stored lastId and lastError.
     */
    static JSONObject status(Context context) throws JSONException {
        SharedPreferences preferences =
            context.getSharedPreferences("obd-recording", MODE_PRIVATE);
        JSONObject result = new JSONObject();
        result.put("active", active);
        result.put("id", currentId == null ? preferences.getString("lastId", null) : currentId);
        result.put("rows", rows);
        result.put("lastError", lastError.isEmpty()
            ? preferences.getString("lastError", "") : lastError);
        // True only when nothing records yet the stored marker says a recording was in progress,
        // meaning finishRecording never ran for it.
        result.put("interrupted", !active && preferences.getBoolean("wasActive", false));
        return result;
    }

    /**
     * Lists recording files newest first, by modification time, with their sizes; if listFiles
     * fails and returns null, the array is empty.
     */
    static JSONArray list(Context context) throws JSONException {
        JSONArray result = new JSONArray();
        // Accepts only 36 lowercase hex or dash characters plus .jsonl, the form UUID.toString
        // produces.
        File[] files = folder(context).listFiles((directory, name) ->
            name.matches("[a-f0-9-]{36}\\.jsonl")
        );
        if (files == null) return result;
        Arrays.sort(files, (left, right) ->
            Long.compare(right.lastModified(), left.lastModified())
        );
        for (File file : files) {
            JSONObject entry = new JSONObject();
            entry.put("id", file.getName().replace(".jsonl", ""));
            entry.put("bytes", file.length());
            entry.put("modifiedAt", file.lastModified());
            result.put(entry);
        }
        return result;
    }

    /**
     * Pages through one recording by line number: offset lines are skipped, then up to limit
     * parsed rows are returned with nextOffset for the next call.
     */
    static JSONObject read(Context context, JSONObject request) throws Exception {
        String id = request.getString("id");
        // The pattern allows no slash or dot, so the path stays inside the recordings folder.
        if (!id.matches("[a-f0-9-]{36}")) throw new IOException("Неверный идентификатор записи");
        // A negative offset becomes 0; limit defaults to 500 and is clamped to 1..1000, so 0
        // becomes 1 and 5000 becomes 1000.
        int offset = Math.max(0, request.optInt("offset", 0));
        int limit = Math.max(1, Math.min(1000, request.optInt("limit", 500)));
        JSONArray rows = new JSONArray();
        int line = 0;
        // A missing file makes FileInputStream throw FileNotFoundException out of this method.
        File file = new File(folder(context), id + ".jsonl");
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
        )) {
            String text;
            while ((text = reader.readLine()) != null) {
                if (line++ < offset) continue;
                // A line that is not valid JSON is dropped but still moves line forward.
                try { rows.put(new JSONObject(text)); } catch (JSONException ignored) {}
                if (rows.length() >= limit) break;
            }
        }
        JSONObject result = new JSONObject();
        result.put("rows", rows);
        result.put("nextOffset", line);
        return result;
    }
}
