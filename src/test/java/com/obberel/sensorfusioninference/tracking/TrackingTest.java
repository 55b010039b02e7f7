/*
 * Robolectric tests that drive MainActivity through its traits form, the blocker shown while it
 * waits for the tracking service, and one manual recording session. Each test launches the
 * activity through AppHost, acts on its views and calls AppHost.settle() after each action that
 * posts work. It then checks the views, the "traits" shared preferences, the posted notification,
 * the "sessions" table and the per-sensor measurement file. The helpers type, tab and buttonColor
 * keep those steps short.
 */
package com.obberel.sensorfusioninference.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obberel.sensorfusioninference.AppHost;
import com.obberel.sensorfusioninference.MainActivity;
import com.obberel.sensorfusioninference.R;
import com.obberel.sensorfusioninference.datamodel.SessionsDbHelper;
import com.obberel.sensorfusioninference.datamodel.TrackingData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @Rule
    public final TestRule host = AppHost.rule();

    /**
     * Sets the text with no settle afterwards; the asserts after the age is typed read it from
     * preferences at once.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The menu item's view is looked up inside the navigation bar and clicked, then settled, so
     * that the views of the chosen tab can be found.
     */
    private static void tab(MainActivity activity, int id) {
        ((BottomNavigationView) activity.findViewById(R.id.tracking_navigation)).findViewById(id).performClick();
        AppHost.settle();
    }

    /**
     * Casts the background to ColorDrawable, so this throws if the continue button's background is
     * not a plain colour.
     */
    private static int buttonColor(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.continuation).getBackground()).getColor();
    }

    @Test
    public void traitsAreSavedRestoredAndGateTheContinueButton() {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        // Every trait is filled in except the age, so the button must show the need-more-info text
        // in red and open a dialog instead of continuing.
        type(activity, R.id.weight_input, "70");
        type(activity, R.id.height_input, "180");
        ((Spinner) activity.findViewById(R.id.weight_unit_input)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.sex_input)).setSelection(1);
        activity.findViewById(R.id.accurate_information).performClick();
        AppHost.settle();
        Button button = activity.findViewById(R.id.continuation);
        assertEquals(activity.getString(R.string.tracking_need_more_info), button.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.red_accent), buttonColor(activity));
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // Typing the age completes the traits; the asserts below show the age field stored under
        // the "birthday" key.
        type(activity, R.id.age_input, "30");
        SharedPreferences traits = activity.getSharedPreferences("traits", Context.MODE_PRIVATE);
        assertEquals("70", traits.getString("weight", ""));
        // Spinner position 1 is stored as "lb" for the weight unit and as "male" for the sex.
        assertEquals("lb", traits.getString("weight_unit", ""));
        assertEquals("male", traits.getString("sex", ""));
        assertEquals("30", traits.getString("birthday", ""));
        assertTrue(traits.getBoolean("accurate_information", false));
        // Full teardown, so the second launch can restore the form only from what was saved.
        controller.pause().stop().destroy();

        activity = AppHost.launch().get();
        // The traits tab is selected explicitly before its fields are read.
        tab(activity, R.id.tracking_nav_traits);
        // Height was never checked in preferences; seeing it back in the field shows that it was
        // saved too.
        assertEquals("180", ((EditText) activity.findViewById(R.id.height_input)).getText().toString());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.weight_unit_input)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.sex_input)).getSelectedItemPosition());
        assertTrue(((CheckBox) activity.findViewById(R.id.accurate_information)).isChecked());
        // With all traits present the button switches to the ready text in green.
        assertEquals(activity.getString(R.string.traits_ready), ((Button) activity.findViewById(R.id.continuation)).getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.green_accent), buttonColor(activity));

        // Continuing moves the bottom navigation to the tracking tab, where the toggle is visible.
        activity.findViewById(R.id.continuation).performClick();
        AppHost.settle();
        assertTrue(activity.findViewById(R.id.tracking_toggle).isShown());
        BottomNavigationView navigation = activity.findViewById(R.id.tracking_navigation);
        assertEquals(R.id.tracking_nav_tracking, navigation.getSelectedItemId());
    }

    @Test
    public void inputsStayBlockedUntilTheServiceAnswers() {
        // Pausing the service looper holds back the service's answer, so the activity stays in its
        // waiting state.
        shadowOf(AppHost.serviceLooper()).pause();
        MainActivity activity = AppHost.launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_blocker).getVisibility());
        assertEquals(activity.getString(R.string.waiting_for_service),
                ((TextView) activity.findViewById(R.id.input_blocker_info)).getText().toString());
        assertFalse(activity.findViewById(R.id.weight_input).isEnabled());

        // Once the looper runs again and settles, the blocker is hidden and the inputs are
        // enabled.
        shadowOf(AppHost.serviceLooper()).unPause();
        AppHost.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.input_blocker).getVisibility());
        assertTrue(activity.findViewById(R.id.weight_input).isEnabled());
    }

    @Test
    public void startRecordsSensorEventsAndStopStoresTheSession() throws Exception {
        // Stores traits that let tracking start without going through the form.
        AppHost.usableTraits();
        MainActivity activity = AppHost.launch().get();
        TextView status = activity.findViewById(R.id.tracking_status);
        assertEquals(activity.getString(R.string.tracking_idle), status.getText().toString());
        activity.findViewById(R.id.tracking_toggle).performClick();
        AppHost.settle();
        assertTrue(status.getText().toString().startsWith("Recording for"));
        // The first recording is announced as session 1 of 5.
        assertEquals("Recording session 1 of 5", shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras.getString("android.text"));

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Three accelerometer events with x = 0, 1, 2 and one gyroscope event; the stored
        // measurement_count of 4 is the total over both sensors.
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(AppHost.accelerometer).setTimestamp(i).setValues(new float[]{i, 2, 3}).build(), AppHost.accelerometer);
        }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(AppHost.gyroscope).setTimestamp(9).setValues(new float[]{4, 5, 6}).build(), AppHost.gyroscope);

        // While recording, the traits tab stays blocked with the stop-tracking message.
        tab(activity, R.id.tracking_nav_traits);
        assertEquals(activity.getString(R.string.stop_tracking_to_edit_traits),
                ((TextView) activity.findViewById(R.id.input_blocker_info)).getText().toString());
        tab(activity, R.id.tracking_nav_tracking);
        activity.findViewById(R.id.tracking_toggle).performClick();
        AppHost.settle();
        assertEquals(activity.getString(R.string.tracking_idle),
                ((TextView) activity.findViewById(R.id.tracking_status)).getText().toString());

        // Only the first row is read, which is the session just stopped.
        Cursor row = new SessionsDbHelper(activity).getReadableDatabase().query("sessions", null, null, null, null, null, null);
        assertTrue(row.moveToNext());
        assertEquals(SessionsDbHelper.State.STORED, row.getInt(row.getColumnIndex("state")));
        assertEquals(4, row.getInt(row.getColumnIndex("measurement_count")));
        // Only non-negativity is checked, because the event timestamps are tiny and arbitrary.
        assertTrue(row.getLong(row.getColumnIndex("duration")) >= 0);
        String id = row.getString(row.getColumnIndex("_id"));
        row.close();

        List<Float> xs = new ArrayList<>();
        // The file "<id>_accelerometer" holds length-delimited Measurement messages;
        // parseDelimitedFrom returns null at end of stream, which ends the loop.
        try (FileInputStream in = activity.openFileInput(id + "_accelerometer")) {
            TrackingData.Measurement m;
            while ((m = TrackingData.Measurement.parseDelimitedFrom(in)) != null) {
                xs.add(m.getX());
            }
        }
        // The x values come back in the order they were sent.
        assertEquals(List.of(0f, 1f, 2f), xs);
    }
}
