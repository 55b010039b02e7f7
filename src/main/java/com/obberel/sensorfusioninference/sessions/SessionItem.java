/*
 * Custom list row for one session, inflated from a layout holding the id text and the delete and
 * upload buttons, and filled in by SessionsContainerFragment's adapter. setSessionState picks the
 * icon and which button shows from the stored state. Delete asks for confirmation, then sends an
 * HTTP DELETE on a worker thread and on success marks the row DELETED. Upload marks the row STORED
 * again and asks MainActivity to start uploading. Each state change is written straight to the
 * database, and then the owning fragment, held only through a weak reference, is told to reload
 * the list.
 */
package com.obberel.sensorfusioninference.sessions;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obberel.sensorfusioninference.MainActivity;
import com.obberel.sensorfusioninference.R;
import com.obberel.sensorfusioninference.Utils;
import com.obberel.sensorfusioninference.datamodel.SessionsDbHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class SessionItem extends LinearLayoutCompat {
    /**
     * Holds the session id shown in the row; both button handlers read the id back from its text,
     * so the adapter must already have bound it.
     */
    private TextView mIdView;
    /**
     * Weak so a row does not keep a destroyed fragment alive; the fragment's view binder sets it
     * each time the state column is bound.
     */
    private WeakReference<SessionsContainerFragment> mSessionsContainerFragment;

    public SessionItem(Context context) {
        super(context);
    }

    public SessionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SessionItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * STORED shows a sync icon and hides both buttons, UPLOADED offers delete only, and DELETED
     * offers upload only; any other value leaves the views as they were.
     */
    public void setSessionState(int state) {
        TextView sessionIdView = findViewById(R.id.session_id);
        if(state == SessionsDbHelper.State.STORED) {
            // stored
            sessionIdView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_sync_white_24dp,0);
            findViewById(R.id.delete_session).setVisibility(View.INVISIBLE);
            findViewById(R.id.upload_session).setVisibility(View.INVISIBLE);
        } else if(state == SessionsDbHelper.State.UPLOADED) {
            // uploaded
            sessionIdView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            findViewById(R.id.delete_session).setVisibility(View.VISIBLE);
            findViewById(R.id.upload_session).setVisibility(View.INVISIBLE);
        } else if(state == SessionsDbHelper.State.DELETED) {
            // deleted
            sessionIdView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            findViewById(R.id.delete_session).setVisibility(View.INVISIBLE);
            findViewById(R.id.upload_session).setVisibility(View.VISIBLE);
        }
    }

    private void updateSessionState(String id, int state) {
        // Opens its own helper for each change and closes the database afterwards; it is called
        // both on the UI thread from upload and on the delete worker thread.
        SQLiteDatabase dbWritable = new SessionsDbHelper(getContext()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_STATE, state);
        // The upload counter is reset to 0 on every state change, whichever state is written.
        values.put(SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_MEASUREMENTS_UPLOADED, 0);
        dbWritable.update(
                SessionsDbHelper.SessionsContract.SessionsEntry.TABLE_NAME,
                values,
                SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_ID + " == ?",
                new String[] { id });
        dbWritable.close();
        Utils.updateActive(getContext());
        // If the fragment has been collected, the database still changes but no reload is
        // requested.
        SessionsContainerFragment sessionsContainerFragment = mSessionsContainerFragment.get();
        if (sessionsContainerFragment != null) {
            sessionsContainerFragment.notifyDataChanged();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIdView = findViewById(R.id.session_id);
        findViewById(R.id.delete_session).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read when the button is pressed, so it is the id currently bound to this
                // recycled row.
                final String id = mIdView.getText().toString();
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.delete_session_confirm_title)
                        .setMessage(R.string.delete_session_confirm_message)
                        .setIcon(R.drawable.ic_delete_white_24dp)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Android does not allow network calls on the main thread, so the
                                // request runs on its own thread.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The session URL resource is used as a prefix, with
                                            // the id appended directly.
                                            URL url = new URL(getResources().getString(R.string.session_url) + id);
                                            Log.d("delete", "id: " + id);
                                            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                                            urlConnection.setRequestMethod("DELETE");
                                            int responseCode = urlConnection.getResponseCode();
                                            urlConnection.disconnect();
                                            // a missing session on the server counts as deleted
                                            if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                                updateSessionState(id, SessionsDbHelper.State.DELETED);
                                                Log.d("delete", "success");
                                            } else {
                                                // failed
                                                Log.d("delete", "failed with status " + responseCode);
                                                // Any other status, for example 500, leaves the
                                                // local state unchanged and shows the status in an
                                                // alert.
                                                failedToDelete(getResources().getString(R.string.server_response_status, responseCode));
                                            }
                                        } catch(IOException e) {
                                            e.printStackTrace();
                                            // A connection error also leaves the local state
                                            // unchanged.
                                            failedToDelete(getContext().getString(R.string.io_error, e.getMessage()));
                                        }
                                    }
                                });
                                t.start();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });
        findViewById(R.id.upload_session).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // set state back to stored
                updateSessionState(mIdView.getText().toString(), SessionsDbHelper.State.STORED);
                // trigger upload
                MainActivity mainActivity = (MainActivity)v.getContext();
                try {
                    mainActivity.doUploading();
                } catch (RemoteException e) {
                    // RemoteException is only printed, so a failed trigger leaves the row STORED
                    // with no message to the user.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from the delete worker thread, so the dialog is posted to the UI thread; the context
     * must be an Activity for the cast to succeed.
     */
    void failedToDelete(final String reason) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.session_withdraw_alert_title).setMessage(getContext().getString(R.string.session_withdraw_alert_message, reason))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public void setSessionsContainerFragment(WeakReference<SessionsContainerFragment> sessionsContainerFragment) {
        mSessionsContainerFragment = sessionsContainerFragment;
    }
}
