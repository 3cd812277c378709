/*
 * Builds a bond matcher that stops query bonds from matching target bonds that carry the aliphatic
 * mark unless the query bond's type allows it; it keeps no per-level state.
 */
package beldetia.sss.search.matcher;

import beldetia.struc.BondType;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Set;

public class AliphaticBondMatcherFactory implements BondMatcherFactory {

    @Override
    public AliphaticBondMatcher create(StructureCarrier query, StructureCarrier target) {
        return new AliphaticBondMatcher(query
                .getStructure()
                .asMolecule(), target
                .getStructure()
                .asMolecule());
    }

    public static class AliphaticBondMatcher implements BondMatcher {

        private final Molecule queryMolecule;
        private final Molecule targetMolecule;
        private final Set<MolBond> markedAliphaticBonds;

        private AliphaticBondMatcher(Molecule queryMolecule, Molecule targetMolecule) {
            this.queryMolecule = queryMolecule;
            this.targetMolecule = targetMolecule;
            // The marked set is taken from the target once, here, so marks set on the target later
            // are not seen by match.
            markedAliphaticBonds = BondAromaticityMarker.ALIPHATIC.getMarkedBonds(targetMolecule);
        }

        @Override
        public boolean match(BondPair bondPair, int level) {
            final BondType bondType = queryMolecule
                    .getBond(bondPair.qBondIdx)
                    .getBondType();
            // True for any target bond when the query bond is a non-aromatic covalent or query
            // bond type; otherwise true only if the target bond lacks the aliphatic mark.
            return bondType.isNonAromaticCovalentBond() || bondType.isQueryBond() ||
                    !markedAliphaticBonds.contains(targetMolecule.getBond(bondPair.tBondIdx));
        }

        @Override
        public void stepBack(int toLevel) {
            // nothing to do
        }

    }

}
