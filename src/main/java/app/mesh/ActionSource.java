/*
 * Single-method interface that produces an ActionResult on demand.
 */
package app.mesh;

public interface ActionSource {
    ActionResult apply();
}
