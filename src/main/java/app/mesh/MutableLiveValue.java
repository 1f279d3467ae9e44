/*
 * Stores a value in the inherited field e, incrementing g first and calling c afterwards.
 */
package app.mesh;

public class MutableLiveValue extends androidx.lifecycle.b {
    public final void assignValue(Object value) {
        androidx.lifecycle.b.a("setValue");
        this.g++;
        this.e = value;
        c(null);
    }
}
