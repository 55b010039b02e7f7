/*
 * Hosts the navigation drawer and swaps the tracking, sessions and about screens into one content
 * frame, caching each screen's fragment and remembering the last one shown. On start it restores
 * that screen, clears the first-run flag, asks for data consent and binds to
 * SensorTrackingService. The bound Messenger then carries upload requests to the service, and
 * doBindService resets the binding state in mConnection, mIsBound and mService before each new
 * bind.
 */
package com.obberel.sensorfusioninference;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;

import com.obberel.sensorfusioninference.sessions.SessionsContainerFragment;
import com.obberel.sensorfusioninference.tracking.TrackingContainerFragment;
import com.obberel.sensorfusioninference.tracking.TraitsContainer;
import com.obberel.sensorfusioninference.tracking.service.SensorTrackingService;

import java.util.concurrent.Callable;

public class MainActivity extends AppCompatActivity {
    private static final String LATEST_VIEW_KEY = "latest_view";

    /**
     * The fragment now shown and the menu id it belongs to; displayView files this pair into
     * mFragmentCache before switching, so a screen reuses its fragment. Both start unset, so the
     * first switch caches null under id 0.
     */
    Fragment mContentFragment;
    int mViewId;
    SparseArray<Fragment> mFragmentCache = new SparseArray<>();
    private ActionBarDrawerToggle mToggle;

    /**
     * Null until the connection comes up and again after it drops; the upload methods send nothing
     * while it is null.
     */
    private Messenger mService;
    /**
     * Guards doUnbindService, since Android rejects unbinding a connection that is not bound.
     */
    private boolean mIsBound;
    private ServiceConnection mConnection;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_main);

        DrawerLayout drawer = findViewById(R.id.drawerLayout);

        mToggle = new ActionBarDrawerToggle(this, drawer, R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawer.addDrawerListener(mToggle);

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        displayView(item.getItemId());
                        return true;
                    }
                });

        mToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The saved screen is restored only when the stored traits are usable; otherwise, and also
        // when nothing was saved, the tracking screen opens.
        if (new TraitsContainer(this).isUsable()) {
            SharedPreferences pref = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
            displayView(pref.getInt(LATEST_VIEW_KEY, R.id.nav_tracking));
        } else {
            displayView(R.id.nav_tracking);
        }

        getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE).edit().putBoolean(StorageLocations.FIRST_RUN, false).apply();

        dataConsent();

        doBindService(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * OK stores the consent flag so the dialog is not shown again, Cancel closes the activity, and
     * setCancelable(false) stops back or outside taps from dismissing it without a choice.
     */
    private void dataConsent() {
        final SharedPreferences pref = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
        if (!pref.getBoolean(StorageLocations.DATA_CONSENT, false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.data_policy_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.data_policy_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            pref.edit().putBoolean(StorageLocations.DATA_CONSENT, true).apply();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Records the id as the latest view, caches the current fragment under the old id, then takes
     * the cached fragment for the new id or creates one. So going tracking, sessions, tracking
     * reuses the first TrackingContainerFragment. An id outside the three cases can only show a
     * cached fragment and keeps the app-name title. When no fragment is cached for it, the frame
     * stays as it is, while mViewId and the saved id still move to that id.
     */
    public void displayView(int itemId) {
        String title = getString(R.string.app_name);

        SharedPreferences pref = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
        pref.edit().putInt(LATEST_VIEW_KEY, itemId).apply();

        mFragmentCache.put(mViewId, mContentFragment);
        Fragment fragment = mFragmentCache.get(itemId);

        mViewId = itemId;

        switch (itemId) {
            case R.id.nav_tracking:
                if (fragment == null) {
                    fragment = new TrackingContainerFragment();
                }

                title = "Tracking";
                break;
            case R.id.nav_sessions:
                if (fragment == null) {
                    fragment = new SessionsContainerFragment();
                }

                title = "Sessions";
                break;
            case R.id.nav_about:
                if (fragment == null) {
                    fragment = new AboutFragment();
                }

                title = "About";
                break;
        }

        if (fragment != null) {
            mContentFragment = fragment;
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        final DrawerLayout drawer = findViewById(R.id.drawerLayout);
        drawer.closeDrawer(Gravity.START);
    }

    // Tracking service

    void doBindService(final @Nullable Message msg) {
        // Unbinding first leaves only the new connection registered.
        doUnbindService();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mService = new Messenger(service);

                try {
                    // The optional message goes out once the connection is live, so a caller can
                    // attach one request to the bind; a RemoteException is only logged.
                    if (msg != null) {
                        mService.send(msg);
                    }
                } catch (RemoteException e) {
                    Log.d(getClass().getSimpleName(), e.toString());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mService = null;
            }
        };
        bindService(new Intent(this,
                SensorTrackingService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, before onServiceConnected runs, so mService may
        // still be null while this is true.
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Sends the callback as the message object, with this activity's hashCode as arg1; with no
     * connection the call is dropped without error.
     */
    public void registerUploadCallback(Callable<Void> callback) throws RemoteException {
        if (mService != null) {
            Message msg = Message.obtain(null, SensorTrackingService.Messages.REGISTER_UPLOAD_CALLBACK, hashCode(), 0, callback);
            mService.send(msg);
        }
    }

    /**
     * Tagged with the same hashCode as arg1, and also dropped when not connected.
     */
    public void doUploading() throws RemoteException {
        if (mService != null) {
            Message msg = Message.obtain(null, SensorTrackingService.Messages.UPLOAD, hashCode(), 0);
            mService.send(msg);
        }
    }

}
