/*
 * Static helpers that apply single settings to BLE advertising-set builders, GATT PHY preferences
 * and Wi-Fi Aware publish and subscribe builders. The builder helpers return the builder they were
 * given, so calls can be chained.
 */
package app.mesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.AdvertisingSetParameters;
import android.net.wifi.aware.PublishConfig;
import android.net.wifi.aware.SubscribeConfig;

public abstract class BleConfigFactory {
    public static AdvertisingSetParameters.Builder setHighTxPower(AdvertisingSetParameters.Builder builder) {
        return builder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH);
    }

    /**
     * setPreferredPhy takes the transmit PHY mask, the receive PHY mask and the PHY options; each
     * helper here passes the same mask for both directions.
     */
    public static void preferLe1M(BluetoothGatt gatt) {
        gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
    }

    public static void preferLe1MOr2M(BluetoothGatt gatt) {
        int mask = BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK;
        gatt.setPreferredPhy(mask, mask, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
    }

    /**
     * Unlike the other two PHY helpers, this one asks for S2 coding rather than no preference.
     */
    public static void preferLe1MOrCoded(BluetoothGatt gatt) {
        int mask = BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_CODED_MASK;
        gatt.setPreferredPhy(mask, mask, BluetoothDevice.PHY_OPTION_S2);
    }

    public static AdvertisingSetParameters.Builder disableConnectable(AdvertisingSetParameters.Builder builder) {
        return builder.setConnectable(false);
    }

    public static AdvertisingSetParameters.Builder disableScannable(AdvertisingSetParameters.Builder builder) {
        return builder.setScannable(false);
    }

    public static AdvertisingSetParameters.Builder disableLegacyMode(AdvertisingSetParameters.Builder builder) {
        return builder.setLegacyMode(false);
    }

    public static AdvertisingSetParameters.Builder setPrimary1M(AdvertisingSetParameters.Builder builder) {
        return builder.setPrimaryPhy(BluetoothDevice.PHY_LE_1M);
    }

    public static PublishConfig.Builder setPublishUnsolicited(PublishConfig.Builder builder) {
        return builder.setPublishType(PublishConfig.PUBLISH_TYPE_UNSOLICITED);
    }

    /**
     * The publish and subscribe helpers use the same service name literal. Wi-Fi Aware peers match
     * only on equal service names, so change both together.
     */
    public static PublishConfig.Builder setPublishServiceName(PublishConfig.Builder builder) {
        return builder.setServiceName("gubu_ohta_v2");
    }

    public static PublishConfig.Builder newPublishConfigBuilder() {
        return new PublishConfig.Builder();
    }

    public static SubscribeConfig.Builder setSubscribePassive(SubscribeConfig.Builder builder) {
        return builder.setSubscribeType(SubscribeConfig.SUBSCRIBE_TYPE_PASSIVE);
    }

    public static SubscribeConfig.Builder setSubscribeServiceName(SubscribeConfig.Builder builder) {
        return builder.setServiceName("gubu_ohta_v2");
    }
}
