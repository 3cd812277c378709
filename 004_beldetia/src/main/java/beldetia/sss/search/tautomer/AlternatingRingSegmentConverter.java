/*
 * Widens the generic tautomer regions over rings whose single and double bonds alternate. Each
 * SSSR ring that shares a bond with any region is first tested for alternation. A ring that passes
 * has its atoms added to every region it touches, and the electron count at the front of that
 * region's data string is raised. Bond types are changed only after all rings are examined, so
 * later alternation tests still see the original single and double bonds. Region bond sets are
 * captured once in the constructor, so rings are matched against each region's starting bonds, not
 * its grown atoms.
 */
package beldetia.sss.search.tautomer;

import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.BitSet;
import java.util.Collection;

public class AlternatingRingSegmentConverter {

    private final Molecule genericTautomer;
    /**
     * Indexed by bond index. It marks the bonds to retype at the end, and it also stops a bond
     * from being counted twice when rings or regions overlap.
     */
    private final boolean[] convertBondToAny;
    private final Collection<DataSgroup> tautomerSgroups;
    /**
     * Union of all region bonds, used as a quick filter so that rings far from every region are
     * skipped.
     */
    private final BitSet allTautomerBonds;
    /**
     * One bit set per region, in the iteration order of tautomerSgroups; addToTautomerRegion
     * depends on walking the same collection in the same order.
     */
    private final BitSet[] tautomerBondsByRegions;

    /**
     * Goes through the SSSR rings of the generic tautomer. Rings that touch a tautomer region and whose
     * single and double bonds alternate are added to the intersecting tautomer regions, and their bonds
     * are converted to any bonds.
     */
    public static void executeConversion(final Molecule genericTautomer) {
        if (genericTautomer == null) {
            throw new IllegalArgumentException("The input molecule cannot be null.");
        }
        new AlternatingRingSegmentConverter(genericTautomer).convert();
    }

    private AlternatingRingSegmentConverter(final Molecule tautomer) {
        this.genericTautomer = tautomer;
        this.convertBondToAny = new boolean[this.genericTautomer.getBondCount()];
        this.tautomerSgroups = TautomerUtil.getTautomerSgroups(genericTautomer, TautomerTransformationMode.GENERIC);
        this.allTautomerBonds = new BitSet(this.convertBondToAny.length);
        this.tautomerBondsByRegions = new BitSet[this.tautomerSgroups.size()];
        // Must run after the arrays above are sized, because it writes into them.
        this.initTautomerRegions();
    }

    private void initTautomerRegions() {
        int regionCount = 0;
        for (Sgroup region : this.tautomerSgroups) {
            // regionCount matches the position of the region in the collection, which is the slot
            // addToTautomerRegion reads later.
            this.tautomerBondsByRegions[regionCount] = new BitSet(this.convertBondToAny.length);
            for (MolBond bond : region.getBondArray()) {
                int bondIndex = this.genericTautomer.indexOf(bond);
                this.tautomerBondsByRegions[regionCount].set(bondIndex);
                this.allTautomerBonds.set(bondIndex);
            }
            regionCount++;
        }
    }

    private void convert() {
        BitSet[] sssrBonds = genericTautomer.getSSSRBondsAsBitSet();
        for (BitSet ring : sssrBonds) {
            if (this.checkAnyBondizeNeeded(ring)) {
                this.addToTautomerRegion(ring);
            }
        }
        // Runs once after every ring is checked, so retyping cannot change the outcome of
        // checkAnyBondizeNeeded for rings visited later.
        this.convertBondsToAnyBond();
    }

    private void convertBondsToAnyBond() {
        for (int i = 0; i < this.convertBondToAny.length; i++) {
            if (this.convertBondToAny[i]) {
                MolBond bond = this.genericTautomer.getBond(i);
                bond.setType(0);
            }
        }
    }

    private void addToTautomerRegion(final BitSet ringBonds) {
        int regionIndex = 0;
        for (Sgroup region : this.tautomerSgroups) {
            // The post-increment runs on every iteration, including misses, so regionIndex stays
            // aligned with the region being visited.
            if (ringBonds.intersects(this.tautomerBondsByRegions[regionIndex++])) {
                int addedElectronCount = this.addAllAtomsToTautomerSGroup(ringBonds, region);
                this.modifyElectronCount((DataSgroup) region, addedElectronCount);
            }
        }
    }

    private void modifyElectronCount(final DataSgroup dataSgroup, final int addedElectronCount) {
        // The data must look like "<integer>e<rest>". For example, "6e2" with 12 added electrons
        // becomes "18e2". If there is no "e", index 1 is out of range, and a non-numeric prefix
        // makes parseInt throw.
        final String[] dataStringArray = dataSgroup.getData().split("e");
        int newECount = Integer.parseInt(dataStringArray[0]) + addedElectronCount;
        dataSgroup.setData(newECount + "e" + dataStringArray[1]);
    }

    private int addAllAtomsToTautomerSGroup(final BitSet ringBonds, final Sgroup sgroup) {
        int addedElectronCount = 0;
        for (int bondIndex = ringBonds.nextSetBit(0); bondIndex >= 0; bondIndex = ringBonds.nextSetBit(bondIndex + 1)) {
            MolBond bond = this.genericTautomer.getBond(bondIndex);
            // Bonds that are already any, or already claimed by an earlier ring or region, add no
            // atoms or electrons. When a ring touches two regions, shared bonds count only toward
            // the first region in collection order.
            if (bond.getBondType() != BondType.ANY && !this.convertBondToAny[bondIndex]) {
                this.convertBondToAny[bondIndex] = true;
                sgroup.add(bond.getAtom1());
                sgroup.add(bond.getAtom2());
                addedElectronCount += this.calculateAddedElectronCount(bond);
            }
        }
        return addedElectronCount;
    }

    /**
     * Single counts 2, double 4, aromatic 3, and every other type 0. For example, a six-ring with
     * three single and three double bonds gives 3*2 + 3*4 = 18.
     */
    private int calculateAddedElectronCount(final MolBond bond) {
        int electronCount = 0;
        final BondType bondType = bond.getBondType();
        switch (bondType) {
            case SINGLE:
                electronCount = 2;
                break;
            case DOUBLE:
                electronCount = 4;
                break;
            case AROMATIC:
                electronCount = 3;
                break;
            default:
                break;
        }
        return electronCount;
    }

    /**
     * Alternation is tested per atom: within the ring, each atom may meet at most one single bond
     * and at most one double bond. For example, C1-C2 single followed by C2-C3 single sets C2
     * twice in the single set, so the ring fails. Aromatic and any bonds are ignored, so a ring
     * made only of them passes, while any other bond type rejects the ring.
     */
    private boolean checkAnyBondizeNeeded(final BitSet ringBonds) {
        //check whether the ring has possible bond conflicts
        if (!ringBonds.intersects(this.allTautomerBonds)) {
            return false;
        }
        //ring bonds have to be alternating, else the ring is not converted!
        BitSet singleBondAtomIndices = null;
        BitSet doubleBondAtomIndices = null;
        for (int bondIndex = ringBonds.nextSetBit(0); bondIndex >= 0; bondIndex = ringBonds.nextSetBit(bondIndex + 1)) {
            MolBond bond = this.genericTautomer.getBond(bondIndex);
            BondType bondType = bond.getBondType();
            switch (bondType) {
                case SINGLE:
                    if (singleBondAtomIndices == null) {
                        // Created on the first single bond and sized by atom count, so it can hold
                        // every atom index.
                        singleBondAtomIndices = new BitSet(this.genericTautomer.getAtomCount());
                    }
                    if (!this.addToAtomIndexList(singleBondAtomIndices, bond)) {
                        return false;
                    }
                    break;
                case DOUBLE:
                    if (doubleBondAtomIndices == null) {
                        doubleBondAtomIndices = new BitSet(this.genericTautomer.getAtomCount());
                    }
                    if (!this.addToAtomIndexList(doubleBondAtomIndices, bond)) {
                        return false;
                    }
                    break;
                case AROMATIC:  // don't include aromatic or any bonds in the analysis
                case ANY:
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    private boolean addToAtomIndexList(final BitSet atomIndices, final MolBond bond) {
        return this.addAtomToList(atomIndices, bond.getAtom1())
                && this.addAtomToList(atomIndices, bond.getAtom2());
    }

    /**
     * Returns false when the atom is already in the set, which means two bonds of the same kind
     * meet at this atom.
     */
    private boolean addAtomToList(final BitSet atomIndices, MolAtom atom) {
        int atomIndex = this.genericTautomer.indexOf(atom);
        if (atomIndices.get(atomIndex)) {
            return false;
        } else {
            atomIndices.set(atomIndex);
        }
        return true;
    }
}
