/*
 * Adapts BondClassifier's boolean ring-atom and ring-bond tests to RgMolRingClassifier's
 * TernaryBoolean answers, wrapping each result with TernaryBoolean.valueOf.
 */
package com.beldetia.search.util.rgmol;

import beldetia.common.util.TernaryBoolean;
import beldetia.core.calculations.BondClassifier;

class SimpleMolBondClassifier extends BondClassifier implements RgMolRingClassifier {


    @Override
    public TernaryBoolean getRingMembershipOfAtom(final int atomWalkId) {
        return TernaryBoolean.valueOf(this.isRingAtom(atomWalkId));
    }

    @Override
    public TernaryBoolean getRingMembershipOfBond(final int atomWalkId0, final int atomWalkId1) {
        return TernaryBoolean.valueOf(this.isRingBond(atomWalkId0, atomWalkId1));
    }

    /**
     * The walk-taking overloads ignore graphWalkToAtom and delegate, so any walk gives the same
     * answer as the plain query.
     */
    @Override
    public TernaryBoolean getRingMembershipOfAtom(final int atomWalkId, final int[] graphWalkToAtom) {
        return getRingMembershipOfAtom(atomWalkId);
    }

    @Override
    public TernaryBoolean getRingMembershipOfBond(final int atomWalkId0, final int atomWalkId1, final int[] graphWalkToAtom) {
        return getRingMembershipOfBond(atomWalkId0, atomWalkId1);
    }

}
