/*
 * Stores three per-atom values for a fixed number of atoms: an as-drawn flag, a substitution count
 * and a can-be-H count, with both counts held as bytes.
 */
package beldetia.sss.search.model;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.BitSet;

public class SubstitutionCounts {

    /**
     * Zero-size instance: getSubstitutionCount and getCanBeHCount throw for any index, while
     * hasAsDrawnProperty returns false for non-negative ones.
     */
    public static final SubstitutionCounts EMPTY = new SubstitutionCounts(0);

    private BitSet hasAsDrawnProperty;
    private byte[] substitutionCount;
    private byte[] canBeHCount;


    public SubstitutionCounts(int atomCount) {
        // A negative count throws IllegalArgumentException; zero is allowed.
        Preconditions.checkArgument(atomCount >= 0);
        this.hasAsDrawnProperty = new BitSet(atomCount);
        this.substitutionCount = new byte[atomCount];
        // Substitution counts start at -1, so an atom that was never set reads -1.
        Arrays.fill(substitutionCount, (byte) -1);
        this.canBeHCount = new byte[atomCount];
    }

    public boolean hasAsDrawnProperty(int atomPosition) {
        return hasAsDrawnProperty.get(atomPosition);
    }

    public byte getSubstitutionCount(int atomPosition) {
        return substitutionCount[atomPosition];
    }

    public byte getCanBeHCount(int atomPosition) {
        return canBeHCount[atomPosition];
    }

    public void setHasAsDrawnProperty(int atomPosition, boolean hasAsDrawnProperty) {
        this.hasAsDrawnProperty.set(atomPosition, hasAsDrawnProperty);
    }

    public void setSubstitutionCount(int atomPosition, int sc) {
        // The int is narrowed to a byte, so values outside -128..127 wrap; for example 200 is
        // stored as -56.
        substitutionCount[atomPosition] = (byte) sc;
    }

    public void setCanBeHCount(int atomPosition, int canBeHCount) {
        this.canBeHCount[atomPosition] = (byte) canBeHCount;
    }

    public int size() {
        return substitutionCount.length;
    }

    @Override
    public String toString() {
        return "hasAsDrawnProperty: " + hasAsDrawnProperty + "\n"
                + "substitutionCount: " + Arrays.toString(substitutionCount) + "\n"
                + "canBeHCount: " + Arrays.toString(canBeHCount);
    }

}
