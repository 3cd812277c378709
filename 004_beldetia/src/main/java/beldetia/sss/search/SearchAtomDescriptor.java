/*
 * Records, for each neighbor number atNo, how many times it was added on each of four bond lanes
 * (aromatic, single, double, triple), and tests whether one such record is covered by another.
 * addNeighbor spreads a bond code over one or more lanes and increments a per-lane count.
 * isMatching then requires every key held here to be present in the other descriptor with at least
 * the same count. The static addToNeighborDescriptor keeps a similar record packed into one int,
 * eight bits per lane, as a unary counter.
 */
package beldetia.sss.search;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Extra atom data for searching
 */
public class SearchAtomDescriptor {

    /**
     * Number of lanes. The lane constants below index neighbors and pick which byte of a packed
     * int each lane uses.
     */
    private static final int BOND_TYPES = 4;

    private static final int AROMATIC = 0;

    private static final int SINGLE = 1;

    private static final int DOUBLE = 2;

    private static final int TRIPLE = 3;

    /**
     * Packed layout: aromatic in bits 0-7, single in 8-15, double in 16-23, triple in 24-31. Each
     * *_NEW constant is the lowest bit of the matching byte.
     */
    private static final int AROMATIC_MASK = 0xFF;

    private static final int SINGLE_MASK = 0xFF00;

    private static final int DOUBLE_MASK = 0xFF0000;

    private static final int TRIPLE_MASK = 0xFF000000;

    public static final int ALL_MASK = 0xFFFFFFFF;

    private static final int AROMATIC_NEW = 1;

    private static final int SINGLE_NEW = 0x100;

    private static final int DOUBLE_NEW = 0x10000;

    private static final int TRIPLE_NEW = 0x1000000;

    /**
     * One map per lane, from the atNo value to the number of times it was added on that lane.
     */
    private Map<Integer, Integer>[] neighbors = new HashMap[BOND_TYPES];

    public SearchAtomDescriptor() {
        for (int i = 0; i < BOND_TYPES; i++) {
            neighbors[i] = new HashMap<Integer, Integer>();
        }
    }
    
    /**
     * @param bondType one of BOND_TYPE_SINGLE, BOND_TYPE_DOUBLE, 
     *                 BOND_TYPE_TRIPLE, BOND_TYPE_AROMATIC,
     *                 BOND_TYPE_SINGLE_OR_DOUBLE, 
     *                 BOND_TYPE_SINGLE_OR_AROMATIC, BOND_TYPE_DOUBLE_OR_AROMATIC, 
     *                 BOND_TYPE_ANY
     */
    public void addNeighbor(int bondType, int[] atNo) {
        for (int an: atNo) {
            addNeighbor(bondType,an);
        }
    }

    /**
     * @param bondType one of BOND_TYPE_SINGLE, BOND_TYPE_DOUBLE, 
     *                 BOND_TYPE_TRIPLE, BOND_TYPE_AROMATIC,
     *                 BOND_TYPE_SINGLE_OR_DOUBLE, 
     *                 BOND_TYPE_SINGLE_OR_AROMATIC, BOND_TYPE_DOUBLE_OR_AROMATIC, 
     *                 BOND_TYPE_ANY
     */
    public void addNeighbor(int bondType, int atNo) {
        // Codes 1-3 reach the default branch and index their own lane directly. Code 0 adds to all
        // four lanes, 4 to aromatic only, 5 to single and double, 6 to aromatic and single, and 7
        // to aromatic and double. Any other code indexes past the four maps and throws
        // ArrayIndexOutOfBoundsException.
        switch (bondType) {
        case 0:
            for (int i = 0; i < BOND_TYPES; i++) {
                addNeighborByBond(i, atNo);
            }
            break;
        case 4:
            addNeighborByBond(AROMATIC, atNo);
            break;
        case 5:
            for (int i = 1; i < 3; i++) {
                addNeighborByBond(i, atNo);
            }
            break;
        case 6:
            for (int i = 0; i < 2; i++) {
                addNeighborByBond(i, atNo);
            }
            break;
        case 7:
            addNeighborByBond(AROMATIC, atNo);
            addNeighborByBond(DOUBLE, atNo);
            break;
        default:
            addNeighborByBond(bondType, atNo);
            break;
        }
    }

    /**
     * Starts the count at 1 when an is new on this lane, otherwise adds one, so adding the same
     * neighbor twice gives 2.
     */
    private void addNeighborByBond(int bondType, int an) {
        Integer val = (Integer) neighbors[bondType].get(an);
        if (val == null) {
            neighbors[bondType].put(an, 1);
        } else {
            neighbors[bondType].put(an, val + 1);
        }
    }

    /**
     * Not symmetric: returns true only when ad covers every lane of this descriptor, so an empty
     * descriptor matches anything.
     */
    public boolean isMatching(SearchAtomDescriptor ad) {

        for (int i = 0; i < BOND_TYPES; i++) {
            if (!isMatching(i, ad)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Fails on the first key that ad lacks on this lane, or holds with a smaller count; extra keys
     * in ad are ignored. Example: here {6:2}; ad {6:3} passes, while ad {6:1} or ad without key 6
     * fails.
     */
    private boolean isMatching(int bondType, SearchAtomDescriptor ad) {
        Iterator<Map.Entry<Integer, Integer>> entries = neighbors[bondType]
                .entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, Integer> entry = entries.next();
            Integer val = ad.neighbors[bondType].get(entry.getKey());
            if (val == null || entry.getValue() > val) {
                return false;
            }
        }
        return true;
    }

    public static int addToNeighborDescriptor(int current, int btype) {
        int result = 0;
        // Each lane term shifts current left, ORs in the lane's low bit and masks to that lane,
        // which adds one set bit at the bottom of the lane's run. Example: single lane 0x100
        // becomes 0x300, then 0x700. A full lane (0xFF) stays full because its top bit shifts out
        // of the mask.
        switch (btype) {
        case 0:
            result = ((current << 1 | AROMATIC_NEW) & AROMATIC_MASK)
                    | ((current << 1 | SINGLE_NEW) & SINGLE_MASK)
                    | ((current << 1 | DOUBLE_NEW) & DOUBLE_MASK)
                    | ((current << 1 | TRIPLE_NEW) & TRIPLE_MASK);
            break;
        case SINGLE:
            result = (current << 1 | SINGLE_NEW) & SINGLE_MASK;
            break;
        case DOUBLE:
            result = (current << 1 | DOUBLE_NEW) & DOUBLE_MASK;
            break;
        case TRIPLE:
            result = (current << 1 | TRIPLE_NEW) & TRIPLE_MASK;
            break;
        case 4:
            result = (current << 1 | AROMATIC_NEW) & AROMATIC_MASK;
            break;
        case 5:
            result = (current << 1 | SINGLE_NEW) & SINGLE_MASK
                    | (current << 1 | DOUBLE_NEW) & DOUBLE_MASK;
            break;
        case 6:
            result = (current << 1 | AROMATIC_NEW) & AROMATIC_MASK
                    | (current << 1 | SINGLE_NEW) & SINGLE_MASK;
            break;
        case 7:
            result = (current << 1 | AROMATIC_NEW) & AROMATIC_MASK
                    | (current << 1 | DOUBLE_NEW) & DOUBLE_MASK;
            break;

        default:
            break;
        }

        // OR-ing current back restores the lanes that the masked terms dropped. An unrecognized
        // code leaves result at 0 and returns current unchanged. Example: current 0 with code 1
        // returns 0x100.
        return result | current;
    }

}
