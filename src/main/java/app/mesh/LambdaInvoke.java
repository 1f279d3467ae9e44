/*
 * Function node that only requires its argument to be non-null, then returns its LazyValue's
 * current value.
 */
package app.mesh;

import kotlin.jvm.internal.Intrinsics;

public final class LambdaInvoke extends AbstractNode implements Attachable {
    public final LazyValue holder;

    public LambdaInvoke(LazyValue holder) {
        this.holder = holder;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNull(it, "it");
        return this.holder.value();
    }
}
