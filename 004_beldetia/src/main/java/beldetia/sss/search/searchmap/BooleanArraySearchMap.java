package beldetia.sss.search.searchmap;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Class implementing a search map for VF.
 *
 */
public class BooleanArraySearchMap extends AbstractSearchMap implements SearchMap {
    /**
     * Row-major grid: cell (q, t) sits at q * targetAtomCount + t. For example, with 5 targets,
     * cell (2, 3) is index 13.
     */
    private boolean[] map;
    /**
     * Each entry is one flat cell index that popMap sets back to true.
     */
    private IntVector zeroedMapIdx; // Stores the index of zeroed cells.
    private int[] zmapIdxPos;


    /**
     * Creates a search map for VF.
     *
     * @param queryAtomNumber
     * @param targetAtomNumber
     */
    public BooleanArraySearchMap(int queryAtomNumber, int targetAtomNumber) {
        super(queryAtomNumber, targetAtomNumber);
        int mapLength = queryAtomNumber * targetAtomNumber;
        map = new boolean[mapLength];
        initMapStack();
        Arrays.fill(map, true);
    }


    /**
     * map must already be allocated, because the log capacity is taken from map.length.
     */
    private void initMapStack() {
        zeroedMapIdx = new IntVector(map.length + 3 * getQueryAtomCount());
        // -1 marks depths that have not been pushed yet.
        zmapIdxPos = ArrayTools.createArray(getQueryAtomCount(), -1);
    }


    @Override
    public void update(int queryAtomCount, int targetAtomCount) {
        setQueryAtomCount(queryAtomCount);
        setTargetAtomCount(targetAtomCount);
        int mapLength = queryAtomCount * targetAtomCount;
        // Storage is reallocated rather than reused, so every cell starts true and the undo log
        // starts empty.
        map = new boolean[mapLength];
        initMapStack();
        Arrays.fill(map, true);
    }


    @Override
    public boolean getMap(int q, int t) {
        return map[q * getTargetAtomCount() + t];
    }


    @Override
    public void clearMap(int q, int t) {
        int pos = q * getTargetAtomCount() + t;
        if (map[pos]) {
            map[q * getTargetAtomCount() + t] = false;
            zeroedMapIdx.add(pos);
        }
    }


    @Override
    public void clearMapWithoutStack(int q, int t) {
        map[q * getTargetAtomCount() + t] = false;
    }


    @Override
    public void pushMap(int depth) {
        zmapIdxPos[depth] = zeroedMapIdx.size();
    }


    @Override
    public void popMap(int depth) {
        int zeroedMapSize = zeroedMapIdx.size();
        // Undoes stacked clears newest first, down to the log size recorded by pushMap(depth).
        for (int i = zeroedMapSize - 1; i >= zmapIdxPos[depth]; i--) {
            map[zeroedMapIdx.removeLast()] = true;
        }
    }


    /**
     * @return Gets the index of the next target atom, starting at
     *         firstTargetAtomToCheck, whose cell is true, or -1 if none.
     * @param queryAtomIndex       The index of the query atom.
     * @param firstTargetAtomToCheck The index of the first target atom to check next.
     */
    @Override
    public int getNextTrue(int queryAtomIndex, int firstTargetAtomToCheck) {
        // Returns -1 when firstTargetAtomToCheck is at or past the target count.
        for (int targetInd = firstTargetAtomToCheck; targetInd < getTargetAtomCount(); targetInd++) {
            if (getMap(queryAtomIndex, targetInd)) {
                return targetInd;
            }
        }
        return -1;
    }


    /**
     * Clears the whole row except cell in column 'tAtomException'.
     */
    @Override
    public void clearRowExcept(int qAtom, int tAtomException) {
        for (int tIndex = 0; tIndex < tAtomException; tIndex++) {
            clearMap(qAtom, tIndex);
        }
        for (int tIndex = tAtomException + 1; tIndex < getTargetAtomCount(); tIndex++) {
            clearMap(qAtom, tIndex);
        }
    }


    /**
     * Clears the whole column except cell in row 'qAtomException'.
     */
    @Override
    public void clearColumnExcept(int qAtomException, int tAtom) {
        for (int qIndex = 0; qIndex < qAtomException; qIndex++) {
            clearMap(qIndex, tAtom);
        }
        for (int qIndex = qAtomException + 1; qIndex < getQueryAtomCount(); qIndex++) {
            clearMap(qIndex, tAtom);
        }
    }


    /**
     * Sets the content of all cells in row 'qInd' to false except those
     * targets which has 'true' value in bitSet.
     */
    @Override
    public void andRowWithoutStack(int qInd, BitSet bitSet) {
        int tIndex = 0;
        // Each target whose bit in bitSet is clear is set false without logging. Bits past the
        // target count are ignored.
        while ((tIndex = bitSet.nextClearBit(tIndex)) < getTargetAtomCount()) {
            clearMapWithoutStack(qInd, tIndex);
            tIndex++;
        }
    }


    @Override
    public SearchMapState getMapState() {
        // This map keeps no snapshots; both state methods always throw.
        throw new UnsupportedOperationException("Not implemented yet.");
    }


    @Override
    public boolean hasMapChangedSince(SearchMapState originalMapState) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

}
