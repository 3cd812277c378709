/*
 * Buffers group hits and returns them one at a time. Without ordering, hits queue in arrival
 * order. With ordering, each hit is stored in a sorted map under a key built from the atomic
 * numbers matched by query atoms of atomic number 134; at most 200 hits are kept, and
 * sumUpHitCollection moves them to the queue largest key first. setQuery fixes which query atoms
 * feed the key and must precede any ordered push.
 */
package beldetia.sss.search.ratom;

import beldetia.common.util.IntMap;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HeavyMatchFirstSorter {

    private int[] ratomIndexes = null;
    private Molecule target = null;

    private Deque<int[][]> groupHitDeque = new ArrayDeque<int[][]>();
    private TreeMap<int[], int[][]> groupHitMap = null;

    /**
     * Returns at the first position where the values differ and either is below 2; otherwise the
     * first nonzero difference decides. E.g. [1,9,2] vs [6,3,2] gives -5, while [6,3,2] vs [5,9,2]
     * gives 1. The result is zero only when all positions match.
     */
    private static final Comparator<int[]> GROUPHIT_RMAP_COMPARATOR = new Comparator<int[]>() {
        public int compare(int[] v1, int[] v2) {
        	
        	int d = 0;
            for (int i = 0; i < v1.length; i++) {
                if ((v1[i] < 2 || v2[i] < 2) &&
                        v1[i] != v2[i])
                    return v1[i] - v2[i];
                if (d == 0) d = v1[i] - v2[i];
            }

            return d;
        }
    };

    public void clear() {
        groupHitDeque.clear();
        if (groupHitMap != null)
            groupHitMap.clear();
    }

    public void setOrdering(boolean ordering) {
        if (ordering) {
            if (groupHitMap == null)
                groupHitMap = new TreeMap<int[], int[][]>(GROUPHIT_RMAP_COMPARATOR);
        } else
            groupHitMap = null;
    }

    public void setQuery(Molecule query, int[] exclude) {
        // exclude must be non-null even for a null query; a null query also turns ordering off.
        Preconditions.checkNotNull(exclude);
        groupHitDeque.clear();
        if (query == null) {
            ratomIndexes = null;
            groupHitMap = null;
            return;
        }
        int count = query.getAtomCount();
        IntMap<Integer> rmap = new IntMap<Integer>();
        //with -rid*count-i key, the order will be what we need
        for (int i = 0; i < count; i++) {
            //exclude query atoms like charge groups...
            if (!Ints.contains(exclude, i)) {
                MolAtom atom = query.getAtom(i);
                if (atom.getAtno() == 134) {
                    int rid = atom.getRgroup();
                    // The substitute keeps rid*count+i within int range: with count 10 it is
                    // (Integer.MAX_VALUE-10)/10, and times 10 plus an index of at most 9 cannot
                    // overflow.
                    if (rid == 0) rid = (Integer.MAX_VALUE - count) / count;
                    rmap.put(i, -(rid * count + i));
                }
            }
        }
        ratomIndexes = new int[rmap.size()];
        List<Map.Entry<Integer, Integer>> entries =
            rmap.getSortedEntriesDescending();
        for (int i = 0; i < ratomIndexes.length; i++)
            ratomIndexes[i] = entries.get(i).getKey();
    }

    public void setTarget(Molecule target) {
        this.target = target;
        groupHitDeque.clear();
        if (groupHitMap != null)
            groupHitMap.clear();
    }

    public void push(int[][] groupHit) {
        if (groupHitMap == null) {
            groupHitDeque.add(groupHit);
            return;
        }
        // find the smallest free value...
        int[] value = calcSorterValue(groupHit);
        groupHitMap.put(value, groupHit);
        // limit to 200 elements
        while (groupHitMap.size() > 200) groupHitMap.remove(groupHitMap.firstKey());
    }

    private int[] calcSorterValue(int[][] groupHit) {
        int[] value = new int[ratomIndexes.length + 1];
        for (int i = 0; i < ratomIndexes.length; i++)
            value[i] = getGroupValue(groupHit[ratomIndexes[i]]);
        // The trailing counter starts at 2 so it never triggers the comparator's below-2 rule, and
        // it rises until no stored key compares equal, so put never replaces an earlier hit.
        value[value.length - 1] = 2; // start from 2, to group order above it...
        while (groupHitMap.containsKey(value))
            value[value.length - 1]++;
        return value;
    }

    /**
     * Sums the atomic numbers of the group's target atoms and multiplies by the group size: atomic
     * numbers 6 and 8 give (6+8)*2 = 28, and an empty group gives 0.
     */
    private int getGroupValue(int[] group) {
        int v = 0;
        for (int g : group) v += getValue(g);
        v *= group.length;
        return v;
    }

    private int getValue(int index) {
        // A negative index counts as 1, so a one-entry group holding it scores 1, below the
        // comparator's threshold of 2.
        if (index < 0) return 1;
        return target.getAtom(index).getAtno();
    }

    public int[][] poll() {
        return groupHitDeque.poll();
    }

    public int[][] peek() {
        return groupHitDeque.peek();
    }

    public void sumUpHitCollection() {
        if (groupHitMap == null) return;
        // Adding each value to the front while walking in ascending key order leaves the largest
        // key at the head; ordering then stays off until setOrdering(true) is called again.
        Iterator<int[][]> iterator = groupHitMap.values().iterator();
        while (iterator.hasNext())
            groupHitDeque.addFirst(iterator.next());
        groupHitMap = null;
    }

}
