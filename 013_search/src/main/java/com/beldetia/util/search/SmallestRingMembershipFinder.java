package com.beldetia.util.search;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * This class finds the smallest ring containing each bond in a molecule.
 */
public final class SmallestRingMembershipFinder {
    /**
     * Per bond, the atom count of the smallest ring found through selected bonds, or 0 when none
     * of size at most max was found or the bond is unselected.
     */
    private final int smallestRing[];
    private final int max;
    private final boolean[] select;

    /**
     * Creates a finder that searches smallest rings containing each bond up to
     * the number of atoms in the molecule.
     *
     * @param mol the molecule
     */
    public SmallestRingMembershipFinder(Molecule mol) {
        // A ring cannot hold more atoms than the molecule, so this bound misses no ring.
        this(mol, mol.getAtomCount());
    }


    /**
     * Creates a finder that searches smallest rings containing each bond up to a specified size
     *
     * @param mol the molecule
     * @param max maximum ring size
     */
    public SmallestRingMembershipFinder(Molecule mol, int max) {
        this(mol, max, ArrayTools.createArray(mol.getBondCount(),true));
    }
    

    /**
     * Creates a finder that searches smallest rings containing the selected bonds up to a specified size
     *
     * @param mol the molecule
     * @param max maximum ring size
     * @param selection bond selection, contains one flag for each bond in {@code mol}. 
     */
    public SmallestRingMembershipFinder(Molecule mol, int max, boolean[] selection) {
        this.max = max;
        // The caller's array is kept, not copied, so later changes show in isInSelection but not
        // in the stored ring sizes.
        this.select = selection;
        
        if (select.length != mol.getBondCount()) {
            throw new IllegalArgumentException("Given selection array should contain one boolean flag for each bond");
        }
        
        int na = mol.getAtomCount();
        int nb = mol.getBondCount();
        smallestRing = new int[nb];

        // No ring has fewer than 3 atoms, so every entry stays 0.
        if (max < 3) {
            return;
        }

        // Each atom is queued at most once, since it is queued only while its distance is 0, so na
        // slots suffice.
        int[] queue = new int[na];
        int[] ancestor = new int[na];
        int[] dist = new int[na]; 

        for (int sb = 0; sb < nb; sb++) {
            if (select[sb]) {
                // Depths past max/2 cannot give a ring of at most max atoms; with max 6, depth 3
                // meets depth 4 for 7 atoms, which fails the size check.
                int lmax = max / 2;
                int qfront = 0;
                int qback = 0;
        
                // Breadth-first search from both end atoms of the source bond;
                // a ring is closed where the two search trees meet.
                int sa1 = mol.indexOf(mol.getBond(sb).getAtom1());
                int sa2 = mol.indexOf(mol.getBond(sb).getAtom2());
                dist[sa1] = 1;
                dist[sa2] = 1;
                ancestor[sa1] = sa1;
                ancestor[sa2] = sa2;
                queue[qback++] = sa1;
                queue[qback++] = sa2;

                while (qfront < qback) {
                    int t = queue[qfront++];
                    MolAtom tAtom = mol.getAtom(t);
                    // The queue is in nondecreasing distance order, so every later atom is too
                    // deep as well.
                    if (dist[t] > lmax) {
                        break;
                    }
                    for (int i = 0; i < tAtom.getBondCount(); i++) {
                        if (select[mol.indexOf(tAtom.getBond(i))]) {
                            int t2 = mol.indexOf(tAtom.getLigand(i));
                            // dist 0 marks an unvisited atom; the two ends start at 1, so dist
                            // counts atoms on the path back to an end.
                            if (dist[t2] == 0) {
                                queue[qback++] = t2;
                                ancestor[t2] = ancestor[t];
                                dist[t2] = dist[t] + 1;
                            } else if (dist[t2] != 1 && dist[t] <= dist[t2] && ancestor[t] != ancestor[t2]) {
                                // t and t2 were reached from different ends of the source
                                // bond, so the two paths and the bond t--t2 close a ring.
                                int ringSize = dist[t] + dist[t2];
                                if (ringSize <= max &&
                                        (smallestRing[sb] == 0 || smallestRing[sb] > ringSize)) {
                                    smallestRing[sb] = ringSize;
                                    // There may be an even shorter ring, but its path to t2
                                    // will not be shorter
                                    lmax = dist[t];
                                }
                            }
                        }
                    }
                }
                // Resetting every queued atom, including those left after the break, lets the
                // arrays be reused for the next bond; ancestor is only read where dist is nonzero.
                while (qback > 0) {
                    dist[queue[--qback]] = 0;
                }  
            }
        }
    }


    /**
     * Tells whether the given bond is part of the selection.
     */
    public boolean isInSelection(int index) {
        if (index < 0 || index >= smallestRing.length) {
            throw new IllegalArgumentException("Invalid bond index");
        }
        return select[index];
    }
    
    
    /**
     * Tells whether the given selected bond is in a ring of size at most the maximum ring size.
     */
    public boolean isRingBond(int index) {
        if (index < 0 || index >= smallestRing.length) {
            throw new IllegalArgumentException("Invalid bond index");
        }
        if (!select[index]) {
            throw new IllegalArgumentException("Index is not part of the selection");
        }
        return smallestRing[index] != 0;
    }

    /**
     * Gives the size of the smallest ring the given bond is in.
     *
     * @param index Index of the bond in the molecule.
     * @return The size of the smallest ring the given bond is in. If the bond
     *         is not a member of any rings of size at most max, this method
     *         throws an {@link IllegalArgumentException illegal argument exception}.
     */
    public int smallestRingContainingBond(int index) {
        if (!isRingBond(index)) {
            throw new IllegalArgumentException("Atom " + index +
                    " is not a member of any ring of size at most " + max);
        }
        return smallestRing[index];
    }


    /**
     * Gives the value of the maximum ring size that's checked by this finder.
     * @return the maximum ring size
     */
    public int maxConsideredRingSize() {
        return max;
    }
}
