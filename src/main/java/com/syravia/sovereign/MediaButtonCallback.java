/*
 * Lets headset and media buttons end the active call: a key-down of hook, play/pause, end call,
 * stop or call becomes a hang-up on the activity and is consumed.
 */
package com.syravia.sovereign;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

public final class MediaButtonCallback extends MediaSession.Callback {
  public final MainActivity.GubuNativeBridge bridge;

  public MediaButtonCallback(MainActivity.GubuNativeBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
    if (mediaButtonEvent == null) return false;
    @SuppressWarnings("deprecation")
    KeyEvent key = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    // Key-up events and other key codes go to the default MediaSession handling, so a press and
    // release triggers only one hang-up.
    if (key != null && key.getAction() == KeyEvent.ACTION_DOWN) {
      int code = key.getKeyCode();
      if (code == KeyEvent.KEYCODE_HEADSETHOOK
          || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
          || code == KeyEvent.KEYCODE_ENDCALL
          || code == KeyEvent.KEYCODE_MEDIA_STOP
          || code == KeyEvent.KEYCODE_CALL) {
        bridge.activity.dispatchHangupActiveCallFromNotification();
        return true;
      }
    }
    return super.onMediaButtonEvent(mediaButtonEvent);
  }
}
