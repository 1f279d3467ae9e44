/*
 * Watches recording configuration changes during a voice call. If any recording client is
 * silenced, it restarts the active-call foreground service with the peer's alias, and in every
 * case it posts the silenced flag to the main handler.
 */
package com.syravia.sovereign;

import android.media.AudioManager;

import java.util.List;

import app.mesh.BridgeTaskRunnable;

public final class RecordingConfigCallback extends AudioManager.AudioRecordingCallback {
  public final MainActivity.GubuNativeBridge bridge;

  public RecordingConfigCallback(MainActivity.GubuNativeBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public void onRecordingConfigChanged(List<android.media.AudioRecordingConfiguration> configs) {
    MainActivity activity = bridge.activity;
    if (!MainActivity.isVoiceCallActive(activity) || configs == null) return;
    boolean isSilenced = false;
    for (android.media.AudioRecordingConfiguration cfg : configs) {
      // One silenced configuration is enough: null entries are skipped and the loop stops at the
      // first match.
      if (cfg == null) continue;
      if (cfg.isClientSilenced()) {
        isSilenced = true;
        break;
      }
    }
    if (isSilenced) {
      GubuForegroundService.startActiveVoiceCallForegroundStatic(activity, MainActivity.getActiveCallPeerAlias(activity));
    }
    MainActivity.getMainHandler(activity).post(new BridgeTaskRunnable(1, this, isSilenced));
  }
}
