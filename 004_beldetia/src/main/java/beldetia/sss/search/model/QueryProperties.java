package beldetia.sss.search.model;

public interface QueryProperties {
    boolean isPresent();

    void setPresent();

    boolean containsConnectionCount();

    int getConnectionCount(int atomIndex);

    boolean containsBondTopology();

    /**
     * Indexed by edge index, unlike the atom-indexed getters here.
     */
    int getBondTopology(int edgeIndex);

    boolean containsRingCount();

    int getRingCount(int atomIndex);

    boolean containsIsInRing();

    boolean isInRing(int atomIndex);

    boolean containsIsNotInRing();

    boolean isNotInRing(int atomIndex);

    boolean containsSmallestRingSize();

    int getSmallestRingSize(int atomIndex);

    boolean containsRingBondCount();

    int getRingBondCount(int atomIndex);

    boolean hasRingBondCountAsDrawn(int atomIndex);

    boolean containsHydrogenCount();

    int getHydrogenCount(int atomIndex);

    int getHydrogenGreaterRelation(int atomIndex);

    boolean containsImplicitHydrogenCount();

    int getImplicitHydrogenCount(int atomIndex);

    boolean containsValence();

    int getValenceMin(int atomIndex);

    int getValenceMax(int atomIndex);

    boolean isImplicitHCountDeterminable(int atomIndex);
}
