package com.beldetia.search.util.rgmol;

import beldetia.common.util.IntVector;
import beldetia.common.util.TernaryBoolean;
import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.homology.StaticRgMoleculeUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

/**
 * Ring membership of atoms and bonds of the R-group union graph, cached per union atom and keyed
 * by (l1, a, l2), where -1 means no ligand on that side. A result is UNKNOWN when it depends on
 * which parent R-atom walk is taken.
 */
class RgMolBondClassifier implements RingClassifier, RgMolRingClassifier {
    private RgMolecule rgMol = null;
    private MoleculeGraph union = null;

    private BondClassifier unionClassifier = null; // classifier to get ring info of the union graph
    private BondClassifier bondClassifier = null; // classifier to get ring info of R-groups
    private StaticRgMoleculeUtil srgm = null; // util to look up the parent R-atoms of the atoms of the union graph
    private int[][] ctab = null;
    private RingMembershipRecord[] ringMembershipRecords = null;

    @Override
    public void classify(MoleculeGraph graph) {
        // A plain Molecule is wrapped as the root of a new RgMolecule, so the same union logic
        // applies.
        if (!(graph instanceof Molecule)) {
            throw new IllegalArgumentException("RgMoleculeBondClassifier accepts only Molecule objects.");
        }
        if (graph instanceof RgMolecule) {
            rgMol = (RgMolecule) graph;
        } else {
            rgMol = new RgMolecule();
            rgMol.setRoot((Molecule) graph);
        }
        union = rgMol.getGraphUnion();

        // One record per union atom. All atom indexes in this class refer to the union graph.
        ringMembershipRecords = new RingMembershipRecord[union.getAtomCount()];
        for (int i = 0; i < ringMembershipRecords.length; ++i) {
            ringMembershipRecords[i] = new RingMembershipRecord();
        }

        // unionClassifier is classified once here. bondClassifier is reclassified on every
        // definition checked in areAllInRingInDef.
        bondClassifier = new BondClassifier();
        unionClassifier = new BondClassifier();
        unionClassifier.classify(union);
        srgm = new StaticRgMoleculeUtil(rgMol);
    }

    /**
     * UNKNOWN counts as false here, just like FALSE.
     */
    public boolean isRingAtom(int i) {
        return getRingMembershipOfAtom(i).isTrue();
    }

    public boolean isRingBond(int i, int j) {
        return getRingMembershipOfBond(i, j).isTrue();
    }

    /**
     * Order: cached value, parent check, bond count, ring in the union, and only then the parent
     * R-atom walks. A negative atom index is FALSE.
     */
    private TernaryBoolean getRingmembership(final int l1, final int a, final int l2) {
        if (a < 0) {
            return TernaryBoolean.FALSE;
        }
        // A null record entry means not computed yet.
        TernaryBoolean rm = ringMembershipRecords[a].getRingMembership(l1, a, l2);
        if (rm != null) {
            return rm;
        }

        MolAtom atom = union.getAtom(a);
        MoleculeGraph p = atom.getParent();
        if (!(p instanceof Molecule)) {
            return TernaryBoolean.FALSE;
        }

        final Molecule def = (Molecule) p;
        int bondAndAttach = MolImportUtil.countBondsAndAttachments(atom);
        // atoms with fewer than two bonds and attachments cannot be in a ring, except atomic number 138 with exactly one
        if ((bondAndAttach < 2) && !((bondAndAttach == 1) && (atom.getAtno() == 138))) {
            ringMembershipRecords[a].setRingMembership(l1, a, l2, TernaryBoolean.FALSE);
            return TernaryBoolean.FALSE;
        }
        if (areAllInRingInUnion(l1, a, l2)) {
            ringMembershipRecords[a].setRingMembership(l1, a, l2, TernaryBoolean.TRUE);
            return TernaryBoolean.TRUE;
        }
        // This should add non-ring parent walks when the bonds of the atom in question are within different parents
        return getRingmembershipThroughParents(l1, a, l2, def);
    }

    private TernaryBoolean getRingmembershipThroughParents(int l1, int a, final int l2, final Molecule def) {
        MolAtom[] attachAtoms = MolImportUtil.getAttachments(def);
        // THIS is only true, when we have a single atom as the def, no attachments 
        if ((def.getAtomCount() == 1) && (attachAtoms.length == 0)) {
            // A lone atom definition with no attachments stands in place of its R-atoms, so it
            // takes their membership with both ligands set to -1.
            int[] parentRatoms = getParentRatoms(a);
            if (parentRatoms.length == 0) {
                ringMembershipRecords[a].setRingMembership(l1, a, l2, TernaryBoolean.FALSE);
                return TernaryBoolean.FALSE;
            } else {
                for (int parentRatomIndex : parentRatoms) {
                    getParentsParentWalksAndAddIt(new int[]{-1, a, -1}, new int[]{-1, parentRatomIndex, -1},
                            new IntVector());
                }
            }
            ringMembershipRecords[a].mergeParentWalks(l1, a, l2);
            return ringMembershipRecords[a].getRingMembership(l1, a, l2);
        }

        //this is for when the def has any of ring/non-ring bonds
        //wherefore it has to check for all parent R-atoms of the atom in question
        IntVector parentRatoms = new IntVector(getParentRatoms(a));
        // walkTillParent runs parallel to parentRatoms: entry k is the walk leading to parent k.
        ArrayList<IntVector> walkTillParent = initWalkTillParents(parentRatoms);

        // parentRatoms can grow inside the loop through addSingleDefinitionsParentsAndWalks, so
        // grandparents added there are visited too.
        for (int parentIndex = 0; parentIndex < parentRatoms.size(); ++parentIndex) {
            int ratomIndex = parentRatoms.get(parentIndex);
            IntVector walkTillP = walkTillParent.get(parentIndex);
            MolAtom ratom = union.getAtom(ratomIndex);
            MoleculeGraph ratomParent = ratom.getParent();
            if (!(ratomParent instanceof Molecule)) {
                continue;
            }

            if (ratomParent.getAtomCount() == 1) {
                addSingleDefinitionsParentsAndWalks(parentRatoms, walkTillParent, parentIndex);
                continue;
            }

            //Check all attachment atom pairs, if the atom in question is "between"
            //the atom pair. If so, check if it is in ring in the vicinity of the ratom in the union.
            for (int i = 0; i < attachAtoms.length; ++i) {
                // j < i visits each unordered pair of distinct attachments once.
                for (int j = 0; j < i; ++j) {
                    MolAtom att1 = attachAtoms[i];
                    MolAtom att2 = attachAtoms[j];
                    if (isAtomBetweenAttachments(att1, att2, l1, a, l2, def)) {
                        int ratomLigand1Ind = getLigandIndexByOrder(ratomIndex, i + 1); //Assuming, that attachment idx+1 means ligand order+1
                        int ratomLigand2Ind = getLigandIndexByOrder(ratomIndex, j + 1);

                        //if one of the attachment atoms' ligands are -1 then the atom is not in a ring.
                        if (ratomLigand1Ind == -1 || ratomLigand2Ind == -1) {
                            continue;
                        }

                        //getRatom AND getParent R atom records of the ratom
                        //under the condition, that the input is: PARENT-ligand1Index, PARENT ATOM, PARENT LIGAND-2 Index
                        //if these are in ring, then the input ratom is in ring  
                        //but the parent ringwalk records should be added to the topmost ringmembershiprecords. 
                        getParentsParentWalksAndAddIt(new int[]{l1, a, l2},
                                new int[]{ratomLigand1Ind, ratomIndex, ratomLigand2Ind}, walkTillP);
                    }
                }
            }
        }
        // No ring walk through any parent means the atom is set to FALSE before the walks are
        // merged.
        if (ringMembershipRecords[a].getRingParentWalks(l1, a, l2).size() == 0) {
            ringMembershipRecords[a].setRingMembership(l1, a, l2, TernaryBoolean.FALSE);
        }
        ringMembershipRecords[a].mergeParentWalks(l1, a, l2);
        return ringMembershipRecords[a].getRingMembership(l1, a, l2);
    }

    /**
     * Recurses through getRingmembership so the parent R-atom's record is filled first. Its ring
     * and non-ring walks are then copied into this atom's record together with walkTillP.
     */
    private void getParentsParentWalksAndAddIt(int[] atomAndNeigh, int[] parentAndNeigh, IntVector walkTillP) {
        int l1 = atomAndNeigh[0];
        int l2 = atomAndNeigh[2];
        int a = atomAndNeigh[1];

        int ratomLigand1Ind = parentAndNeigh[0];
        int ratomLigand2Ind = parentAndNeigh[2];
        int ratomIndex = parentAndNeigh[1];

        // fills the records of the parent R-atom
        getRingmembership(ratomLigand1Ind, ratomIndex, ratomLigand2Ind);

        List<IntVector> ringparentWalks = ringMembershipRecords[ratomIndex].getRingParentWalks(ratomLigand1Ind, ratomIndex,
                ratomLigand2Ind);
        List<IntVector> nonringparentWalks = ringMembershipRecords[ratomIndex].getNonRingParentWalks(ratomLigand1Ind, ratomIndex,
                ratomLigand2Ind);

        ringMembershipRecords[a].addParentWalks(l1, a, l2, ringparentWalks, walkTillP, true);
        ringMembershipRecords[a].addParentWalks(l1, a, l2, nonringparentWalks, walkTillP, false);
    }

    /**
     * Builds the ctab lazily. The order is 1-based and -1 is returned when no neighbour has it.
     */
    private int getLigandIndexByOrder(int atomIndex, int order) {
        if (ctab == null) {
            ctab = union.getCtab();
        }
        int[] atomNeighBours = ctab[atomIndex];
        MolAtom atom = union.getAtom(atomIndex);
        for (int neighIndex : atomNeighBours) {
            if (atom.getLigandOrder(union.getAtom(neighIndex)) == order) {
                return neighIndex;
            }
        }
        return -1;
    }

    /**
     * A single-atom definition passes through its R-atom. Its grandparents are appended with the
     * walk extended by that R-atom, for the caller's loop to process.
     */
    private void addSingleDefinitionsParentsAndWalks(IntVector parentRatoms, ArrayList<IntVector> walkTillParent, int parentIndex) {
        int ratomIndex = parentRatoms.get(parentIndex);
        IntVector walkTillGrandParent = new IntVector();
        walkTillGrandParent.addAll(walkTillParent.get(parentIndex));
        walkTillGrandParent.add(ratomIndex);
        int[] grandParents = getParentRatoms(ratomIndex);
        for (int grandParent : grandParents) {
            parentRatoms.add(grandParent);
            walkTillParent.add(walkTillGrandParent);
        }
    }

    private ArrayList<IntVector> initWalkTillParents(IntVector parentRatoms) {
        ArrayList<IntVector> walkTillParent = new ArrayList<>();
        for (int i = 0; i < parentRatoms.size(); ++i) {
            walkTillParent.add(new IntVector());
        }
        return walkTillParent;
    }

    public int[] getParentRatoms(int atomInd) {
        if (atomInd < 0) return new int[0];
        return srgm.getParentIndexes(atomInd).toArray();
    }

    /**
     * A temporary bond between the two attachments closes the definition, and the atom lies
     * between them if it is then in a ring. def is modified during the check and the bond is
     * removed afterwards. Already bonded pairs give false unless the atom is one of them.
     */
    private boolean isAtomBetweenAttachments(MolAtom att1, MolAtom att2, int l1, int a, int l2, Molecule def) {
        MolAtom atom = union.getAtom(a);
        if (atom == att1 || atom == att2) return true;

        boolean bound = false;
        if (att1 != att2 && !att1.isBoundTo(att2)) {
            MolBond attBond = new MolBond(att1, att2);
            def.add(attBond);
            bound = areAllInRingInDef(def, l1, a, l2);
            def.removeBond(attBond);
        }
        return bound;
    }

    /**
     * l1 and l2 are union indexes and are mapped into def with indexOf; a negative ligand is
     * skipped.
     */
    private boolean areAllInRingInDef(Molecule def, int l1, int a, int l2) {
        MolAtom atom = union.getAtom(a);
        bondClassifier.classify(def);
        int atomIndInDef = def.indexOf(atom);
        if (bondClassifier.isRingAtom(atomIndInDef)) {
            int[] ligandArray = new int[]{l1, l2};
            for (int l : ligandArray) {
                if (l >= 0) {
                    int ligandIndInDef = def.indexOf(union.getAtom(l));
                    if (!bondClassifier.isRingBond(atomIndInDef, ligandIndInDef)) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean areAllInRingInUnion(int l1, int a, int l2) {
        if (l1 == -1 && l2 == -1) {
            return unionClassifier.isRingAtom(a);
        } else if (l1 == -1) {
            return unionClassifier.isRingBond(a, l2);
        } else if (l2 == -1) {
            return unionClassifier.isRingBond(a, l1);
        } else {
            //if a has less then 4 bonds...
            if (union.getAtom(a).getBondCount() < 4) {
                return unionClassifier.isRingBond(a, l2) && unionClassifier.isRingBond(a, l1);
            }

            // both bonds to the ligands have to be ring bonds
            if (!unionClassifier.isRingBond(a, l2) || !unionClassifier.isRingBond(a, l1)) {
                return false;
            }

            //This is for when the atom has 4 or more bonds.
            //    /
            // - a
            //    \
            //here it also has to be checked, if the bonds are in the same ring.
            //In case of 4 bonds, it is faster to go through the SSSR here.
            MolAtom atom = union.getAtom(a);
            MoleculeGraph parent = atom.getParent();
            if (parent == null) {
                //It does not have Parent, there is no SSSR to check
                return false;
            }

            int parentAInd = parent.indexOf(atom);
            int parentL1Ind = parent.indexOf(union.getAtom(l1));
            int parentL2Ind = parent.indexOf(union.getAtom(l2));
            // Only SSSR rings are searched, using indexes in the parent, not the union.
            int[][] sssr = parent.getSSSR();
            for (int[] ring : sssr) {
                if (Ints.contains(ring, parentL1Ind) && Ints.contains(ring, parentAInd) && Ints.contains(ring, parentL2Ind)) {
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public TernaryBoolean getRingMembershipOfAtom(int i) {
        return getRingmembership(-1, i, -1);
    }

    @Override
    public TernaryBoolean getRingMembershipOfAtom(int i, int[] graphWalkToAtom) {
        TernaryBoolean rm = getRingMembershipOfAtom(i);
        // Only UNKNOWN needs the walk to be resolved.
        if (rm != TernaryBoolean.UNKNOWN) return rm;

        // Consecutive duplicates are collapsed, e.g. [4, 4, 7] becomes [4, 7].
        graphWalkToAtom = removeRepeatedIndexes(graphWalkToAtom);

        return ringMembershipRecords[i].getRingMembership(-1, i, -1, graphWalkToAtom);
    }

    @Override
    public TernaryBoolean getRingMembershipOfBond(int i, int j) {
        MolAtom atom1 = rgMol.getAtom(i);
        MolAtom atom2 = rgMol.getAtom(j);
        MolBond bond = atom1.getBondTo(atom2);
        // Unbonded atoms give null, not FALSE.
        if (bond == null) return null;
        int smallerIndex = i < j ? i : j;
        int largerIndex = i < j ? j : i;
        // A bond is stored on its smaller-index atom with the larger as l1, so (i, j) and (j, i)
        // share one cache entry.
        return getRingmembership(largerIndex, smallerIndex, -1);
    }


    @Override
    public TernaryBoolean getRingMembershipOfBond(int i, int j, int[] graphWalkToAtom) {
        TernaryBoolean rm = getRingMembershipOfBond(i, j);
        if (rm != TernaryBoolean.UNKNOWN) return rm;

        int smallerIndex = i < j ? i : j;
        int largerIndex = i < j ? j : i;

        graphWalkToAtom = removeRepeatedIndexes(graphWalkToAtom);
        // The record lives on the smaller atom, so a walk that ends at the larger one is
        // redirected to it.
        if (graphWalkToAtom.length > 0 && graphWalkToAtom[graphWalkToAtom.length - 1] == largerIndex) {
            graphWalkToAtom[graphWalkToAtom.length - 1] = smallerIndex;
        }

        return ringMembershipRecords[smallerIndex].getRingMembership(largerIndex, smallerIndex, -1, graphWalkToAtom);
    }

    private int[] removeRepeatedIndexes(int[] graphWalkToAtom) {
        if (graphWalkToAtom.length < 2) return graphWalkToAtom;
        
        IntVector graphWalk = new IntVector(graphWalkToAtom);
        // Iterating backwards keeps removals from shifting entries not yet visited.
        for (int i = graphWalk.size() - 1; i >= 1; --i) {
            if (graphWalk.get(i) == graphWalk.get(i - 1)) {
                graphWalk.remove(i);
            }
        }
        return graphWalk.toArray();
    }
}
