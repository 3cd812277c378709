/*
 * Presents a Molecule through the ChemicalStructure interface, turning atom and bond objects into
 * integer indexes so graph code can walk the molecule by number. Most queries delegate straight to
 * the molecule. The neighbor table, per-atom bond index arrays and both lists of double-bond
 * stereo configurations are instead computed on first use and cached in fields, so they reflect
 * the molecule as it was then. Parity queries return NO_PARITY when the atom has no parity type.
 * Both stereo lists come from one collector that differs only in its bond filter.
 */
package com.beldetia.search.model;

import beldetia.sss.search.stereo.DoubleBondStereo;
import beldetia.sss.search.DoubleBondStereoDataContainer;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.AtomProperty;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Parity;

import com.beldetia.search.model.stereo.DoubleBondStereoConfiguration;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

/**
 * Wraps {@link Molecule} to {@link ChemicalStructure}
 */
public class MoleculeGraphWrapper implements ChemicalStructure {

    private final Molecule mol;
    /**
     * The whole connection table from getCtab, fetched on the first getNeighbors call and indexed
     * by atom.
     */
    private int[][] neighbors;
    /**
     * One slot per atom, sized from the atom count at construction; each slot is filled lazily by
     * getConnectionIndexes.
     */
    private int[][] connectionIndexes;
    /**
     * Bond type codes from getType() are used directly as positions in this array, so each code
     * must match a BondType ordinal.
     */
    private static final BondType[] BOND_TYPES = BondType.values();

    private ImmutableList<DoubleBondStereoConfiguration> allStereoConfigurations;
    private ImmutableList<DoubleBondStereoConfiguration> markedStereoConfigurations;

    public MoleculeGraphWrapper(final Molecule mol) {
        Preconditions.checkNotNull(mol);
        this.mol = mol;
        connectionIndexes = new int[mol.getAtomCount()][];
    }

    @Override
    public int getNodeCount() {
        return mol.getAtomCount();
    }

    @Override
    public int getTotalNodeCount() {
        // Counts the atoms of the molecule's graph union rather than only the molecule's own
        // atoms, which getNodeCount returns.
        return mol.getGraphUnion().getAtomCount();
    }

    public int getConnectionCount() {
        return mol.getBondCount();
    }

    public BondType getBondType(final int bondIndex) {
        return BOND_TYPES[mol.getBond(bondIndex).getType()];
    }

    @Override
    public int[] getNeighbors(final int nodeIndex) {
        if (neighbors == null) {
            neighbors = mol.getCtab();
        }
        return neighbors[nodeIndex];
    }

    public int getConnectionBetween(final int node1, final int node2) {
        final MolBond bond = mol.getAtom(node1).getBondTo(mol.getAtom(node2));
        // Gives -1 when the two atoms share no bond, otherwise the bond's index in the molecule.
        return bond == null ? -1 : mol.indexOf(bond);
    }

    public int[] getConnectionIndexes(final int nodeIndex) {
        int[] result = connectionIndexes[nodeIndex];
        if (result == null) {
            final MolBond[] bonds = mol.getAtom(nodeIndex).getBondArray();
            result = new int[bonds.length];
            for (int i = 0; i < result.length; i++) {
                // Maps each bond of the atom to its molecule index; the array is stored so later
                // calls for the same atom reuse it.
                result[i] = mol.indexOf(bonds[i]);
            }
            connectionIndexes[nodeIndex] = result;
        }
        return result;
    }

    public int getEndPoint1(final int connectionIndex) {
        final MolBond bond = mol.getBond(connectionIndex);
        return mol.indexOf(bond.getAtom1());
    }

    public int getEndPoint2(final int connectionIndex) {
        final MolBond bond = mol.getBond(connectionIndex);
        return mol.indexOf(bond.getAtom2());
    }

    public AtomProperty.Radical getRadical(final int atomIndex) {
        return mol.getAtom(atomIndex).getRadicalValue();
    }

    @Override
    public int getCharge(final int atomIndex) {
        return mol.getAtom(atomIndex).getCharge();
    }

    public int getIsotope(final int atomIndex) {
        return mol.getAtom(atomIndex).getMassno();
    }

    @Override
    public Parity getGlobalParity(final int atomIndex) {
        final int type = mol.getParityType(atomIndex);
        // Parity type 0 short-circuits to NO_PARITY without reading the parity value.
        if (type == 0) {
            return Parity.NO_PARITY;
        }
        return Parity.parity(type, mol.getParity(atomIndex));
    }

    @Override
    public Parity getLocalParity(final int atomIndex) {
        final int type = mol.getParityType(atomIndex);
        if (type == 0) {
            return Parity.NO_PARITY;
        }
        final int localParity = mol.getLocalParity(atomIndex);
        // Unlike the global parity, the local one is adjusted by correctWigglyParity before the
        // Parity is built.
        final int correctedLocalParity =
                correctWigglyParity(localParity, mol.getAtom(atomIndex));
        return Parity.parity(type, correctedLocalParity);
    }

    public int getValenceProperty(final int atomIndex) { 
        return mol.getAtom(atomIndex).getValenceProp();
    }

    @Override
    public Molecule asMolecule() {
        return mol;
    }

    @Override
    public void setInputFormat(final String inputFormat) {
        mol.setInputFormat(inputFormat);
    }

    @Override
    public String getInputFormat() {
        return mol.getInputFormat();
    }

    @Override
    public int getAtomicNumber(final int atomInd) {
        return mol.getAtomicNumber(mol.getAtom(atomInd));
    }

    @Override
    public int getStereo2(final int ligand0Ind, final int pillar0Ind, final int pillar1Ind,
                          final int ligand1Ind, final boolean checkGraphInvariants) {
        // The pillar atoms locate the double bond; the ligands are passed as atom objects, not
        // indexes, to the molecule's stereo lookup.
        final MolBond doubleBond =
                mol.getAtom(pillar0Ind).getBondTo(mol.getAtom(pillar1Ind));
        return mol.getStereo2(doubleBond,
                              mol.getAtom(ligand0Ind),
                              mol.getAtom(ligand1Ind),
                              checkGraphInvariants); 
    }

    @Override
    public int getBondCount(final int atomIndex) {
        return mol.getAtom(atomIndex).getBondCount();
    }

    @Override
    public int getImplicitHCount(final int atomIndex) {
        return mol.getAtom(atomIndex).getImplicitHcount();
    }

    /**
     * @return local parity for atom, set to 4 when a parity of 3 has no atom stereo.
     */
    private static int correctWigglyParity(final int localParity, final MolAtom atom) {
        // Any parity other than 3, and 3 when an atom stereo is present, passes through unchanged.
        if (localParity == 3) {
            if (SearchUtil.getAtomStereo(atom, localParity) == 0) {
                return 4;
            }
            return localParity;
        }
        return localParity;
    }

    @Override
    public boolean canRepresent(final Feature feature) {
        switch (feature) {
        case SUPERATOM_SGROUP:
        case GENERIC_TAUTOMER:
        case MARKUSH:
            // All three Feature constants land here; no current constant reaches default.
            return true;
        default:
            return false;
        }
    }

    @Override
    public ImmutableList<DoubleBondStereoConfiguration> getAllDoubleBondStereoConfigurations() {
        if (allStereoConfigurations == null) {
            // Built once with a filter that accepts every double bond; later calls return the
            // cached list.
            allStereoConfigurations = collectDoubleBondStereoConfiguration(
                    Predicates.<MolBond>alwaysTrue());
        }
        return allStereoConfigurations;
    }

    @Override
    public ImmutableList<DoubleBondStereoConfiguration> getMarkedDoubleBondStereoConfigurations() {
        if (markedStereoConfigurations == null) {
            markedStereoConfigurations = collectDoubleBondStereoConfiguration(
                    MarkedDoubleBondFilter.INSTANCE);
        }
        return markedStereoConfigurations;
    }

    /**
     * @param doubleBondFilter predicate to filter bonds to consider which bonds can have stereo
     *     configuration.
     */
    private ImmutableList<DoubleBondStereoConfiguration> collectDoubleBondStereoConfiguration(
            final Predicate<MolBond> doubleBondFilter) {

        final ImmutableList.Builder<DoubleBondStereoConfiguration>  result = ImmutableList.builder();
        // For each bond of type 2, every pair of ligands, one on each pillar and excluding the
        // opposite pillar, is tested; pillars with two other neighbours each give up to 2*2 = 4
        // configurations for that bond.
        for (MolBond bond : mol.getBondArray()) {
            if (bond.getType() == 2) {
                final MolAtom pillar1 = bond.getAtom1();
                final MolAtom pillar2 = bond.getAtom2();
                for (MolAtom ligand1 : pillar1.ligands()) {
                    if (ligand1 == pillar2) {
                        continue;
                    }
                    for (MolAtom ligand2 : pillar2.ligands()) {
                        if (ligand2 == pillar1) {
                            continue;
                        }
                        // A rejected bond contributes no configurations; the check runs inside the
                        // ligand loops, once per pair.
                        if (!doubleBondFilter.apply(bond)) {
                            continue;
                        }
                        final int stereoConstant = DoubleBondStereoDataContainer.getStereo(
                                mol, bond, ligand1, ligand2, false);

                        final DoubleBondStereo cisTransType =
                                DoubleBondStereo.fromStereoConstants(stereoConstant);
                        // Pairs whose stereo converts to DoubleBondStereo.NONE are left out of the
                        // list.
                        if (cisTransType != DoubleBondStereo.NONE) {
                            // Each entry records ligand, pillar, pillar, ligand as molecule
                            // indexes in that order, plus the stereo and this wrapper.
                            result.add(new DoubleBondStereoConfiguration(
                                    mol.indexOf(ligand1),
                                    mol.indexOf(pillar1),
                                    mol.indexOf(pillar2),
                                    mol.indexOf(ligand2),
                                    cisTransType,
                                    this));
                        }
                    }
                }
            }
        }
        return result.build();
    }

    private static class MarkedDoubleBondFilter implements Predicate<MolBond> {

        /**
         * One shared instance; the filter holds no state.
         */
        public static final MarkedDoubleBondFilter INSTANCE = new MarkedDoubleBondFilter();

        @Override
        public boolean apply(MolBond bond) {
            // A bond counts as marked when bit 0x200 of its flags is set; 0x200 equals 512, so the
            // comparison tests that single bit.
            return (bond.getFlags() & 0x200) == 512;
        }
    }

    /**
     * Wraps the {@link Molecule} to a new {@link MoleculeGraphWrapper}, or returns {@code null}
     * for a {@code null} molecule.
     */
    public static ChemicalStructure wrapMol(final Molecule target) {
        return target == null ? null : new MoleculeGraphWrapper(target);
    }

}
