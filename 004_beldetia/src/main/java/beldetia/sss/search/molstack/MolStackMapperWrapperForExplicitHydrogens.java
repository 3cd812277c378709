/*
 * Maps indexes through a MolStackMapper while keeping their sign. A negative index is mapped by
 * its absolute value and negated back, and Integer.MIN_VALUE stands in for a negated 0.
 */
package beldetia.sss.search.molstack;

public class MolStackMapperWrapperForExplicitHydrogens {

    private final MolStackMapper map;

    public MolStackMapperWrapperForExplicitHydrogens(MolStackMapper mapper) {
        map = mapper;
    }

    public int getIdx(int index) {
        // negative indexes are mapped by their absolute value and negated back
        boolean negative = index < 0;
        if (negative) {
            // Values below -2^30, other than Integer.MIN_VALUE, are returned untouched without
            // mapping.
            if (index < -(1 << 30)) {
                if (index != Integer.MIN_VALUE) {
                    return index;
                } else {
                    index = 0; // Integer.MIN_VALUE stands for the negated index 0
                }
            } else {
                index = -index;
            }
        }
        index = map.getIndex(index);
        if (negative) {
            // Example: -3 maps as 3; if 3 maps to 5, the result is -5. A mapped 0, or -1 for a
            // lost atom, both become Integer.MIN_VALUE.
            if (index > 0) {
                return -index;
            } else {
                return Integer.MIN_VALUE;
            }
        } else {
            return index;
        }
    }

    public int[] getIdx(int[] indexes) {
        int[] result = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            result[i] = getIdx(indexes[i]);
        }
        return result;
    }
}
