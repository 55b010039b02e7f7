/*
 * Collects static helpers for drawing, theming and the tracking quota. The circle timer radius
 * offset is the largest of three dimensions, and theme colors are read through one reusable
 * attribute array. The active flag is recomputed by summing recorded session durations from SQLite
 * and comparing the total with runningTime.
 */
package com.obberel.sensorfusioninference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obberel.sensorfusioninference.datamodel.SessionsDbHelper;
import com.obberel.sensorfusioninference.tracking.service.SensorTrackingService;

public class Utils {
    public static final long MILLIS_TO_NANOS = 1000000;

    private static final int[] BACKGROUND_SPECTRUM = new int[]{
            0xFF212121, 0xFF20222A, 0xFF202233, 0xFF1F2242,
            0xFF1E224F, 0xFF1D225C, 0xFF1B236B, 0xFF1A237E,
            0xFF1D2783, 0xFF232E8B, 0xFF283593, 0xFF2C3998,
            0xFF303F9F, 0xFF2C3998, 0xFF283593, 0xFF232E8B,
            0xFF1D2783, 0xFF1A237E, 0xFF1B236B, 0xFF1D225C,
            0xFF1E224F, 0xFF1F2242, 0xFF202233, 0xFF20222A
    };

    public static float calculateRadiusOffset(float circleSize,float dotSize,float markerSize) {
        // For example, sizes 4, 6 and 5 give 6.
        return Math.max(circleSize, Math.max(dotSize, markerSize));
    }

    public static float calculateRadiusOffset(Resources resources) {
        if (resources != null) {
            float circleSize = resources.getDimension(R.dimen.circletimer_circle_size);
            float dotSize = resources.getDimension(R.dimen.circletimer_dot_size);
            float markerSize = resources.getDimension(R.dimen.circletimer_marker_size);
            return calculateRadiusOffset(circleSize, dotSize, markerSize);
        } else {
            return 0f;
        }
    }

    private static final int[] TEMP_ARRAY = new int[1];

    public static int obtainStyledColor(Context context, int resId,
                                        int defaultColor) {
        // The static one-slot array is reused for each lookup, and the recycle in the finally
        // block releases the TypedArray even when getColor throws.
        TEMP_ARRAY[0] = resId;
        TypedArray a = context.obtainStyledAttributes(TEMP_ARRAY);
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
    public static final long autoSessions = 5;
    /**
     * The product of the service's running time, the auto-session count of 5 and MILLIS_TO_NANOS;
     * with a running time of 2 it is 2 * 5 * 1000000 = 10000000.
     */
    public static final long runningTime =
            SensorTrackingService.TRACKING_RUNNING_TIME * autoSessions * MILLIS_TO_NANOS;

    public static boolean isActive(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getApplicationContext()
                .getPackageName(), Context.MODE_PRIVATE);
        // With no flag stored, the app counts as active.
        return pref.getBoolean(StorageLocations.ACTIVE, true);
    }

    public static void setActive(Context context, boolean active) {
        context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE)
                .edit()
                .putBoolean(StorageLocations.ACTIVE, active)
                .apply();
    }

    /**
     * Total duration of the uploaded or stored sessions recorded on this device.
     */
    public static long durationRecorded(Context context) {
        long duration = 0;
        SQLiteDatabase db = null;
        Cursor measurements = null;
        // SELECT sum(duration) FROM sessions WHERE state == SessionsDbHelper.State.UPLOADED OR state == STORED
        try {
            db = new SessionsDbHelper(context).getWritableDatabase();
            // The aggregate sum returns a single row covering sessions in state UPLOADED or
            // STORED; sessions in other states add nothing.
            measurements = db.query(
                    "sessions",
                    new String[]{ "sum(duration)"},
                    "state == " + SessionsDbHelper.State.UPLOADED + " OR "
                            + "state == " + SessionsDbHelper.State.STORED,
                    null,
                    null,
                    null,
                    null
            );

            if (measurements.moveToNext()) {
                duration = measurements.getLong(0);
            }
        } finally {
            measurements.close();
            if (db != null) {
                db.close();
            }
        }
        return duration;
    }

    public static boolean updateActive(Context context) {
        // Stores whether the recorded time is still under runningTime, and returns true only when
        // this call switches the flag from active to inactive. For example, with the flag true and
        // a total at or above the limit, it stores false and returns true; the next call finds
        // false already stored and returns false.
        boolean should_be_active = durationRecorded(context) < runningTime;
        boolean is_active = Utils.isActive(context);
        Utils.setActive(context, should_be_active);

        return (!should_be_active && is_active);
    }
}
