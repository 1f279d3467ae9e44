/*
 * Runnable that carries out one bridge request for the main activity. The kind picks the branch,
 * and the enabled flag is its only argument. Kinds 0 and 4 re-route audio during an active voice
 * call. Kind 1 plays a short test tone through the speaker or earpiece and posts whether it
 * played. Kind 2 swaps the launcher alias, kind 3 toggles secure window mode, and kind 5 and the
 * default push route and proximity changes into the WebView as JavaScript. Almost every branch
 * swallows its exceptions, so failures are silent.
 */
package app.mesh;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.syravia.sovereign.MainActivity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class AudioRouteTask implements Runnable {
    /**
     * Values 0 to 5 have their own cases, and any other value runs the proximity branch.
     */
    public final int kind;

    public AudioRouteTask(MainActivity.GubuNativeBridge bridge, boolean enabled, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.enabled = enabled;
    }

    /**
     * Read differently per kind: speaker on or off, the third argument to applyAudioRoute, the
     * alias choice, the secure flag, the route-change argument, or whether proximity is near.
     */
    public final boolean enabled;
    public final MainActivity.GubuNativeBridge bridge;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.bridge.activity;
                try {
                    // Acts only while a voice call is active. It applies the route first, then
                    // refreshes the route list, then notifies the new speaker state.
                    if (MainActivity.isVoiceCallActive(mainActivity)) {
                        AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            this.bridge.applyAudioRoute(audioManager, this.enabled, true);
                            this.bridge.refreshAudioRoutes();
                            this.bridge.notifySpeakerChanged(this.enabled);
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 1:
                MainActivity probeActivity = this.bridge.activity;
                AudioManager probeAudioManager = (AudioManager) probeActivity.getSystemService(Context.AUDIO_SERVICE);
                // Declared outside the try so that the cleanup below can release the track and
                // abandon focus even if a step throws partway. framesPlayed and played end up as
                // the frame count and result that get posted.
                AudioFocusRequest audioFocusRequest = null;
                AudioTrack audioTrack = null;
                long framesPlayed = 0;
                boolean played = false;
                try {
                    if (probeAudioManager != null) {
                        // On API 26 and up, focus is requested with voice-communication usage and
                        // speech content. The same request object is kept so it can be abandoned
                        // later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                            AudioFocusCalls.prepare();
                            audioFocusRequest = AudioFocusCalls.configure(FocusRequestFactory.newBuilder().setAudioAttributes(attributes)).build();
                            probeAudioManager.requestAudioFocus(audioFocusRequest);
                        }
                        // Switches to communication mode before the output device is chosen.
                        probeAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        // On API 31 and up, the first built-in speaker among the communication
                        // devices is used when enabled, otherwise the first built-in earpiece. If
                        // none matches, the route is left as is. Older versions use the
                        // speakerphone switch instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            List<AudioDeviceInfo> availableCommunicationDevices = probeAudioManager.getAvailableCommunicationDevices();
                            if (availableCommunicationDevices != null) {
                                int wantedType = this.enabled ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                                Iterator<AudioDeviceInfo> it = availableCommunicationDevices.iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        break;
                                    }
                                    AudioDeviceInfo device = it.next();
                                    if (device.getType() == wantedType) {
                                        probeAudioManager.setCommunicationDevice(device);
                                        break;
                                    }
                                }
                            }
                        } else {
                            probeAudioManager.setSpeakerphoneOn(this.enabled);
                        }
                    }
                    // Play a short two-note stereo tone on the chosen route and check that frames were actually played.
                    int minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                    AudioAttributes toneAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                    AudioFormat toneFormat = new AudioFormat.Builder().setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
                    // The buffer is at least 130560 bytes so the whole tone fits: 32640 frames × 2
                    // channels × 2 bytes. In static mode all data must be written before play().
                    audioTrack = new AudioTrack(toneAttributes, toneFormat, Math.max(minBufferSize * 2, 130560), AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
                    byte[] pcm = new byte[130560];
                    // 32640 frames at 48000 Hz last 0.68 s. The first 16320 frames use 523.25 Hz
                    // and the rest use 659.25 Hz.
                    for (int frame = 0; frame < 32640; frame++) {
                        double seconds = frame / 48000.0d;
                        double frequency = frame < 16320 ? 523.25d : 659.25d;
                        // The gain ramps up over 600 frames and down over the last 1200, so the
                        // tone has no hard start or end. At frame 300 the gain is 0.5, at frame
                        // 32040 it is 600/1200 = 0.5, and in between it is 1.
                        double gain = Math.min(1.0d, Math.min(frame / 600.0d, (32640 - frame) / 1200.0d));
                        // A peak of 14500 stays inside the signed 16-bit range.
                        short sample = (short) (Math.sin(frequency * 2 * Math.PI * seconds) * 14500.0d * gain);
                        // Each frame takes 4 bytes: the sample is written low byte then high byte,
                        // twice, once per stereo channel. For example, frame 10 fills bytes 40 to
                        // 43.
                        int offset = frame * 4;
                        byte low = (byte) (sample & 255);
                        byte high = (byte) ((sample >> 8) & 255);
                        pcm[offset] = low;
                        pcm[offset + 1] = high;
                        pcm[offset + 2] = low;
                        pcm[offset + 3] = high;
                    }
                    audioTrack.write(pcm, 0, 130560);
                    audioTrack.play();
                    // Waiting 760 ms outlasts the 680 ms tone before the played position is read.
                    Thread.sleep(760L);
                    framesPlayed = audioTrack.getPlaybackHeadPosition();
                    // If the head position reads 0, an AudioTimestamp kept by the activity
                    // supplies the frame position when it is available.
                    if (framesPlayed <= 0 && audioTrack.getTimestamp(MainActivity.getAudioTimestamp(probeActivity))) {
                        framesPlayed = MainActivity.getAudioTimestamp(probeActivity).framePosition;
                    }
                    // The probe counts as a success if frames advanced or the track is in
                    // STATE_INITIALIZED. Any Throwable during the probe marks it as failed.
                    played = framesPlayed > 0 || audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
                } catch (Throwable ignored) {
                    played = false;
                }
                // The track is always stopped and released, whatever the outcome, and errors
                // during that step are ignored.
                if (audioTrack != null) {
                    try {
                        audioTrack.stop();
                        audioTrack.release();
                    } catch (Exception ignored) {
                    }
                }
                // Audio mode and focus are restored only when no voice call is active, so a probe
                // run during a call leaves the call's routing alone.
                if (probeAudioManager != null && !MainActivity.isVoiceCallActive(probeActivity)) {
                    try {
                        this.bridge.resetAudioMode(probeAudioManager);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                            probeAudioManager.abandonAudioFocusRequest(audioFocusRequest);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The shared probe flag is cleared on this worker before the result is posted to
                // the main handler.
                MainActivity.getRouteProbeRunning(probeActivity).set(false);
                String route = this.enabled ? "SPEAKER" : "EARPIECE";
                // The route name is JSON-quoted, so the callback receives "SPEAKER" or "EARPIECE"
                // with the quotes included.
                MainActivity.getMainHandler(probeActivity).post(new RouteProbeCallback(this.bridge, played, framesPlayed, JSONObject.quote(route)));
                return;
            case 2:
                Context context = this.bridge.activity;
                try {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
                    boolean hasChoice = sharedPreferences.contains("white_label_no_name");
                    boolean storedChoice = sharedPreferences.getBoolean("white_label_no_name", false);
                    // Nothing changes when the preference exists and already equals the request. A
                    // missing key always proceeds, even when the request is false.
                    if (hasChoice && storedChoice == this.enabled) {
                        return;
                    }
                    sharedPreferences.edit().putBoolean("white_label_no_name", this.enabled).apply();
                    PackageManager packageManager = context.getPackageManager();
                    ComponentName defaultAlias = new ComponentName(context, "com.syravia.sovereign.MainActivityDefaultAlias");
                    ComponentName whiteLabelAlias = new ComponentName(context, "com.syravia.sovereign.WhiteLabelAlias");
                    // The wanted alias is enabled before the other one is disabled, so both are
                    // never off at the same time. DONT_KILL_APP keeps the process running.
                    if (this.enabled) {
                        packageManager.setComponentEnabledSetting(whiteLabelAlias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        packageManager.setComponentEnabledSetting(defaultAlias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        return;
                    }
                    packageManager.setComponentEnabledSetting(defaultAlias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    packageManager.setComponentEnabledSetting(whiteLabelAlias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 3:
                Activity activity = this.bridge.activity;
                if (this.enabled) {
                    try {
                        // FLAG_SECURE keeps the window's content out of screenshots and non-secure
                        // displays.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                try {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 4:
                MainActivity callActivity = this.bridge.activity;
                // Applies only during a call: the current speaker choice is re-applied with
                // enabled as the third argument. Then the page's keep-alive hook is called if the
                // page defines one.
                if (MainActivity.isVoiceCallActive(callActivity)) {
                    try {
                        AudioManager callAudioManager = (AudioManager) callActivity.getSystemService(Context.AUDIO_SERVICE);
                        if (callAudioManager != null) {
                            this.bridge.applyAudioRoute(callAudioManager, MainActivity.isSpeakerRoute(callActivity), this.enabled);
                        }
                        // If the bridge or its WebView is null, the script step is skipped.
                        if (callActivity.getBridge() != null && callActivity.getBridge().getWebView() != null) {
                            callActivity.getBridge().getWebView().evaluateJavascript("if(typeof window.__gubuEnsureCallAudioAlive === 'function'){ window.__gubuEnsureCallAudioAlive(); }", null);
                            return;
                        }
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            case 5:
                BridgeActivity bridgeActivity = this.bridge.activity;
                try {
                    // Returns quietly when there is no WebView. Otherwise the page hook runs only
                    // if it is defined, while the route-update event is dispatched either way.
                    if (bridgeActivity.getBridge() == null || bridgeActivity.getBridge().getWebView() == null) {
                        return;
                    }
                    WebView webView = bridgeActivity.getBridge().getWebView();
                    StringBuilder sb = new StringBuilder("if (typeof window.__gubuOnNativeAudioRouteChanged === 'function') { window.__gubuOnNativeAudioRouteChanged(");
                    sb.append(this.enabled ? "true" : "false");
                    sb.append("); } window.dispatchEvent(new CustomEvent('gubu:audio-routes-updated'));");
                    webView.evaluateJavascript(sb.toString(), null);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            default:
                BridgeActivity proximityActivity = this.bridge.activity;
                try {
                    if (proximityActivity.getBridge() == null || proximityActivity.getBridge().getWebView() == null) {
                        return;
                    }
                    WebView proximityWebView = proximityActivity.getBridge().getWebView();
                    String near = this.enabled ? "true" : "false";
                    // The proximity state is stored on window and also sent in the event's
                    // detail.near, so pages can either read it or listen for it.
                    proximityWebView.evaluateJavascript("window.__gubuProximityNear = " + near + "; window.dispatchEvent(new CustomEvent('gubu:proximity-changed', { detail: { near: " + near + " } }));", null);
                    return;
                } catch (Exception ignored) {
                    return;
                }
        }
    }
}
