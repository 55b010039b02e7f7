package com.obberel.sensorfusioninference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.obberel.sensorfusioninference.tracking.service.SensorTrackingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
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
