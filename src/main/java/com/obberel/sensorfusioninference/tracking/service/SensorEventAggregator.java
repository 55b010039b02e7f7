/*
 * Writes each reading from one sensor to a file as a length-delimited TrackingData measurement and
 * counts the ones written. The constructor registers the listener right away, so events can arrive
 * before the caller stores the object. After the tracking run time has passed since the start
 * time, the next event unregisters the listener and calls the finished callback at most once.
 * close releases the file afterwards.
 */
package com.obberel.sensorfusioninference.tracking.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;

import com.obberel.sensorfusioninference.Utils;
import com.obberel.sensorfusioninference.datamodel.TrackingData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public class SensorEventAggregator implements SensorEventListener {
  /**
   * Asked-for gap between events, in microseconds (10 ms). At registration it is also scaled by
   * 1000 to give the maximum report latency, 10,000,000 µs, which is 10 s.
   */
  public static final int samplingPeriodUs = 10000;
  private long mMeasurementCount = 0;
  private boolean mFinished = false;
  private FileOutputStream mFile;
  private long mStartTime;
  private Callable<Void> mFinishedCb;
  private Sensor mSensor;
  private SensorManager mManager;

  public SensorEventAggregator(
      Callable<Void> finishedCb,
      FileOutputStream file,
      long startTime,
      Sensor sensor,
      SensorManager manager) {
    this.mFile = file;
    this.mStartTime = startTime;
    this.mFinishedCb = finishedCb;
    this.mSensor = sensor;
    this.mManager = manager;
    // The overload that takes a maximum report latency for batching exists only from API 19 on.
    // Older versions register without it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      this.mManager.registerListener(
          this, this.mSensor, samplingPeriodUs, samplingPeriodUs * 1000);
    } else {
      this.mManager.registerListener(this, this.mSensor, samplingPeriodUs);
    }
  }

  void unregister() {
    mManager.unregisterListener(this, mSensor);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    try {
      // Needs at least three values per event. The timestamp is the event's own nanosecond time.
      TrackingData.Measurement m =
          TrackingData.Measurement.newBuilder()
              .setTimestamp(event.timestamp)
              .setX(event.values[0])
              .setY(event.values[1])
              .setZ(event.values[2])
              .build();
      m.writeDelimitedTo(mFile);
      // The count only goes up after a write succeeds, so events whose write fails are not
      // counted.
      mMeasurementCount++;
    } catch (IOException e) {
      e.printStackTrace();
    }

    // mStartTime must come from the elapsedRealtimeNanos clock. The run time is scaled by
    // Utils.MILLIS_TO_NANOS before the comparison.
    if (!mFinished
        && SystemClock.elapsedRealtimeNanos() - mStartTime
            > SensorTrackingService.TRACKING_RUNNING_TIME * Utils.MILLIS_TO_NANOS) {
      try {
        // The flag is set before the callback runs, so a callback that throws, or events still
        // queued, cannot trigger it again.
        mFinished = true;
        unregister();
        mFinishedCb.call();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void close() throws IOException {
    if (mFile != null) {
      mFile.close();
    }
  }

  public long getMeasurementCount() {
    return mMeasurementCount;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
