/*
 * Pairs a name with an input stream; both are fixed once built, and the stream is only held here.
 */
package app.mesh;

import java.io.InputStream;

public final class StreamEntry {
    public final InputStream stream;
    public final String name;
    public StreamEntry(String name, InputStream stream) {
        this.stream = stream;
        this.name = name;
    }
}
