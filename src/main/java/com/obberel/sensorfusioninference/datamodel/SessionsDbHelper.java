/*
 * Manages the local SQLite store of recording sessions. The store is one table keyed by a text
 * session id, with state, timestamp, measurement count, upload progress and duration columns. The
 * nested contract supplies the table and column names and the create and drop statements, which
 * onCreate and onUpgrade run through the framework's open helper. Any version change, up or down,
 * deletes each listed session's gyroscope and accelerometer files and rebuilds an empty table, so
 * stored sessions do not survive a schema change.
 */
package com.obberel.sensorfusioninference.datamodel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obberel.sensorfusioninference.StorageLocations;

import java.io.File;

public class SessionsDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "Sessions.db";

    /**
     * Values stored in the state column; SessionItem.setSessionState maps each one to which action
     * buttons are visible.
     */
    public static class State {
        public static int STORED = 0;
        public static int UPLOADED = 1;
        public static int DELETED = 2;
    }

    public static class SessionsContract {
        // To prevent someone from accidentally instantiating the contract class,
        // make the constructor private.
        private SessionsContract() {}

        /**
         * The id column is TEXT and the primary key, so each session id appears once;
         * measurements_uploaded starts at 0 when an insert omits it.
         */
        private static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + SessionsEntry.TABLE_NAME + " (" +
                        SessionsEntry.COLUMN_ID + " TEXT PRIMARY KEY," +
                        SessionsEntry.COLUMN_STATE + " INTEGER," +
                        SessionsEntry.COLUMN_TIMESTAMP + " TEXT," +
                        SessionsEntry.COLUMN_MEASUREMENT_COUNT + " INTEGER," +
                        SessionsEntry.COLUMN_MEASUREMENTS_UPLOADED + " INTEGER DEFAULT 0," +
                        SessionsEntry.COLUMN_DURATION + " INTEGER " +
                        ")";

        private static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + SessionsEntry.TABLE_NAME;

        public static class SessionsEntry {
            public static final String TABLE_NAME = "sessions";
            public static final String COLUMN_ID = "_id";
            public static final String COLUMN_STATE = "state";
            public static final String COLUMN_TIMESTAMP = "timestamp";
            public static final String COLUMN_MEASUREMENT_COUNT = "measurement_count";
            public static final String COLUMN_MEASUREMENTS_UPLOADED = "measurements_uploaded";
            public static final String COLUMN_DURATION = "duration";

            public static class Deprecated {
                public static final String COLUMN_LAST_UPLOADED= "last_uploaded";
            }
        }
    }

    /**
     * Kept so onUpgrade can find the session files in the app's internal files directory.
     */
    private final Context mContext;

    public SessionsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Runs when the database file is first created, and again from onUpgrade after the old table
     * is dropped.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SessionsContract.SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("db", "executing upgrade from " + oldVersion + " to " + newVersion);
        // Only the ids are read, since they are all that is needed to build each session's file
        // names before the rows are dropped.
        Cursor c = db.query(
                SessionsContract.SessionsEntry.TABLE_NAME,           // The table to query
                new String[] { SessionsContract.SessionsEntry.COLUMN_ID },     // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        while(c.moveToNext()) {
            String id = c.getString(c.getColumnIndex(SessionsContract.SessionsEntry.COLUMN_ID));
            // Both sensor files are removed for each session; delete() reports failure only
            // through its ignored return value, so a missing file does not stop the loop.
            File file = new File(mContext.getFilesDir(), StorageLocations.sessionFilename(id, "gyroscope"));
            file.delete();
            File file1 = new File(mContext.getFilesDir(), StorageLocations.sessionFilename(id, "accelerometer"));
            file1.delete();
        }
        c.close();
        // Dropping and then recreating gives an empty table with the current schema; without the
        // onCreate call there would be no sessions table at all.
        db.execSQL(SessionsContract.SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * A downgrade takes the same path as an upgrade; without this override the open helper's
     * default downgrade throws.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
