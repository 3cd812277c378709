package com.beldetia.search.mcs.matchers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.util.SmallestRingMembershipFinder;

/**
 * Implements a custom matcher, that matches query bonds only if they fulfill
 * the same ring membership condition as the target bonds.
 *
 */
public final class RingMatcher implements CustomMatcher {

    private final int maxConsideredRingSize;

    /**
     * Ring flags are indexed by bond index in each molecule and computed once here, so each bond
     * comparison is two array lookups.
     */
    private final boolean[] queryRingBond;
    private final boolean[] targetRingBond;

    private final Molecule query;
    private final Molecule target;

    /**
     * Creates a RingMatcher for the given query and target molecule.
     *
     * @param query the query molecule
     * @param target the target molecule
     * @param maxConsideredRingSize the maximum ring size to consider
     */
    public RingMatcher(Molecule query, Molecule target,
            int maxConsideredRingSize) {
        this.maxConsideredRingSize = maxConsideredRingSize;
        this.query = query;
        this.target = target;
        queryRingBond = computeRingMembership(query, maxConsideredRingSize);
        targetRingBond = computeRingMembership(target, maxConsideredRingSize);
    }

    @Override
    public boolean match(MolAtom queryAtom, MolAtom targetAtom) {
        // Atoms always match; this matcher only constrains bonds.
        return true;
    }

    @Override
    public boolean match(MolBond queryBond, MolBond targetBond) {
        // A ring bond matches only a ring bond and a chain bond only a chain bond. Both bonds must
        // belong to the molecules given to the constructor, or indexOf will not give a valid
        // index.
        return queryRingBond[query.indexOf(queryBond)] ==
                targetRingBond[target.indexOf(targetBond)];
    }

    /**
     * Returns the maximum considered ring size.
     * @return the maximum considered ring size
     */
    public int getMaxConsideredRingSize() {
        return maxConsideredRingSize;
    }

    private static boolean[] computeRingMembership(Molecule mol,
            int maxConsideredRingSize) {
        SmallestRingMembershipFinder ringFinder =
                new SmallestRingMembershipFinder(mol, maxConsideredRingSize);
        // One entry per bond, so position i lines up with the bond index returned by indexOf.
        boolean[] res = new boolean[mol.getBondCount()];
        for (int i = 0; i < mol.getBondCount(); ++i) {
            res[i] = ringFinder.isRingBond(i);
        }
        return res;
    }

}
