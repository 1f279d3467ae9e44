package app.mesh;

/**
 * An action to apply
 */
public abstract class Action {

  /**
   * Executes the action
   */
  public abstract void execute();
}
