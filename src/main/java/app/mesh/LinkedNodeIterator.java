/*
 * Iterator over a doubly linked chain from a start node up to an end bound. Direction 0 follows
 * next, and any other value follows previous. It also watches for removed nodes and moves its
 * cursor and bound, so iteration carries on without visiting a removed node.
 */
package app.mesh;

import java.util.Iterator;

public final class LinkedNodeIterator extends NodeRemovalObserver implements Iterator {
    public final int direction;
    public LinkedNode last;
    public LinkedNode next;

    public LinkedNodeIterator(LinkedNode start, LinkedNode last, int direction) {
        this.direction = direction;
        this.last = last;
        this.next = start;
    }

    public final LinkedNode nextNode(LinkedNode linkedNode) {
        switch (this.direction) {
            case 0:
                return linkedNode.next;
            default:
                return linkedNode.previous;
        }
    }

    @Override
    public final boolean hasNext() {
        return this.next != null;
    }

    @Override
    public final Object next() {
        LinkedNode linkedNode = this.next;
        LinkedNode bound = this.last;
        // Iteration ends after the bound is returned. With A→B→C and bound C, the results are A,
        // B, C. A null bound yields only the start node.
        this.next = linkedNode != bound && bound != null ? nextNode(linkedNode) : null;
        return linkedNode;
    }

    @Override
    public final void nodeRemoved(LinkedNode linkedNode) {
        // When the removed node is both the bound and the pending node, iteration ends at once.
        if (this.last == linkedNode && linkedNode == this.next) {
            this.next = null;
            this.last = null;
        }
        LinkedNode bound = this.last;
        if (bound == linkedNode) {
            // The end bound steps back against the iteration direction.
            switch (this.direction) {
                case 0:
                    this.last = bound.previous;
                    break;
                default:
                    this.last = bound.next;
                    break;
            }
        }
        LinkedNode pending = this.next;
        // If the pending node is removed, the cursor steps on through that node's own link. This
        // needs the link to still be intact when nodeRemoved is called.
        if (pending == linkedNode) {
            LinkedNode newBound = this.last;
            this.next = pending != newBound && newBound != null ? nextNode(pending) : null;
        }
    }
}
