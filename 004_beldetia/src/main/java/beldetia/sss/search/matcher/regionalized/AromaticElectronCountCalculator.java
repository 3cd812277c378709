package beldetia.sss.search.matcher.regionalized;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Caclculates the number of electrons in the given region provided by aromatic bonds.
 *
 *
 */
public class AromaticElectronCountCalculator {
    /**
     * Calculates the number of electrons in the given region provided by aromatic bonds.
     *
     * Part of:
     * -calculating the number of electrons in the given region
     * -aromatic region: aromatic bond detected
     */
    public static int calculateAromaticElectronCount(Molecule originalMol, HashSet<MolBond> aromaticBonds) {
        // Atoms shared by several aromatic bonds are counted once, because getAromaticAtoms
        // collects them into a set.
        HashSet<MolAtom> aromaticAtoms = getAromaticAtoms(aromaticBonds);
        int numOfLonePairGivingAtoms = getNumberOfLonePairGivingAtoms(aromaticAtoms);
        int[][] sssrBondIndexes = originalMol.getSSSRBonds();
        // Keeps duplicates on purpose: a bond lying in two SSSR rings appears twice, and the count
        // below relies on that.
        List<MolBond> aromaticSSSRBondsWithMultipleOccurrences = getAromaticSSSBonds(originalMol, aromaticBonds, sssrBondIndexes);
        
        // Each aromatic bond starts at three electrons, and each lone-pair atom then takes one
        // off.
        int aromaticECount = aromaticBonds.size() * 3;
        aromaticECount -= numOfLonePairGivingAtoms;
        // Each extra ring occurrence takes one electron off. Naphthalene example: 11 aromatic
        // bonds give 33; its two 6-bond rings give 12 occurrences, so 1 is subtracted and 32
        // remain before the lone-pair correction. An aromatic bond in no SSSR ring makes this
        // difference negative and raises the count by one.
        aromaticECount -= (aromaticSSSRBondsWithMultipleOccurrences.size() - aromaticBonds.size());
        
        return aromaticECount;
    }
    
    /**
     * Caclculates multiplied aromatic bonds included in the sssbonds.
     */
    private static List<MolBond> getAromaticSSSBonds(Molecule originalMol, HashSet<MolBond> aromaticBonds, int[][] sssrBondIndexes) {
        List<MolBond> aromaticSSSRBondsWithMultipleOccurrences = new ArrayList<MolBond>();
        for (int[] ringBondIndexes : sssrBondIndexes) {
            for (int bondInd : ringBondIndexes) {
                MolBond bond = originalMol.getBond(bondInd);
                if (aromaticBonds.contains(bond)) {
                    aromaticSSSRBondsWithMultipleOccurrences.add(bond);
                }
            }
        }
        return aromaticSSSRBondsWithMultipleOccurrences;
    }

    /**
     * Calculates number of atoms giving a lone pair to the aromatic system, like pyrrol N.
     */
    private static int getNumberOfLonePairGivingAtoms(HashSet<MolAtom> aromaticAtoms) {
        int numOfPyrrolTypeN = 0;
        for (MolAtom atom : aromaticAtoms) {
            // An atom whose bonds plus implicit hydrogens already equal its valence is counted
            // here.
            if (atom.getBondCount() + atom.getImplicitHcount() == atom.getValence()) {
                numOfPyrrolTypeN++;
            }
        }
        return numOfPyrrolTypeN;
    }

    /**
     * Returns all atoms included in the aromatic bonds.
     */
    private static HashSet<MolAtom> getAromaticAtoms(HashSet<MolBond> aromaticBonds) {
        HashSet<MolAtom> aromaticAtoms = new HashSet<MolAtom>();
        for (MolBond bond : aromaticBonds) {
            aromaticAtoms.add(bond.getAtom1());
            aromaticAtoms.add(bond.getAtom2());
        }
        return aromaticAtoms;
    }
}
