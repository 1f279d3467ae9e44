/*
 * Uses the proximity sensor during voice calls to track whether a foldable is closed, in one of
 * two modes chosen at construction, and reapplies the call audio route when that state flips. Each
 * mode keeps its own closed flag in the activity and uses hysteresis, so readings near the
 * threshold do not toggle it back and forth.
 */
package com.syravia.sovereign;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;

public final class ProximityModeListener implements SensorEventListener {
  public final MainActivity.GubuNativeBridge bridge;
  public final boolean useSpeakerThresholds;

  public ProximityModeListener(MainActivity.GubuNativeBridge bridge, boolean useSpeakerThresholds) {
    this.bridge = bridge;
    this.useSpeakerThresholds = useSpeakerThresholds;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    MainActivity activity = bridge.activity;
    if (!MainActivity.isVoiceCallActive(activity)) return;
    if (event == null || event.values == null || event.values.length == 0) return;
    float distanceCm = event.values[0];
    if (useSpeakerThresholds) {
      // When open, the device counts as closed below 35; once closed, it stays closed until a
      // reading of 55 or more. For example, a reading of 40 leaves either state unchanged.
      boolean isClosed = distanceCm < (MainActivity.isBookFoldableClosed(activity) ? 55f : 35f);
      if (isClosed == MainActivity.isBookFoldableClosed(activity)) return;
      MainActivity.setBookFoldableClosed(activity, isClosed);
      AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      if (am == null) return;
      bridge.applyAudioRoute(am, MainActivity.isDesiredSpeakerphoneOn(activity), true);
      bridge.ensureVoiceAudioTrack(am);
      return;
    }
    // Hysteresis: a wider threshold once already closed.
    boolean isClosed = distanceCm < (MainActivity.isClamshellFoldedClosed(activity) ? 45f : 30f);
    if (isClosed == MainActivity.isClamshellFoldedClosed(activity)) return;
    MainActivity.setClamshellFoldedClosed(activity, isClosed);
    AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    if (am == null) return;
    bridge.applyAudioRoute(am, MainActivity.isDesiredSpeakerphoneOn(activity), true);
    boolean externalConnected = MainActivity.GubuNativeBridge.hasWiredOrBluetoothOutput(am);
    // The page shows the speaker as on when it was chosen, or when the clamshell is closed with no
    // headset; for example, closed and unplugged gives true even if the speaker was not requested.
    boolean speakerVisuallyOn = MainActivity.isDesiredSpeakerphoneOn(activity) || (!externalConnected && isClosed);
    bridge.notifySpeakerChanged(speakerVisuallyOn);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
