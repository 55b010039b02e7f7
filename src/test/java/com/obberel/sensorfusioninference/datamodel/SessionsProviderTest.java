/*
 * Checks that the sessions content provider applies the caller's projection, selection and sort
 * order, both on the table URI and on a single-row URI. ids joins the returned _id values in
 * cursor order, so any order asserted is the one the provider returned.
 */
package com.obberel.sensorfusioninference.datamodel;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import com.obberel.sensorfusioninference.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionsProviderTest {
    private static final Uri SESSIONS = Uri.parse("content://" + SessionsProvider.AUTHORITY + "/sessions");

    private static String ids(Uri uri, String selection, String... args) {
        StringBuilder ids = new StringBuilder();
        // Sorting on _id descending gives "43 42 41" for these ids.
        try (Cursor cursor = AppHost.app().getContentResolver().query(uri, new String[]{"_id"}, selection, args, "_id DESC")) {
            assertEquals(1, cursor.getColumnCount());
            while (cursor.moveToNext()) {
                ids.append(cursor.getString(0)).append(' ');
            }
        }
        return ids.toString().trim();
    }

    @Test
    public void tableAndRowQueriesTakeTheCallersProjectionSelectionAndOrder() throws Exception {
        AppHost.storeSession("41", SessionsDbHelper.State.UPLOADED, 1, 1, 1);
        AppHost.storeSession("42", SessionsDbHelper.State.STORED, 1, 1, 1);
        AppHost.storeSession("43", SessionsDbHelper.State.STORED, 1, 1, 1);

        assertEquals("43 42 41", ids(SESSIONS, null));
        // Stored rows match state "0" here, so the uploaded 41 drops out.
        assertEquals("43 42", ids(SESSIONS, "state = ?", "0"));
        assertEquals("42", ids(Uri.withAppendedPath(SESSIONS, "42"), null));
        assertEquals("42", ids(Uri.withAppendedPath(SESSIONS, "42"), "state = ?", "0"));
        // The row id and the selection both apply: 41 exists but is uploaded, so nothing comes
        // back.
        assertEquals("", ids(Uri.withAppendedPath(SESSIONS, "41"), "state = ?", "0"));
        // An unknown id yields an empty cursor rather than an error.
        assertEquals("", ids(Uri.withAppendedPath(SESSIONS, "7"), null));
    }
}
