/*
 * Abstract node type that joins AbstractNode's behaviour to the Attachable contract and adds no
 * members.
 */
package app.mesh;

public abstract class MeshBaseNode extends AbstractNode implements Attachable {


}
