package com.beldetia.search.util.rgmol;

import beldetia.common.util.IntVector;
import beldetia.common.util.TernaryBoolean;

import java.util.ArrayList;
import java.util.List;

// This class stores bond tuples (left atom, center atom, right atom) together with their ring membership and the ring and nonring
// parent walks collected for them. The information is kept in separate lists where the entries belonging to a tuple share the same index.
//   A parent walk is an IntVector of atom indices; walks added to a tuple always end with its center atom.
class RingMembershipRecord {

    /**
     * The four lists are parallel: every path that adds a tuple appends to all four, so one index
     * addresses one tuple everywhere.
     */
    private List<int[]> tuples = null;
    private List<TernaryBoolean> ringMemberships = null;
    private List<List<IntVector>> ringParentWalks = null;
    private List<List<IntVector>> nonringParentWalks = null;



    /* Initializing the record by allocating space for the tuples and their information */
    RingMembershipRecord() {
        tuples = new ArrayList<>();
        ringMemberships = new ArrayList<>();
        ringParentWalks = new ArrayList<>();
        nonringParentWalks = new ArrayList<>();
    }

    /* Returning the ring membership of the tuple denoted by the
     *  'leftAtom', 'centerAtom' and 'rightAtom' atoms
     * from the ring membership record, or null if the tuple is not recorded */
    TernaryBoolean getRingMembership(final int leftAtom, final int centerAtom, final int rightAtom) {
        final int tupleIndex = getTupleIndex(leftAtom, centerAtom, rightAtom);
        if (tupleIndex != -1) {
            return this.ringMemberships.get(tupleIndex);
        } else {
            return null;
        }
    }

    /**
     * Linear scan. Left and right may come in either order, so (2,5,9) and (9,5,2) find the same
     * tuple.
     */
    private int getTupleIndex(final int leftAtom, final int centerAtom, final int rightAtom) {
        for (int tupleIndex = 0; tupleIndex < this.tuples.size(); tupleIndex++) {
            final int[] tuple = this.tuples.get(tupleIndex);
            if (tuple[1] == centerAtom && (leftAtom == tuple[0] || leftAtom == tuple[2]) &&
                    (rightAtom == tuple[0] || rightAtom == tuple[2])) {
                return tupleIndex;
            }
        }

        return -1;
    }

    /* To store the ring membership information of a tuple and reset
     *  and initialize the parent walks in the record */
    void setRingMembership(
            final int leftAtom,
            final int centerAtom,
            final int rightAtom,
            final TernaryBoolean ringMembership) {
        /* If the stored ring membership equals the new one, do nothing */
        if (getRingMembership(leftAtom, centerAtom, rightAtom) == ringMembership) {
            return;
        }

        int tupleIndex = getTupleIndex(leftAtom, centerAtom, rightAtom);
        if (tupleIndex == -1) {
            /* Tuple is currently not registered, create a new one and allocation
             *  among lists: new [i0,i1,i2] => new [ringMembership], [ringParentWalks],
             * [nonRingParentWalks]*/
            this.tuples.add(new int [] {leftAtom, centerAtom, rightAtom});
            this.ringMemberships.add(ringMembership);
            this.ringParentWalks.add(new ArrayList<IntVector>());
            this.nonringParentWalks.add(new ArrayList<IntVector>());
            tupleIndex = this.tuples.size() - 1;
        } else {
            /* Overwrite the existing information and clear the parent walks */
            this.ringMemberships.set(tupleIndex, ringMembership);
            this.ringParentWalks.set(tupleIndex, new ArrayList<IntVector>());
            this.nonringParentWalks.set(tupleIndex, new ArrayList<IntVector>());
        }

        /* Add the center atom as the sole parent walk of a ring or nonring edge */
        if (ringMembership != TernaryBoolean.UNKNOWN && ringMembership != null) {
            final List<List<IntVector>> pathListToSet =
                    ringMembership == TernaryBoolean.TRUE ? this.ringParentWalks : this.nonringParentWalks;
            final List<IntVector> pathsToSet = new ArrayList<>();
            // The walk [center] is a suffix of every walk ending at the center atom, so any later
            // walk query returns this membership.
            pathsToSet.add(new IntVector(new int [] {centerAtom}));
            pathListToSet.set(tupleIndex, pathsToSet);
        }
    }

    /* Returns the ring parent walks of the bond tuple
     * defined by 'leftAtom', 'centerAtom' and 'rightAtom'.
     * If no such tuple is in the record, returns an empty list.*/
    public List<IntVector> getRingParentWalks(
            final int leftAtom,
            final int centerAtom,
            final int rightAtom) {
        final int tupleIndex = getTupleIndex(leftAtom, centerAtom, rightAtom);
        if (tupleIndex == -1) {
            return new ArrayList<>();
        } else {
            // The stored list itself is returned; addParentWalks extends walks through this same
            // live list.
            return ringParentWalks.get(tupleIndex);
        }
    }

    /* Returns the nonring parent walks of the bond tuple
     * defined by 'leftAtom', 'centerAtom' and 'rightAtom'.
     * If no such tuple is in the record, returns an empty list.*/
    public List<IntVector> getNonRingParentWalks(
            final int leftAtom,
            final int centerAtom,
            final int rightAtom) {
        final int tupleIndex = getTupleIndex(leftAtom, centerAtom, rightAtom);
        if (tupleIndex == -1) {
            return new ArrayList<>();
        } else {
            return nonringParentWalks.get(tupleIndex);
        }
    }

    /* Adding parent walks that we learned so far about the edge and setting the ring membership according to that. */
    public void addParentWalks(
            final int leftAtom,
            final int centerAtom,
            final int rightAtom,
            final List<IntVector> parentWalks,
            final IntVector walkTillParent,
            final boolean ringWalk) {
        int tupleIndex = getTupleIndex(leftAtom, centerAtom, rightAtom);
        if (tupleIndex == -1) {
            /* This is new tuple => allocate */
            setRingMembership(leftAtom, centerAtom, rightAtom, TernaryBoolean.UNKNOWN);
            tupleIndex = this.tuples.size() - 1;
        }

        final List<IntVector> parentWalksToExtend =
                ringWalk ? ringParentWalks.get(tupleIndex) : nonringParentWalks.get(tupleIndex);
        for (final IntVector parentWalk : parentWalks) {
            // Cloned so the stored walk does not share the caller's vector. Parent [3,5],
            // walkTillParent [6], center 7 give [3,5,6,7].
            final IntVector parentWalkToAdd = parentWalk.clone();
            parentWalkToAdd.addAll(walkTillParent);
            parentWalkToAdd.add(centerAtom);

            parentWalksToExtend.add(parentWalkToAdd);
        }

        // Recomputed from the lists alone, so an explicitly set membership is overwritten. Empty
        // 'parentWalks' adds nothing but still recomputes.
        setRingMembershipAccordingToParentWalks(leftAtom, centerAtom, rightAtom);
    }

    /* Cleaning up the parent walks of the edge denoted by 'leftAtom', 'centerAtom' and 'rightAtom'
     * by merging each walk list, then removing the nonring parent walks that end with a ring parent walk.
     *   If afterwards only one of the lists is non-empty, it is replaced by a single walk containing the center atom.*/
    public void mergeParentWalks(
            final int leftAtom,
            final int centerAtom,
            final int rightAtom) {
        final int tupleIndex = getTupleIndex(leftAtom, centerAtom, rightAtom);
        if (tupleIndex == -1) {
            /* No bond to clean up */
            return;
        }
        /* Merging both walk list */
        mergeParentWalkList(ringParentWalks.get(tupleIndex));
        mergeParentWalkList(nonringParentWalks.get(tupleIndex));
        final List<IntVector> ringWalkList = ringParentWalks.get(tupleIndex);
        final List<IntVector> nonringWalkList = nonringParentWalks.get(tupleIndex);
        /* Finding common elements and removing all intersection from the
         *  nonring side */
        for (final IntVector ringWalk : ringWalkList) {
            for (int nonringInd = nonringWalkList.size() - 1; nonringInd >= 0; nonringInd--) {
                final IntVector nonringWalk = nonringWalkList.get(nonringInd);
                if (RingMembershipRecord.isSubsetOf(ringWalk, nonringWalk)) {
                    nonringWalkList.remove(nonringInd);
                }
            }
        }

        /* If one of the walk lists became empty, the other will serve as the truth about the bond finally */
        if (ringWalkList.size() == 0 && nonringWalkList.size() > 0) {
            nonringWalkList.clear();
            nonringWalkList.add(new IntVector(new int [] {centerAtom}));
        }
        if (nonringWalkList.size() == 0 && ringWalkList.size() > 0) {
            ringWalkList.clear();
            ringWalkList.add(new IntVector(new int [] {centerAtom}));
        }
        setRingMembershipAccordingToParentWalks(leftAtom, centerAtom, rightAtom);
    }

    private void setRingMembershipAccordingToParentWalks(
            final int leftAtom,
            final int centerAtom,
            final int rightAtom) {
        final int tupleIndex = getTupleIndex(leftAtom, centerAtom, rightAtom);
        if (tupleIndex == -1) {
            return;
        }
        final List<IntVector> ringWalkList = ringParentWalks.get(tupleIndex);
        final List<IntVector> nonringWalkList = nonringParentWalks.get(tupleIndex);
        // Both lists empty, or both non-empty, gives UNKNOWN.
        if (nonringWalkList.size() == 0 && ringWalkList.size() != 0) {
            ringMemberships.set(tupleIndex, TernaryBoolean.TRUE);
        } else if (nonringWalkList.size() != 0 && ringWalkList.size() == 0) {
            ringMemberships.set(tupleIndex, TernaryBoolean.FALSE);
        } else {
            ringMemberships.set(tupleIndex, TernaryBoolean.UNKNOWN);
        }
    }

    /* Walks that contain another walk in either direction are removed. */
    private void mergeParentWalkList(final List<IntVector> list) {
        // Keeps only the shortest walks of each suffix chain: [5,7] and [3,5,7] leave [5,7]. Going
        // backwards keeps removals from shifting indices not yet visited. Of two equal walks, the
        // inner one is dropped and one copy stays.
        for (int outerInd = list.size() - 1; outerInd >= 0; outerInd--) {
            final IntVector outerWalk = list.get(outerInd);
            for (int innerInd = list.size() - 1; innerInd > outerInd; innerInd--) {
                final IntVector innerWalk = list.get(innerInd);
                if (RingMembershipRecord.isSubsetOf(outerWalk, innerWalk)) {
                    list.remove(innerInd);
                } else if (RingMembershipRecord.isSubsetOf(innerWalk, outerWalk)) {
                    list.remove(outerInd);
                    // The outer index is gone, so its inner loop must stop.
                    break;
                }
            }
        }
    }

    /* With this utility, we learn whether the first walk is a suffix of the second walk. */
    static boolean isSubsetOf(final IntVector subsetCandidate, final IntVector secondWalk) {
        final int firstLength = subsetCandidate.size();
        final int secondLength = secondWalk.size();
        if (firstLength > secondLength) {
            return false;
        }

        for (int offSetFromTheBack = 1; offSetFromTheBack <= firstLength; offSetFromTheBack++) {
            if (subsetCandidate.get(firstLength - offSetFromTheBack) != secondWalk.get(secondLength - offSetFromTheBack)) {
                return false;
            }
        }

        return true;
    }

    /* Returns TRUE if any of the current ring parent walks is a suffix of the graph walk leading to the current atom.
     * Returns FALSE if any of the current nonring parent walks is a suffix of the graph walk leading to the current atom.
     * Otherwise, if the graph walk is a suffix of both a ring and a nonring parent walk, returns UNKNOWN; if it is a suffix
     * of ring parent walks only, returns TRUE; if of nonring parent walks only, returns FALSE; else returns null. */
    public TernaryBoolean getRingMembership(
            final int leftAtom,
            final int centerAtom,
            final int rightAtom,
            final int[] graphWalkToAtom) {
        final int tupleIndex = this.getTupleIndex(leftAtom, centerAtom, rightAtom);
        if (tupleIndex == -1) {
            return null;
        }
        final IntVector inputGraphWalk = new IntVector(graphWalkToAtom);
        final List<IntVector> ringWalks = this.ringParentWalks.get(tupleIndex);
        final List<IntVector> nonringWalks = this.nonringParentWalks.get(tupleIndex);

        for (final IntVector ringWalk : ringWalks) {
            if (RingMembershipRecord.isSubsetOf(ringWalk, inputGraphWalk)) {
                return TernaryBoolean.TRUE;
            }
        }
        for (final IntVector nonringWalk : nonringWalks) {
            if (RingMembershipRecord.isSubsetOf(nonringWalk, inputGraphWalk)) {
                return TernaryBoolean.FALSE;
            }
        }

        boolean ringWalkFound = false;
        boolean nonringWalkFound = false;
        for (final IntVector ringWalk : ringWalks) {
            if (RingMembershipRecord.isSubsetOf(inputGraphWalk, ringWalk)) {
                ringWalkFound = true;
            }
        }

        for (final IntVector nonringWalk : nonringWalks) {
            if (RingMembershipRecord.isSubsetOf(inputGraphWalk, nonringWalk)) {
                nonringWalkFound = true;
            }
        }

        if (ringWalkFound && nonringWalkFound) {
            return TernaryBoolean.UNKNOWN;
        }

        if (ringWalkFound && !nonringWalkFound) {
            return TernaryBoolean.TRUE;
        }

        if (!ringWalkFound && nonringWalkFound) {
            return TernaryBoolean.FALSE;
        }

        return null;
    }


}
