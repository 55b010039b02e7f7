/*
 * Records accelerometer and gyroscope readings into private per-session files, saves a session row
 * in SQLite when recording stops, and uploads stored sessions to a server in batches. Control
 * enters through the Messenger handler (START, STOP, STATS, UPLOAD, REGISTER_UPLOAD_CALLBACK),
 * through broadcast receivers for the record, cancel and upload actions, and through daily alarms
 * set when the handler is built. The atomic tracking flag allows one recording at a time, and the
 * one-permit semaphore lets one upload thread work through the database at a time. A cancel
 * broadcast sets stopUploading, which the upload loop checks before every attempt. stopTracking
 * writes the row as STORED and then starts an upload, which later marks the row UPLOADED.
 */
package com.obberel.sensorfusioninference.tracking.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.obberel.sensorfusioninference.AppInstance;
import com.obberel.sensorfusioninference.MainActivity;
import com.obberel.sensorfusioninference.R;
import com.obberel.sensorfusioninference.SessionDataLoader;
import com.obberel.sensorfusioninference.StorageLocations;
import com.obberel.sensorfusioninference.Utils;
import com.obberel.sensorfusioninference.datamodel.SessionsDbHelper;
import com.obberel.sensorfusioninference.datamodel.TrackingData;
import com.obberel.sensorfusioninference.tracking.TraitsContainer;
import com.obberel.sensorfusioninference.tracking.service.exception.StopUploading;
import com.obberel.sensorfusioninference.tracking.service.exception.UploadFailure;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

public class SensorTrackingService extends Service {
    private static final int NOTIFICATION_TRACKING_ID = 538328415;
    private static final String CANCEL_ACTION = "com.obberel.sensorfusioninference.broadcast.CANCEL";
    private static final int NOTIFICATION_PERSIST_ID = 375106218;
    private static final int NOTIFICATION_UPLOADING_ID = -399329790;
    private static final int NOTIFICATION_THANKYOU_ID = -1042092171;
    private static final String NOTIFICATION_CHANNEL_ID = "SensorTrackingServiceChannel";
    private static final String UPLOAD_ACTION = "com.obberel.sensorfusioninference.broadcast.UPLOAD";
    public static final String RECORD_ACTION = "com.obberel.sensorfusioninference.broadcast.RECORD";
    /**
     * Kept in milliseconds (3 × 60 × 60 × 1000 = 10,800,000). startTracking multiplies it by
     * Utils.MILLIS_TO_NANOS before comparing it with the recorded duration.
     */
    public static long TRACKING_RUNNING_TIME = 1000 * 60 * 60 * 3; // 3 hours

    /**
     * Each entry supplies a name and a SensorManager type. The name becomes part of the session
     * file name and the suffix of the upload URL. A fresh aggregator is attached to each entry for
     * every session.
     */
    private final SensorInfo[] mSensors = new SensorInfo[]{
            new SensorInfo("accelerometer", Sensor.TYPE_ACCELEROMETER),
            new SensorInfo("gyroscope", Sensor.TYPE_GYROSCOPE),
    };

    /**
     * A new UUID is made on every start. It names all of the session's files and becomes the row's
     * _id.
     */
    private String mSessionId;
    /**
     * Taken from SystemClock.elapsedRealtimeNanos, so it counts from boot, not wall-clock time.
     * stopTracking derives the duration from it and handleStats reports it.
     */
    private long mStartTime;
    private Messenger mMessenger;
    /**
     * The sender of the message which triggered start of tracking and is interested in getting updates
     * about tracking status.
     */
    private Messenger listener;
    /**
     * Checked and set with getAndSet in startTracking and stopTracking, so only one caller wins
     * each transition.
     */
    private AtomicBoolean tracking = new AtomicBoolean(false);
    /**
     * One permit, so upload threads started close together run one after another over the sessions
     * table.
     */
    private Semaphore uploading = new Semaphore(1);
    PowerManager.WakeLock trackingWakeLock;
    NotificationManager mNotificationManager;
    /**
     * Set by the cancel action on the uploading notification and cleared in the upload thread's
     * finally block, so one cancel stops only the current run.
     */
    public AtomicBoolean stopUploading = new AtomicBoolean(false);
    /**
     * Set through REGISTER_UPLOAD_CALLBACK and called at the end of every upload run, whether it
     * succeeded, failed or was stopped.
     */
    Callable<Void> mUploadCallback;
    /**
     * Holds the last tracking notification so the service can return to it as the foreground
     * notification once an upload finishes.
     */
    private Notification mTrackingNotification;
    /**
     * Runs the Messenger handler at background priority. Messages from bound clients are handled
     * there, while the receivers run on the main thread.
     */
    private HandlerThread mHandlerThread;

    /**
     * Fired by the daily upload alarm from setupAlarms, and only while this service is alive,
     * since the receiver is registered in onCreate.
     */
    BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            uploadSessions();
        }
    };

    BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing happens unless Utils.isActive reports true for this context.
            if (!Utils.isActive(context)) {
                return;
            }
            Log.d("disconnect_listener", "power disconnected");

            // tracking only starts when the device traits are usable
            if (new TraitsContainer(context).isUsable()) {
                // Passing null clears any earlier listener, so a session started by broadcast
                // sends no status messages to a client.
                startTracking(null);
            }
        }
    };

    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is added by showNotification when it attaches a cancel action. The default
            // -1 matches no case, so an intent without it is ignored, as are the other
            // notification ids.
            int notificationId = intent.getIntExtra("notification_id", -1);
            switch (notificationId) {
                case NOTIFICATION_TRACKING_ID:
                    stopTracking();
                    break;
                case NOTIFICATION_UPLOADING_ID:
                    stopUploading.set(true);
                    break;
            }
        }
    };

    /**
     * Setup the sensors which should be recorded during the session.
     * @param startTime The reference timestamp in nanoseconds which is subtracted from all
     *                  calculated timestamps.
     * @throws FileNotFoundException When the output files are not available for writing.
     */
    private void setupSensors(long startTime) throws FileNotFoundException {
        // One callback is shared by all aggregators of the session. The used flag means
        // stopTracking runs at most once through it, even if several aggregators fire.
        Callable<Void> stopCallback = new Callable<Void>() {
            AtomicBoolean used = new AtomicBoolean(false);

            @Override
            public Void call() {
                if (!used.getAndSet(true)) {
                    stopTracking();
                }
                return null;
            }
        };
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        for (SensorInfo sensor : mSensors) {
            Sensor sensorObject = sensorManager.getDefaultSensor(sensor.getType());
            // A sensor the device lacks gets no aggregator and no file. stopTracking skips null
            // aggregators, and uploadSensorSession returns null for such sensors.
            if (sensorObject != null) {
                FileOutputStream fileOutputStream = openFileOutput(StorageLocations.sessionFilename(mSessionId, sensor.getName()), Context.MODE_PRIVATE);
                sensor.setAggregator(new SensorEventAggregator(stopCallback,
                        fileOutputStream,
                        startTime,
                        sensorObject,
                        sensorManager));
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger, using the codes in Messages.
        return mMessenger.getBinder();
    }

    /**
     * START, STOP, STATS, UPLOAD and REGISTER_UPLOAD_CALLBACK are handled by MessageHandler.
     * FINISHED goes to the listener when a recording ends, and a STATS reply carries a Bundle
     * keyed by BundleKeys.
     */
    public static class Messages {
        public static final int START = 1;
        public static final int STOP = 2;
        public static final int FINISHED = 3;
        public static final int STATS = 4;
        public static final int UPLOAD = 5;
        public static final int REGISTER_UPLOAD_CALLBACK = 6;
    }

    public static class BundleKeys {
        /**
         * IS_RECORDING holds the tracking flag. START_TIME holds mStartTime divided by
         * Utils.MILLIS_TO_NANOS.
         */
        public static final String IS_RECORDING = "is_recording";
        public static final String START_TIME = "start_time";
    }

    private void showNotification(@StringRes int resource, @DrawableRes int icon, int notificationId, boolean cancel) {
        showNotification(getString(resource), icon, notificationId, cancel);
    }

    private void showNotification(@StringRes int resource, @DrawableRes int icon, int notificationId) {
        showNotification(resource, icon, notificationId, false);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // From Android O a notification needs a channel, and onCreate creates this one before any
        // notification is shown. Older versions use the constructor that takes no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            return new NotificationCompat.Builder(this);
        }
    }

    private void showNotification(String message, @DrawableRes int icon, int notificationId, boolean cancel) {
        NotificationCompat.Builder builder = getNotificationBuilder();
        showNotification(message, icon, builder, notificationId, cancel);
    }

    private void showNotificationWithProgress(@StringRes int messageRes, @DrawableRes int icon, int max, int progress, int notificationId, boolean cancel) {
        // The progress bar is determinate. The upload passes the session's total measurement count
        // as max and the running upload count as progress.
        NotificationCompat.Builder builder = getNotificationBuilder().setProgress(max, progress, false);
        showNotification(getString(messageRes), icon, builder, notificationId, cancel);
    }

    /**
     * Start sensor recording unless it is already running.
     * @param msg The message which triggered the start of tracking.
     */
    @SuppressWarnings("unchecked")
    void startTracking(Message msg) {
        // The check and the set happen in one step, so a second START or record broadcast during a
        // recording returns here without replacing the listener or the session id.
        if (tracking.getAndSet(true)) {
            return; // tracking is already running
        }

        if (msg != null) {
            // the sender will be informed about tracking status events
            this.listener = msg.replyTo;
        } else {
            this.listener = null;
        }

        // start time is subtracted from all recorded timestamps
        mStartTime = SystemClock.elapsedRealtimeNanos();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is made once and reused by every session. stopTracking later acquires the same
        // lock with a one-minute timeout.
        if (trackingWakeLock == null)
            trackingWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SessionTracking");
        // acquiring the wake lock is required to make sure all steps are finished
        trackingWakeLock.acquire(500);

        try {
            // Made before any file is opened because every file name for this session is built
            // from it.
            mSessionId = UUID.randomUUID().toString();
            // Traits are written first as a length-delimited protobuf. The upload reads them back
            // with parseDelimitedFrom and sends them ahead of every batch.
            TrackingData.TraitsContainer traits = new TraitsContainer(this).toProto();

            FileOutputStream fileOutputStream = openFileOutput(
                    StorageLocations.sessionFilename(mSessionId, "traits"),
                    Context.MODE_PRIVATE);
            traits.writeDelimitedTo(fileOutputStream);
            fileOutputStream.close();

            setupSensors(mStartTime);
        } catch (IOException e) {
            e.printStackTrace();
            tracking.set(false);
            return;
        }

        String text;
        // Integer division counts finished sessions. For example, 7 hours recorded divided by 3
        // hours per session gives 2, so the text reads session 3 of Utils.autoSessions while 2 is
        // below that limit. Otherwise the open-ended text is used.
        long progress = Utils.durationRecorded(this);
        long sessionsRecorded = progress / (TRACKING_RUNNING_TIME * Utils.MILLIS_TO_NANOS);
        if (sessionsRecorded < Utils.autoSessions) {
            text = getString(R.string.tracking_in_progress, sessionsRecorded + 1, Utils.autoSessions);
        } else {
            text = getString(R.string.tracking_in_progress_indefinite);
        }

        // The cancel action sends NOTIFICATION_TRACKING_ID to cancelReceiver, which stops
        // tracking. showNotification also stores this notification and makes the service
        // foreground.
        showNotification(text,android.R.drawable.presence_online, NOTIFICATION_TRACKING_ID, true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mHandlerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();

        // Building MessageHandler also calls setupAlarms, so both daily alarms are set again each
        // time the service is created.
        this.mMessenger = new Messenger(new MessageHandler(mHandlerThread.getLooper()));

        this.mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel must exist before uploadSessions below shows its first notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "Sensor Tracker",
                    NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Every creation of the service retries the sessions still in the STORED state.
        uploadSessions();

        // Registered here and unregistered in onDestroy, so these actions are received only while
        // the service exists.
        registerReceiver(recordReceiver, new IntentFilter(RECORD_ACTION));
        registerReceiver(cancelReceiver, new IntentFilter(CANCEL_ACTION));
        registerReceiver(uploadReceiver, new IntentFilter(UPLOAD_ACTION));
    }

    private void uploadSessions() {
        // Acquire a wakelock to make sure the update is finished
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A new lock is made for each call. It is first held for one second, then held for three
        // minutes before each sensor upload, so long transfers keep the CPU awake.
        PowerManager.WakeLock uploadWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SessionUpload");
        uploadWakeLock.acquire(1000);

        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The notification is shown before the semaphore is taken, so a second call shows
                // it while it waits for the first run to end.
                showNotification(R.string.uploading_sessions, R.drawable.ic_cloud_upload_black_24dp, NOTIFICATION_UPLOADING_ID, true);

                // retry until the upload lock is acquired
                while (true) {
                    // An interrupt does not end the wait. The loop keeps trying until it gets the
                    // permit.
                    try {
                        uploading.acquire();
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                SQLiteDatabase database = null;
                Cursor cursor = null;

                try {
                    SessionsDbHelper dbHelper = new SessionsDbHelper(getApplicationContext());
                    database = dbHelper.getWritableDatabase();

                    // Only rows still in the STORED state are fetched. Rows marked UPLOADED are
                    // never sent again.
                    cursor = database.query("sessions", new String[]{
                            "_id",
                            "measurement_count",
                            "measurements_uploaded",
                            "duration"
                    }, "state == " + SessionsDbHelper.State.STORED, null, null, null, null);

                    while (cursor.moveToNext()) {
                        String sessionId = cursor.getString(cursor.getColumnIndex("_id"));
                        int totalMeasurements = cursor.getInt(cursor.getColumnIndex("measurement_count"));
                        // This total is shared by all sensors and is used up sensor by sensor. For
                        // example, with 1500 already uploaded and an accelerometer file of 1200
                        // measurements, the accelerometer skips 1200 and sends nothing. canSkip
                        // then drops to 300, so the gyroscope skips 300 and sends the rest.
                        // uploadedSoFar begins at 1500 and grows by each sent batch.
                        int canSkip = cursor.getInt(cursor.getColumnIndex("measurements_uploaded"));
                        long duration = cursor.getLong(cursor.getColumnIndex("duration"));

                        // The traits file is read once per session and reused for every sensor.
                        FileInputStream traitsInputStream = openFileInput(StorageLocations.sessionFilename(sessionId, "traits"));
                        TrackingData.TraitsContainer traits = TrackingData.TraitsContainer.parseDelimitedFrom(traitsInputStream);
                        traitsInputStream.close();

                        try {
                            int uploadedSoFar = canSkip;
                            for (SensorInfo sensor : mSensors) {
                                // Acquire a wakelock to make sure the update is finished
                                uploadWakeLock.acquire(1000 * 60 * 3);

                                Log.d("upload", "uploadedSoFar=" + uploadedSoFar + " canSkip=" + canSkip + " totalMeasurements=" + totalMeasurements);
                                UploadInfo uploadInfo = uploadSensorSession(
                                        sessionId,
                                        traits,
                                        sensor,
                                        database,
                                        uploadedSoFar,
                                        canSkip,
                                        totalMeasurements,
                                        duration);
                                // A null result means the device lacks this sensor, and the
                                // counters stay as they are.
                                if (uploadInfo != null) {
                                    uploadedSoFar += uploadInfo.getUploaded();
                                    canSkip -= uploadInfo.getSkipped();
                                }
                            }
                        } catch (UploadFailure | IOException e) {
                            e.printStackTrace();
                            // keep the session stored so it is retried later
                            continue;
                        }

                        // Reached only after every sensor of the session finished without an
                        // exception.
                        ContentValues values = new ContentValues();
                        values.put("state", SessionsDbHelper.State.UPLOADED);
                        database.update("sessions",
                                values,
                                "_id == ?",
                                new String[]{sessionId});

                        try {
                            if (listener != null) {
                                // notify the listener that a session has been uploaded
                                listener.send(Message.obtain(null, 2, hashCode(), 0));
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (StopUploading e) {
                    Log.d("upload", "user requested stop uploading");
                } finally {
                    // The cleanup order matters: the database is closed, the callback runs, the
                    // wake lock is released and the notifications are reset. The semaphore is
                    // released last, so a waiting upload starts only after all of this is done.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (database != null) {
                        database.close();
                    }

                    try {
                        if (mUploadCallback != null) {
                            mUploadCallback.call();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (uploadWakeLock.isHeld()) {
                        uploadWakeLock.release();
                    }
                    // The uploading notification replaced the tracking one as the foreground
                    // notification, so a running session gets it back. Otherwise the service
                    // leaves the foreground state.
                    if (tracking.get() && mTrackingNotification != null) {
                        // a running session keeps the service in the foreground
                        startForeground(NOTIFICATION_TRACKING_ID, mTrackingNotification);
                    } else {
                        stopForeground(false);
                    }
                    mNotificationManager.cancel(NOTIFICATION_UPLOADING_ID);
                    // Cleared so that a cancel from this run does not stop the next one.
                    stopUploading.set(false);

                    // The thank-you notice appears only when Utils.updateActive returns true.
                    if (Utils.updateActive(getApplicationContext())) {
                        showThankYouNotification();
                    }

                    uploading.release();
                }
            }
        });

        uploadThread.start();
    }

    /**
     *
     * @param canSkip Number of measurements, which can be skipped as they have already been uploaded in a previous attempt.
     * @param sessionDuration The duration of the session in nanoseconds.
     */
    private UploadInfo uploadSensorSession(String sessionId, TrackingData.TraitsContainer traits, SensorInfo sensorInfo, SQLiteDatabase database, int uploadedSoFar, int canSkip, int totalMeasurements, long sessionDuration) throws IOException, UploadFailure, StopUploading {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            throw new RuntimeException("Could not get SensorManager");
        }
        // A null result tells the caller that this sensor has nothing to report.
        Sensor sensor = sensorManager.getDefaultSensor(sensorInfo.getType());
        if (sensor == null) {
            return null;
        }
        // The device's own sensor name goes into SessionInfo, while the file name and URL use the
        // SensorInfo name.
        String sensorName = sensor.getName();

        // Built once and sent as the header of every batch request.
        TrackingData.SessionInfo sessionInfo = TrackingData.SessionInfo.newBuilder()
                .setId(sessionId)
                .setSensorName(sensorName)
                .setUserId(AppInstance.getID(this))
                .setDuration(sessionDuration)
                .build();

        int skipped = 0;
        int uploaded = 0;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = getApplicationContext().openFileInput(
                    StorageLocations.sessionFilename(sessionId, sensorInfo.getName()));

            SessionDataLoader loader = new SessionDataLoader(fileInputStream);
            // skip already uploaded measurements
            if (canSkip != 0) {
                skipped = loader.skip(canSkip);

                if (skipped < canSkip) {
                    return new UploadInfo(skipped, uploaded);
                }
            }

            int rc;
            // Up to 1000 measurements are loaded at a time, and each batch goes out in its own
            // request. The loop ends when loadNext returns 0.
            while ((rc = loader.loadNext(1000)) > 0) {
                int attempts = 0;
                // Each batch gets up to 30 attempts. A non-200 status waits one second before the
                // next attempt, while an IOException retries at once after the 5-second timeouts.
                // The stop flag is checked before each attempt.
                while (attempts < 30) {
                    if (stopUploading.get()) {
                        throw new StopUploading();
                    }
                    try {
                        // The endpoint is the session_url string resource with the sensor name
                        // appended.
                        URL url = new URL(getResources().getString(R.string.session_url) + sensorInfo.getName());
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setInstanceFollowRedirects(true);
                        connection.setDoOutput(true);
                        // start uploading
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Content-Encoding", "gzip");
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
                        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(bufferedOutputStream);
                        // The gzip body holds three parts in order: the delimited SessionInfo, the
                        // delimited traits, then the loaded batch.
                        sessionInfo.writeDelimitedTo(gzipOutputStream);
                        traits.writeDelimitedTo(gzipOutputStream);
                        loader.writeLoadedTo(gzipOutputStream);
                        // finish writes the gzip trailer, and it has to come before
                        // getResponseCode sends the request and waits for the reply.
                        gzipOutputStream.finish();
                        gzipOutputStream.flush();
                        int status = connection.getResponseCode();
                        connection.disconnect();
                        if (status != 200) {
                            Log.d("Upload", "status=" + status);
                            Thread.sleep(1000); // sleep a second before retrying
                        } else {
                            Log.d("Upload", "success");

                            // The count is saved after every successful batch. If a later batch
                            // fails or the run is stopped, the next run skips what was already
                            // sent, using measurements_uploaded.
                            uploaded += rc;
                            uploadedSoFar += rc;
                            updateUploadCount(database, sessionId, uploadedSoFar);
                            showNotificationWithProgress(R.string.uploading_sessions,
                                    R.drawable.ic_cloud_upload_black_24dp,
                                    totalMeasurements,
                                    uploadedSoFar,
                                    NOTIFICATION_UPLOADING_ID, true);
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ++attempts;
                }

                // attempts reaches 30 only when no attempt ended in the success break.
                if (attempts == 30) {
                    throw new UploadFailure("Too many retries");
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is treated as nothing to upload. Zero counts come back, so the
            // session can still be marked UPLOADED.
            Log.e("Upload", "file does not exist");
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new UploadInfo(skipped, uploaded);
    }

    /**
     * Stores the running total across all sensors of the session, not a per-sensor count.
     */
    private void updateUploadCount(SQLiteDatabase database, String sessionId, int count) {
        ContentValues updatedRow = new ContentValues();
        updatedRow.put("measurements_uploaded", count);
        database.update("sessions",
                updatedRow,
                "_id == ?",
                new String[]{sessionId});
    }

    private void showThankYouNotification() {
        // Tapping opens MainActivity. Unlike the other notifications, this one is neither ongoing
        // nor foreground, and it disappears when tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_thumb_up_white_24dp)
                .setTicker(getString(R.string.thank_you_message))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(this.getText(R.string.app_name))
                .setContentText(getString(R.string.thank_you_message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        if (mNotificationManager != null) {
            mNotificationManager.notify(NOTIFICATION_THANKYOU_ID, notification);
        }
    }

    /**
     * Stop tracking and persist the session.
     *
     * If tracking is not running, warn the user.
     */
    @SuppressWarnings("ConstantConditions")
    void stopTracking() {
        Log.d(getClass().getSimpleName(), "stop tracking " + this);

        // Only the call that flips the flag from true saves the session. Later calls, including
        // the second aggregator callback, only show the toast.
        if (tracking.getAndSet(false)) {
            // make sure persisting does not get killed
            trackingWakeLock.acquire(1000 * 60);

            // inform sender that recording stopped
            try {
                if (listener != null) {
                    // The listener learns that recording finished before the files are closed and
                    // the row is written.
                    listener.send(Message.obtain(null, Messages.FINISHED, hashCode(), 0));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            long endTime = SystemClock.elapsedRealtimeNanos();
            // Both readings come from elapsedRealtimeNanos, so the duration is in nanoseconds and
            // is unaffected by wall-clock changes.
            long duration = endTime - mStartTime;
            // This notification replaces the tracking notification as the foreground notification
            // while data is saved.
            showNotification(R.string.persisting, R.drawable.ic_sync_white_24dp, NOTIFICATION_PERSIST_ID);

            // unregister all sensors, count number of measurements
            // and close stream
            int measurementCount = 0;
            for (SensorInfo sensor : mSensors) {
                if (sensor.getAggregator() != null) {
                    // Unregistering before close stops events from reaching a closed stream. The
                    // counts are summed over all sensors, and that sum is the total the upload
                    // later measures progress against.
                    sensor.getAggregator().unregister();
                    try {
                        sensor.getAggregator().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    measurementCount += sensor.getAggregator().getMeasurementCount();
                    // The aggregator is cleared so the next session attaches a fresh one.
                    sensor.setAggregator(null);
                }
            }

            SQLiteDatabase database = null;
            try {
                SessionsDbHelper sessionsDbHelper = new SessionsDbHelper(getApplicationContext());
                database = sessionsDbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("state", SessionsDbHelper.State.STORED);
                // The row id equals the session id, so the upload can rebuild the file names from
                // it.
                values.put("_id", mSessionId);
                values.put("timestamp",
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.UK).format(new Date()));
                values.put("measurement_count", measurementCount);
                values.put("duration", duration);
                database.insert("sessions",
                        null,
                        values);
            } finally {
                if (database != null) database.close();
            }

            // The new row is STORED, so this upload picks it up straight away.
            uploadSessions();
        } else {
            Toast.makeText(SensorTrackingService.this, R.string.not_tracking, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show an ongoing foreground notification.
     *
     * @param message The message to be shown when hovering over status bar entry.
     * @param icon Resource ID of icon to use for notification.
     */
    private void showNotification(String message,
                                  @DrawableRes int icon,
                                  NotificationCompat.Builder builder,
                                  int notificationId,
                                  boolean cancel) {
        // Tapping any of these notifications opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        if (cancel) {
            Intent cancelIntent = new Intent();
            cancelIntent.setAction(CANCEL_ACTION);
            cancelIntent.putExtra("notification_id", notificationId);
            // Using the notification id as the request code gives each notification its own
            // PendingIntent. FLAG_UPDATE_CURRENT keeps its notification_id extra up to date.
            PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(this, notificationId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder = builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(android.R.string.cancel), pendingCancelIntent);
        }
        Notification notification = builder
                        .setSmallIcon(icon)
                        .setTicker(message)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(this.getText(R.string.app_name))
                        .setContentText(message)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .build();
        // Only the tracking notification is remembered, so uploadSessions can make it the
        // foreground notification again.
        if (notificationId == NOTIFICATION_TRACKING_ID) {
            mTrackingNotification = notification;
        }
        // Each call makes the newest notification the foreground notification. The persisting and
        // uploading notifications therefore replace the tracking one until uploadSessions restores
        // it.
        startForeground(notificationId, notification);
        mNotificationManager.notify(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        // These undo the registrations made in onCreate. stopForeground(true) also removes the
        // current foreground notification.
        unregisterReceiver(uploadReceiver);
        unregisterReceiver(cancelReceiver);
        unregisterReceiver(recordReceiver);
        stopForeground(true);
        mHandlerThread.quit();
    }

    private class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
            // Runs once per handler, which means once per onCreate.
            setupAlarms();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // Codes not listed here, including FINISHED, are ignored.
            switch (msg.what) {
                case Messages.START:
                    startTracking(msg);
                    break;
                case Messages.STOP:
                    stopTracking();
                    break;
                case Messages.STATS:
                    handleStats(msg);
                    break;
                case Messages.UPLOAD:
                    uploadSessions();
                    break;
                case Messages.REGISTER_UPLOAD_CALLBACK:
                    // The sender must put a Callable<Void> in obj, or the cast throws on the
                    // handler thread.
                    mUploadCallback = (Callable<Void>) msg.obj;
                    break;
            }
        }
    }

    private void setupAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager == null) {
            Log.d("autostart_service", "no alarm manager");
            return;
        }
        Log.d("autostart_service", "set alarm");
        // This alarm starts the service about once a day, so it can come back after being stopped.
        // The first run is one day from now, and the interval is inexact.
        Intent broadcastIntent = new Intent(this, SensorTrackingService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);

        // This alarm sends the upload broadcast about once a day. uploadReceiver gets it only
        // while the service is alive. With FLAG_UPDATE_CURRENT the same PendingIntent is reused,
        // so calling this again replaces the alarm instead of adding a second one.
        Intent uploadIntent = new Intent(UPLOAD_ACTION);
        PendingIntent pendingUploadIntent = PendingIntent.getBroadcast(this, 0, uploadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingUploadIntent);
    }

    private void handleStats(Message msg) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BundleKeys.IS_RECORDING, tracking.get());
        // mStartTime counts from boot, so START_TIME is a time since boot, not a wall-clock time.
        bundle.putLong(BundleKeys.START_TIME, mStartTime / Utils.MILLIS_TO_NANOS);

        try {
            // The requester becomes the listener, so it also receives the FINISHED and upload
            // messages that follow.
            listener = msg.replyTo;
            msg.replyTo.send(Message.obtain(null, Messages.STATS, bundle));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
