/*
 * Routes every broadcast this receiver gets to one handler, picked by the mode fixed at
 * construction, and casts the shared target object to the type that mode expects. The modes cover
 * a service trigger, phone call state sent to the web layer, and screen on and off power handling
 * in GubuForegroundService. They also cover USB attach, detach and permission events for
 * GubuLoraBridgeManager, and screen, battery, Bluetooth and Wi-Fi changes for
 * GubuOfflineMeshService. The receiver keeps no state of its own: each call reads the intent,
 * checks the target's running flag where one exists, then calls static helpers on the target's
 * class.
 */
package app.mesh;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import com.syravia.sovereign.GubuForegroundService;
import com.syravia.sovereign.GubuLoraBridgeManager;
import com.syravia.sovereign.GubuOfflineMeshService;
import com.syravia.sovereign.MainActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CoreAndroid;

public final class ReceiverDispatcher extends BroadcastReceiver {
    /**
     * Chooses the branch in onReceive; any value other than 0 to 4 falls to the default branch.
     */
    public final int mode;
    /**
     * Must match the type the chosen mode casts to, for example a GubuLoraBridgeManager for mode
     * 3; a mismatch is not caught at construction and fails with a ClassCastException on the first
     * broadcast.
     */
    public final Object target;

    public ReceiverDispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                ((ServiceTarget) target).trigger();
                break;
            case 1:
                // Forwards phone call state changes to the web layer.
                CordovaPlugin plugin = (CoreAndroid) this.target;
                if (intent != null && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) && intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                    String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    // Each of the three platform call states becomes one string event on the
                    // telephone channel; any other state value sends nothing.
                    if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        plugin.webView.getPluginManager().postMessage("telephone", "ringing");
                    } else if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        plugin.webView.getPluginManager().postMessage("telephone", "offhook");
                    } else if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        plugin.webView.getPluginManager().postMessage("telephone", "idle");
                    }
                }
                break;
            case 2:
                Context appCtx = (Context) this.target;
                // A null intent becomes an empty action, which matches no branch below, so the
                // call does nothing.
                String action = intent != null ? intent.getAction() : "";
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    MainActivity.onScreenTurnedOff();
                    GubuForegroundService.recordScreenOffTime(System.currentTimeMillis());
                    // Goes dormant when the blind doorbell is active or background execution is
                    // not allowed; otherwise it arms the doze watchdog alarm and polls at once,
                    // without checking the poll flag.
                    if (GubuForegroundService.isBlindDoorbellActiveStatic(appCtx) || !GubuForegroundService.isBgExecutionAllowedStatic(appCtx)) {
                        GubuForegroundService.enterZeroBatteryDormancyStatic(appCtx);
                    } else {
                        GubuForegroundService.scheduleDozeWatchdogAlarmStatic(appCtx);
                        GubuForegroundService.triggerImmediateSwarmPollStatic(appCtx);
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                    GubuForegroundService.markScreenOn();
                    if (GubuForegroundService.isIncomingCallPendingStatic(appCtx)) {
                        GubuForegroundService.relaunchIncomingCallActivityStatic(appCtx);
                    }
                    // A foreground UI gets the wake pulse instead of a poll. Without one, a poll
                    // starts only under the same doorbell and background rules as screen-off, and
                    // it is skipped while the shared poll flag reads true.
                    MainActivity activeUiInstance = MainActivity.getActiveInstance();
                    if (activeUiInstance != null && MainActivity.isActivityInForeground()) {
                        activeUiInstance.onExternalWakeupPulse();
                    } else if (!GubuForegroundService.isBlindDoorbellActiveStatic(appCtx) && GubuForegroundService.isBgExecutionAllowedStatic(appCtx) && !GubuForegroundService.pollInProgressFlag().get()) {
                        GubuForegroundService.triggerImmediateSwarmPollStatic(appCtx);
                    }
                }
                break;
            case 3:
                GubuLoraBridgeManager loraMgr = (GubuLoraBridgeManager) this.target;
                // Ignores every USB event while the manager's running flag is false or the intent
                // is null.
                if (!GubuLoraBridgeManager.runningFlagOf(loraMgr).get() || intent == null) return;
                String usbAction = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(usbAction)) {
                    loraMgr.scanAndAttachUsbLoraTransceiver();
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(usbAction)) {
                    UsbDevice disconnected = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Only the device whose id matches the attached transceiver is detached;
                    // unplugging any other USB device, or an unplug while nothing is attached,
                    // leaves the link alone.
                    if (disconnected != null && GubuLoraBridgeManager.attachedDeviceOf(loraMgr) != null && disconnected.getDeviceId() == GubuLoraBridgeManager.attachedDeviceOf(loraMgr).getDeviceId()) {
                        GubuLoraBridgeManager.detachUsbTransceiverOf(loraMgr);
                    }
                } else if ("com.syravia.sovereign.ACTION_USB_LORA_PERMISSION".equals(usbAction)) {
                    // The permission result is recorded before the rescan, so the scan always runs
                    // after onUsbPermissionResultOf, whatever the result was.
                    GubuLoraBridgeManager.onUsbPermissionResultOf(loraMgr);
                    loraMgr.scanAndAttachUsbLoraTransceiver();
                }
                break;
            case 4:
                GubuOfflineMeshService meshSvc = (GubuOfflineMeshService) this.target;
                // Each recognised action returns after its handler; unknown actions reach the
                // break with no effect.
                if (intent == null || !GubuOfflineMeshService.runningFlagOf(meshSvc).get()) return;
                String evtAction = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(evtAction)) {
                    GubuOfflineMeshService.setBleHardwareFilteredScan(meshSvc, true);
                    return;
                }
                if (Intent.ACTION_SCREEN_OFF.equals(evtAction)) {
                    GubuOfflineMeshService.setBleHardwareFilteredScan(meshSvc, false);
                    return;
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(evtAction)) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Both extras default to -1, so a missing level or scale, or a zero scale that
                    // would divide by zero, skips the update. Example: level 37 with scale 50
                    // gives 3700 / 50 = 74; the clamp turns level 0 into 1 and 120 of 100 into
                    // 100.
                    if (level >= 0 && scale > 0) {
                        int percent = (level * 100) / scale;
                        GubuOfflineMeshService.setBatteryPercent(meshSvc, Math.max(1, Math.min(100, percent)));
                        return;
                    }
                    return;
                }
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(evtAction)) {
                    int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Only the final on and off states start or stop the BLE driver; intermediate
                    // states change nothing, but the web view is still told of a status change.
                    if (btState == BluetoothAdapter.STATE_ON) {
                        GubuOfflineMeshService.runBleMeshDriver(meshSvc);
                    } else if (btState == BluetoothAdapter.STATE_OFF) {
                        GubuOfflineMeshService.shutdownBleMesh(meshSvc);
                    }
                    GubuOfflineMeshService.notifyWebViewMeshStatusChangedStatic(meshSvc);
                    return;
                }
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(evtAction)) {
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    // Enabling starts all three Wi-Fi drivers and disabling stops the same three;
                    // other states only notify the web view.
                    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        GubuOfflineMeshService.startWifiDirectDnsSdDriverStatic(meshSvc);
                        GubuOfflineMeshService.startWifiAwareNanDriverStatic(meshSvc);
                        GubuOfflineMeshService.triggerWifiLanMulticast(meshSvc);
                    } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                        GubuOfflineMeshService.stopWifiDirectDnsSdDriverOf(meshSvc);
                        GubuOfflineMeshService.stopWifiAwareNanDriverOf(meshSvc);
                        GubuOfflineMeshService.stopWifiLanMulticastDriverOf(meshSvc);
                    }
                    GubuOfflineMeshService.notifyWebViewMeshStatusChangedStatic(meshSvc);
                }
                break;
            default:
                ((WebSettings)this.target).getUserAgentString();
                break;
        }
    }
}
