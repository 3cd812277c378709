/*
 * Keeps one BitSet row per query atom, where a set bit means that query atom can still be paired
 * with that target atom. Each recorded clear appends its row and column to two parallel arrays.
 * pushMap saves the current record count for a depth, and popMap sets again every cell recorded
 * after that mark, so a backtracking search can undo its clears. Clears made without the stack,
 * including andRowWithoutStack, are not undone. getMapState saves the record count, so
 * hasMapChangedSince can tell whether recorded clears happened later.
 */
package beldetia.sss.search.searchmap;

import java.util.BitSet;

public class BitSetSearchMap extends AbstractSearchMap implements SearchMap {
    private BitSet[] map;
    /**
     * A cell is recorded only while its bit is set, so the live records never exceed query times
     * target. For 4 query and 10 target atoms the arrays hold 52.
     */
    private int[] zeroedMapRow;
    private int[] zeroedMapColumn;
    private int zeroedCount;
    /**
     * Record count saved by pushMap for each depth, so a depth must be below the query atom count.
     */
    private int[] zmapIdxPos;


    /**
     * Creates a search map for VF.
     */
    public BitSetSearchMap(int queryAtomCount, int targetAtomCount) {
        super(queryAtomCount, targetAtomCount);
        map = new BitSet[queryAtomCount];
        for (int row = 0; row < queryAtomCount; row++) {
            map[row] = new BitSet(targetAtomCount);
            // Every pair starts as a possible match.
            map[row].set(0, targetAtomCount);
        }
        initMapStack();
    }


    private void initMapStack() {
        zeroedMapRow = new int[getQueryAtomCount() * getTargetAtomCount() + 3 * getQueryAtomCount()];
        zeroedMapColumn = new int[getQueryAtomCount() * getTargetAtomCount() + 3 * getQueryAtomCount()];
        zeroedCount = 0;
        zmapIdxPos = new int[getQueryAtomCount()];
    }


    @Override
    public void update(int queryAtomCount, int targetAtomCount) {
        // The row array only grows, so rows left over from a larger map stay allocated.
        if (queryAtomCount > getQueryAtomCount()) {
            BitSet[] newMap = new BitSet[queryAtomCount];
            System.arraycopy(map, 0, newMap, 0, getQueryAtomCount());
            for (int queryIndex = getQueryAtomCount(); queryIndex < queryAtomCount; queryIndex++) {
                newMap[queryIndex] = new BitSet(getTargetAtomCount());
            }
            map = newMap;
        }
        setQueryAtomCount(queryAtomCount);
        setTargetAtomCount(targetAtomCount);
        // Each active row is filled up to the new target count and cleared beyond it, so a reused
        // wider row does not report targets past the new count.
        for (int queryIndex = 0; queryIndex < queryAtomCount; queryIndex++) {
            map[queryIndex].set(0, targetAtomCount);
            map[queryIndex].clear(targetAtomCount, map[queryIndex].length());
        }
        // Resetting the records makes any earlier pushMap marks meaningless.
        initMapStack();
    }


    @Override
    public void clearRowExcept(int queryAtom, int targetAtomException) {
        // The exception bit is saved and cleared so the loop skips it. It is restored unrecorded
        // at the end.
        boolean value = map[queryAtom].get(targetAtomException);
        map[queryAtom].clear(targetAtomException);

        int currentPos = map[queryAtom].nextSetBit(0);
        while (currentPos >= 0) {
            // Each set bit is cleared through the record stack, so popMap can restore it.
            clear(queryAtom, currentPos);
            currentPos = map[queryAtom].nextSetBit(currentPos + 1);
        }

        map[queryAtom].set(targetAtomException, value);
    }


    @Override
    public void popMap(int depth) {
        // Restores records down to the mark for this depth. With a mark of 5 and a count of 8,
        // records 7, 6 and 5 are set again.
        while (zeroedCount > zmapIdxPos[depth]) {
            zeroedCount--;
            map[zeroedMapRow[zeroedCount]].set(zeroedMapColumn[zeroedCount]);
        }
    }


    @Override
    public void pushMap(int depth) {
        zmapIdxPos[depth] = zeroedCount;
    }


    @Override
    public int getNextTrue(int queryAtomIndex, int firstTargetAtomToCheck) {
        return map[queryAtomIndex].nextSetBit(firstTargetAtomToCheck);
    }


    @Override
    public final void clearMap(int queryAtom, int targetAtom) {
        // Only set cells are recorded, so hasMapChangedSince sees real changes only.
        if (map[queryAtom].get(targetAtom)) {
            clear(queryAtom, targetAtom);
        }
    }


    private final void clear(int queryAtom, int targetAtom) {
        zeroedMapRow[zeroedCount] = queryAtom;
        zeroedMapColumn[zeroedCount++] = targetAtom;
        map[queryAtom].clear(targetAtom);
    }


    @Override
    public final void clearMapWithoutStack(int queryAtom, int targetAtom) {
        // This clear is not recorded, so popMap will not restore it.
        map[queryAtom].clear(targetAtom);
    }


    @Override
    public void clearColumnExcept(int queryAtom, int targetAtom) {
        // Clears the target column in every row except queryAtom, recording each cell that was
        // set.
        for (int row = 0; row < queryAtom; row++) {
            clearMap(row, targetAtom);
        }
        for (int row = queryAtom + 1; row < getQueryAtomCount(); row++) {
            clearMap(row, targetAtom);
        }
    }


    @Override
    public final boolean getMap(int queryAtom, int targetAtom) {
        return map[queryAtom].get(targetAtom);
    }


    @Override
    public void andRowWithoutStack(int qInd, BitSet bitSet) {
        map[qInd].and(bitSet);
    }


    @Override
    public SearchMapState getMapState() {
        // The count is copied into a final local, so later clears do not change the snapshot.
        final int actualZeroedCount = zeroedCount;
        return new SearchMapState() {
            @Override
            public int getZeroedCount() {
                return actualZeroedCount;
            }
        };
    }


    @Override
    public boolean hasMapChangedSince(SearchMapState originalMapState) {
        // Reports true only if the count has grown. After a popMap below the snapshot it reports
        // false.
        return originalMapState.getZeroedCount() < zeroedCount;
    }

}
