package com.beldetia.search.util;

import beldetia.struc.Molecule;

/**
 * Finds the size of the smallest ring containing each bond
 * of a molecule.
 * Ring sizes from range [3, maxRingSize] are considered.
 */
public final class SmallestRingMembershipFinder {

    private final int maxRingSize;
    private final int[] ringSizes;

    /**
     * Creates a new instance.
     *
     * @param molecule molecule to work on (not null)
     */
    public SmallestRingMembershipFinder(Molecule molecule) {
        // A ring cannot contain more atoms than the molecule, so the atom count bounds every ring
        // size.
        this(molecule, molecule.getAtomCount());
    }

    /**
     * Creates a new instance.
     *
     * @param molecule molecule to work on (not null)
     * @param maxRingSize maximum ring size of interest
     */
    public SmallestRingMembershipFinder(Molecule molecule, int maxRingSize) {
        this.maxRingSize = maxRingSize;
        final int atomCount = molecule.getAtomCount();
        final int bondCount = molecule.getBondCount();
        this.ringSizes = new int[bondCount]; // init to 0

        // Below 3 every entry stays 0, so no bond is reported as a ring bond.
        if (maxRingSize < 3) {
            // no ring size to consider
            return;
        }

        // Each atom is enqueued at most once per bond, because it is marked in tree when queued,
        // so atomCount slots suffice.
        final int[] q = new int[atomCount];
        final int[] root = new int[atomCount];
        final int[] tree = new int[atomCount]; // BFS distance, 0 if not yet reached
        final int[][] ctab = molecule.getCtab();

        // For each bond, a breadth-first search grows two subtrees, one rooted at each end. A ring
        // through the bond is found where an edge joins the two subtrees, and its size is the sum
        // of both distances.
        for (int t = 0; t < bondCount; t++) {
            // Expansion stops past half the limit, since two subtrees of that depth already reach
            // maxRingSize. Example: maxRingSize 7 gives 3, and distances 3 and 4 still sum to 7.
            int maxsz = maxRingSize / 2;
            int n = 0;
            int qtail = 0;
            int atnum, atom1, atom2;

            atom1 = molecule.indexOf(molecule.getBond(t).getAtom1());
            atom2 = molecule.indexOf(molecule.getBond(t).getAtom2());

            // starting the BFS from both ends of the bond
            tree[atom1] = 1;
            tree[atom2] = 1;
            root[atom1] = atom1;
            root[atom2] = atom2;

            q[qtail++] = atom1;
            q[qtail++] = atom2;
            while (n < qtail) {
                atnum = q[n++];
                // The break can leave queued atoms unprocessed. They are still reset below,
                // because the clearing walks the whole queue, so tree is all zero for the next
                // bond.
                if (tree[atnum] > maxsz)
                    break;

                for (int i = 0; i < ctab[atnum].length; i++) {
                    int atnum2 = ctab[atnum][i];

                    if (tree[atnum2] == 0) { // atnum2 was not yet reached
                        q[qtail++] = atnum2;
                        root[atnum2] = root[atnum];
                        tree[atnum2] = tree[atnum] + 1;
                    } else if (tree[atnum2] == 1) {
                        // atnum2 is a terminal atom with distance 1, don't care
                    } else { // atnum2 was already reached in this BFS
                        // Example: in a six-membered ring with bond 0-1, atoms 3 and 4 both sit at
                        // distance 3 from different roots, which gives size 6.
                        if (tree[atnum] <= tree[atnum2] &&
                                root[atnum] != root[atnum2]) {
                            // don't do the search in both directions,
                            // and do not cross subtree
                            int s = tree[atnum] + tree[atnum2];
                            if (s <= maxRingSize &&
                                    (ringSizes[t] == 0 ||
                                            ringSizes[t] > s)) {
                                // new cycle length of smallest ONE must be
                                // written
                                ringSizes[t] = s;
                                // Any smaller ring found later must close at a shallower level, so
                                // the search depth shrinks to the current level.
                                maxsz = tree[atnum];
                            }
                        }
                    }
                }
            }
            // post-processing, clearing tree[]
            while (qtail > 0)
                tree[q[--qtail]] = 0;
        }
    }

    /**
     * Tells whether a bond belongs to a ring.
     *
     * @param bondIndex index of the bond
     * @return  true if bond belongs to at least one ring,
     *          false otherwise
     * @throws IllegalArgumentException in case of invalid bond index
     */
    public boolean isRingBond(final int bondIndex) {
        // A ring larger than maxRingSize also counts as no ring here, since its bonds keep size 0.
        if (bondIndex < 0 || bondIndex >= ringSizes.length) {
            throw new IllegalArgumentException("Invalid bond index");
        }
        return ringSizes[bondIndex] != 0;
    }

    /**
     * Returns size of smallest ring containing the specified bond.
     *
     * @param bondIndex index of the bond
     * @return  size of smallest ring containing the specified bond,
     *          throws IllegalArgumentException in case of
     *          invalid bond index or if the bond is not a ring bond
     */
    public int smallestRingContainingBond(final int bondIndex) {
        // Throws both for invalid indices and for bonds that lie in no ring of at most
        // maxRingSize.
        if (!isRingBond(bondIndex)) {
            throw new IllegalArgumentException("Atom " + bondIndex + " is not a " +
                    "member of any ring of size at most " + maxRingSize);
        }
        return ringSizes[bondIndex];
    }

    /**
     * The maximum allowed ring size during the search.
     *
     * @return maximum allowed ring size during the search
     */
    public int maxConsideredRingSize() {
        return maxRingSize;
    }

}
