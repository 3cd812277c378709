package beldetia.sss.search.molstack;

/**
 * Reference to a MoleculeLayer belonging to a certain MolStack.
 *
 */
public interface LayerReference {
    /**
     * Position of the layer in its stack; belongsTo compares stack identity.
     */
    int getId();
    boolean belongsTo(MolStack molStack);
}
