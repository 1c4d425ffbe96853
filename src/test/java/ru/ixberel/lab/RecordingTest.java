/*
 * Exercises recording through the bridge. start connects to the WifiAdapter, asks for
 * startRecording, then replays the captured service intent into a Robolectric ServiceController;
 * stop does the same with the stop intent and destroys the service. The tests poll the status
 * method while rows are written, and check the foreground notification, the wake lock, the JSONL
 * file of polled PIDs, reading pages, refusal of stale or repeated starts, the error after the
 * adapter closes, and the interrupted flag.
 */
package ru.ixberel.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

public class RecordingTest extends BridgeTest {
    /**
     * Set by start(), so that tests can check afterwards that stopping also ended this adapter
     * session.
     */
    private String session;

    /**
     * Starts a recording from the page and runs the intent the way Android would.
     */
    private ServiceController<RecordingService> start() throws Exception {
        session = connectWifi(adapter.port());
        call("startRecording", "{\"session\":\"" + session + "\"}");
        // Robolectric records the intent from startForegroundService without running the service,
        // so the test takes it and runs it itself.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // Start id 1 is used here; later intents to the same controller use 2.
        return Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
    }

    private JSONObject status() throws Exception {
        return call("status", "{}").getJSONObject("result");
    }

    private void waitForRows(long rows) throws Exception {
        // Polls for up to 500 × 10 ms, about 5 s, and returns quietly if the count is never
        // reached, leaving the asserts that follow to fail.
        for (int tries = 0; tries < 500 && status().getLong("rows") < rows; tries++) Thread.sleep(10);
    }

    /**
     * Stops from the page, as the stop button does.
     */
    private void stop(ServiceController<RecordingService> controller) throws Exception {
        call("stopRecording", "{}");
        // The "stop" intent goes to the same service instance as start id 2, then the service is
        // destroyed.
        controller.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        controller.destroy();
    }

    @Test
    public void startPollsTheEightPidsInTheForeground() throws Exception {
        ServiceController<RecordingService> controller = start();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Остановить", notification.actions[0].title.toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitForRows(8);
        String id = status().getString("id");
        // Rows are stored as one JSON object per line in files/obd-recordings/<id>.jsonl.
        File file = new File(activity.getFilesDir(), "obd-recordings/" + id + ".jsonl");
        Set<String> pids = new HashSet<>();
        for (String line : Files.readAllLines(file.toPath())) pids.add(new JSONObject(line).getString("pid"));
        // All eight PIDs must appear after at least eight rows.
        assertEquals(Set.of("010C", "010D", "0104", "0105", "010B", "0111", "0146", "015E"), pids);
        stop(controller);
    }

    @Test
    public void stopFromThePageEndsTheSession() throws Exception {
        ServiceController<RecordingService> controller = start();
        waitForRows(1);
        JSONObject status = status();
        assertTrue(status.getBoolean("active"));
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        stop(controller);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertFalse(wake.isHeld());
        // Stopping the recording also ends the adapter session it used.
        assertEquals("Этот сеанс адаптера завершён", command("010C", session));
        JSONObject after = status();
        assertFalse(after.getBoolean("active"));
        assertFalse(after.getBoolean("interrupted"));
        // The id stays the same after stopping, so the page can still find the last recording.
        assertEquals(status.getString("id"), after.getString("id"));
    }

    @Test
    public void notificationStopsAndOpensTheApp() throws Exception {
        ServiceController<RecordingService> controller = start();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // The action's intent is delivered straight to the running service, as a tap on the button
        // would deliver it.
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals("Этот сеанс адаптера завершён", command("010C", session));
        controller.destroy();
    }

    @Test
    public void listsAndReadsPageByPage() throws Exception {
        ServiceController<RecordingService> controller = start();
        waitForRows(8);
        stop(controller);
        // The first entry is the only recording made in this test.
        JSONObject entry = call("list", "{}").getJSONArray("result").getJSONObject(0);
        String id = entry.getString("id");
        assertEquals(status().getString("id"), id);
        assertTrue(entry.getLong("bytes") > 0);
        JSONObject page = call("read", "{\"id\":\"" + id + "\",\"limit\":3}").getJSONObject("result");
        JSONArray rows = page.getJSONArray("rows");
        assertEquals(3, rows.length());
        assertTrue(rows.getJSONObject(0).getString("raw").startsWith("41 0C"));
        // Paging worked through: offset 0 with limit 3 returns 3 rows and nextOffset 3, and the
        // next call from offset 3 returns nextOffset 6.
        assertEquals(3, page.getInt("nextOffset"));
        page = call("read", "{\"id\":\"" + id + "\",\"offset\":3,\"limit\":3}").getJSONObject("result");
        assertEquals(6, page.getInt("nextOffset"));
    }

    @Test
    public void staleOrSecondStartsAreRefused() throws Exception {
        // The "stale" session was never connected, so the service must stop itself without going
        // to the foreground.
        Intent stale = new Intent(activity, RecordingService.class).putExtra("session", "stale");
        ServiceController<RecordingService> refused =
            Robolectric.buildService(RecordingService.class, stale).create().startCommand(0, 1);
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        assertNull(shadowOf(refused.get()).getLastForegroundNotification());
        ServiceController<RecordingService> controller = start();
        String id = status().getString("id");
        // A second start with the live session must not begin a new recording, so the id stays the
        // same.
        controller.withIntent(new Intent(activity, RecordingService.class).putExtra("session", session))
            .startCommand(0, 2);
        assertEquals(id, status().getString("id"));
        stop(controller);
    }

    @Test
    public void aLostAdapterEndsTheRecordingWithAnError() throws Exception {
        ServiceController<RecordingService> controller = start();
        waitForRows(8);
        // Closing the server cuts the recorder's connection mid-poll.
        adapter.close();
        // The recorder waits for the reply until the clock passes its deadline, then posts its
        // cleanup to the main thread.
        for (int tries = 0; tries < 100 && !shadowOf(controller.get()).isForegroundStopped(); tries++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        controller.destroy();
        assertNotEquals("", status().getString("lastError"));
        assertFalse(status().getBoolean("active"));
    }

    @Test
    public void aRecordingThatNeverFinishedIsInterrupted() throws Exception {
        // MODE_PRIVATE preferences with wasActive set stand for a recording that never finished,
        // and status then reports it as interrupted.
        activity.getSharedPreferences("obd-recording", 0).edit().putBoolean("wasActive", true).apply();
        assertTrue(status().getBoolean("interrupted"));
    }
}
