/*
 * Packs one of six deferred calls into a single Runnable. The kind field picks which static call
 * run makes, and the four fields carry that call's arguments. Kind 2 is the only branch with its
 * own logic: it marks a warm BLE session ready once and then runs the service's follow-up steps.
 * All fields are final, so an instance can be posted to a handler or executor and run later
 * unchanged.
 */
package app.mesh;

import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.plugin.SystemBars;
import com.syravia.sovereign.GubuLoraBridgeManager;
import com.syravia.sovereign.GubuOfflineMeshService;
import com.syravia.sovereign.MainActivity;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; any value other than 0 to 4 falls through to the last branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Bridge.a((Bridge)first, (PluginHandle)second, (String)third, (PluginCall)fourth);
                return;
            case 1:
                GubuLoraBridgeManager.runUsbBridgeLoop((GubuLoraBridgeManager)first, (UsbDeviceConnection)second, (UsbEndpoint)third, (UsbEndpoint)fourth);
                return;
            case 2:
                MeshServiceHandle handle = (MeshServiceHandle) first;
                WarmBleSession session = (WarmBleSession) second;
                BluetoothGatt gatt = (BluetoothGatt) fourth;
                String address = (String) third;
                // Acts only on an open session that is not yet ready, so a second run for the same
                // session finds ready set and does nothing. The ready flag and timestamp are set
                // before the follow-up calls, so those calls already see the session as ready.
                if (!session.closed && !session.ready) {
                    session.ready = true;
                    session.readyAtMs = System.currentTimeMillis();
                    GubuOfflineMeshService.requestAdaptivePhyForSessionFor(handle.service, session, gatt);
                    GubuOfflineMeshService.markBlePeerTunnelVerifiedByAddressStatic(handle.service, address);
                    GubuOfflineMeshService.notifyWebViewMeshStatusChangedStatic(handle.service);
                    GubuOfflineMeshService.flushSingleWarmBleSessionStatic(handle.service, session);
                }
                return;
            case 3:
                MainActivity.captureIncomingShareIntent((MainActivity)first, (Uri)second, (String)third, (String)fourth);
                return;
            case 4:
                // The two strings are read back as third and then second, matching the argument
                // order of the (first, third, second, fourth, kind) constructor.
                MainActivity.forwardOtaSyncApply((MainActivity)first, (String)third, (String)second, (SharedPreferences)fourth);
                return;
            default:
                SystemBars.e((SystemBars)first, (String)third, (String)second, (PluginCall)fourth);
        }
    }

    /**
     * Kind 2 constructor: the address lands in third and the gatt in fourth, which is exactly
     * where run reads them.
     */
    public TaskRunnable(MeshServiceHandle handle, WarmBleSession session, BluetoothGatt gatt, String address) {
        this.kind = 2;
        this.first = handle;
        this.second = session;
        this.fourth = gatt;
        this.third = address;
    }

    /**
     * Because this constructor takes the strings in (third, second) order, the kind 4 and default
     * calls receive them in the same order they were passed here.
     */
    public TaskRunnable(Object first, String third, String second, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.third = third;
        this.second = second;
        this.fourth = fourth;
    }

    public TaskRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
