/*
 * Read-only lookup of per-atom and per-edge query constraints, each held in a LazyIntVector or a
 * BitSet and indexed by atom index, or by edge index for bond topology. Each constraint pairs a
 * contains* check, which reports whether any real data is held, with a getter for one index. While
 * the constructor runs, an isPresent flag is set if any checked vector or bit set holds data, and
 * setPresent can force it on later.
 */
package beldetia.sss.search.model;

import beldetia.sss.search.util.LazyIntVector;

import java.util.BitSet;

public class DefaultQueryProperties implements QueryProperties {

    /**
     * Becomes true once at least one constraint has real data or setPresent has been called;
     * nothing sets it back to false.
     */
    private boolean isPresent = false;

    private final LazyIntVector connectionCounts;

    private final BitSet isInRings;

    private final BitSet isNotInRings;

    private final LazyIntVector smallestRingSizes;

    private final LazyIntVector ringBondCounts;

    private final BitSet hasRingBondCountAsDrawn;

    private final LazyIntVector hydrogenCounts;

    private final LazyIntVector hydrogenGreaterRelation;

    private final LazyIntVector implicitHydrogenCounts;

    private final LazyIntVector ringCounts;

    private final LazyIntVector valencesMin;

    private final LazyIntVector valencesMax;

    private final LazyIntVector bondTopology;

    private final BitSet implicitHCountUnDeterminable;

    public DefaultQueryProperties(
            LazyIntVector connectionCounts,
            LazyIntVector bondTopology,
            LazyIntVector ringCounts,
            BitSet isInRings,
            BitSet isNotInRings,
            LazyIntVector smallestRingSizes,
            LazyIntVector ringBondCounts,
            BitSet hasRingBondCountAsDrawn,
            LazyIntVector hydrogenCounts,
            LazyIntVector hydrogenGreaterRelation,
            LazyIntVector implicitHydrogenCounts,
            LazyIntVector valencesMin,
            LazyIntVector valencesMax,
            BitSet implicitHCountUnDeterminable
    ) {
        // Each checked vector can turn isPresent on; hydrogenGreaterRelation and
        // hasRingBondCountAsDrawn are stored without a check, so they alone never make the
        // properties present.
        this.implicitHCountUnDeterminable = implicitHCountUnDeterminable;
        checkContent(implicitHCountUnDeterminable);

        this.connectionCounts = connectionCounts;
        checkContent(connectionCounts);

        this.bondTopology = bondTopology;
        checkContent(bondTopology);

        this.ringCounts = ringCounts;
        checkContent(ringCounts);

        this.isInRings = isInRings;
        checkContent(isInRings);

        this.isNotInRings = isNotInRings;
        checkContent(isNotInRings);

        this.smallestRingSizes = smallestRingSizes;
        checkContent(smallestRingSizes);

        this.ringBondCounts = ringBondCounts;
        checkContent(ringBondCounts);

        this.hydrogenCounts = hydrogenCounts;
        checkContent(hydrogenCounts);

        this.implicitHydrogenCounts = implicitHydrogenCounts;
        checkContent(implicitHydrogenCounts);

        this.valencesMin = valencesMin;
        checkContent(valencesMin);

        this.valencesMax = valencesMax;
        checkContent(valencesMax);

        this.hydrogenGreaterRelation = hydrogenGreaterRelation;

        this.hasRingBondCountAsDrawn = hasRingBondCountAsDrawn;

    }

    /**
     * A null vector counts as holding no data; otherwise hasRealData decides whether it switches
     * isPresent on.
     */
    private void checkContent(LazyIntVector intVector) {
        if (intVector != null) {
            isPresent |= intVector.hasRealData();
        }
    }

    /**
     * A bit set counts as holding data when at least one atom bit is set.
     */
    private void checkContent(BitSet bitSet) {
        if (bitSet != null) {
            isPresent |= bitSet.cardinality() > 0;
        }
    }

    @Override
    public int getConnectionCount(int atomIndex) {
        return connectionCounts.get(atomIndex);
    }

    @Override
    public boolean containsBondTopology() {
        return bondTopology.hasRealData();
    }

    @Override
    public boolean containsConnectionCount() {
        return connectionCounts.hasRealData();
    }

    @Override
    public int getBondTopology(int edgeIndex) {
        return bondTopology.get(edgeIndex);
    }

    @Override
    public boolean containsRingCount() {
        return ringCounts.hasRealData();
    }

    @Override
    public int getRingCount(int atomIndex) {
        return ringCounts.get(atomIndex);
    }

    @Override
    public boolean containsIsInRing() {
        // True as soon as at least one atom carries an in-ring flag; a bit set with all bits clear
        // means no such constraint.
        return isInRings.cardinality() > 0;
    }

    @Override
    public boolean isInRing(int atomIndex) {
        return isInRings.get(atomIndex);
    }

    @Override
    public boolean containsIsNotInRing() {
        return isNotInRings.cardinality() > 0;
    }

    @Override
    public boolean isNotInRing(int atomIndex) {
        return isNotInRings.get(atomIndex);
    }

    @Override
    public boolean containsSmallestRingSize() {
        return smallestRingSizes.hasRealData();
    }

    @Override
    public int getSmallestRingSize(int atomIndex) {
        return smallestRingSizes.get(atomIndex);
    }

    @Override
    public boolean containsRingBondCount() {
        return ringBondCounts.hasRealData();
    }

    @Override
    public int getRingBondCount(int atomIndex) {
        return ringBondCounts.get(atomIndex);
    }

    /**
     * No contains check exists for this flag; a clear bit means the atom's ring bond count did not
     * come from the drawn structure.
     */
    @Override
    public boolean hasRingBondCountAsDrawn(int atomIndex) {
        return hasRingBondCountAsDrawn.get(atomIndex);
    }

    @Override
    public boolean containsHydrogenCount() {
        return hydrogenCounts.hasRealData();
    }

    @Override
    public int getImplicitHydrogenCount(int atomIndex) {
        return implicitHydrogenCounts.get(atomIndex);
    }

    @Override
    public int getHydrogenCount(int atomIndex) {
        return hydrogenCounts.get(atomIndex);
    }

    /**
     * Holds a relation code per atom, stored alongside the hydrogen count and set only for atoms
     * that have a hydrogen count.
     */
    @Override
    public int getHydrogenGreaterRelation(int atomIndex) {
        return hydrogenGreaterRelation.get(atomIndex);
    }

    @Override
    public boolean containsImplicitHydrogenCount() {
        return implicitHydrogenCounts.hasRealData();
    }

    @Override
    public boolean containsValence() {
        // Both bounds are expected to hold data together; the default builder passes one vector as
        // both bounds, so the assertion holds for its output.
        assert valencesMin.hasRealData() == valencesMax.hasRealData();
        return valencesMin.hasRealData();
    }

    @Override
    public int getValenceMin(int atomIndex) {
        return valencesMin.get(atomIndex);
    }

    @Override
    public int getValenceMax(int atomIndex) {
        return valencesMax.get(atomIndex);
    }

    @Override
    public boolean isPresent() {
        return isPresent;
    }

    @Override
    public boolean isImplicitHCountDeterminable(int atomIndex) {
        // A null bit set means no atom was marked, so every atom is treated as determinable.
        if (implicitHCountUnDeterminable == null) {
            return true;
        }
        return !implicitHCountUnDeterminable.get(atomIndex);
    }

    @Override
    public void setPresent() {
        this.isPresent = true;
    }

}
