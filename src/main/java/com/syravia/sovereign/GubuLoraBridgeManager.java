package com.syravia.sovereign;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import app.mesh.BleGattCallback;
import app.mesh.LoraEventListener;
import app.mesh.MeshAuxiliary;
import app.mesh.ProxyTarget;
import app.mesh.ReceiverDispatcher;

/**
 * =========================================================================
 *  GubuLoraBridgeManager.java
 *  LORA BRIDGE MANAGER — USB-OTG serial transceivers
 *  + BLE NUS (Nordic UART Service) client.
 * =========================================================================
 *
 *  USB transceivers are driven through the Android `UsbDeviceConnection`
 *  primitive: raw bytes are sent/received on bulk endpoints and framed
 *  with KISS TNC framing:
 *
 *      FEND(0xC0) CMD(0x00) [escaped payload] FEND(0xC0)
 *  Escape:  0xC0 → 0xDB 0xDC   and   0xDB → 0xDB 0xDD
 *
 *  USB bridge chips recognised by vendor ID:
 *    • Silicon Labs CP210x
 *    • QinHeng Electronics CH34x
 *    • FTDI
 *    • Espressif native USB
 *    • Nordic nRF52
 *    • Adafruit / RAK
 *    • Seeed SenseCAP
 *  Other devices are accepted when they expose a CDC interface.
 *
 *  THREADING:
 *    • `running` / `serialConnected` / `bleNusConnected` AtomicBooleans
 *      coordinate liveness across threads.
 *    • synchronized(this) wraps attach/detach transitions; USB I/O runs
 *      on a dedicated daemon thread (`GubuLoraKissWorker`).
 * =========================================================================
 */
public class GubuLoraBridgeManager {

    /* =====================================================================
       CONSTANTS
       ===================================================================== */
    /** USB vendor IDs of known USB-serial bridges. */
    private static final int VID_FTDI        = 0x0403; // FTDI UART bridge
    private static final int VID_ESPRESSIF_NATIVE = 0x303A; // Espressif native USB
    private static final int VID_NORDIC_NRF52 = 0x1915; // Nordic nRF52 USB-CDC
    private static final int VID_SILABS_CP210X = 0x10C4;// Silicon Labs CP210x UART bridge
    private static final int VID_QINHENG_CH34X = 0x1A86;// QinHeng CH340/CH341
    private static final int VID_ADAFRUIT_RAK  = 0x239A;// Adafruit / RAK
    private static final int VID_SEEED_SENSECAP = 0x2886;// Seeed SenseCAP

    /** Default UART baud rate. */
    private static final int DEFAULT_BAUD_RATE = 115200;

    /** KISS framing: FEND=0xC0, FESC=0xDB. */
    private static final byte KISS_FEND = (byte) 0xC0;
    private static final byte KISS_FESC = (byte) 0xDB;
    private static final byte KISS_TFEND = (byte) 0xDC;
    private static final byte KISS_TFESC = (byte) 0xDD;
    private static final byte KISS_CMD_DATA = 0x00;

    /** Largest frame accepted for transmission over a LoRa transceiver link. */
    public static final int MAX_LORA_PAYLOAD_BYTES = 216;

    public static final UUID NUS_SERVICE_UUID = UUID.fromString("");
    private static final UUID NUS_RX_WRITE_UUID  = UUID.fromString("");
    private static final UUID NUS_TX_NOTIFY_UUID = UUID.fromString("");
    private static final UUID CCCD_UUID = UUID.fromString("");

    private static final String ACTION_USB_LORA_PERMISSION = "com.syravia.sovereign.ACTION_USB_LORA_PERMISSION";

    /* =====================================================================
       INSTANCE STATE
       ===================================================================== */
    private final Context appContext;
    private final LoraEventListener listener;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean serialConnected = new AtomicBoolean(false);
    private final AtomicBoolean bleNusConnected = new AtomicBoolean(false);
    private final AtomicBoolean bleNusConnecting = new AtomicBoolean(false);

    /** TX queue of frames waiting for the USB worker thread. */
    private final LinkedBlockingQueue<byte[]> txQueue = new LinkedBlockingQueue<>(64);

    /** Sent / received frame counters. */
    private final AtomicLong txFramesCount = new AtomicLong(0);
    private final AtomicLong rxFramesCount = new AtomicLong(0);

    /** Set while a USB permission request is outstanding. */
    private volatile boolean usbPermissionPending = false;

    /** Label of the attached transceiver. */
    private volatile String connectedDeviceLabel = null;

    /** Current connection mode; "NONE" when nothing is attached. */
    private volatile String connectionMode = "NONE";

    /** Active USB device, its connection and the claimed data interface. */
    private volatile UsbDevice activeUsbDevice = null;
    private volatile UsbDeviceConnection activeConnection = null;
    private volatile UsbInterface activeDataInterface = null;

    /** Active BLE GATT connection and its NUS write characteristic. */
    private volatile BluetoothGatt activeBleLoraGatt = null;
    private volatile BluetoothGattCharacteristic activeBleNusWriteChar = null;

    /** Incoming BLE NUS bytes are accumulated here until a full KISS frame is seen. */
    private final ByteArrayOutputStream bleKissRxAccumulator = new ByteArrayOutputStream(256);
    private volatile boolean bleInEscape = false;
    private volatile boolean bleInsideFrame = false;

    /** USB read/write worker thread launched when a device is attached. */
    private volatile Thread ioWorkerThread = null;

    /** Receiver for USB attach / detach / permission broadcasts. */
    private BroadcastReceiver usbReceiver = null;

    /** Earliest time (ms) at which the next frame may be sent. */
    private volatile long nextAllowedTxAtMs = 0L;

    /* =====================================================================
       CONSTRUCTOR / LIFECYCLE
       ===================================================================== */

    public GubuLoraBridgeManager(Context ctx, LoraEventListener lsnr) {
        this.appContext = ctx.getApplicationContext();
        this.listener = lsnr;
    }

    /* =====================================================================
       UTILITY ACCESSORS
       ===================================================================== */

    public boolean isTransceiverConnected() {
        return serialConnected.get() || bleNusConnected.get();
    }

    public String getConnectedDeviceLabel() { return connectedDeviceLabel; }
    public String getConnectionMode()      { return connectionMode; }
    public long   getTxFramesCount()       { return txFramesCount.get(); }
    public long   getRxFramesCount()       { return rxFramesCount.get(); }

    public boolean isUsbOtgSupported() {
        try {
            return appContext.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        } catch (Throwable t) { return false; }
    }

    public boolean isHardwareHostSupported() {
        try {
            PackageManager pm = appContext.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
                    || pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Throwable t) { return false; }
    }

    public boolean isUsbPermissionPending() {
        return usbPermissionPending;
    }

    /**
     * Registers the USB receiver and attaches an already connected
     * LoRa USB device, if any.
     */
    public synchronized void start() {
        if (!running.compareAndSet(false, true)) return;
        registerUsbHotplugReceiver();
        scanAndAttachUsbLoraTransceiver();
    }

    /**
     * Unregisters the USB receiver and closes all USB / BLE connections.
     */
    public synchronized void stop() {
        if (!running.compareAndSet(true, false)) return;
        unregisterUsbHotplugReceiver();
        txQueue.clear();
        closeActiveUsbSerial();
        closeActiveBleLora();
    }

    /* =====================================================================
       USB SCANNER
       ===================================================================== */

    /**
     * Scans the attached USB devices for a LoRa serial transceiver.
     * Requests permission for the first candidate lacking it, otherwise
     * attaches the first candidate that can be opened. */
    public synchronized void scanAndAttachUsbLoraTransceiver() {
        if (!running.get() || serialConnected.get()) return;
        try {
            UsbManager mgr = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
            if (mgr == null) return;
            HashMap<String, UsbDevice> deviceList = mgr.getDeviceList();
            if (deviceList == null || deviceList.isEmpty()) {
                usbPermissionPending = false;
                return;
            }
            for (UsbDevice usbDev : deviceList.values()) {
                if (usbDev == null) continue;
                if (!isCandidateLoraSerialDevice(usbDev)) continue;

                // No permission yet: request it and stop scanning.
                if (!mgr.hasPermission(usbDev)) {
                    usbPermissionPending = true;
                    int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT;
                    Intent permission = new Intent(ACTION_USB_LORA_PERMISSION);
                    permission.setPackage(appContext.getPackageName());
                    PendingIntent pi = PendingIntent.getBroadcast(appContext, 9912, permission, pendingFlags);
                    mgr.requestPermission(usbDev, pi);
                    if (listener != null) {
                        GubuOfflineMeshService.notifyWebViewMeshStatusChangedStatic(
                                (GubuOfflineMeshService) ((ProxyTarget) listener).service);
                    }
                    return;
                }

                usbPermissionPending = false;
                if (openAndConfigureLoraUsbDevice(mgr, usbDev)) return;
            }
        } catch (Throwable t) { /* scan errors are ignored */ }
    }

    private boolean isCandidateLoraSerialDevice(UsbDevice usbDev) {
        int vid = usbDev.getVendorId();
        // These vendors are never treated as LoRa transceivers.
        if (vid == 11415 || vid == 4617) return false;
        // Known USB-serial bridge vendors.
        if (vid == VID_ESPRESSIF_NATIVE || vid == VID_NORDIC_NRF52) return true;
        if (vid == VID_SILABS_CP210X || vid == VID_QINHENG_CH34X) return true;
        if (vid == VID_FTDI) return true;
        if (vid == VID_ADAFRUIT_RAK || vid == VID_SEEED_SENSECAP) return true;
        // Otherwise accept any device with a CDC communication / data interface.
        for (int idx = 0; idx < usbDev.getInterfaceCount(); idx++) {
            UsbInterface iface = usbDev.getInterface(idx);
            int cls = iface.getInterfaceClass();
            if (cls == UsbConstants.USB_CLASS_CDC_DATA
                    || cls == UsbConstants.USB_CLASS_COMM) {
                return true;
            }
        }
        return false;
    }

    private boolean openAndConfigureLoraUsbDevice(UsbManager mgr, UsbDevice usbDev) {
        // Claim the first interface that exposes bulk IN and OUT endpoints.
        UsbInterface dataIfa = null;
        UsbEndpoint bulkIn = null, bulkOut = null;
        for (int idx = 0; idx < usbDev.getInterfaceCount(); idx++) {
            UsbInterface ifrCand = usbDev.getInterface(idx);
            UsbEndpoint inEp = null, outEp = null;
            for (int epIdx = 0; epIdx < ifrCand.getEndpointCount(); epIdx++) {
                UsbEndpoint epCand = ifrCand.getEndpoint(epIdx);
                if (epCand.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (epCand.getDirection() == UsbConstants.USB_DIR_IN && inEp == null) inEp = epCand;
                else if (epCand.getDirection() == UsbConstants.USB_DIR_OUT && outEp == null) outEp = epCand;
            }
            if (inEp != null && outEp != null) {
                dataIfa = ifrCand;
                bulkIn = inEp;
                bulkOut = outEp;
                break;
            }
        }
        if (dataIfa == null || bulkIn == null || bulkOut == null) return false;

        UsbDeviceConnection conn = mgr.openDevice(usbDev);
        if (conn == null) return false;
        if (!conn.claimInterface(dataIfa, true)) {
            conn.close();
            return false;
        }
        configureUartChipBaudrate(conn, usbDev.getVendorId());
        activeUsbDevice = usbDev;
        activeConnection = conn;
        activeDataInterface = dataIfa;
        connectedDeviceLabel = resolveChipFamilyName(usbDev.getVendorId()) + ""
                + Integer.toHexString(usbDev.getProductId()) + ")";
        connectionMode = "";
        serialConnected.set(true);

        // Push the new connection state to the service.
        if (listener != null) {
            GubuOfflineMeshService.notifyWebViewMeshStatusChangedStatic(
                    (GubuOfflineMeshService) ((ProxyTarget) listener).service);
        }
        // Launch the KISS serial I/O worker.
        final UsbEndpoint readEp = bulkIn;
        final UsbEndpoint writeEp = bulkOut;
        ioWorkerThread = new Thread(() -> runKissSerialIoLoop(conn, readEp, writeEp),
                "GubuLoraKissWorker");
        ioWorkerThread.setDaemon(true);
        ioWorkerThread.start();
        return true;
    }

    private String resolveChipFamilyName(int vid) {
        if (vid == VID_SILABS_CP210X) return "";
        if (vid == VID_QINHENG_CH34X) return "";
        if (vid == VID_FTDI)          return "";
        if (vid == VID_ESPRESSIF_NATIVE) return "";
        if (vid == VID_NORDIC_NRF52)       return "nRF52/Meshtastic";
        return "";
    }

    /**
     * Configures the USB-serial bridge chip (CP210x, CH34x, FTDI or CDC-ACM).
     * Control transfer errors are ignored. */
    private void configureUartChipBaudrate(UsbDeviceConnection conn, int vid) {
        try {
            if (vid == VID_SILABS_CP210X) {
                // IFC_ENABLE, SET_BAUDRATE (0x1E), SET_LINE_CTL (8 data bits).
                conn.controlTransfer(0x41, 0x00, 0x0001, 0, null, 0, 1000);
                byte[] baudBytes = new byte[] {};
                conn.controlTransfer(0x41, 0x1E, 0x0000, 0, baudBytes, 4, 1000);
                conn.controlTransfer(0x41, 0x03, 0x0800, 0, null, 0, 1000);
            } else if (vid == VID_QINHENG_CH34X) {
                // CH34x vendor init and register writes.
                conn.controlTransfer(0x40, 0xA1, 0xC29C, 0xB2B9, null, 0, 1000);
                conn.controlTransfer(0x40, 0x9A, 0x1312, 0xCC03, null, 0, 1000);
                conn.controlTransfer(0x40, 0x9A, 0x2518, 0x00C3, null, 0, 1000);
            } else if (vid == VID_FTDI) {
                // FTDI reset, baud rate divisor, data format.
                conn.controlTransfer(0x40, 0x00, 0x0000, 0, null, 0, 1000);
                conn.controlTransfer(0x40, 0x03, 0x001A, 0, null, 0, 1000);
                conn.controlTransfer(0x40, 0x04, 0x0008, 0, null, 0, 1000);
            } else {
                // CDC-ACM SET_LINE_CODING, then SET_CONTROL_LINE_STATE.
                byte[] coding = new byte[] {};
                conn.controlTransfer(0x21, 0x20, 0x0000, 0x0000, coding, 7, 1000);
                conn.controlTransfer(0x21, 0x22, 0x0003, 0x0000, null, 0, 1000); // DTR+RTS
            }
        } catch (Throwable ignored) { /* never break the attach flow */ }
    }

    /* =====================================================================
       KISS SERIAL IO WORKER — runs on dedicated thread.
       ===================================================================== */

    /**
     * USB worker loop.
     * - TX (bulk out): sends the next queued frame once `nextAllowedTxAtMs` has passed.
     * - RX (bulk in): accumulates bytes until a FEND boundary and hands
     *   each complete data frame to the service.
     * - Ends when stopped, disconnected or on an I/O error, then closes the connection. */
    private void runKissSerialIoLoop(UsbDeviceConnection conn,
                                     UsbEndpoint inEp, UsbEndpoint outEp) {
        final int shortTimeout = 80;
        final int longTimeout  = 1500;
        final byte[] rxChunkBuf = new byte[512];
        final ByteArrayOutputStream chunk = new ByteArrayOutputStream(256);
        try {
            // RX KISS TNC state machine parameters.
            boolean inEscape = false;
            boolean insideFrame = false;
            while (running.get() && serialConnected.get()) {

                // TX: send the next queued frame once the spacing delay has passed.
                if (System.currentTimeMillis() >= nextAllowedTxAtMs) {
                    byte[] txPayload = null;
                    txPayload = txQueue.poll(15L, TimeUnit.MILLISECONDS);
                    if (txPayload != null) {
                        byte[] kissFrame = encodeKissFrame(txPayload);
                        int written = conn.bulkTransfer(outEp, kissFrame, kissFrame.length, longTimeout);
                        if (written >= 0) {
                            txFramesCount.incrementAndGet();
                            // Spacing grows with the payload size, plus random jitter.
                            long spacing = txPayload.length * 4L + 280L + (long)(Math.random() * 120.0);
                            nextAllowedTxAtMs = System.currentTimeMillis() + spacing;
                        } else {
                            break; // Write failed: stop the worker.
                        }
                        Arrays.fill(txPayload, (byte) 0);
                    }
                }

                // RX: read a chunk and feed it through the KISS decoder.
                int bytesRead = conn.bulkTransfer(inEp, rxChunkBuf, rxChunkBuf.length, shortTimeout);
                if (bytesRead > 0) {
                    for (int ti = 0; ti < bytesRead; ti++) {
                        byte b = rxChunkBuf[ti];
                        if (b == KISS_FEND) {
                            // Start or end of a frame.
                            if (insideFrame && chunk.size() > 1) {
                                byte[] accumulated = chunk.toByteArray();
                                byte cmdByte = (byte) (accumulated[0] & 0x0F);
                                if (cmdByte == KISS_CMD_DATA && accumulated.length > 16) {
                                    byte[] payload = Arrays.copyOfRange(accumulated, 1, accumulated.length);
                                    rxFramesCount.incrementAndGet();
                                    if (listener != null) {
                                        GubuOfflineMeshService.onNativeAirFrameInterceptedStatic(
                                                (GubuOfflineMeshService) ((ProxyTarget) listener).service,
                                                payload, "LORA_SERIAL", -95);
                                    }
                                }
                                Arrays.fill(accumulated, (byte) 0);
                            }
                            chunk.reset();
                            insideFrame = true;
                            inEscape = false;
                        } else if (insideFrame) {
                            if (b == KISS_FESC) { inEscape = true; continue; }
                            if (inEscape) {
                                if (b == KISS_TFEND) chunk.write(KISS_FEND);
                                else if (b == KISS_TFESC) chunk.write(KISS_FESC);
                                else chunk.write(b);
                                inEscape = false;
                            } else {
                                if (chunk.size() > 232) { chunk.reset(); insideFrame = false; continue; }
                                chunk.write(b);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) { // The worker ends on any error.
        }
        Arrays.fill(rxChunkBuf, (byte) 0);
        closeActiveUsbSerial();
    }

    /**
     * Wraps a payload in a KISS data frame, escaping FEND and FESC bytes. */
    public static byte[] encodeKissFrame(byte[] payload) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(payload.length + 12);
        buf.write(KISS_FEND);
        buf.write(KISS_CMD_DATA);
        for (byte b : payload) {
            if (b == KISS_FEND) { buf.write(KISS_FESC); buf.write(KISS_TFEND); }
            else if (b == KISS_FESC) { buf.write(KISS_FESC); buf.write(KISS_TFESC); }
            else buf.write(b);
        }
        buf.write(KISS_FEND);
        return buf.toByteArray();
    }

    private synchronized void closeActiveUsbSerial() {
        boolean wasConnected = serialConnected.getAndSet(false);
        activeUsbDevice = null;
        if (activeConnection != null) {
            try {
                if (activeDataInterface != null) activeConnection.releaseInterface(activeDataInterface);
            } catch (Throwable ignored) {}
            try { activeConnection.close(); } catch (Throwable ignored) {}
            activeConnection = null;
            activeDataInterface = null;
        }
        if (!bleNusConnected.get()) {
            connectedDeviceLabel = null;
            connectionMode = "NONE";
        }
        if (wasConnected && listener != null) {
            GubuOfflineMeshService.notifyWebViewMeshStatusChangedStatic(
                    (GubuOfflineMeshService) ((ProxyTarget) listener).service);
        }
    }

    /* =====================================================================
       USB HOTPLUG RECEIVER
       ===================================================================== */

    private void registerUsbHotplugReceiver() {
        if (usbReceiver != null) return;
        try {
            usbReceiver = new ReceiverDispatcher(3, this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_LORA_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                MeshAuxiliary.registerReceiverCompat(appContext, usbReceiver, filter);
            } else {
                appContext.registerReceiver(usbReceiver, filter);
            }
        } catch (Throwable t) {
            usbReceiver = null;
        }
    }

    private void unregisterUsbHotplugReceiver() {
        if (usbReceiver != null) {
            try { appContext.unregisterReceiver(usbReceiver); } catch (Throwable ignored) {}
            usbReceiver = null;
        }
    }

    /* =====================================================================
       PUBLIC COMMANDS
       ===================================================================== */

    /**
     * Sends a frame of 16 to MAX_LORA_PAYLOAD_BYTES bytes to the connected
     * transceiver: queued for the USB worker, or written directly over BLE.
     * Returns true if the frame was accepted. */
    public boolean broadcastFrame(byte[] payloadBytes) {
        if (!running.get() || !isTransceiverConnected()) return false;
        if (payloadBytes == null || payloadBytes.length < 16) return false;
        if (payloadBytes.length > MAX_LORA_PAYLOAD_BYTES) return false;
        if (serialConnected.get()) {
            boolean q = txQueue.offer(java.util.Arrays.copyOf(payloadBytes, payloadBytes.length));
            return q;
        } else if (bleNusConnected.get()) {
            return sendOverBleNusKiss(payloadBytes);
        }
        return false;
    }

    /* =====================================================================
       BLE CLIENT — UART OVER BLE (NUS)
       ===================================================================== */

    private boolean sendOverBleNusKiss(byte[] payloadBytes) {
        BluetoothGatt gatt = activeBleLoraGatt;
        BluetoothGattCharacteristic rx = activeBleNusWriteChar;
        if (gatt == null || rx == null) return false;

        long now = System.currentTimeMillis();
        if (now < nextAllowedTxAtMs) return false;

        try {
            byte[] kiss = encodeKissFrame(payloadBytes);
            rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            rx.setValue(kiss);
            boolean written = gatt.writeCharacteristic(rx);
            if (written) {
                txFramesCount.incrementAndGet();
                nextAllowedTxAtMs = now + 260L + payloadBytes.length * 4L;
            }
            return written;
        } catch (Throwable t) {
            return false;
        }
    }

    private synchronized void closeActiveBleLora() {
        boolean wasConnected = bleNusConnected.getAndSet(false);
        bleNusConnecting.set(false);
        activeBleNusWriteChar = null;
        if (activeBleLoraGatt != null) {
            try { activeBleLoraGatt.disconnect(); } catch (Throwable ignored) {}
            try { activeBleLoraGatt.close(); } catch (Throwable ignored) {}
            activeBleLoraGatt = null;
        }
        if (!serialConnected.get()) {
            connectedDeviceLabel = null;
            connectionMode = "NONE";
        }
        if (wasConnected && listener != null) {
            GubuOfflineMeshService.notifyWebViewMeshStatusChangedStatic(
                    (GubuOfflineMeshService) ((ProxyTarget) listener).service);
        }
    }

    /**
     * Starts a BLE GATT connection to a NUS transceiver when nothing is
     * connected or connecting and the connect permission is granted. */
    public void tryAttachWirelessBleLoraDevice(BluetoothDevice device, String deviceName) {
        if (!running.get() || isTransceiverConnected() || bleNusConnecting.get() || device == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(appContext,
                        "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) return;
        if (!bleNusConnecting.compareAndSet(false, true)) return;
        try {
            String label = deviceName != null && !deviceName.isEmpty() ? deviceName.concat("") : "";
            BleGattCallback callback = new BleGattCallback(this, label);
            device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE);
        } catch (Throwable t) {
            bleNusConnecting.set(false);
        }
    }

    /**
     * Feeds BLE NUS bytes through the KISS decoder and hands each complete
     * data frame to the service. */
    private synchronized void ingestBleKissBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return;
        for (byte b : bytes) {
            if (b == KISS_FEND) {
                if (bleInsideFrame && bleKissRxAccumulator.size() > 1) {
                    byte[] acc = bleKissRxAccumulator.toByteArray();
                    byte cmd = (byte) (acc[0] & 0x0F);
                    if (cmd == KISS_CMD_DATA && acc.length > 16) {
                        byte[] payload = Arrays.copyOfRange(acc, 1, acc.length);
                        rxFramesCount.incrementAndGet();
                        if (listener != null) {
                            GubuOfflineMeshService.onNativeAirFrameInterceptedStatic(
                                    (GubuOfflineMeshService) ((ProxyTarget) listener).service,
                                    payload, "LORA_SERIAL", -95);
                        }
                    }
                    Arrays.fill(acc, (byte) 0);
                }
                bleKissRxAccumulator.reset();
                bleInsideFrame = true;
                bleInEscape = false;
            } else if (bleInsideFrame) {
                if (b == KISS_FESC) { bleInEscape = true; continue; }
                if (bleInEscape) {
                    if (b == KISS_TFEND) bleKissRxAccumulator.write(KISS_FEND);
                    else if (b == KISS_TFESC) bleKissRxAccumulator.write(KISS_FESC);
                    else bleKissRxAccumulator.write(b);
                    bleInEscape = false;
                } else {
                    if (bleKissRxAccumulator.size() > MAX_LORA_PAYLOAD_BYTES + 16) {
                        bleKissRxAccumulator.reset();
                        bleInsideFrame = false;
                        continue;
                    }
                    bleKissRxAccumulator.write(b);
                }
            }
        }
    }

    /**
     * Returns true if a BLE device name looks like a LoRa TNC. */
    public static boolean isLikelyWirelessBleLoraTnc(String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) return false;
        String lower = deviceName.trim().toLowerCase();
        return lower.startsWith("rnode")
                || lower.contains("kiss")
                || lower.startsWith("lora")
                || lower.startsWith("t-beam")
                || lower.startsWith("t-echo")
                || lower.startsWith("heltec")
                || lower.startsWith("")
                || lower.startsWith("ebyte");
    }
}
