/*
 * Exposes two methods to WebView JavaScript through @JavascriptInterface, each returning a JSON
 * string. The first reports USB host, BLE and enabled NFC support, and lists attached USB devices
 * with vendor ID 0x2C97 or 0x1209. The second sends one hex-encoded APDU to the first attached
 * 0x2C97 device in 64-byte HID frames. It returns the hex of one 64-byte frame read back.
 * Failures come back as {"ok":false,"error":...} instead of being thrown.
 */
package com.syravia.sovereign;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GubuHardwareWalletPlugin {
    /**
     * Application context, so the plugin never keeps an Activity alive.
     */
    public final Context appContext;

    public GubuHardwareWalletPlugin(Context context) {
        appContext = context.getApplicationContext();
    }

    @JavascriptInterface
    public String getHardwareCapabilitiesJson() {
        JSONObject obj = new JSONObject();
        try {
            PackageManager pm = appContext.getPackageManager();
            boolean usbSupported = pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
            boolean bleSupported = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            // True only when an adapter exists and is switched on, so a device with NFC turned off
            // reports false.
            boolean nfcSupported = false;
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(appContext);
            if (adapter != null && adapter.isEnabled()) {
                nfcSupported = true;
            }
            JSONArray connectedUsbDevices = new JSONArray();
            if (usbSupported) {
                UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    if (deviceList != null) {
                        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                            UsbDevice device = entry.getValue();
                            if (device != null) {
                                // Only these two vendor IDs are listed, as the brand label plus
                                // the product ID in lowercase hex without padding; product 0x1
                                // gives "PID:0x1".
                                if (device.getVendorId() == 0x2C97 || device.getVendorId() == 0x1209) {
                                    String brand = device.getVendorId() == 0x2C97 ? "Ledger" : "Trezor";
                                    connectedUsbDevices.put(brand + " (PID:0x" + Integer.toHexString(device.getProductId()) + ")");
                                }
                            }
                        }
                    }
                }
            }
            obj.put("usbOtgSupported", usbSupported);
            obj.put("bleSupported", bleSupported);
            obj.put("nfcSupported", nfcSupported);
            obj.put("ledgerBleServiceUuid", "13d63400-2c97-0004-0000-4c6564676572");
            obj.put("connectedLedgerUsbDevices", connectedUsbDevices);
        } catch (Throwable ignored) {}
        return obj.toString();
    }

    @JavascriptInterface
    public String exchangeLedgerUsbApduHex(String apduHex) {
        try {
            // Needs at least 10 hex characters (5 bytes) and an even count, so every byte has two
            // digits.
            if (apduHex == null || apduHex.length() < 10 || (apduHex.length() % 2 != 0)) {
                return "{\"ok\":false,\"error\":\"INVALID_APDU_HEX\"}";
            }
            UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                return "{\"ok\":false,\"error\":\"USB_MANAGER_UNAVAILABLE\"}";
            }
            UsbDevice ledgerDevice = null;
            // Takes the first matching device in the map's iteration order.
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (d != null && d.getVendorId() == 0x2C97) {
                    ledgerDevice = d;
                    break;
                }
            }
            if (ledgerDevice == null) {
                return "{\"ok\":false,\"error\":\"LEDGER_USB_NOT_CONNECTED\"}";
            }
            if (!usbManager.hasPermission(ledgerDevice)) {
                return "{\"ok\":false,\"error\":\"LEDGER_USB_PERMISSION_REQUIRED\"}";
            }
            // Interface 0 is assumed to carry the HID endpoints.
            UsbInterface iface = ledgerDevice.getInterface(0);
            UsbEndpoint epOut = null;
            UsbEndpoint epIn = null;
            // Keeps the first OUT and the first IN endpoint found.
            for (int i = 0; i < iface.getEndpointCount(); i++) {
                UsbEndpoint ep = iface.getEndpoint(i);
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT && epOut == null) {
                    epOut = ep;
                } else if (ep.getDirection() == UsbConstants.USB_DIR_IN && epIn == null) {
                    epIn = ep;
                }
            }
            if (epOut == null || epIn == null) {
                return "{\"ok\":false,\"error\":\"LEDGER_HID_ENDPOINTS_NOT_FOUND\"}";
            }
            // Two hex digits make one byte: "e0" becomes 0xE0.
            byte[] rawApdu = new byte[apduHex.length() / 2];
            for (int i = 0; i < apduHex.length(); i += 2) {
                rawApdu[i / 2] = (byte) ((Character.digit(apduHex.charAt(i), 16) << 4) + Character.digit(apduHex.charAt(i + 1), 16));
            }
            // First HID packet: channel 0x0101, tag 0x05, sequence 0, big-endian APDU length, then APDU bytes
            byte[] packetToSend = new byte[64];
            packetToSend[0] = 0x01;
            packetToSend[1] = 0x01;
            packetToSend[2] = 0x05;
            packetToSend[3] = 0x00;
            packetToSend[4] = 0x00;
            // Length is big-endian: a 5-byte APDU gives bytes 5 and 6 the values 0x00 and 0x05.
            packetToSend[5] = (byte) ((rawApdu.length >> 8) & 0xFF);
            packetToSend[6] = (byte) (rawApdu.length & 0xFF);
            // At most 57 APDU bytes fit after the 7-byte header; unused frame bytes stay zero. The
            // rest follow in continuation frames.
            int chunkLen = Math.min(rawApdu.length, 64 - 7);
            System.arraycopy(rawApdu, 0, packetToSend, 7, chunkLen);
            UsbDeviceConnection connection = usbManager.openDevice(ledgerDevice);
            if (connection == null) {
                return "{\"ok\":false,\"error\":\"USB_OPEN_FAILED\"}";
            }
            try {
                // Passing true asks Android to detach a kernel driver that holds the interface.
                connection.claimInterface(iface, true);
                // Write timeout is 5000 ms; a negative result means the transfer failed.
                int written = connection.bulkTransfer(epOut, packetToSend, packetToSend.length, 5000);
                // Each continuation frame has the same channel and tag, the next big-endian
                // sequence number and up to 59 further APDU bytes.
                for (int offset = chunkLen, seq = 1; written >= 0 && offset < rawApdu.length; offset += 64 - 5, seq++) {
                    byte[] nextPacket = new byte[64];
                    System.arraycopy(packetToSend, 0, nextPacket, 0, 3);
                    nextPacket[3] = (byte) ((seq >> 8) & 0xFF);
                    nextPacket[4] = (byte) (seq & 0xFF);
                    System.arraycopy(rawApdu, offset, nextPacket, 5, Math.min(rawApdu.length - offset, 64 - 5));
                    written = connection.bulkTransfer(epOut, nextPacket, nextPacket.length, 5000);
                }
                if (written < 0) {
                    return "{\"ok\":false,\"error\":\"USB_WRITE_FAILED\"}";
                }
                byte[] responseBuffer = new byte[64];
                // Waits up to 15000 ms for a single 64-byte frame, which is returned raw with its
                // HID header still attached.
                int read = connection.bulkTransfer(epIn, responseBuffer, responseBuffer.length, 15000);
                if (read < 0) {
                    return "{\"ok\":false,\"error\":\"USB_READ_TIMEOUT\"}";
                }
                StringBuilder hexResBuilder = new StringBuilder(read * 2);
                for (int i = 0; i < read; i++) {
                    // Masking with 0xFF prints negative bytes as two unsigned hex digits.
                    hexResBuilder.append(String.format("%02x", responseBuffer[i] & 0xFF));
                }
                return "{\"ok\":true,\"responseHex\":\"" + hexResBuilder.toString() + "\"}";
            } finally {
                // Runs on every return path from the try, including the early error returns.
                try { connection.releaseInterface(iface); } catch (Throwable ignored) {}
                try { connection.close(); } catch (Throwable ignored) {}
            }
        } catch (Throwable e) {
            // Double quotes become single quotes, and the message is JSON-quoted so the JSON stays
            // valid; a null message becomes "null".
            return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage()).replace("\"", "'")) + "}";
        }
    }
}
