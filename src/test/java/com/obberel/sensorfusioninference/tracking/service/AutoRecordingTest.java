/*
 * Robolectric tests of recording that starts without the UI: a power-disconnect broadcast starts
 * it, notification actions cancel work, a running-time limit stops it, and a goal turns the app
 * inactive. Recording is detected through the number of registered sensor listeners, which the
 * tests expect to be 0 when idle and 2 while recording. Notifications are found by their text
 * prefix, and sessions are checked in the "sessions" table. One test overwrites the static
 * SensorTrackingService.TRACKING_RUNNING_TIME, and @After puts the value read at class load back.
 */
package com.obberel.sensorfusioninference.tracking.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.obberel.sensorfusioninference.AppHost;
import com.obberel.sensorfusioninference.Utils;
import com.obberel.sensorfusioninference.datamodel.SessionsDbHelper;
import com.obberel.sensorfusioninference.datamodel.SessionsDbHelper.State;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AutoRecordingTest {
    /**
     * Read once when the class loads, before any test overwrites the static.
     */
    private static final long RUNNING_TIME = SensorTrackingService.TRACKING_RUNNING_TIME;

    @Rule
    public final TestRule host = AppHost.rule();

    @After
    public void restoreRunningTime() {
        // Restores the static field so the shortened running time does not leak into later tests
        // in the same JVM.
        SensorTrackingService.TRACKING_RUNNING_TIME = RUNNING_TIME;
    }

    private static int listeners() {
        return shadowOf(AppHost.app().getSystemService(SensorManager.class)).getListeners().size();
    }

    /**
     * Sends any broadcast and settles; it is also used with a power-connected intent.
     */
    private static void unplug(Intent intent) {
        AppHost.app().sendBroadcast(intent);
        AppHost.settle();
    }

    /**
     * Returns the first notification whose text starts with the prefix, or null; the "" default
     * makes a notification with no text simply fail to match.
     */
    private static Notification notification(String text) {
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> n.extras.getString(Notification.EXTRA_TEXT, "").startsWith(text)).findFirst().orElse(null);
    }

    private static void cancel(String text) throws Exception {
        // Fires the first action of the matching notification; throws a NullPointerException if
        // none matches.
        notification(text).actions[0].actionIntent.send();
        AppHost.settle();
    }

    private static long sessions() {
        return DatabaseUtils.queryNumEntries(new SessionsDbHelper(AppHost.app()).getReadableDatabase(), "sessions");
    }

    @Test
    public void unpluggingRecordsOnlyWhenActiveWithUsableTraits() {
        Intent unplugged = new Intent(Intent.ACTION_POWER_DISCONNECTED);
        // With no traits stored, unplugging starts nothing.
        unplug(unplugged);
        assertEquals(0, listeners());

        AppHost.usableTraits();
        Utils.setActive(AppHost.app(), false);
        unplug(unplugged);
        assertEquals(0, listeners());

        Utils.setActive(AppHost.app(), true);
        // Even when sent straight to StartRecordingReceiver, a power-connected intent starts no
        // recording.
        unplug(new Intent(Intent.ACTION_POWER_CONNECTED).setClass(AppHost.app(), StartRecordingReceiver.class));
        assertEquals(0, listeners());
        unplug(unplugged);
        // Only disconnect, with the app active and traits usable, registers the two listeners and
        // posts the first-session notification.
        assertEquals(2, listeners());
        assertNotNull(notification("Recording session 1 of 5"));
    }

    @Test
    public void eachNotificationsCancelStopsItsOwnWork() throws Exception {
        AppHost.storeSession("s", State.STORED, 1, 5, 5);
        try (ServerSocket silent = new ServerSocket(18080)) {
            // the upload hangs on a server that never answers, so nothing here may wait for it
            new Messenger(AppHost.service.onBind(null)).send(Message.obtain(null, SensorTrackingService.Messages.UPLOAD));
            AppHost.idleUntil(() -> notification("Uploading") != null);
            AppHost.usableTraits();
            AppHost.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            // Recording starts while the upload is still stuck, so both notifications exist at
            // once.
            AppHost.idleUntil(() -> notification("Recording") != null);

            notification("Uploading").actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits until the upload notification is gone after its own cancel action fired and the
        // socket closed.
        AppHost.idleUntil(() -> notification("Uploading") == null);
        // Cancelling the upload must not end foreground mode or replace the recording
        // notification, must leave recording running, and must leave session "s" not uploaded.
        assertFalse(shadowOf(AppHost.service).isForegroundStopped());
        assertSame(notification("Recording"), shadowOf(AppHost.service).getLastForegroundNotification());
        assertEquals(2, listeners());
        assertEquals(State.STORED, AppHost.column("s", "state"));
        cancel("Recording");
        assertEquals(0, listeners());
        // The cancelled recording still leaves a row, so "s" plus that one make 2.
        assertEquals(2, sessions());
    }

    @Test
    public void anEventAfterTheRunningTimeStoresTheSessionOnce() {
        // 1000 ms, so the idleFor of two seconds below passes the limit.
        SensorTrackingService.TRACKING_RUNNING_TIME = 1000;
        AppHost.usableTraits();
        unplug(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        SensorManager sensors = AppHost.app().getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(AppHost.gyroscope).setValues(new float[]{1, 2, 3}).build(), AppHost.gyroscope);
        assertEquals(2, listeners());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first gyroscope event after the limit stops recording; both events are counted,
        // which gives a measurement_count of 2 in one row.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(AppHost.gyroscope).setValues(new float[]{1, 2, 3}).build(), AppHost.gyroscope);
        AppHost.settle();
        assertEquals(0, listeners());
        assertEquals(1, sessions());
        assertEquals(2, DatabaseUtils.longForQuery(new SessionsDbHelper(AppHost.app()).getReadableDatabase(),
                "SELECT measurement_count FROM sessions", null));
    }

    @Test
    public void reachingTheGoalTurnsTheAppInactiveAndThanksOnce() throws Exception {
        // One full session length in nanoseconds, used to scale the durations below.
        long session = RUNNING_TIME * Utils.MILLIS_TO_NANOS;
        AppHost.storeSession("uploaded", State.UPLOADED, 3, 1, 1);
        AppHost.storeSession("deleted", State.DELETED, 2, 1, 1);
        SQLiteDatabase db = new SessionsDbHelper(AppHost.app()).getWritableDatabase();
        // The uploaded and deleted rows get three session lengths each; an upload with only these
        // leaves the app active.
        db.execSQL("UPDATE sessions SET duration = ?", new Object[]{3 * session});
        AppHost.send(SensorTrackingService.Messages.UPLOAD);
        assertTrue(Utils.isActive(AppHost.app()));

        AppHost.storeSession("stored", State.STORED, 1, 1, 1);
        // Adding a stored row of two session lengths and uploading turns the app inactive and
        // posts the thank-you notification.
        db.execSQL("UPDATE sessions SET duration = ? WHERE _id = 'stored'", new Object[]{2 * session});
        AppHost.send(SensorTrackingService.Messages.UPLOAD);
        assertFalse(Utils.isActive(AppHost.app()));
        assertNotNull(notification("Thank you"));

        // After clearing notifications, another upload must not post the thanks again.
        AppHost.app().getSystemService(NotificationManager.class).cancelAll();
        AppHost.send(SensorTrackingService.Messages.UPLOAD);
        assertNull(notification("Thank you"));
        AppHost.usableTraits();
        // Once inactive, unplugging starts no recording even with usable traits.
        unplug(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(0, listeners());
    }
}
