/*
 * Reads the Android SDK level once by reflection. A missing class or field, or any other error,
 * yields null instead of failing class loading.
 */
package app.mesh;

public abstract class SdkVersion {
    // Build.VERSION.SDK_INT read by reflection; null when unavailable or not positive.
    public static final Integer SDK_VERSION;

    static {
        Integer i;
        try {
            Object aux = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (aux instanceof Integer)
                i = (Integer) aux;
            else i = null;
        } catch (Throwable ignored) {
            i = null;
        }
        SDK_VERSION = i != null && i.intValue() > 0 ? i : null;
    }
}
