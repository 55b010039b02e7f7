/*
 * On a power-disconnected broadcast, starts the tracking service in the foreground and then
 * broadcasts the service's record action. Any other action is logged and ignored.
 */
package com.obberel.sensorfusioninference.tracking.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class StartRecordingReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    if (!Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
      Log.d("recording_receiver", "Received invalid action " + intent.getAction());
      return;
    }

    Log.d("recording_receiver", "starting recording");
    // ContextCompat calls startForegroundService on platforms that need it and startService on
    // older ones. The record broadcast is sent right after this.
    ContextCompat.startForegroundService(context, new Intent(context, SensorTrackingService.class));

    context.sendBroadcast(
        new Intent(SensorTrackingService.RECORD_ACTION));
  }
}
