/*
 * Keeps a clone of the generic tautomer in which each bond of any given tautomer region starts
 * with type 0. Callers then set the type of those bonds one at a time with fixRegionBond. The
 * molecule passed in is never modified, and getMol and getAtom return parts of the clone.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Collection;
import java.util.HashSet;

/**
 * It contains zeroed out tautomer region bonds of a generic tautomer.
 *
 */
public class EvolvingGenericTautomer {
    private Molecule evolvingGenericTautomer;

    private EvolvingGenericTautomer(Collection<Regionalized.BondEndPoints> regionBondIndexes, Molecule genericTautomer) {
        this.evolvingGenericTautomer = genericTautomer.clone();
        for (Regionalized.BondEndPoints endPoints : regionBondIndexes) {
            this.evolvingGenericTautomer.getBond(endPoints.bIdx).setType(0);
        }
    }

    public EvolvingGenericTautomer(RegionRepresentative[] regions, Molecule genericTautomer) {
        this(getAllTautomerRegionsBonds(regions), genericTautomer);
    }

    /**
     * Merging into a set means a bond shared by several regions is reset only once.
     */
    private static HashSet<Regionalized.BondEndPoints> getAllTautomerRegionsBonds(RegionRepresentative[] regions) {
        HashSet<Regionalized.BondEndPoints> allTautomerRegionBonds = new HashSet<Regionalized.BondEndPoints>();
        for (RegionRepresentative representative : regions) {
            allTautomerRegionBonds.addAll(representative.getRegionBonds());
        }
        return allTautomerRegionBonds;
    }

    /**
     * tBondIdx indexes the clone, which keeps the generic tautomer's bond order.
     */
    public void fixRegionBond(int tBondIdx, int type) {
        MolBond genTautBond = this.evolvingGenericTautomer.getBond(tBondIdx);
        genTautBond.setType(type);
    }

    public MolAtom getAtom(int atomIndex) {
        return this.evolvingGenericTautomer.getAtom(atomIndex);
    }

    public MoleculeGraph getMol() {
        return this.evolvingGenericTautomer;
    }
}
