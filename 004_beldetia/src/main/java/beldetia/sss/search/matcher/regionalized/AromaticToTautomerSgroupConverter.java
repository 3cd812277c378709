/*
 * Adds one data sgroup on the generic tautomer for each connected aromatic region of the original
 * molecule whose atoms are not already in a tautomer sgroup. Atoms are matched between the two
 * molecules by index, so both must list corresponding atoms in the same order. One set of
 * generic-tautomer atoms is shared: it is seeded from the existing sgroups and grows during each
 * breadth-first walk over aromatic bonds, so new sgroups skip atoms already in the set.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts aromatic regions to tautomer sgroups.
 *
 *
 */
public class AromaticToTautomerSgroupConverter {
    private static boolean isInTautomerSgroup(Set<MolAtom> allRegionAtoms, MolAtom atom) {
        return allRegionAtoms.contains(atom);
    }

    private static void addAromaticRegionToSgroup(MolAtom atom, DataSgroup newSg, Molecule genericTautomer, Molecule kekuleOrigMol, Set<MolAtom> allRegionAtoms) {
        // The queue holds atoms of the Kekule molecule, while the set holds their generic-tautomer
        // counterparts.
        List<MolAtom> toProcess = Lists.newArrayList(atom);
        // Marking the start atom first stops a neighbour from queueing it again.
        allRegionAtoms.add(getAtomInGenericTautomer(genericTautomer, kekuleOrigMol, atom));

        while (!toProcess.isEmpty()) {
            MolAtom currentAtom = toProcess.remove(0);
            newSg.add(getAtomInGenericTautomer(genericTautomer, kekuleOrigMol, currentAtom));
            
            for (MolAtom ligand : currentAtom.ligands()) {
                MolAtom ligandInGenTautomer = getAtomInGenericTautomer(genericTautomer, kekuleOrigMol, ligand);
                // Only aromatic bonds extend the region, and the set check both prevents revisits
                // and stops the walk at atoms already in another sgroup.
                if (currentAtom.getBondTo(ligand).getType() == MolBond.AROMATIC && ! allRegionAtoms.contains(ligandInGenTautomer)) {
                    allRegionAtoms.add(ligandInGenTautomer);
                    toProcess.add(ligand);
                }
            }
        }
    }

    private static MolAtom getAtomInGenericTautomer(Molecule genericTautomer, Molecule kekuleOrigMol, MolAtom currentAtom) {
        // Depends on the atom's index in the Kekule molecule naming the matching atom in the
        // generic tautomer.
        return genericTautomer.getAtom(kekuleOrigMol.indexOf(currentAtom));
    }

    /**
     * Converts aromatic regions to tautomer sgroups.
     *
     * @param tautomerSgroups A list of tautomer regions.
     * @param genericTautomer The generic tautomer.
     * @param kekuleOrigMol Kekule version of the original molecule.
     */
    static void addAromaticRegionsAsTautomerSgroups(Collection<DataSgroup> tautomerSgroups, Molecule genericTautomer, Molecule kekuleOrigMol) {
        Set<MolAtom> allRegionAtoms = getAllRegionAtoms(tautomerSgroups);
        for (MolAtom atom : kekuleOrigMol.getAtomArray()) {
            
            boolean isAromaticBonded = atom.hasAromaticBond();
            // Once a region is collected from its first atom, its other atoms are in the set and
            // are skipped here.
            if (isAromaticBonded && !isInTautomerSgroup(allRegionAtoms, getAtomInGenericTautomer(genericTautomer, kekuleOrigMol, atom))) { // aromatic regions
                
                DataSgroup newSg = new DataSgroup(genericTautomer);
                newSg.setFieldName("BEC");
                addAromaticRegionToSgroup(atom, newSg, genericTautomer, kekuleOrigMol, allRegionAtoms);
                newSg.setData("e0D0T0");
                tautomerSgroups.add(newSg);
            }
        }
    }

    private static Set<MolAtom> getAllRegionAtoms(Collection<DataSgroup> tautomerSgroups) {
        Set<MolAtom> allRegionAtoms = new HashSet<MolAtom>();
        for (Sgroup sg : tautomerSgroups) {
            // These atoms are compared against generic-tautomer atoms in the checks above.
            allRegionAtoms.addAll(Lists.newArrayList(sg.getAtomArray()));
        }
        return allRegionAtoms;
    }
}
