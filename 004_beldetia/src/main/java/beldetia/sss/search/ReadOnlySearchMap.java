package beldetia.sss.search;

/**
 * Read access to the query-atom x target-atom possible-match table.
 */
public interface ReadOnlySearchMap {

    boolean getMap(int queryAtomIndex, int targetAtomIndex);

    /** @return the first target atom from {@code firstTargetAtomToCheck} that may match the query atom, or -1 */
    int getNextTrue(int queryAtomIndex, int firstTargetAtomToCheck);
}
