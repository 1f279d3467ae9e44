/*
 * Keeps call audio routing in step with headsets that are plugged in or removed during a voice
 * call. Each callback compares the activity's remembered external-output flag with a fresh check
 * for wired or Bluetooth output. A real transition resets the speaker choice and mute, applies the
 * route with the third argument true, schedules retries and posts the new speaker state. Any other
 * event just records the flag and reapplies the current route. Outside a call, events are ignored
 * and the flag is not updated.
 */
package com.syravia.sovereign;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public final class AudioDeviceChangeCallback extends AudioDeviceCallback {
  public final MainActivity.GubuNativeBridge bridge;

  public AudioDeviceChangeCallback(MainActivity.GubuNativeBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
    MainActivity activity = bridge.activity;
    if (!MainActivity.isVoiceCallActive(activity)) return;
    AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    if (am == null) return;
    boolean externalConnected = MainActivity.GubuNativeBridge.hasWiredOrBluetoothOutput(am);
    // When a headset is newly connected, the speaker is switched off so audio follows the headset,
    // and the page is told the speaker is off.
    if (!MainActivity.getWasExternalHeadsetConnected(activity) && externalConnected) {
      MainActivity.setWasExternalHeadsetConnected(activity, true);
      MainActivity.setDesiredSpeakerphoneOn(activity, false);
      MainActivity.setCallOutputMuted(activity, false);
      bridge.applyAudioRoute(am, false, true);
      bridge.scheduleRetries();
      bridge.notifySpeakerChanged(false);
    } else {
      MainActivity.setWasExternalHeadsetConnected(activity, externalConnected);
      bridge.applyAudioRoute(am, MainActivity.isDesiredSpeakerphoneOn(activity), false);
    }
  }

  @Override
  public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
    MainActivity activity = bridge.activity;
    if (!MainActivity.isVoiceCallActive(activity)) return;
    AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    if (am == null) return;
    boolean externalConnected = MainActivity.GubuNativeBridge.hasWiredOrBluetoothOutput(am);
    if (MainActivity.getWasExternalHeadsetConnected(activity) && !externalConnected) {
      MainActivity.setWasExternalHeadsetConnected(activity, false);
      // A manual Bluetooth or wired route choice no longer applies once that output is gone, so it
      // goes back to AUTO.
      if ("BLUETOOTH".equals(MainActivity.getSelectedAudioRouteOverride(activity))
          || "WIRED".equals(MainActivity.getSelectedAudioRouteOverride(activity))) {
        MainActivity.setSelectedAudioRouteOverride(activity, "AUTO");
      }
      // Falls back to the earpiece when the device has one, and to the speaker otherwise.
      MainActivity.setDesiredSpeakerphoneOn(activity, !bridge.hasBuiltInEarpiece(am));
      MainActivity.setCallOutputMuted(activity, false);
      bridge.applyAudioRoute(am, MainActivity.isDesiredSpeakerphoneOn(activity), true);
      bridge.scheduleRetries();
      bridge.notifySpeakerChanged(MainActivity.isDesiredSpeakerphoneOn(activity));
    } else {
      MainActivity.setWasExternalHeadsetConnected(activity, externalConnected);
      bridge.applyAudioRoute(am, MainActivity.isDesiredSpeakerphoneOn(activity), false);
    }
  }
}
