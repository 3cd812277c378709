/*
 * Matches bonds by ring membership: a query bond and a target bond match only when both are ring
 * bonds or both are not. Ring membership is computed once per molecule in the constructor by
 * SmallestRingMembershipFinder, limited to maxConsideredRingSize. Atoms always match, so this
 * matcher constrains only bonds.
 */
package com.beldetia.search.mcs.matchers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.util.SmallestRingMembershipFinder;

public final class RingMatcher implements CustomMatcher {

    private final Molecule query;
    private final Molecule target;
    
    private final int maxConsideredRingSize;

    private final boolean[] queryRingBond;
    private final boolean[] targetRingBond;

    public RingMatcher(Molecule query, 
                       Molecule target,
                       int maxConsideredRingSize) {
        
        this.query = query;
        this.target = target;

        this.maxConsideredRingSize = maxConsideredRingSize;

        queryRingBond = computeRingMembership(query, maxConsideredRingSize);
        targetRingBond = computeRingMembership(target, maxConsideredRingSize);
    }

    @Override
    public boolean match(MolAtom queryAtom, MolAtom targetAtom) {
        return true;
    }

    @Override
    public boolean match(MolBond queryBond, MolBond targetBond) {
        // Each bond is looked up by its index in its own molecule, so the bonds passed in must
        // belong to the query and target given to the constructor.
        return queryRingBond[query.indexOf(queryBond)] == targetRingBond[target.indexOf(targetBond)];
    }

    public int getMaxConsideredRingSize() {
        return maxConsideredRingSize;
    }
    
    /**
     * Stores one flag per bond index, so match reads an array instead of repeating the ring search
     * for every comparison.
     */
    private static boolean[] computeRingMembership(Molecule mol, int maxConsideredRingSize) {
        SmallestRingMembershipFinder ringFinder = 
                new SmallestRingMembershipFinder(mol, maxConsideredRingSize);

        boolean[] res = new boolean[mol.getBondCount()];
        for (int i = 0; i < mol.getBondCount(); i++) {
            res[i] = ringFinder.isRingBond(i);
        }

        return res;
    }

}
