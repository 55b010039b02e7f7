/*
 * Lets the user switch between a traits form and a recording screen, and start, stop and watch a
 * session run by SensorTrackingService. switchToView picks the child fragment, re-reading the
 * stored traits on every call and falling back to the form when they are not usable, then checks
 * the matching bottom-navigation item. The nested TrackingFragment binds to the service in onStart
 * and unbinds in onStop. While bound it asks for STATS on connect and after each toggle, and
 * redraws from the STATS and FINISHED replies that reach its own Handler.
 */
package com.obberel.sensorfusioninference.tracking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obberel.sensorfusioninference.R;
import com.obberel.sensorfusioninference.tracking.service.SensorTrackingService;

import java.lang.ref.WeakReference;

/**
 * The Tracking screen: a bottom navigation that swaps between the traits form and the tracking
 * view. The tracking view is shown only while the traits are usable.
 */
public class TrackingContainerFragment extends Fragment {
    /**
     * Set in onViewCreated; switchToView dereferences it, so switchToView may only run once the
     * view exists.
     */
    private BottomNavigationView mNavigation;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracking_container, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNavigation = view.findViewById(R.id.tracking_navigation);
        mNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // switchToView checks the item it really shows.
                switchToView(item.getItemId());
                // Returning false stops the view from selecting the tapped item by itself, so the
                // item checked inside switchToView stays. A tap on Tracking with unusable traits
                // therefore leaves the traits item highlighted.
                return false;
            }
        });
        // Every new view asks for tracking first; with unusable traits this resolves to the traits
        // form.
        switchToView(R.id.tracking_nav_tracking);
    }

    /**
     * Shows the traits form or the tracking view and selects its item. Tracking falls back to the
     * traits form while the traits are not usable.
     */
    public void switchToView(int id) {
        Fragment child;
        // The traits are read anew on each call, so a switch reflects whatever was stored since
        // the last one. Any other id, or the tracking id with unusable traits, takes the else
        // branch.
        if (id == R.id.tracking_nav_tracking && new TraitsContainer(getContext()).isUsable()) {
            child = new TrackingFragment();
        } else {
            // Rewritten so the item checked below is the traits item even when the tracking item
            // was asked for.
            id = R.id.tracking_nav_traits;
            TraitsCollectionFragment traits = new TraitsCollectionFragment();
            // The child gets only a weak reference, so holding it does not keep this container
            // reachable.
            traits.setTrackingContainerFragmentWeakReference(new WeakReference<>(this));
            child = traits;
        }
        // A new child instance replaces the old one on every switch, so no child state survives a
        // switch. commit schedules the transaction rather than running it at once.
        getChildFragmentManager().beginTransaction().replace(R.id.tracking_content, child).commit();
        mNavigation.getMenu().findItem(id).setChecked(true);
    }

    /**
     * Shows whether a session records, and for how long, and starts or stops it through the
     * tracking service.
     */
    public static class TrackingFragment extends Fragment {
        private TextView mStatus;
        private Button mToggle;
        /**
         * Set from the last STATS reply and cleared by FINISHED; the toggle reads it to choose
         * between START and STOP.
         */
        private boolean mRecording;
        /**
         * Milliseconds on the elapsedRealtime clock, since showStatus subtracts it from
         * SystemClock.elapsedRealtime().
         */
        private long mStartTime;
        /**
         * Null while unbound, and send does nothing then.
         */
        private Messenger mService;
        private ServiceConnection mConnection;
        /**
         * A Handler built without a Looper uses the looper of the thread that constructs the
         * fragment, so replies are handled there and may touch the views.
         */
        private final Messenger mMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SensorTrackingService.Messages.STATS) {
                    // A Bundle without these keys yields false and 0, which shows the idle state.
                    Bundle stats = (Bundle) msg.obj;
                    mRecording = stats.getBoolean(SensorTrackingService.BundleKeys.IS_RECORDING);
                    mStartTime = stats.getLong(SensorTrackingService.BundleKeys.START_TIME);
                    showStatus();
                } else if (msg.what == SensorTrackingService.Messages.FINISHED) {
                    // Only the flag changes; mStartTime is kept but is not read while not
                    // recording.
                    mRecording = false;
                    showStatus();
                }
            }
        });

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tracking, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mStatus = view.findViewById(R.id.tracking_status);
            mToggle = view.findViewById(R.id.tracking_toggle);
            mToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // START carries replyTo so FINISHED comes back; STATS then shows the new state.
                    send(mRecording ? SensorTrackingService.Messages.STOP : SensorTrackingService.Messages.START);
                    send(SensorTrackingService.Messages.STATS);
                }
            });
        }

        /**
         * Called only when a reply arrives, so the elapsed time shown advances per reply, not on
         * its own. Returns early when the view is gone, since replies can still come after it.
         * Example: a start at 10000 ms and a current time of 75000 ms give 65 s, formatted as
         * 01:05.
         */
        void showStatus() {
            if (getView() == null) return;
            mStatus.setText(mRecording
                    ? getString(R.string.tracking_recording, DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - mStartTime) / 1000))
                    : getString(R.string.tracking_idle));
            mToggle.setText(mRecording ? R.string.stop : R.string.start);
            // This is the only place that enables the toggle, so until the first reply it keeps
            // the layout's state.
            mToggle.setEnabled(true);
        }

        /**
         * arg1 carries this fragment's hashCode and replyTo carries its Messenger, so the service
         * can answer this client. A failed send is logged at debug level and dropped, leaving the
         * display as it was.
         */
        void send(int what) {
            try {
                if (mService != null) {
                    Message msg = Message.obtain(null, what, hashCode(), 0);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
            } catch (RemoteException e) {
                Log.d(getClass().getSimpleName(), e.toString());
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            final Context context = getContext();
            // A new connection is made on each start and released in onStop, so every bind is
            // paired with one unbind.
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    mService = new Messenger(service);
                    // Asks for the current state as soon as the binder arrives, so the screen
                    // fills without a tap.
                    send(SensorTrackingService.Messages.STATS);
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Called when the connection is lost; sends are no-ops until
                    // onServiceConnected runs again.
                    mService = null;
                }
            };
            // BIND_AUTO_CREATE creates the service if it is not already running.
            context.bindService(new Intent(context, SensorTrackingService.class), mConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onStop() {
            super.onStop();
            // The null check keeps a second onStop from unbinding twice. Clearing both fields
            // makes later sends no-ops.
            if (mConnection != null) {
                getContext().unbindService(mConnection);
                mConnection = null;
                mService = null;
            }
        }
    }
}
