/*
 * Insets writer that passes each inset type on to the platform builder after mapping it to its
 * platform constant. setInsets sets inset values converted to platform form, and setVisible
 * sets visibility.
 */
package app.mesh;

public final class PlatformInsetsWriter extends InsetsWriterBase {
    public PlatformInsetsWriter() {
    }

    public PlatformInsetsWriter(InsetsHost insetsHost) {
        super(insetsHost);
    }

    @Override
    public void setInsets(int typeMask, InsetValues insetValues) {
        InsetsBuilderCalls.setInsets(this.builder, InsetTypes.toPlatformType(typeMask), insetValues.toPlatform());
    }

    @Override
    public void setVisible(int typeMask, boolean visible) {
        InsetsBuilderCalls.setVisible(this.builder, InsetTypes.toPlatformType(typeMask), visible);
    }
}
