/*
 * Immutable record of a timestamped, labelled byte payload. The constructor copies the array, so
 * later changes by the caller don't show through, and a null label becomes an empty one.
 */
package app.mesh;

import java.util.Arrays;

public final class CachedPayload {
    public final byte[] data;
    public final String label;
    public final long timestamp;

    public CachedPayload(long timestamp, String label, byte[] data) {
        // A null array throws a NullPointerException here, when data.length is read.
        this.data = Arrays.copyOf(data, data.length);
        this.label = label == null ? "" : label;
        this.timestamp = timestamp;
    }
}
