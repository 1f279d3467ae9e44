/*
 * Turns proximity readings into an ear-near flag during voice calls; on each change it stores the
 * flag in the activity and posts an audio route task to the main handler.
 */
package com.syravia.sovereign;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.mesh.AudioRouteTask;

public final class ProximitySensorListener implements SensorEventListener {
  public final MainActivity.GubuNativeBridge bridge;
  public final float nearThreshold;

  public ProximitySensorListener(MainActivity.GubuNativeBridge bridge, float nearThreshold) {
    this.bridge = bridge;
    this.nearThreshold = nearThreshold;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    MainActivity activity = bridge.activity;
    if (event == null || event.values == null || event.values.length == 0) return;
    boolean inCall = MainActivity.isVoiceCallActive(activity);
    // Speaker explicitly chosen — ignore ear-held proximity.
    boolean nearFromSensor = inCall && !MainActivity.isDesiredSpeakerphoneOn(activity) && event.values[0] < nearThreshold;
    // Only a change of state is acted on, so repeated readings on the same side of nearThreshold
    // post nothing.
    if (nearFromSensor == MainActivity.isProximityNear(activity)) return;
    if (MainActivity.isProximityNear(activity) && nearFromSensor) return;
    // Outside a call, or with the speaker chosen, the flag works out to false, so the next reading
    // clears a stale near state.
    MainActivity.setProximityNear(activity, nearFromSensor);
    MainActivity.getMainHandler(activity).post(new AudioRouteTask(bridge, nearFromSensor, 6));
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
