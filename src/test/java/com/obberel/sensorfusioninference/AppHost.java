package com.obberel.sensorfusioninference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;

import com.obberel.sensorfusioninference.datamodel.SessionsDbHelper;
import com.obberel.sensorfusioninference.datamodel.TrackingData;
import com.obberel.sensorfusioninference.tracking.service.SensorTrackingService;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Android's part of the wiring, shared by the tests and the Launcher: the service created and
 * its binder registered for bindService, named sensors in the sensor manager, the launcher
 * activity started, and the main looper run while the app's own threads work.
 */
public final class AppHost {
    public static SensorTrackingService service;
    public static Sensor accelerometer;
    public static Sensor gyroscope;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Adds the two sensors, creates the service and hands its binder to bindService. */
    public static void boot() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName("Test accelerometer");
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(gyroscope).setName("Test gyroscope");
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyroscope);
        service = Robolectric.setupService(SensorTrackingService.class);
        ComponentName name = new ComponentName(app(), SensorTrackingService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app(), SensorTrackingService.class)));
        settle();
    }

    /** For a test's @Rule: boots before the test and settles after it. */
    public static TestRule rule() {
        return new ExternalResource() {
            @Override
            protected void before() {
                boot();
            }

            @Override
            protected void after() {
                settle();
            }
        };
    }

    /** Starts the manifest's launcher activity and lets it connect to the service. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> controller;
        try {
            controller = Robolectric.buildActivity((Class<MainActivity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller.setup();
        settle();
        return controller;
    }

    /** Stores traits that isUsable accepts. */
    public static void usableTraits() {
        app().getSharedPreferences(StorageLocations.TRAITS, Context.MODE_PRIVATE).edit()
                .putString("weight", "70").putString("height", "180")
                .putString("birthday", "30").putString("sex", "male").apply();
    }

    /** Picks a drawer item as a tap on it does. */
    public static void navigate(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Sends a message to the service through its binder, as a bound client does. */
    public static void send(int what) throws RemoteException {
        new Messenger(service.onBind(null)).send(Message.obtain(null, what));
        settle();
    }

    /**
     * Writes a session as a recording leaves it: its traits and sensor files in TrackingData, and
     * its row, created minutesAgo and lasting two seconds.
     */
    public static void storeSession(String id, int state, int minutesAgo, int accelerometerCount, int gyroscopeCount) throws IOException {
        try (OutputStream traits = app().openFileOutput(StorageLocations.sessionFilename(id, "traits"), Context.MODE_PRIVATE)) {
            TrackingData.TraitsContainer.newBuilder().setWeight("70").setAge("30").build().writeDelimitedTo(traits);
        }
        int[] counts = {accelerometerCount, gyroscopeCount};
        String[] sensors = {"accelerometer", "gyroscope"};
        for (int s = 0; s < 2; s++) {
            try (OutputStream file = app().openFileOutput(StorageLocations.sessionFilename(id, sensors[s]), Context.MODE_PRIVATE)) {
                for (int i = 0; i < counts[s]; i++) {
                    TrackingData.Measurement.newBuilder().setTimestamp(i).setX(i).build().writeDelimitedTo(file);
                }
            }
        }
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("state", state);
        row.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.UK)
                .format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
        row.put("measurement_count", accelerometerCount + gyroscopeCount);
        row.put("duration", 2000000000L);
        new SessionsDbHelper(app()).getWritableDatabase().insert("sessions", null, row);
    }

    /** A column of a session's row. */
    public static long column(String id, String column) {
        try (Cursor row = new SessionsDbHelper(app()).getReadableDatabase()
                .query("sessions", new String[]{column}, "_id = ?", new String[]{id}, null, null, null)) {
            row.moveToNext();
            return row.getLong(0);
        }
    }

    /** The looper of the service's message thread, the newest one with the service's name. */
    public static Looper serviceLooper() {
        return ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().getName().equals(SensorTrackingService.class.getSimpleName()))
                .max((a, b) -> Long.compare(a.getThread().getId(), b.getThread().getId())).get();
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until no other thread runs the app's code twice in a row. */
    public static void settle() {
        boolean[] quietBefore = {false};
        idleUntil(() -> {
            boolean quiet = Thread.getAllStackTraces().entrySet().stream()
                    .noneMatch(e -> e.getKey() != Thread.currentThread() && Arrays.stream(e.getValue())
                            .anyMatch(f -> f.getClassName().startsWith("com.obberel.")));
            boolean settled = quiet && quietBefore[0];
            quietBefore[0] = quiet;
            return settled;
        });
    }
}
