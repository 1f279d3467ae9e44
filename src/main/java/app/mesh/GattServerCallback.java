/*
 * Serves the mesh's BLE GATT server side, keying all per-peer state by the device address string
 * in maps owned by the service. A connection pauses legacy advertising and schedules a follow-up;
 * a disconnect drops every per-address entry. Reads of the TX characteristic hand out a per-device
 * queue of slices sized from the peer's MTU, and pending ledger keys are committed once the last
 * slice is taken. RX writes arrive either directly or as prepared writes buffered until execute.
 * CCCD writes subscribe a device and drain its notify queue, while notification completions either
 * pump the next slice or roll back on failure.
 */
package app.mesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;

import com.syravia.sovereign.GubuOfflineMeshService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class GattServerCallback extends BluetoothGattServerCallback {
    public final GubuOfflineMeshService service;
    public GattServerCallback(GubuOfflineMeshService serviceRef) {
        this.service = serviceRef;
    }
    @Override public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Any other state, or a null device, is ignored.
        if (device != null && newState == BluetoothProfile.STATE_CONNECTED) {

            // Legacy advertising is turned off on both connect and disconnect; each path then
            // posts a different OfflineMeshRunnable variant (0 after 140 ms, 1 after 120 ms) to
            // the main handler.
            GubuOfflineMeshService.setLegacyRadarAdvActive(service, false);

            GubuOfflineMeshService.getMainHandler(service).postDelayed(new OfflineMeshRunnable(this, 0), 140L);
        } else if (device != null && newState == BluetoothProfile.STATE_DISCONNECTED) {
            String addr = device.getAddress();
            // Every per-address map is cleared, so a reconnect from the same address starts
            // without stale queues, MTU, slices, buffers or pending ledger keys.
            GubuOfflineMeshService.getGattServerSubscribedDevices(service).remove(addr);
            GubuOfflineMeshService.getGattServerNotifyQueues(service).remove(addr);
            GubuOfflineMeshService.getGattServerNotifyInFlight(service).remove(addr);
            GubuOfflineMeshService.getGattServerNotifyPendingEnvs(service).remove(addr);
            GubuOfflineMeshService.getGattServerPeerMtu(service).remove(addr);

            GubuOfflineMeshService.getGattPreparedWriteBuffers(service).remove(addr);
            GubuOfflineMeshService.getGattServerActiveReadSlice(service).remove(addr);
            GubuOfflineMeshService.getGattServerReadSlicesByDevice(service).remove(addr);
            GubuOfflineMeshService.getGattServerPendingLedgerKeys(service).remove(addr);
            // RX states are keyed as the address plus a colon plus a suffix, so they are removed
            // by prefix; removing through the iterator keeps the walk over the key set valid.
            Iterator<String> it = GubuOfflineMeshService.getGattServerRxStates(service).keySet().iterator();
            while (it.hasNext()) {
                String k = it.next();
                if (k.startsWith(addr + ":")) it.remove();
            }

            GubuOfflineMeshService.onBleAddressDisconnectedStatic(service, addr);

            GubuOfflineMeshService.setLegacyRadarAdvActive(service, false);
            GubuOfflineMeshService.getMainHandler(service).postDelayed(new OfflineMeshRunnable(this, 1), 120L);
        }
    }

    @Override public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        if (GubuOfflineMeshService.getGattServer(service) == null || device == null) return;
        try {
            // A read of any other characteristic gets a one-byte zero reply instead of an error.
            if (characteristic == null || !GubuOfflineMeshService.OHTA_GATT_TX_READ_UUID.equals(characteristic.getUuid())) {
                GubuOfflineMeshService.getGattServer(service).sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, new byte[]{(byte) 0});
                return;
            }
            String addr = device.getAddress();

            // An offset of 0 or less starts a new read and takes the next slice; a positive offset
            // is a long-read continuation of the slice already handed out.
            if (offset <= 0) {
                // An unknown MTU defaults to 23. The slice size is MTU minus 12, clamped to
                // 11..496: MTU 23 gives 11, MTU 185 gives 173, and MTU 517 gives 496.
                int mtu = (Integer) GubuOfflineMeshService.getGattServerPeerMtu(service).getOrDefault(addr, 23);
                int sliceSize = Math.max(11, Math.min(496, mtu - 12));
                List<byte[]> chunks = (List<byte[]>) GubuOfflineMeshService.getGattServerReadSlicesByDevice(service).computeIfAbsent(addr, new ReadSliceFactory(this, addr, sliceSize));
                byte[] sl; boolean done;
                // Locking the list makes taking a slice and testing for emptiness a single step.
                // An empty list yields one zero byte, and an emptied list is dropped from the
                // cache so the next read builds a fresh one.
                synchronized (chunks) {
                    sl = chunks.isEmpty() ? new byte[]{(byte) 0} : chunks.remove(0);
                    done = chunks.isEmpty();
                    if (done) GubuOfflineMeshService.getGattServerReadSlicesByDevice(service).remove(addr);
                }
                // The slice is remembered so that later reads at a positive offset can return its
                // tail.
                GubuOfflineMeshService.getGattServerActiveReadSlice(service).put(addr, sl);
                // A one-byte slice, such as the zero placeholder, is not counted as sent and does
                // not mark the tunnel verified.
                if (sl.length > 1) {

                    GubuOfflineMeshService.getBleTxCount(service).incrementAndGet();
                    GubuOfflineMeshService.markBlePeerTunnelVerifiedByAddressStatic(service, addr);
                }

                // Ledger keys waiting on this device are committed only once the final slice has
                // been taken, passing 600000 for keys starting with kb: and 60000 for all others.
                // For a cargo: key, the id after the 6-character prefix triggers the sent event
                // only if it is still in the direct outbox.
                if (done) {
                    List<String> pendingKeys = (List<String>) GubuOfflineMeshService.getGattServerPendingLedgerKeys(service).remove(addr);
                    if (pendingKeys != null)
                        for (String k : pendingKeys) {
                            GubuOfflineMeshService.commitLedgerKeyForPeerAndAddrStatic(service, addr, k, k.startsWith("kb:") ? 600000L : 60000L);
                            if (k.startsWith("cargo:")) {
                                String cid = k.substring(6);
                                if (GubuOfflineMeshService.getSenderDirectCargoOutbox().containsKey(cid))
                                    GubuOfflineMeshService.emitNativeTxSentOnceStatic(service, cid);
                            }
                        }
                }
                GubuOfflineMeshService.getGattServer(service).sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, sl);
            } else {
                // A continuation returns the slice from the offset onward; for example, a 40-byte
                // slice read at offset 22 returns its last 18 bytes. Past the end, or with no
                // slice stored, the reply is empty.
                byte[] sl = (byte[]) GubuOfflineMeshService.getGattServerActiveReadSlice(service).get(addr);
                if (sl == null || offset >= sl.length)
                    GubuOfflineMeshService.getGattServer(service).sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
                else
                    GubuOfflineMeshService.getGattServer(service).sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(sl, offset, sl.length));
            }
        } catch (Throwable ignored) {
            // Any failure still answers the request with the one-byte zero reply, so the peer is
            // not left waiting on an unanswered read.
            try {
                GubuOfflineMeshService.getGattServer(service).sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, new byte[]{(byte) 0});
            } catch (Throwable ignored2) {
            }
        }
    }

    @Override public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        if (GubuOfflineMeshService.getGattServer(service) == null || device == null) return;
        String addr = device.getAddress();
        // Only writes to the RX characteristic carry data; writes anywhere else are acknowledged
        // and ignored.
        boolean rx = characteristic != null && GubuOfflineMeshService.OHTA_GATT_RX_WRITE_UUID.equals(characteristic.getUuid());

        if (preparedWrite) {
            if (rx && value != null) {
                // Prepared writes accumulate per address. Offset 0 resets the buffer, and a chunk
                // that would push it past 65536 bytes is not written.
                ByteArrayOutputStream b = (ByteArrayOutputStream) GubuOfflineMeshService.getGattPreparedWriteBuffers(service).computeIfAbsent(addr, new ValueFactory(7));
                synchronized (b) {
                    if (offset == 0) b.reset();
                    if (b.size() + value.length <= 65536) b.write(value, 0, value.length);
                }
            }
            if (responseNeeded)
                try {
                    // The prepared-write response echoes the offset and value back, as the
                    // prepared-write procedure expects.
                    GubuOfflineMeshService.getGattServer(service).sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                } catch (Throwable ignored) {
                }
        } else {
            // For a direct write, the acknowledgement goes out before the chunk is handled, so
            // handling time never delays the response.
            if (responseNeeded)
                try {
                    GubuOfflineMeshService.getGattServer(service).sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                } catch (Throwable ignored) {
                }
            if (rx && value != null)
                GubuOfflineMeshService.handleIncomingGattChunkStatic(service, addr, value);
        }
    }

    @Override public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        if (GubuOfflineMeshService.getGattServer(service) == null || device == null) return;
        String addr = device.getAddress();
        // The buffer is removed whether the write is executed or cancelled, and the request is
        // answered before any contents are handled.
        ByteArrayOutputStream b = (ByteArrayOutputStream) GubuOfflineMeshService.getGattPreparedWriteBuffers(service).remove(addr);
        try {
            GubuOfflineMeshService.getGattServer(service).sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        } catch (Throwable ignored) {
        }
        if (!execute || b == null) return;
        byte[] out;
        synchronized (b) {
            out = b.toByteArray();
        }
        // An executed payload shorter than 8 bytes is discarded.
        if (out.length >= 8)
            GubuOfflineMeshService.handleIncomingGattChunkStatic(service, addr, out);
    }

    @Override public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        if (GubuOfflineMeshService.getGattServer(service) == null || device == null) return;
        try {
            // The CCCD read reports enabled or disabled based only on whether the address is
            // currently subscribed.
            byte[] v = GubuOfflineMeshService.getGattServerSubscribedDevices(service).containsKey(device.getAddress()) ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            GubuOfflineMeshService.getGattServer(service).sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, v);
        } catch (Throwable ignored) {
        }
    }

    @Override public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        if (GubuOfflineMeshService.getGattServer(service) == null || device == null) return;
        String addr = device.getAddress();
        boolean shouldReply = false;
        if (descriptor != null && GubuOfflineMeshService.OHTA_GATT_CCCD_UUID.equals(descriptor.getUuid()) && value != null && value.length >= 1) {

            // Bit 0 (notify) or bit 1 (indicate) subscribes the device, and a value with neither
            // bit unsubscribes it. Other descriptors leave the subscription unchanged.
            if ((value[0] & 0x01) != 0 || (value[0] & 0x02) != 0) {
                GubuOfflineMeshService.getGattServerSubscribedDevices(service).put(addr, device);
                GubuOfflineMeshService.markBlePeerTunnelVerifiedByAddressStatic(service, addr);
                shouldReply = true;
            } else GubuOfflineMeshService.getGattServerSubscribedDevices(service).remove(addr);
        }
        if (responseNeeded)
            try {
                GubuOfflineMeshService.getGattServer(service).sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            } catch (Throwable ignored) {
            }
        // The hello, the status update and the DelayedCccdTask posted 900 ms later all follow only
        // a fresh subscribe, and they run after the write response has been sent.
        if (shouldReply) {
            GubuOfflineMeshService.sendSingleHelloNotification(service, device);
            GubuOfflineMeshService.notifyWebViewMeshStatusChangedStatic(service);
            GubuOfflineMeshService.getMainHandler(service).postDelayed(new DelayedCccdTask(this, addr, device, 11), 900L);
        }
        // Any subscribed device, whether newly or already subscribed, has its queued notifications
        // drained after every descriptor write.
        if (GubuOfflineMeshService.getGattServerSubscribedDevices(service).containsKey(addr)) {
            GubuOfflineMeshService.drainGattServerNotifyQueueStatic(service, device);
        }
    }

    @Override public void onMtuChanged(BluetoothDevice device, int mtu) {
        // MTU values below 23 are ignored. A new MTU discards the active and queued slices, so the
        // next read rebuilds them at the new slice size.
        if (device != null && mtu >= 23) {
            String addr = device.getAddress();
            GubuOfflineMeshService.getGattServerPeerMtu(service).put(addr, mtu);
            GubuOfflineMeshService.getGattServerActiveReadSlice(service).remove(addr);
            GubuOfflineMeshService.getGattServerReadSlicesByDevice(service).remove(addr);
        }
    }

    @Override public void onNotificationSent(BluetoothDevice device, int status) {
        if (device == null) return;
        String addr = device.getAddress();
        // In-flight is cleared first so another slice can go out. On success the next queued slice
        // is pumped; on failure the whole queue is dropped and its pending envelopes are handed
        // back for rollback.
        GubuOfflineMeshService.getGattServerNotifyInFlight(service).remove(addr);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            GubuOfflineMeshService.getBleTxCount(service).incrementAndGet();
            GubuOfflineMeshService.pumpNextGattServerNotificationSliceStatic(service, device);
        } else {
            GubuOfflineMeshService.getGattServerNotifyQueues(service).remove(addr);
            GubuOfflineMeshService.rollbackFailedEnvelopesForAddressFor(service, addr, (List) GubuOfflineMeshService.getGattServerNotifyPendingEnvs(service).remove(addr));
        }
    }
}
