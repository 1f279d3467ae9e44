/*
 * Abstract subclass of DelegateBase that adds no members.
 */
package app.mesh;

public abstract class BaseCompatDelegate extends DelegateBase {
}
