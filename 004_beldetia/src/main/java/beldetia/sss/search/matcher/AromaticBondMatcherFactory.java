/*
 * Builds a bond matcher that rejects a target bond carrying the aromatic mark unless the query
 * bond's type admits aromatic bonds; the check holds no state, so stepping back does nothing.
 */
package beldetia.sss.search.matcher;

import beldetia.struc.BondType;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Set;

public class AromaticBondMatcherFactory implements BondMatcherFactory {

    @Override
    public AromaticBondMatcher create(StructureCarrier query, StructureCarrier target) {
        return new AromaticBondMatcher(query
                .getStructure()
                .asMolecule(), target
                .getStructure()
                .asMolecule());
    }

    public static class AromaticBondMatcher implements BondMatcher {

        private final Molecule queryMolecule;
        private final Molecule targetMolecule;
        private final Set<MolBond> markedAromaticBonds;

        private AromaticBondMatcher(Molecule queryMolecule, Molecule targetMolecule) {
            this.queryMolecule = queryMolecule;
            this.targetMolecule = targetMolecule;

            // Computed once from the target's bond properties when the matcher is constructed.
            markedAromaticBonds = BondAromaticityMarker.AROMATIC.getMarkedBonds(targetMolecule);
        }

        @Override
        public boolean match(BondPair bondPair, int level) {
            final BondType bondType = queryMolecule
                    .getBond(bondPair.qBondIdx)
                    .getBondType();
            // These four query bond types already accept an aromatic bond, so the target bond's
            // mark is not consulted.
            if (BondType.AROMATIC == bondType ||
                    BondType.SINGLE_OR_AROMATIC == bondType ||
                    BondType.DOUBLE_OR_AROMATIC == bondType ||
                    BondType.ANY == bondType) {
                return true;
            }

            // Any other query bond type matches only a target bond outside the marked aromatic
            // set.
            return !markedAromaticBonds.contains(targetMolecule.getBond(bondPair.tBondIdx));
        }

        @Override
        public void stepBack(int toLevel) {
            // nothing to do
        }

    }

}
