/*
 * Lists the stored sessions, newest first, by loading a cursor from SessionsProvider and binding
 * each row to a SessionItem. A view binder turns the raw state, timestamp and duration columns
 * into the row's buttons, a relative "created" time and an elapsed-time string. It also passes
 * each row a weak reference back to this fragment. The list reloads by restarting the loader,
 * either when a row changes its state or when MainActivity reports upload progress through the
 * callback registered in onResume.
 */
package com.obberel.sensorfusioninference.sessions;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obberel.sensorfusioninference.MainActivity;
import com.obberel.sensorfusioninference.R;
import com.obberel.sensorfusioninference.datamodel.SessionsDbHelper;
import com.obberel.sensorfusioninference.datamodel.SessionsProvider;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

public class SessionsContainerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static int LIST_ID = 542488;

    /**
     * Passed as the loader's selection; the provider hands it straight to the table query for the
     * whole-table URI.
     */
    static final String SELECTION = "";

    /**
     * The order must match the view ids in onViewCreated: id, timestamp, state, duration.
     */
    static final String[] PROJECTION = { SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_ID, SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_TIMESTAMP, SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_STATE, SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_DURATION };

    SimpleCursorAdapter mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mAdapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.session_item,
                null,
                PROJECTION,
                new int[] { R.id.session_id, R.id.session_timestamp, R.id.session_item, R.id.session_duration },
                0);
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, final Cursor cursor, int columnIndex) {
                // Columns not handled here, such as the id, reach the false return below so the
                // adapter sets their text by default; SessionItem later reads the id back from
                // that text.
                if(columnIndex == cursor.getColumnIndex(SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_STATE)) {
                    SessionItem sessionItem = (SessionItem) view;
                    sessionItem.setSessionState(cursor.getInt(columnIndex));
                    sessionItem.setSessionsContainerFragment(new WeakReference<>(SessionsContainerFragment.this));
                    return true;
                } else if(columnIndex == cursor.getColumnIndex(SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_TIMESTAMP)) {
                    TextView timestamp = (TextView)view;
                    // The 'Z' is matched as a literal character, not parsed as a zone offset.
                    DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.UK);
                    try {
                        Date parsedDate = fmt.parse(cursor.getString(columnIndex));
                        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                        timestamp.setText(getString(R.string.session_created, relativeTime));
                        return true;
                    } catch (ParseException e) {
                        // Returning false lets the adapter fall back to showing the raw timestamp
                        // string.
                        return false;
                    }
                } else if(columnIndex == cursor.getColumnIndex(SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_DURATION)) {
                    TextView duration = (TextView)view;
                    // duration is stored in nanoseconds
                    CharSequence formattedDuration = DateUtils.formatElapsedTime(cursor.getLong(columnIndex) / 1000000000L);
                    duration.setText(getString(R.string.session_duration, formattedDuration));
                    return true;
                }
                return false;
            }
        });
        setListAdapter(mAdapter);
        super.onViewCreated(view, savedInstanceState);
        // Starts the load; onLoadFinished then swaps the result into the adapter.
        getLoaderManager().initLoader(LIST_ID, null, this);
    }

    /**
     * Can be called from SessionItem's worker thread, so the restart is posted to the UI thread;
     * when no activity is attached the request is dropped.
     */
    public void notifyDataChanged() {
        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoaderManager().restartLoader(LIST_ID, null, SessionsContainerFragment.this);
                }
            });
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(SessionsProvider.AUTHORITY)
                .appendPath("sessions")
                .build();
        // Sorts by the timestamp passed through SQLite's datetime(), newest first.
        return new CursorLoader(getActivity(), uri, PROJECTION, SELECTION, null, "datetime(" + SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_TIMESTAMP + ") DESC");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the host is MainActivity; the callback runs notifyDataChanged whenever uploads
        // report a change, and it is registered again on every resume.
        MainActivity mainActivity = (MainActivity)getContext();
        try {
            mainActivity.registerUploadCallback(new Callable<Void>() {
                @Override
                public Void call() {
                    Log.d("sessions", "data changed");
                    notifyDataChanged();
                    return null;
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor, because the loader owns and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty view is added beside the list in its parent, since setEmptyView only toggles
        // visibility and does not add the view.
        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, null);
        ((ViewGroup)getListView().getParent()).addView(emptyView);
        getListView().setEmptyView(emptyView);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }
}
