/*
 * Exercises the sessions list, the upload path and withdrawal against a SessionServer started
 * fresh for each test at the app's session_url. AppHost.rule boots the service before each test.
 * storeSession writes the rows and measurement files a recording would leave. Results are read
 * back from the server's sessions map and from the sessions table. Uploads run on the service's
 * own thread, so tests wait on a row's state with idleUntil before asserting.
 */
package com.obberel.sensorfusioninference.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obberel.sensorfusioninference.AppHost;
import com.obberel.sensorfusioninference.MainActivity;
import com.obberel.sensorfusioninference.R;
import com.obberel.sensorfusioninference.datamodel.SessionsDbHelper.State;
import com.obberel.sensorfusioninference.datamodel.TrackingData;
import com.obberel.sensorfusioninference.tracking.service.SensorTrackingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import sessionserver.SessionServer;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    @Rule
    public final TestRule host = AppHost.rule();
    private SessionServer server;

    @Before
    public void startServer() throws Exception {
        server = new SessionServer(AppHost.app().getString(R.string.session_url));
    }

    @After
    public void stopServer() {
        // Settling first lets requests still in flight finish before the server goes away.
        AppHost.settle();
        server.stop();
    }

    private static ListView sessions(MainActivity activity) {
        AppHost.navigate(activity, R.id.nav_sessions);
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    private static View row(ListView list, int position) {
        // The adapter builds a new row view, so it reflects the adapter's current data without the
        // list being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static AlertDialog withdraw(View row) {
        row.findViewById(R.id.delete_session).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppHost.app().getString(R.string.delete_session_confirm_title),
                ((TextView) confirm.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset means the returned dialog can only be one shown after the confirmation, or
        // null if there was none.
        ShadowDialog.reset();
        AppHost.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dailyAlarmUploadsInChunksAndTheListReloads() throws Exception {
        AppHost.storeSession("a", State.STORED, 5, 1500, 20);
        ListView list = sessions(AppHost.launch().get());
        // The third compound drawable, at the end of the id, appears on a stored row.
        assertNotNull(((TextView) row(list, 0).findViewById(R.id.session_id)).getCompoundDrawables()[2]);

        ShadowAlarmManager alarms = shadowOf(AppHost.app().getSystemService(AlarmManager.class));
        // Fires the alarm whose intent carries the UPLOAD action, as the schedule would.
        alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(alarm -> "com.obberel.sensorfusioninference.broadcast.UPLOAD"
                .equals(shadowOf(alarm.operation).getSavedIntent().getAction())).findFirst().get());
        AppHost.idleUntil(() -> AppHost.column("a", "state") == State.UPLOADED);
        AppHost.settle();

        SessionServer.Session session = server.sessions.get("a");
        List<TrackingData.Measurement> accelerometer = session.measurements.get("accelerometer");
        assertEquals(1500, accelerometer.size());
        // All 1500 accelerometer values arrive, in order, with x from 0 to 1499.
        assertEquals(1499f, accelerometer.get(1499).getX(), 0f);
        assertEquals(20, session.measurements.get("gyroscope").size());
        assertEquals("70", session.traits.getWeight());
        // 1500 accelerometer plus 20 gyroscope measurements.
        assertEquals(1520, AppHost.column("a", "measurements_uploaded"));
        // The same list now shows the delete button, so it reloaded after the upload.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.delete_session).getVisibility());
    }

    @Test
    public void anInterruptedUploadResumesAfterWhatWasSent() throws Exception {
        AppHost.storeSession("b", State.STORED, 5, 1500, 20);
        // The UPDATE has no WHERE clause, but "b" is the only row. The 1000 already-sent
        // measurements cover accelerometer ones first, so the upload sends the remaining 500 (x
        // from 1000 to 1499) and then all 20 gyroscope ones.
        new com.obberel.sensorfusioninference.datamodel.SessionsDbHelper(AppHost.app()).getWritableDatabase()
                .execSQL("UPDATE sessions SET measurements_uploaded = 1000");
        AppHost.send(SensorTrackingService.Messages.UPLOAD);
        AppHost.idleUntil(() -> AppHost.column("b", "state") == State.UPLOADED);

        List<TrackingData.Measurement> accelerometer = server.sessions.get("b").measurements.get("accelerometer");
        assertEquals(500, accelerometer.size());
        assertEquals(1000f, accelerometer.get(0).getX(), 0f);
        assertEquals(20, server.sessions.get("b").measurements.get("gyroscope").size());
    }

    @Test
    public void serverFailuresLeaveTheSessionStored() throws Exception {
        // With the server stopped first, the upload fails; AppHost.send settles before the state
        // is read.
        server.stop();
        AppHost.storeSession("c", State.STORED, 5, 10, 10);
        AppHost.send(SensorTrackingService.Messages.UPLOAD);
        assertEquals(State.STORED, AppHost.column("c", "state"));
    }

    @Test
    public void listShowsRowsNewestFirstWithTheButtonsOfTheirState() throws Exception {
        ListView list = sessions(AppHost.launch().get());
        // Before any session is stored, the list shows its empty view with the no_sessions text.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(AppHost.app().getString(R.string.no_sessions), ((TextView) list.getEmptyView()).getText().toString());

        AppHost.storeSession("stored", State.STORED, 30, 1, 1);
        // Created 30, 10 and 20 minutes ago, so newest first reads deleted, uploaded, stored.
        AppHost.storeSession("deleted", State.DELETED, 10, 1, 1);
        AppHost.storeSession("uploaded", State.UPLOADED, 20, 1, 1);
        MainActivity activity = AppHost.launch().get();
        sessions(activity);
        // Leaving and returning builds a new list, which loads all three rows.
        AppHost.navigate(activity, R.id.nav_tracking);
        list = sessions(activity);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
        String[] ids = {"deleted", "uploaded", "stored"};
        // Each row's {delete, upload} visibility: a deleted row offers upload, an uploaded row
        // offers delete, and a stored row offers neither.
        int[][] buttons = {{View.INVISIBLE, View.VISIBLE}, {View.VISIBLE, View.INVISIBLE}, {View.INVISIBLE, View.INVISIBLE}};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(ids[i], text(row, R.id.session_id));
            assertEquals(i == 2, ((TextView) row.findViewById(R.id.session_id)).getCompoundDrawables()[2] != null);
            assertEquals(buttons[i][0], row.findViewById(R.id.delete_session).getVisibility());
            assertEquals(buttons[i][1], row.findViewById(R.id.upload_session).getVisibility());
            assertTrue(text(row, R.id.session_timestamp).matches("created \\d+ minutes ago"));
            // The stored duration of 2000000000 shows as 00:02, so the row reads it as
            // nanoseconds.
            assertEquals("lasted 00:02", text(row, R.id.session_duration));
        }
    }

    @Test
    public void withdrawDeletesOn200Or404AndAlertsOnFailure() throws Exception {
        AppHost.storeSession("held", State.UPLOADED, 3, 1, 1);
        AppHost.storeSession("unknown", State.UPLOADED, 2, 1, 1);
        AppHost.storeSession("offline", State.UPLOADED, 1, 1, 1);
        server.sessions.put("held", new SessionServer.Session());
        // Created 3, 2 and 1 minutes ago, so rows 0, 1 and 2 are offline, unknown and held.
        ListView list = sessions(AppHost.launch().get());

        // held is on the server, so its withdrawal shows no dialog and removes it from the server.
        assertNull(withdraw(row(list, 2)));
        assertEquals(State.DELETED, AppHost.column("held", "state"));
        assertFalse(server.sessions.containsKey("held"));
        // unknown was never on the server, yet it is still marked deleted.
        withdraw(row(list, 1));
        assertEquals(State.DELETED, AppHost.column("unknown", "state"));

        server.stop();
        // With the server stopped, a dialog reports the network error and the row stays uploaded.
        AlertDialog alert = withdraw(row(list, 0));
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("Network error"));
        assertEquals(State.UPLOADED, AppHost.column("offline", "state"));
    }

    @Test
    public void aWithdrawnSessionIsStoredAndUploadedAgain() throws Exception {
        AppHost.storeSession("d", State.DELETED, 5, 3, 3);
        ListView list = sessions(AppHost.launch().get());
        // Pausing the service's looper holds the upload back, so the click's direct effect, the
        // row turned back to stored, can be checked first.
        shadowOf(AppHost.serviceLooper()).pause();
        row(list, 0).findViewById(R.id.upload_session).performClick();
        assertEquals(State.STORED, AppHost.column("d", "state"));
        // Releasing the looper lets the upload run until the row reads uploaded.
        shadowOf(AppHost.serviceLooper()).unPause();
        AppHost.idleUntil(() -> AppHost.column("d", "state") == State.UPLOADED);
        assertEquals(3, server.sessions.get("d").measurements.get("gyroscope").size());
    }
}
