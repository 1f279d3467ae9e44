/*
 * Pairs a Lifecycle owner with a new, empty, mutable list.
 */
package app.mesh;

import java.util.ArrayList;

public final class ListHolder {
    public final Lifecycle owner;
    public final ArrayList items;

    public ListHolder(Lifecycle owner) {
        this.owner = owner;
        this.items = new ArrayList();
    }
}
