/*
 * Caches per-atom and per-sgroup polymer data for one molecule and rewrites that molecule for
 * substructure matching. init() lists each atom's repeating-unit sgroups in sgInd, finds each
 * border atom's outside neighbour, and records crossed brackets, border atoms and head/tail sides
 * from it. It then collects endgroup atoms to drop (unless endgroup matching is on), bonds the two
 * border atoms of two-border sgroups, deletes the dropped atoms and those of atomic number 133,
 * and builds the or2Tr/tr2Or index maps. Phase-shiftability is cached lazily in phShiftable, and
 * unInitialize() clears the caches so they are rebuilt on next use.
 */
package beldetia.sss.search.bracket;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.BondClassifier;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.BracketComparator;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

/**
 * Helper class to cache data of polymers for polymer search.
 *
 */
class PolymerData {

    Molecule origMolecule = null;
    /**
     * Changed in place by init(): phase-shift bonds are added and atoms are removed, so indexes
     * into it change after init().
     */
    Molecule molecule = null;
    boolean isInitialized = false;
    PolymerizationUtil pu = null;
    /**
     * Maps each remaining atom index to its index before removal, in ascending order.
     */
    int[] tr2Or = null;
    /**
     * Maps each index before removal to the remaining index, or -1 when the atom was removed.
     */
    int[] or2Tr = null;
    /**
     * For each border atom, the sgroups of that atom listed before the outside neighbour's first
     * sgroup, i.e. the brackets its crossing bond passes.
     */
    int[][] crossBrack = null;
    IntVector[] borderAtoms = null; //for one sgroup border atoms arranged according to the sgroup ordering
    /**
     * Per sgroup, one entry per recorded border atom: 0 when its crossing bond is one of the first
     * two head crossing bonds, 1 otherwise.
     */
    IntVector[] headTailBorder = null;

    int[][] sgInd = null; //repeating unit indexes for each atom
    boolean[] hasJunction = null;

    /**
     * Per sgroup cache: -1 not yet computed, 0 not phase shiftable, 1 phase shiftable.
     */
    private int[] phShiftable = null;

    boolean[] isNeighBorderAtom = null; //marks the sgroups whose inner border atoms are identical or bonded to each other

    /**
     * Ring neighbour indexes per atom, recorded before phase-shift bonds are added; rows stay null
     * for atoms not handled.
     */
    int[][] ringNeighBef;
    private BondClassifier bClass = null;

    SearchOptions sOpts;

    /**
     * Requires phShiftable to have been allocated by hasPhaseShiftBinding first.
     */
    void setPhShiftable(int sgroupInd, int value) {
        phShiftable[sgroupInd] = value;
    }

    /**
     * Phase shift is possible on a repeating unit sgroup if:
     * - it has two or four crossing bonds,
     * - its inner border atoms are neither identical nor bonded to each other,
     * - its connectivity is 2.
     *
     * @param sgroupInd index of the sgroup in the molecule
     * @return is the sgroup phase shiftable?
     */
    boolean hasPhaseShiftBinding(int sgroupInd) {
        // Both caches are created on first use, sized by the sgroup count, with every flag
        // starting unknown (-1) and false.
        if (phShiftable == null) {
            phShiftable = ArrayTools.createArray(molecule.getSgroupCount(), -1);
            isNeighBorderAtom = ArrayTools.createArray(molecule.getSgroupCount(), false);
        }
        Sgroup lowestSg = molecule.getSgroup(sgroupInd);

        if (!(lowestSg instanceof RepeatingUnitSgroup)) {
            setPhShiftable(sgroupInd, 0);
            return false;
        }

        RepeatingUnitSgroup rSg = (RepeatingUnitSgroup) lowestSg;
        MolBond[] crossingBonds = rSg.findCrossingBonds();

        if (crossingBonds.length != 2 && crossingBonds.length != 4) {
            setPhShiftable(sgroupInd, 0);
            return false;
        }

        // determine the atoms on the inner side of the crossing bonds
        MolAtom[] innerAtoms = new MolAtom[crossingBonds.length];

        for (int i = 0; i < crossingBonds.length; i++) {
            MolBond bond = crossingBonds[i];
            // When endgroup matching is on and the search type is 5, a crossing bond with no
            // atomic-number-133 end disqualifies the sgroup.
            if (bond.getAtom1().getAtno() != 133 && bond.getAtom2().getAtno() != 133 &&
                    sOpts.isEndgroupMatching() && sOpts.getSearchType() == 5) {

                setPhShiftable(sgroupInd, 0);
                return false;
            }

            // The inner atom is the end whose atomic number is not 133; if neither end is 133,
            // atom1 is taken.
            innerAtoms[i] = (bond.getAtom1().getAtno() == 133) ? bond.getAtom2() : bond.getAtom1();
        }

        // Compares each pair of inner atoms once (j below i); a shared or bonded pair also sets
        // isNeighBorderAtom.
        for (int i = 0; i < innerAtoms.length; i++) {
            for (int j = 0; j < i; j++) {
                if ((innerAtoms[i] == innerAtoms[j]) || (innerAtoms[i].isBoundTo(innerAtoms[j]))) {
                    isNeighBorderAtom[sgroupInd] = true;
                    setPhShiftable(sgroupInd, 0);
                    return false;
                }
            }
        }

        if (lowestSg.getConnectivity() != 2) {
            setPhShiftable(sgroupInd, 0);
            return false;
        }

        setPhShiftable(sgroupInd, 1);

        return true;

    }

    /**
     * Computes the flag on a cache miss, so repeated calls for the same sgroup do the
     * crossing-bond checks only once per initialization.
     */
    boolean isPhaseShiftable(int sgroupInd) {
        if (phShiftable == null || phShiftable[sgroupInd] == -1) {
            hasPhaseShiftBinding(sgroupInd);
        }

        if (phShiftable[sgroupInd] != -1) {
            return phShiftable[sgroupInd] == 1;
        }

        return false;
    }

    /**
     * Only the lazy caches are dropped; sgInd, the border data and the index maps are kept, and
     * the bond classifier is rebuilt on the next storeRingBondInfo call.
     */
    void unInitialize() {
        ringNeighBef = null;
        bClass = null;
        phShiftable = null;
        isNeighBorderAtom = null;
        isInitialized = false;
    }

    // ------ Helper methods

    /**
     * Stores the ring neighbor indexes of the ring atoms of the given sgroup in ringNeighBef,
     * indexed by the atom indexes of the molecule.
     */
    void storeRingBondInfo(Molecule mol, int sgInd) {
        // Reuses the array from earlier sgroups so rows written for them survive this call.
        int[][] neighInd = ringNeighBef;
        int atNum = mol.getAtomCount();

        if (neighInd == null) {
            neighInd = new int[atNum][];
        }

        // The classifier is built once, on the molecule as it is at the first call, so bonds added
        // later are not seen until unInitialize() clears it.
        if (bClass == null) {
            bClass = new BondClassifier();
            bClass.classify(mol);
        }

        MoleculeGraph sgroupGr = mol.getSgroup(sgInd).getSgroupGraph();

        for (int i = 0; i < sgroupGr.getAtomCount(); i++) {
            MolAtom atom = sgroupGr.getAtom(i);
            int atomMolInd = mol.indexOf(atom);

            if (bClass.isRingAtom(atomMolInd)) {
                IntVector ringNeighV = new IntVector();

                // Every molecule atom is tested as a ring-bond partner, which costs one pass over
                // all atoms per ring atom.
                for (int j = 0; j < mol.getAtomCount(); j++) {
                    if (atomMolInd != j && bClass.isRingBond(atomMolInd, j)) {
                        ringNeighV.add(j);
                    }
                }

                neighInd[atomMolInd] = ringNeighV.toArray();
            }
        }

        ringNeighBef = neighInd;
    }

    /**
     * Adds a bond between the two border atoms of each sgroup having exactly two border atoms,
     * if they are distinct and not yet bound. Sgroups with four border atoms are marked as not
     * phase shiftable.
     * @param mol The molecule the additional binding should be added.
     * @param borderAtoms The indexes of atoms bound to the sgroups
     */
    void bindPhaseShift(Molecule mol, IntVector[] borderAtoms) {
        // The array is indexed by sgroup index; sgroups with no recorded border atoms are skipped.
        for (int i = 0; i < borderAtoms.length; i++) {
            int atNum = borderAtoms[i].size();

            if (atNum > 0) {
                if (atNum != 2 && atNum != 4) {
                    continue;
                } else {
                    // With four border atoms no single bond can be added, so the sgroup is marked
                    // not shiftable instead.
                    if (borderAtoms[i].size() > 2) {
                        setPhShiftable(i, 0);
                    } else {
                        // Ring neighbours are recorded before the new bond is added, so they
                        // reflect the molecule without it.
                        storeRingBondInfo(mol, i);

                        int atom1Ind = borderAtoms[i].get(0);
                        int atom2Ind = borderAtoms[i].get(1);
                        MolAtom atom1 = mol.getAtom(atom1Ind);
                        MolAtom atom2 = mol.getAtom(atom2Ind);

                        // Adding nothing when the two atoms are the same or already bonded avoids
                        // a self bond and a double connection; valenceCheck then updates both
                        // atoms for the new bond.
                        if (!atom1.isBoundTo(atom2) && atom1 != atom2) {
                            MolBond cyclBond = new MolBond(atom1, atom2);
                            mol.add(cyclBond);
                            atom1.valenceCheck();
                            atom2.valenceCheck();
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs molecule and sOpts set beforehand.
     */
    void init() {
        int atNum = molecule.getGraphUnion().getAtomCount();
        Set<SgroupType> relevantTypes = PolymerUtil.getRelevantTypes();
        sgInd = null;
        sgInd = BracketComparator.initSgroupData(molecule, sgInd, relevantTypes);
        crossBrack = null;
        crossBrack = new int[atNum][];

        // Indexes collected here refer to the molecule before any removal; they are all removed in
        // one later pass.
        Set<Integer> atomsToRemove = new HashSet<Integer>();
        IntVector starAtoms = new IntVector();
        int starAtNo = 133;

        this.borderAtoms = initIntVectForSgroups(molecule);
        this.headTailBorder = initIntVectForSgroups(molecule);
        Set<Integer> polymerEdgeAtoms = new HashSet<Integer>();
        Queue<Integer> neutralEdgeAtoms = new PriorityQueue<Integer>();

        //Marking atoms to remove
        for (int i = 0; i < atNum; i++) {
            // Atoms outside every sgroup or without a neighbour across a bracket give -1 and are
            // skipped.
            int extAInd = getExternalNeigh(molecule, i, sgInd);
            if (extAInd == -1) {
                continue;
            }

            if (sgInd[i] == null || sgInd[i].length == 0) {
                continue;
            }

            //The crossing bond connects two different repeating units
            boolean bondBetweenTwoBracket = sgInd[i] != null && sgInd[extAInd] != null && sgInd[i].length > 0 && sgInd[extAInd].length > 0 &&
                    sgInd[i][0] != sgInd[extAInd][0];

            // An endgroup applies only to a bond leaving a non-parent-polymer sgroup for an atom
            // whose atomic number is not 133.
            boolean hasEndGr = hasAtomEndgroup(molecule, i, extAInd, sgInd);

            // With endgroup matching off, the inner atom becomes a boundary for endgroupScavanger
            // and the outside atom a start point.
            if (!bondBetweenTwoBracket && hasEndGr && !sOpts.isEndgroupMatching()) {
                polymerEdgeAtoms.add(i);
                neutralEdgeAtoms.add(extAInd);
            }

            // An outside neighbour with atomic number 133 and no endgroup role is deleted before
            // matching.
            if (!hasEndGr && molecule.getAtom(extAInd).getAtno() == starAtNo) {
                starAtoms.add(extAInd);
            }

            // Called only to fill the phase-shift cache for the atom's first sgroup; the result is
            // not used here.
            isPhaseShiftable(sgInd[i][0]);

            storeBorderAtomData(molecule, i, extAInd, sgInd, crossBrack, headTailBorder, borderAtoms);
        }

        if (!sOpts.isEndgroupMatching()) {
            atomsToRemove.addAll(endgroupScavanger(molecule, neutralEdgeAtoms, polymerEdgeAtoms));
        }

        //Phase shift binding is done after finding the border atoms
        bindPhaseShift(molecule, borderAtoms);

        // ============================ removal of atoms not participating SSS =========================
        IntVector tr2OrV = new IntVector();
        // Entries start at 0; removed atoms are set to -1 below and the rest are renumbered
        // afterwards.
        this.or2Tr = new int[atNum];

        // Removing from the highest index down keeps the lower indexes still to be visited valid.
        for (int i = atNum - 1; i >= 0; i--) {
            if (starAtoms.contains(i) || atomsToRemove.contains(i)) {
                molecule.removeAtom(molecule.getAtom(i));
                or2Tr[i] = -1;
            } else {
                // Inserting at the front keeps tr2OrV ascending although the loop runs downward.
                tr2OrV.add(0, i);
            }
        }
        // fill the original to transformed index map
        int k = 0;
        // Example: four atoms with atom 1 removed give or2Tr [0, -1, 1, 2] and tr2Or [0, 2, 3].
        for (int i = 0; i < or2Tr.length; i++) {
            if (or2Tr[i] != -1) {
                or2Tr[i] = k;
                k++;
            }
        }

        this.tr2Or = tr2OrV.toArray();
    }

    /**
     * Floods outward from each start atom, never entering terminal atoms, and returns the flooded
     * atoms of every region that touches only one polymer edge.
     */
    private Set<Integer> endgroupScavanger(MoleculeGraph graph, Queue<Integer> startNodes, Set<Integer> terminalNodes) {
        Set<Integer> results = new HashSet<Integer>();

        while (!startNodes.isEmpty()) {
            Integer startNode = startNodes.poll();
            Set<Integer> startNodeNeigh = getLigandSet(molecule, startNode);

            // Keeps only the polymer edge atoms bonded directly to the start atom.
            startNodeNeigh.retainAll(terminalNodes);

            // Two or more edge atoms on the start atom mean the group bridges polymer parts and is
            // kept.
            boolean moreColors = startNodeNeigh.size() >= 2;

            Set<Integer> collected = new HashSet<Integer>();
            Set<Integer> protectedNodes = new HashSet<Integer>();
            Queue<Integer> activeNodes = new PriorityQueue<Integer>();

            activeNodes.add(startNode);
            // Terminal atoms are protected from the start, so the flood never enters them and
            // never crosses into the polymer.
            protectedNodes.addAll(terminalNodes);

            while (!activeNodes.isEmpty()) {
                Integer currentIdx = activeNodes.poll();
                collected.add(currentIdx);

                // An atom can be queued several times before it is expanded; later copies stop
                // here.
                if (protectedNodes.contains(currentIdx)) {
                    continue;
                }

                protectedNodes.add(currentIdx);

                Set<Integer> currentNeigh = getLigandSet(molecule, currentIdx);

                for (Integer idx : currentNeigh) {
                    if (protectedNodes.contains(idx)) {
                        continue;
                    }

                    activeNodes.add(idx);

                    // Reaching another start atom means the region joins two edges; that start is
                    // dropped from the outer queue because its region is this one.
                    if (!moreColors && startNodes.contains(idx)) {
                        startNodes.remove(idx); //So it wont be used as first node.
                        moreColors = true;
                    }
                }
            }

            // Example: a chain X–Y bonded only to one edge atom, flooded from X, collects {X, Y},
            // and both are returned for removal.
            if (!moreColors) {
                results.addAll(collected);
            }
        }

        return results;
    }


    /**
     * Returns the molecule indexes of the atom's ligands as a set.
     */
    private Set<Integer> getLigandSet(Molecule graph, Integer currentIdx) {
        MolAtom a = graph.getAtom(currentIdx);
        Set<Integer> r = new HashSet<Integer>();

        for (MolAtom b : a.ligands()) {
            r.add(graph.indexOf(b));
        }

        return r;
    }


    /**
     * Does nothing for an atom outside every sgroup; otherwise it appends to the atom's first
     * sgroup and overwrites crossBrack for the atom.
     */
    static void storeBorderAtomData(Molecule mol, int i, int extAInd, int[][] sgInd, int[][] crossBrack, IntVector[] headTailBorder, IntVector[] borderAtoms) {
        if (sgInd[i] == null || sgInd[i].length == 0) {
            return;
        }

        int currSgInd = sgInd[i][0];
        borderAtoms[currSgInd].add(i);

        //Store the crossed brackets for the i, external atom pairs
        int firstOuterBracket = (sgInd[extAInd] != null && sgInd[extAInd].length > 0) ? sgInd[extAInd][0] : -1;

        IntVector crossedBr = new IntVector();
        // Example: atom sgroups {3, 1} and outside atom sgroups {1} give crossed brackets {3};
        // with no outside sgroup (-1) every listed sgroup is crossed.
        for (int b = 0; b < sgInd[i].length; b++) {
            if (sgInd[i][b] != firstOuterBracket) {
                crossedBr.add(sgInd[i][b]);
            } else {
                break;
            }
        }
        crossBrack[i] = crossedBr.toArray();

        Sgroup sg = mol.getSgroup(currSgInd);

        // Head/tail data is recorded only for repeating-unit sgroups whose connectivity is
        // nonzero.
        if (!(sg.getConnectivity() == 0) && sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
            MolBond[] headBonds = rsg.getHeadCrossingBonds();
            MolBond[] tailBonds = rsg.getTailCrossingBonds();

            // Without both head and tail bond sets the side cannot be told, so no entry is added.
            if (headBonds == null || tailBonds == null) {
                return;
            }

            MolAtom borderA = mol.getAtom(i);
            MolAtom outerA = mol.getAtom(extAInd);
            MolBond crossingB = borderA.getBondTo(outerA);

            if (crossingB == headBonds[0] || crossingB == headBonds[1]) {
                headTailBorder[currSgInd].add(0);
            } else {
                headTailBorder[currSgInd].add(1);
            }
        }
    }

    /**
     * Returns the first bonded atom found, in bond order, that lies outside every sgroup or in a
     * different first sgroup with no deeper nesting; otherwise -1.
     */
    static int getExternalNeigh(Molecule mol, int i, int[][] sgInd) {
        MolAtom atom = mol.getAtom(i);
        int[] sgV = sgInd[i];

        if (sgV == null || sgV.length == 0) {
            return -1;
        }


        for (int b = 0; b < atom.getBondCount(); b++) {
            MolAtom other = atom.getBond(b).getOtherAtom(atom);
            int otherInd = mol.indexOf(other);
            int[] sgVOther = sgInd[otherInd];

            if (sgVOther == null || sgVOther.length == 0) {
                return otherInd;
            }

            // A neighbour with a longer sgroup list is more deeply nested, so it is not returned.
            if (sgV[0] != sgVOther[0] && sgV.length >= sgVOther.length) {
                return otherInd;
            }
        }

        return -1;
    }

    /**
     * False for atoms outside every sgroup and for atoms whose first sgroup counts as a parent
     * polymer.
     */
    static boolean hasAtomEndgroup(Molecule mol, int i, int extAInd, int[][] sgInd) {
        if (sgInd[i] != null && sgInd[i].length > 0) {
            Sgroup atomsSg = mol.getSgroup(sgInd[i][0]);

            if (!PolymerMatcher.isParentPolymer(atomsSg)) {
                return mol.getAtom(extAInd).getAtno() != 133;
            }
        }

        return false;
    }

    /**
     * Recursively adds extAInd and every atom reachable from it without stepping straight back to
     * the atom it came from.
     */
    static void addEndGrIndexes(IntVector endGroups, Molecule mol, int extAInd, int parentInd, int[][] sgInd) {
        endGroups.add(extAInd);
        MolAtom extAtom = mol.getAtom(extAInd);
        MolAtom parentAtom = mol.getAtom(parentInd);

        for (int i = 0; i < extAtom.getBondCount(); i++) {
            MolAtom other = extAtom.getBond(i).getOtherAtom(extAtom);

            if (other == parentAtom) {
                continue;
            }

            int otherInd = mol.indexOf(other);

            // The membership check stops the recursion from revisiting atoms, so rings end the
            // walk.
            if (!endGroups.contains(otherInd)) {
                addEndGrIndexes(endGroups, mol, otherInd, extAInd, sgInd);
            }
        }
    }


    /**
     * Initialize data vector for each sgroup. It is usually used to store bound atom indices to the sgroup
     *
     * @param mol source molecule
     * @return the array of IntVectors
     */

    static IntVector[] initIntVectForSgroups(Molecule mol) {
        // One empty vector per sgroup, indexed by sgroup index.
        IntVector[] borderAtoms = new IntVector[mol.getSgroupCount()];
        for (int i = 0; i < borderAtoms.length; i++) {
            borderAtoms[i] = new IntVector();
        }
        return borderAtoms;
    }


}
