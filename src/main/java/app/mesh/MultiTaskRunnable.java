/*
 * Packs many small deferred actions into one Runnable type. The constructor stores two untyped
 * arguments and a task id, and run() switches on the id, casts the arguments to the types that
 * branch expects and calls the matching helper. The caller must pair each id with arguments of the
 * right types in the right order. Otherwise the cast throws only when the task runs, not when it
 * is built. Ids outside 0 to 17 all fall through to the typeface callback.
 */
package app.mesh;

import android.Manifest;
import android.app.job.JobParameters;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.ImageDownload;
import com.syravia.sovereign.GubuForegroundService;
import com.syravia.sovereign.GubuMeshNativeBridge;
import com.syravia.sovereign.GubuOfflineMeshService;
import com.syravia.sovereign.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public final class MultiTaskRunnable implements Runnable {
    /**
     * Type and meaning depend on taskId, for example a TaskGate in case 0, a View in case 3 or a
     * GubuMeshNativeBridge in case 7; run() casts it without checking.
     */
    public final Object firstArg;
    public final Object secondArg;
    /**
     * Selects the branch in run(). The values 0 to 17 pick specific actions, and every other
     * value, negative ones included, runs the typeface callback.
     */
    public final int taskId;

    @Override
    public final void run() {
        int which = this.taskId;
        Object second = this.secondArg;
        Object first = this.firstArg;
        switch (which) {
            case 0:
                TaskGate gate = (TaskGate) first;
                Runnable task = (Runnable) second;
                // Dereferences the gate first, so a null gate throws before the task runs instead
                // of after it inside the finally block.
                gate.getClass();
                try {
                    task.run();
                    return;
                } finally {
                    // Runs whether the task returns or throws, so the gate always hears that the
                    // task ended; an exception from the task still propagates after this call.
                    gate.onTaskFinished();
                }
            case 1:
                androidx.fragment.app.r owner = (androidx.fragment.app.r) first;
                androidx.activity.a dispatcher = (androidx.activity.a) second;
                // Passes a new BackCallbackRegistration, built from the dispatcher, the owner and
                // 0, to the a method of the owner's lifecycle.
                owner.getLifecycle().a(new BackCallbackRegistration(dispatcher, owner, 0));
                return;
            case 2:
                androidx.fragment.app.d0 operation = (androidx.fragment.app.d0) first;
                androidx.fragment.app.g controller = (androidx.fragment.app.g) second;
                Intrinsics.checkNotNullParameter(operation, "$operation");
                Intrinsics.checkNotNullParameter(controller, "this$0");
                // The verbose line is logged only when x.K(2) returns true;
                // operation.c(controller) runs either way.
                if (androidx.fragment.app.x.K(2)) {
                    Log.v("FragmentManager", "Transition for operation " + operation + " has completed");
                }
                operation.c(controller);
                return;
            case 3:
                View view = (View) first;
                Rect rect = (Rect) second;
                ViewBoundsUtils.applyBounds(view, rect);
                return;
            case 4:
                InputStream inputStream = (InputStream) first;
                HttpURLConnection httpURLConnection = (HttpURLConnection) second;
                // Cases 4 to 6 forward both arguments unchanged and in stored order to static
                // helpers on GubuForegroundService.
                GubuForegroundService.closeStreamAndConnection(inputStream, httpURLConnection);
                return;
            case 5:
                WindowManager wm = (WindowManager) first;
                View overlayView = (View) second;
                GubuForegroundService.removeOverlayView(wm, overlayView);
                return;
            case 6:
                MainActivity activity = (MainActivity) first;
                CountDownLatch latch = (CountDownLatch) second;
                GubuForegroundService.releaseLatch(activity, latch);
                return;
            case 7:
                GubuMeshNativeBridge bridge = (GubuMeshNativeBridge) first;
                String target = (String) second;
                Context context = bridge.appContext;
                MainActivity meshActivity = bridge.mainActivity;
                try {
                    // Matching ignores case and surrounding spaces, so " wifi " selects the WIFI
                    // branch. A target that matches no branch does nothing, and a null target
                    // throws inside the try and ends the task quietly.
                    String upperTarget = target.trim().toUpperCase(Locale.ROOT);
                    if ("PERMISSIONS".equals(upperTarget)) {
                        List<String> missing = GubuMeshNativeBridge.getMissingMeshRuntimePermissionsStatic(context);
                        // Treated as permanently denied when permissions were requested before
                        // and none of the missing ones would show a rationale any more.
                        boolean permanentlyDenied = false;
                        // Example: the prefs flag is true and two permissions are missing, neither
                        // showing a rationale, so the loop runs out and permanentlyDenied becomes
                        // true. A missing permission that still shows a rationale breaks the loop
                        // and leaves the flag false.
                        if (context.getSharedPreferences("gubu_ohta_mesh_prefs_v2", Context.MODE_PRIVATE).getBoolean("meshPermsEverRequested", false) && !missing.isEmpty()) {
                            Iterator<String> it = missing.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    permanentlyDenied = true;
                                    break;
                                } else if (ActivityCompat.shouldShowRequestPermissionRationale(meshActivity, it.next())) {
                                    break;
                                }
                            }
                        }
                        // Missing permissions that can still be asked for go through
                        // requestAndRepairRadios(false). Otherwise, including when nothing is
                        // missing, the app's details settings screen opens.
                        if (!missing.isEmpty() && !permanentlyDenied) {
                            bridge.requestAndRepairRadios(false);
                        } else {
                            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            meshActivity.startActivity(settingsIntent);
                        }
                    } else if ("BLUETOOTH".equals(upperTarget)) {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        // The system enable prompt is used only when an adapter exists, is off
                        // and, from API 31, BLUETOOTH_CONNECT is granted; every other case opens
                        // the Bluetooth settings screen.
                        if (adapter == null || adapter.isEnabled() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED)) {
                            Intent bluetoothIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            bluetoothIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            meshActivity.startActivity(bluetoothIntent);
                        } else {
                            meshActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 3004);
                        }
                    } else if ("WIFI".equals(upperTarget) || "WIFI_DIRECT".equals(upperTarget)) {
                        // WIFI and WIFI_DIRECT share one path. From API 29 the Wi-Fi panel opens.
                        // Below that, Wi-Fi is switched on directly, and the full settings screen
                        // opens only if that call throws.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            meshActivity.startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                        } else {
                            try {
                                WifiManager wm2 = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                if (wm2 != null) {
                                    wm2.setWifiEnabled(true);
                                }
                            } catch (Throwable wifiError) {
                                Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                wifiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                meshActivity.startActivity(wifiIntent);
                            }
                        }
                    } else if ("LOCATION".equals(upperTarget)) {
                        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        locationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        meshActivity.startActivity(locationIntent);
                    } else if ("LORA_SCAN".equals(upperTarget)) {
                        GubuOfflineMeshService.rescanLoraHardwareStatic();
                    } else if ("XIAOMI_OFFLINE".equals(upperTarget)) {
                        boolean ok = GubuOfflineMeshService.launchVendorOfflineRadioSettingsStatic(meshActivity);
                        // Falls back to the general wireless settings screen when the vendor
                        // screen could not be launched.
                        if (!ok) {
                            Intent wirelessIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            wirelessIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            meshActivity.startActivity(wirelessIntent);
                        }
                    }
                    return;
                } catch (Throwable error) {
                    // Any Throwable from the branches above is swallowed here, so the caller never
                    // sees a failed launch.
                    return;
                }
            case 8:
                GubuOfflineMeshService service = (GubuOfflineMeshService) first;
                Socket client = (Socket) second;
                // Cases 8, 10 and 11 pass the service plus a socket or session to static helpers
                // on GubuOfflineMeshService in stored order.
                GubuOfflineMeshService.startWifiTurboTcpServerIfNeededStatic(service, client);
                return;
            case 9:
                String eventJson = (String) first;
                Context ctx = (Context) second;
                // The stored arguments are swapped for this call: the context goes first and the
                // JSON event second.
                GubuOfflineMeshService.postGatewayAckToSwarmFromContext(ctx, eventJson);
                return;
            case 10:
                GubuOfflineMeshService warmSessionService = (GubuOfflineMeshService) first;
                WarmBleSession session = (WarmBleSession) second;
                GubuOfflineMeshService.bridgePumpNextWarmSessionChunk(warmSessionService, session);
                return;
            case 11:
                GubuOfflineMeshService l2capService = (GubuOfflineMeshService) first;
                BluetoothSocket sock = (BluetoothSocket) second;
                GubuOfflineMeshService.handleIncomingL2capBurstSocketStatic(l2capService, sock);
                return;
            case 12:
                ImageDownload imageDownload = (ImageDownload) first;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) second;
                ImageDownload.a(imageDownload, taskCompletionSource);
                return;
            case 13:
                final JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) first;
                final JobParameters jobParameters = (JobParameters) second;
                int schedulerConstant = JobInfoSchedulerService.a;
                // Marks the job done with wantsReschedule false, so the scheduler does not retry
                // it.
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
            case 14:
                WebPermissionHandler handler = (WebPermissionHandler) first;
                PermissionRequest request = (PermissionRequest) second;
                MainActivity permissionActivity = handler.activity;
                // A null request, or one with null resources, gets no answer here: it is neither
                // granted nor denied.
                if (request != null) {
                    try {
                        if (request.getResources() != null) {
                            String[] resources = request.getResources();
                            int length = resources.length;
                            boolean needsMic = false;
                            boolean needsCam = false;
                            // Only the audio and video capture resources set a flag; other
                            // resource types play no part in choosing Android permissions.
                            for (int idx = 0; idx < length; idx++) {
                                String res = resources[idx];
                                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                                    needsMic = true;
                                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                                    needsCam = true;
                                }
                            }
                            List<String> perms = new ArrayList<>();
                            // When RECORD_AUDIO is not granted, MODIFY_AUDIO_SETTINGS is
                            // requested along with it.
                            if (needsMic && ContextCompat.checkSelfPermission(permissionActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                perms.add(Manifest.permission.RECORD_AUDIO);
                                perms.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
                            }
                            if (needsCam && ContextCompat.checkSelfPermission(permissionActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                perms.add(Manifest.permission.CAMERA);
                            }
                            // If anything must be asked for, the request is parked on the activity
                            // and the permission prompt uses code 1001; nothing is granted at this
                            // point.
                            if (!perms.isEmpty()) {
                                MainActivity.setPendingWebPermissionRequest(permissionActivity, request);
                                ActivityCompat.requestPermissions(permissionActivity, perms.toArray(new String[0]), 1001);
                                return;
                            } else {
                                // Example: the page asks for audio and camera, and both
                                // permissions are already held. perms stays empty, so every
                                // requested resource is granted at once, unrecognised ones
                                // included.
                                request.grant(request.getResources());
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            case 15:
                String json = (String) first;
                SharedPreferences p = (SharedPreferences) second;
                // Holds the shared vault-prefs lock across encrypting and writing, so this save
                // cannot interleave with other code that takes the same lock.
                synchronized (MainActivity.getVaultPrefsLock()) {
                    try {
                        String enc = MainActivity.encryptVaultSnapshotStatic(json);
                        if (enc != null) {
                            // Only output with the ENC_ENV_V2: prefix is stored. A null or
                            // unprefixed result, or any thrown error, leaves the earlier
                            // vaultSnapshotJson in place.
                            if (enc.startsWith("ENC_ENV_V2:")) {
                                p.edit().putString("vaultSnapshotJson", enc).apply();
                            }
                        }
                    } catch (Throwable t) {
                    }
                }
                return;
            case 16:
                // Cases 16 and 17 hand both arguments straight to the single-letter static methods
                // shown.
                MessageHandler.c((WebView) first, (String) second);
                return;
            case 17:
                MockCordovaWebViewImpl.CapacitorEvalBridgeMode mode = (MockCordovaWebViewImpl.CapacitorEvalBridgeMode) first;
                EvalResult evalResult = (EvalResult) second;
                MockCordovaWebViewImpl.CapacitorEvalBridgeMode.a(mode, evalResult);
                return;
            default:
                TypefaceCallbackHolder typefaceCallbackHolder = (TypefaceCallbackHolder) first;
                Typeface typeface = (Typeface) second;
                // Reached for every taskId not matched above; arguments that are not a
                // TypefaceCallbackHolder and a Typeface throw ClassCastException.
                typefaceCallbackHolder.applyTypeface(typeface);
                return;
        }
    }

    /**
     * Nothing checks that the argument types suit taskId; a mismatch shows up only as a
     * ClassCastException when run() executes.
     */
    public MultiTaskRunnable(Object firstArg, Object secondArg, int taskId) {
        this.taskId = taskId;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    /**
     * Sets taskId to 3, so run() applies rect to view through ViewBoundsUtils.applyBounds.
     */
    public MultiTaskRunnable(ViewBoundsUtils viewBoundsUtils, View view, Rect rect) {
        this.taskId = 3;
        this.firstArg = view;
        this.secondArg = rect;
    }

}
