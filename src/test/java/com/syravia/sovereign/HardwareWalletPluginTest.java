/*
 * Tests the GubuHardwareWalletPlugin that MainActivity registers on its WebView, using fake
 * devices placed in Robolectric's UsbManager shadow. The tests cover three things: which attached
 * devices the capabilities JSON lists, how exchange splits an APDU into fixed-size frames written
 * to the OUT endpoint, and which error code exchange returns for bad hex, no device, or a device
 * without permission. startApp fetches the very plugin object that page script would call.
 */
package com.syravia.sovereign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HardwareWalletPluginTest {
    private GubuHardwareWalletPlugin plugin;
    private UsbManager usb;

    @Before
    public void startApp() {
        MainActivity activity = AppUnderTest.startMainActivity().get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // Fetches the registered interface object rather than building a new plugin.
        plugin = (GubuHardwareWalletPlugin) webView.getJavascriptInterface("GubuHardwareWalletPlugin");
        usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Builds one interface of class 3 with an OUT interrupt endpoint 0x02 and an IN interrupt
     * endpoint 0x01, each with a 64-byte packet size. Only the path, vendor id and product id
     * change between devices.
     */
    private static UsbDevice device(String name, int vendorId, int productId) {
        UsbInterface iface = new UsbInterface(0, 0, "hid", 3, 0, 0);
        iface.setEndpoints(new UsbEndpoint[] {
            new UsbEndpoint(0x02 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
            new UsbEndpoint(0x01 | UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
        config.setInterfaces(new UsbInterface[] {iface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[] {config}, "s", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    @Test
    public void capabilitiesListOnlyWalletVendors() throws Exception {
        // Without this feature flag, usbOtgSupported would not be expected to read true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x2C97, 0x1011), true);
        // Only the first device has permission, yet the test expects the Trezor-labelled one to be
        // listed too. Listing therefore goes by vendor id and does not need permission.
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1209, 0x53c1), false);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x046d, 0xc52b), false);

        JSONObject caps = new JSONObject(plugin.getHardwareCapabilitiesJson());
        assertTrue(caps.getBoolean("usbOtgSupported"));
        String listed = caps.getJSONArray("connectedLedgerUsbDevices").toString();
        assertTrue(listed, listed.contains("Ledger (PID:0x1011)") && listed.contains("Trezor (PID:0x53c1)"));
        // Of the three devices, the one with vendor 0x046d is left out.
        assertEquals(2, caps.getJSONArray("connectedLedgerUsbDevices").length());
    }

    /** Keeps each frame that the plugin writes to the device. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbDeviceConnection extends ShadowUsbDeviceConnection {
        /**
         * A static list that lives across tests, so the exchange test clears it before the
         * exchange it measures.
         */
        static final List<byte[]> framesWritten = new ArrayList<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Copies only the first length bytes and records OUT transfers only. The super call
            // keeps the shadow's normal transfer result.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) framesWritten.add(Arrays.copyOf(buffer, length));
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
    }

    @Test
    @Config(shadows = RecordingUsbDeviceConnection.class)
    public void exchangeWritesFramesAndReturnsTheFrameReadBack() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x2C97, 0x1011), true);
        JSONObject res = new JSONObject(plugin.exchangeLedgerUsbApduHex("e001000000"));
        assertTrue(res.toString(), res.getBoolean("ok"));
        // 128 hex digits are one 64-byte frame read back from the IN side.
        assertEquals(128, res.getString("responseHex").length());

        // A 100-byte APDU: 57 bytes in the first frame, the other 43 in a second one.
        byte[] apdu = new byte[100];
        // Byte i holds the value i, and its hex goes into the string, so each payload position can
        // be checked.
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < apdu.length; i++) {
            apdu[i] = (byte) i;
            hex.append(String.format("%02x", i));
        }
        // Drops the frames of the first exchange.
        RecordingUsbDeviceConnection.framesWritten.clear();
        assertTrue(new JSONObject(plugin.exchangeLedgerUsbApduHex(hex.toString())).getBoolean("ok"));
        List<byte[]> frames = RecordingUsbDeviceConnection.framesWritten;
        assertEquals(2, frames.size());
        // Bytes 5 and 6 of the first frame hold the APDU length, big-endian: 0x00 and 0x64 give
        // 100. The first frame's payload therefore starts at byte 7, and 64 − 7 = 57 bytes fit.
        assertEquals(100, ((frames.get(0)[5] & 0xFF) << 8) | (frames.get(0)[6] & 0xFF));
        // The second frame carries only a 5-byte header, so its payload starts at byte 5.
        assertEquals("[1, 1, 5, 0, 1]", Arrays.toString(Arrays.copyOf(frames.get(1), 5)));
        // Bytes 5 to 47 of frame two must equal APDU bytes 57 to 99, which is 43 bytes.
        assertEquals(Arrays.toString(Arrays.copyOfRange(apdu, 57, 100)), Arrays.toString(Arrays.copyOfRange(frames.get(1), 5, 48)));
    }

    @Test
    public void exchangeErrors() throws Exception {
        // Both strings have an odd number of hex digits, 5 and 9. They fail as bad hex even with
        // no device attached, so the hex check comes before the device lookup.
        assertEquals("INVALID_APDU_HEX", new JSONObject(plugin.exchangeLedgerUsbApduHex("e0010")).getString("error"));
        assertEquals("INVALID_APDU_HEX", new JSONObject(plugin.exchangeLedgerUsbApduHex("e00100000")).getString("error"));
        assertEquals("LEDGER_USB_NOT_CONNECTED", new JSONObject(plugin.exchangeLedgerUsbApduHex("e001000000")).getString("error"));
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x2C97, 0x1011), false);
        // A device that is attached but has no permission gives its own code, distinct from no
        // device at all.
        assertEquals("LEDGER_USB_PERMISSION_REQUIRED", new JSONObject(plugin.exchangeLedgerUsbApduHex("e001000000")).getString("error"));
    }
}
