/*
 * Static helpers that apply single settings to BLE advertising-set builders, GATT PHY preferences
 * and Wi-Fi Aware publish and subscribe builders. The builder helpers return the builder they were
 * given, so calls can be chained.
 */
package app.mesh;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.AdvertisingSetParameters;
import android.net.wifi.aware.PublishConfig;
import android.net.wifi.aware.SubscribeConfig;

public abstract class BleConfigFactory {
    public static AdvertisingSetParameters.Builder setHighTxPower(AdvertisingSetParameters.Builder builder) {
        return builder.setTxPowerLevel(1);
    }

    /**
     * setPreferredPhy takes the transmit PHY mask, the receive PHY mask and the PHY options; each
     * helper here passes the same mask for both directions.
     */
    public static void preferLe1M(BluetoothGatt gatt) {
        gatt.setPreferredPhy(1, 1, 0);
    }

    public static void preferLe1MOr2M(BluetoothGatt gatt) {
        gatt.setPreferredPhy(3, 3, 0);
    }

    /**
     * Unlike the other two PHY helpers, this one passes 1 rather than 0 as the options argument.
     */
    public static void preferPhy5(BluetoothGatt gatt) {
        gatt.setPreferredPhy(5, 5, 1);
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
        return builder.setPrimaryPhy(1);
    }

    public static PublishConfig.Builder setPublishUnsolicited(PublishConfig.Builder builder) {
        return builder.setPublishType(0);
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
        return builder.setSubscribeType(0);
    }

    public static SubscribeConfig.Builder setSubscribeServiceName(SubscribeConfig.Builder builder) {
        return builder.setServiceName("gubu_ohta_v2");
    }
}
