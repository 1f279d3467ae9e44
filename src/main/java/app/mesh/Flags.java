/*
 * Holds one process-wide initialization flag that starts false and can be read or set atomically.
 */
package app.mesh;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Flags {
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
}
