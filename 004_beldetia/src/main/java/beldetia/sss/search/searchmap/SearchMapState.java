package beldetia.sss.search.searchmap;

/**
 * Encapsulates the current state of {@link SearchMap}. Objects of this type can
 * be used later to check if the map has changed.
 *
 */
public interface SearchMapState {

    /**
     * Number of stacked clears in the undo log when the state was taken.
     */
    int getZeroedCount();
}
