/*
 * Stands for one R-atom position inside a member. It stores the group ID, the atom index,
 * per-connection arrays sized by connectionCount and filled through setConnection, and a list of
 * hits valid at this position. A dummy hit is recognised only when it is the last entry of that
 * list. hasDummy, the non-dummy count and removeDummyHit all depend on this.
 */
package beldetia.sss.search.rg;

import java.util.ArrayList;
import java.util.List;

/**
 *  Node represents all the possible r-groups at a given position.
 */
class RgNode {

    final int groupID;
    final int connectionCount;

    final int atomIndex;               ///< atomindex of the r within the r-membr

    final int[] outerAtomIndex;
    final int[] outerAtomID;
    final int[] connectingBondType;

    private final List<RgNodeSearchHit> validHits = new ArrayList<RgNodeSearchHit>();    ///< hits valid in context
    /**
     * Each list holds one inner list per connection, made in the constructor. They are indexed by
     * connection index from 0 to connectionCount - 1.
     */
    List<List<int[]>> rootCT = new ArrayList<List<int[]>>();
    List<List<int[]>> rNodeCT = new ArrayList<List<int[]>>();

    RgNode(int groupID, int atomIndex, int connectionCount) {
        this.groupID = groupID;
        this.atomIndex = atomIndex;
        this.connectionCount = connectionCount;
        // The three arrays have connectionCount slots, so setConnection needs connectionIndex
        // below that count.
        outerAtomIndex = new int[connectionCount];
        outerAtomID = new int[connectionCount];
        connectingBondType = new int[connectionCount];

        for (int x = 0; x < connectionCount; x++) {
            rootCT.add(new ArrayList<int[]>());
            rNodeCT.add(new ArrayList<int[]>());
        }
    }

    void setConnection(int connectionIndex, int atomIndex, int atomID, int bondType) {
        this.outerAtomIndex[connectionIndex] = atomIndex;
        this.outerAtomID[connectionIndex] = atomID;
        this.connectingBondType[connectionIndex] = bondType;
    }

    void clearValidHits() {
        validHits.clear();
    }

    void addValidHit(RgNodeSearchHit validHit) {
        validHits.add(validHit);
    }

    void addDummyHit() {
        validHits.add(RgNodeSearchHit.DUMMY_HIT);
    }

    int getValidHitCount() {
        return validHits.size();
    }

    int getNonDummyValidHitCount() {
        // With three hits and the dummy last, this gives 2. A dummy placed anywhere else is
        // counted as an ordinary hit.
        return hasDummy()
                ? validHits.size() - 1
                : validHits.size();
    }

    RgNodeSearchHit getValidHit(int i) {
        return validHits.get(i);
    }

    List<RgNodeSearchHit> getValidHits() {
        return validHits;
    }

    private boolean hasDummy() {
        final int size = validHits.size();
        // This compares by identity with the shared DUMMY_HIT instance and checks only the last
        // position. An empty list has no dummy.
        return size > 0 && validHits.get(size - 1) == RgNodeSearchHit.DUMMY_HIT;
    }

    public void removeDummyHit() {
        if (hasDummy()) {
            // At most one dummy is removed per call, and only from the end.
            validHits.remove(validHits.size() - 1);
        }
    }
}
