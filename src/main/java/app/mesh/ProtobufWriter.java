/*
 * Insets writer that passes each inset type on to the platform builder after mapping it to its
 * platform constant. writeField sets inset values converted to platform form, and
 * writeBooleanField sets visibility.
 */
package app.mesh;

public final class ProtobufWriter extends InsetsWriterBase {
    public ProtobufWriter() {
    }

    public ProtobufWriter(InsetsHost insetsHost) {
        super(insetsHost);
    }

    @Override
    public void writeField(int i, InsetValues insetValues) {
        InsetsBuilderCalls.setInsets(this.builder, InsetTypes.toPlatformType(i), insetValues.toPlatform());
    }

    @Override
    public void writeBooleanField(int i, boolean z) {
        InsetsBuilderCalls.setVisible(this.builder, InsetTypes.toPlatformType(i), z);
    }
}
