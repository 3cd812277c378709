package beldetia.sss.search.searchmap;

import beldetia.sss.search.ReadOnlySearchMap;

import java.util.BitSet;

/**
 * Interface for the search map in the VF subgraph search.
 *
 */
public interface SearchMap extends ReadOnlySearchMap {

    /**
     * Resizes the map, makes every cell true and empties the undo log.
     */
    void update(int queryAtomCount, int targetAtomCount);

    /**
     * Only clearMap and the Except methods are recorded for popMap. The WithoutStack methods
     * change cells that popMap will not restore.
     */
    void clearMap(int queryAtom, int targetAtom);

    void clearMapWithoutStack(int queryAtom, int targetAtom);

    /**
     * pushMap(depth) marks the current undo point, and popMap(depth) restores every recorded clear
     * made after it.
     */
    void pushMap(int depth);

    void popMap(int depth);

    void clearRowExcept(int queryAtom, int targetAtomException);

    void clearColumnExcept(int queryAtomException, int targetAtom);

    void andRowWithoutStack(int qInd, BitSet bitSet);

    int getTargetAtomCount();

    int getQueryAtomCount();


    /**
     * @return An instance of {@link SearchMapState} that represents the current state
     *   of this map.
     */
    SearchMapState getMapState();


    /**
     * Determines if this map has changed compared to its state {@code originalMapState}.
     *
     * @param originalMapState
     * @return true if the current state is different from the state encapsulated in {@code originalMapState}.
     */
    boolean hasMapChangedSince(SearchMapState originalMapState);

}
