/*
 * Exposes offline mesh controls to WebView JavaScript. Each @JavascriptInterface method checks its
 * string or Base64 input, then forwards to a static entry point on GubuOfflineMeshService. The
 * bridge keeps no mesh state of its own beyond the activity and application context it captures at
 * construction. Outbound frames, acks and cargo come in from the page, while intercepted frames
 * and status go back out as JSON strings. Permission and location checks are static so any Context
 * can use them. Work that touches the activity UI, such as permission requests and radio repair,
 * is posted to the UI thread, and most failures are swallowed and turned into false, 0 or a plain
 * status string.
 */
package com.syravia.sovereign;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.mesh.BridgeTaskRunnable;
import app.mesh.MultiTaskRunnable;

import org.json.JSONObject;

/** WebView → offline mesh service bridge. */
public class GubuMeshNativeBridge {
  public final MainActivity mainActivity;
  /**
   * The application context is what gets passed to the service; the activity is kept only for
   * UI-thread tasks and permission rationale checks.
   */
  public final Context appContext;

  public GubuMeshNativeBridge(MainActivity activity) {
    mainActivity = activity;
    appContext = activity.getApplicationContext();
  }

  @JavascriptInterface
  public int getNativeBridgeVersion() {
    // Must match the nativeBridgeVersion put into the status JSON below.
    return 9;
  }

  @JavascriptInterface
  public boolean triggerDiagnosticPing() {
    return GubuOfflineMeshService.triggerDiagnosticAirPingStatic(appContext);
  }

  @JavascriptInterface
  public void panicZeroizeMeshRam() {
    GubuOfflineMeshService.panicZeroizeAllMeshMemoryStatic(appContext);
  }

  @JavascriptInterface
  public void enqueueDirectMeshAck(String ackJson) {
    try {
      // Null or empty input is dropped silently, and unlike the read-ack variant the caller gets
      // no result either way.
      if (ackJson == null || ackJson.isEmpty()) return;
      GubuOfflineMeshService.enqueueDirectAckStatic(appContext, ackJson);
    } catch (Throwable ignored) {}
  }

  @JavascriptInterface
  public boolean enqueueDirectMeshReadAck(String readAckJson) {
    try {
      // Whitespace-only JSON counts as empty here, so "   " returns false without reaching the
      // service.
      if (readAckJson == null || readAckJson.trim().isEmpty()) return false;
      GubuOfflineMeshService.enqueueDirectReadAckStatic(appContext, readAckJson);
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /** Queues a Base64 mesh frame (at least 16 bytes) for native transmit. */
  @JavascriptInterface
  public boolean broadcastMeshFrameBase64(String frameB64, boolean veteran, String cargoChatId) {
    try {
      if (frameB64 == null || frameB64.isEmpty()) return false;
      byte[] frame = android.util.Base64.decode(frameB64, android.util.Base64.NO_WRAP);
      // Decoded frames shorter than 16 bytes are rejected; malformed Base64 makes decode throw
      // IllegalArgumentException, which the catch turns into false.
      if (frame == null || frame.length < 16) return false;
      GubuOfflineMeshService.enqueueOutboundFrameStatic(appContext, frame, veteran, cargoChatId);
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  @JavascriptInterface
  public boolean enqueueDirectMeshCargo(
      String recipientOpaqueId,
      String senderOpaqueId,
      String cargoFrameB64ForAir,
      boolean requestReceipt) {
    try {
      if (recipientOpaqueId == null || recipientOpaqueId.isEmpty()) return false;
      // This 16 limit counts Base64 characters, not decoded bytes, and the string is handed on
      // without being decoded.
      if (cargoFrameB64ForAir == null || cargoFrameB64ForAir.length() < 16) return false;
      // A missing sender becomes an empty string, so the service never gets null for it.
      String senderOpaque = senderOpaqueId == null ? "" : senderOpaqueId;
      return GubuOfflineMeshService.enqueueDirectCargoStatic(
          appContext, recipientOpaqueId, senderOpaque, cargoFrameB64ForAir, requestReceipt);
    } catch (Throwable ignored) {
      return false;
    }
  }

  /** Batched mesh TX — queues many frames in one call; returns how many were queued. */
  @JavascriptInterface
  public int broadcastMeshFramesBatchJson(String framesJsonArray, boolean veteran, String cargoChatId) {
    try {
      // Fewer than 4 characters cannot hold a non-empty element: "[]" returns 0 here, while [""]
      // is parsed but yields no frame.
      if (framesJsonArray == null || framesJsonArray.length() < 4) return 0;
      org.json.JSONArray arr = new org.json.JSONArray(framesJsonArray);
      ArrayList<byte[]> batch = new ArrayList<>(arr.length());
      for (int i = 0; i < arr.length(); i++) {
        String b64 = arr.optString(i, "");
        if (b64 == null || b64.isEmpty()) continue;
        byte[] frame = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
        // Empty or short entries are skipped rather than failing the batch, but malformed Base64
        // throws, so the whole call returns 0 and nothing is queued.
        if (frame != null && frame.length >= 16) batch.add(frame);
      }
      if (batch.isEmpty()) return 0;
      GubuOfflineMeshService.enqueueOutboundFramesBatchStatic(appContext, batch, veteran, cargoChatId);
      // Counts only the frames actually queued; for example, three entries where one decodes to 10
      // bytes return 2.
      return batch.size();
    } catch (Throwable ignored) {
      return 0;
    }
  }

  @JavascriptInterface
  public void syncLocalKeyBundleJson(String keyBundleJson) {
    GubuOfflineMeshService.setLocalKeyBundleJsonStatic(keyBundleJson);
  }

  @JavascriptInterface
  public void syncLocalWatchedRendezvousTagsJson(String tagsJson) {
    GubuOfflineMeshService.setLocalWatchedRendezvousTagsJsonStatic(tagsJson);
  }

  @JavascriptInterface
  public String drainInterceptedFramesJson() {
    return GubuOfflineMeshService.drainInterceptedFramesJsonStatic();
  }

  @JavascriptInterface
  public void ackSenderOutboxPacket(String packetIdOrJson) {
    GubuOfflineMeshService.acknowledgeDeliveredPacketStatic(appContext, packetIdOrJson);
  }

  @JavascriptInterface
  public String getGossipMeshStatusJson() {
    Context c = appContext;
    try {
      JSONObject json = new JSONObject(GubuOfflineMeshService.getMeshStatusJsonStatic(c));
      List<String> missing = getMissingMeshRuntimePermissionsStatic(c);
      // Supplies the flag saying whether mesh permissions were ever requested, which the blocked
      // check below depends on.
      SharedPreferences meshPrefs = c.getSharedPreferences("gubu_ohta_mesh_prefs_v2", Context.MODE_PRIVATE);
      // Blocked when permissions were requested before and no missing one may show a rationale.
      boolean blocked = meshPrefs.getBoolean("meshPermsEverRequested", false)
          && !missing.isEmpty()
          && !missing.stream().anyMatch(p -> ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, p));
      json.put("nativeBridgeVersion", 9);
      // Blocked can only be true when something is missing, so the page never sees granted and
      // blocked set together.
      json.put("allRuntimePermissionsGranted", missing.isEmpty());
      json.put("permissionsBlockedDontAsk", blocked);
      json.put("locationServiceEnabled", isLocationServiceEnabledStatic(c));
      return json.toString();
    } catch (Throwable ignored) {
      // The fallback returns the service's status unchanged, without the version, permission and
      // location fields.
      return GubuOfflineMeshService.getMeshStatusJsonStatic(c);
    }
  }

  @JavascriptInterface
  public boolean setGossipMeshEnabled(boolean globalOn, boolean veteranOn, boolean persist) {
    boolean ok = GubuOfflineMeshService.setMeshEnabledStatic(appContext, globalOn, veteranOn, persist);
    // Radios are repaired, with forced repair, only when the mesh is switched on globally and the
    // service accepted the change; disabling never triggers a permission request.
    if (globalOn && ok) {
      requestAndRepairRadios(true);
    }
    return ok;
  }

  @JavascriptInterface
  public boolean hasMeshRuntimePermissions() {
    try {
      return getMissingMeshRuntimePermissionsStatic(appContext).isEmpty();
    } catch (Throwable ignored) {
      return false;
    }
  }

  @JavascriptInterface
  public void requestMeshRuntimePermissions() {
    requestAndRepairRadios(false);
  }

  @JavascriptInterface
  public void requestAndRepairRadios(boolean forceRadioRepair) {
    // JavascriptInterface calls arrive on a WebView background thread, so the permission and radio
    // task is posted to the UI thread and this method returns before it runs.
    mainActivity.runOnUiThread(new BridgeTaskRunnable(0, this, forceRadioRepair));
  }

  @JavascriptInterface
  public void enableRadioOrOpenSettings(String panel) {
    // A null panel is ignored; any other string is passed to the UI-thread task as is.
    if (panel == null) return;
    mainActivity.runOnUiThread(new MultiTaskRunnable(this, panel, 7));
  }

  /**
   * Lists the mesh permissions not yet granted for the running API level; a null Context yields an
   * empty list, which callers read as all granted.
   */
  public static List<String> getMissingMeshRuntimePermissionsStatic(Context c) {
    ArrayList<String> out = new ArrayList<>();
    if (c == null) return out;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (ContextCompat.checkSelfPermission(c, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) out.add("android.permission.BLUETOOTH_SCAN");
      if (ContextCompat.checkSelfPermission(c, "android.permission.BLUETOOTH_ADVERTISE") != PackageManager.PERMISSION_GRANTED) out.add("android.permission.BLUETOOTH_ADVERTISE");
      if (ContextCompat.checkSelfPermission(c, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) out.add("android.permission.BLUETOOTH_CONNECT");
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(c, "android.permission.NEARBY_WIFI_DEVICES") != PackageManager.PERMISSION_GRANTED) out.add("android.permission.NEARBY_WIFI_DEVICES");
    }
    // Location is checked only up to API 32: on API 32 Bluetooth and location are checked, on API
    // 33 Bluetooth and nearby Wi-Fi but not location.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
      if (ContextCompat.checkSelfPermission(c, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) out.add("android.permission.ACCESS_FINE_LOCATION");
      if (ContextCompat.checkSelfPermission(c, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) out.add("android.permission.ACCESS_COARSE_LOCATION");
    }
    return out;
  }

  public static boolean isLocationServiceEnabledStatic(Context c) {
    try {
      // Any unknown state, whether a null Context, no LocationManager or an exception, is reported
      // as enabled.
      if (c == null) return true;
      LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
      if (lm == null) return true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
      // Before API 28, location counts as on if either the GPS or the network provider is enabled.
      return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Throwable ignored) {
      return true;
    }
  }

}
