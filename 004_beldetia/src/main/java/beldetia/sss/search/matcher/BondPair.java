/*
 * Holds one candidate pairing of a query bond with a target bond, plus the atom indices at both
 * ends on each side.
 */
package beldetia.sss.search.matcher;

public class BondPair {

    public int qBondIdx, tBondIdx;
    public int qAtom1Idx, tAtom1Idx, qAtom2Idx, tAtom2Idx;

    public BondPair(int qBondIdx, int tBondIdx, int qAtom1Idx, int tAtom1Idx, int qAtom2Idx, int tAtom2Idx) {
        this.qBondIdx = qBondIdx;
        this.tBondIdx = tBondIdx;
        this.qAtom1Idx = qAtom1Idx;
        this.tAtom1Idx = tAtom1Idx;
        this.qAtom2Idx = qAtom2Idx;
        this.tAtom2Idx = tAtom2Idx;
    }

    /**
     * Equality looks only at the two bond indices; the atom indices are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BondPair)) {
            return false;
        }
        final BondPair bondPair2 = (BondPair) obj;
        return qBondIdx == bondPair2.qBondIdx && tBondIdx == bondPair2.tBondIdx;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because it uses only the bond indices; e.g. query 2 and target 5
        // give 2005.
        return qBondIdx * 1000 + tBondIdx;
    }

}
