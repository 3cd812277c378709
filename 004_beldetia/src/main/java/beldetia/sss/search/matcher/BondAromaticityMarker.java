/*
 * Tags bonds as aromatic or aliphatic by storing a one-character mark under a shared bond
 * property, and finds them again by scanning a molecule's bonds.
 */
package beldetia.sss.search.matcher;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.collect.Sets;

import java.util.Set;

public enum BondAromaticityMarker {

    AROMATIC('a'), ALIPHATIC('A');

    private static final String PROPERTY_NAME = "BAM";

    private String mark;

    private BondAromaticityMarker(char mark) {
        this.mark = String.valueOf(mark);
    }

    /**
     * Sets property for the given bonds
     *
     * @param molecule
     * @param bonds
     */
    public void markBonds(Molecule molecule, Set<MolBond> bonds) {
        for (MolBond bond : bonds) {
            bond.putProperty(PROPERTY_NAME, mark);
        }
    }

    /**
     * Returns a new hash set of the bonds whose property equals this constant's mark; unmarked
     * bonds and bonds with the other mark are left out.
     */
    public Set<MolBond> getMarkedBonds(Molecule molecule) {
        final Set<MolBond> aromaticBonds = Sets.newHashSet();

        for (MolBond bond : molecule.bonds()) {
            if (mark.equals(bond.getProperty(PROPERTY_NAME))) {
                aromaticBonds.add(bond);
            }
        }

        return aromaticBonds;
    }

}
