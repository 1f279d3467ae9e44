/*
 * Transformer that returns each ActivityResultSpec unchanged, as the same instance.
 */
package app.mesh;

public final class IdentityTransform implements SpecTransformer {
    @Override
    public final ActivityResultSpec transform(ActivityResultSpec request) {
        return request;
    }
}
