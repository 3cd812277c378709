package beldetia.enumeration;

import beldetia.sss.search.AtomRearranger;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.util.moleculeutil.RgMoleculeUtil;

import java.util.HashSet;

/**
 * Enumerates query and Markush structures that can only contain query atoms and query bonds in the R-groups.
 * Used in {@link QueryEnumeratorFactory}; the underlying SearchEnumerator uses the features in {@link #FEATURES}.
 * 
 */
public class QueryEnumerator extends QueryMolEnumerator {

    /**
     * The features specified for the SearchEnumerator
     */
    private static final int FEATURES = 1048;

    //maximal number of molecules that SearchEnumerator can make
    private static final long ENUM_MAX = 100;
    /**
     * Property key for each atom's SelectionState while the enumeration molecule is built. It is
     * removed from every returned molecule.
     */
    private static final String SELECTION_STATE = "SELECTION_STATE";

    //atoms' statuses in enumeration
    private enum SelectionState {
        /** Atoms are only chosen temporarily for enumeration. */
        CHOOSE,
        /** Atoms still don't have status. */
        NOT_SELECTED,
        /** Atoms that cannot be enumerated. */
        DONT_CHOOSE
    }

    /**
     * Sets the selection state of this atom; the atom is selected for expansion only in the CHOOSE state.
     */
    private static void setSelectionState(MolAtom atom, SelectionState state) {
        // The property and the selection flag are always set together, so through this method
        // isSelected is true exactly for CHOOSE atoms.
        atom.putProperty(SELECTION_STATE, state);
        SelectionUtil.setSelected(atom, state == SelectionState.CHOOSE);
    }

    private static SelectionState getSelectionState(MolAtom atom) {
        return (SelectionState) atom.getProperty(SELECTION_STATE);
    }

    /**
     * chosenAtoms[0] is the count, and atom indices follow from position 1. Each chooseNeighbors
     * call replaces the array.
     */
    private int[] chosenAtoms = null;
    /**
     * Product reported by ExpansionCounter for the current marks. It starts at 1 when nothing is
     * chosen.
     */
    private long expansionCount; //number of expansions

    private HashSet<Integer> seenRgroups; //Rgroups found at least once
    private HashSet<Integer> repeatedRgroups; //repeated Rgroups

    private SearchEnumerator se = null;

    /**
     * Creates a QueryEnumerator.
     */
    protected QueryEnumerator() {

    }

    /**
     * Creates a QueryEnumerator.
     *
     * @param mol the input query molecule for the enumeration
     */
    protected QueryEnumerator(Molecule mol) {
        setMol(mol);
    }

    /**
     * Object.clone is shallow, so the clone shares se with this enumerator until setMol replaces
     * it.
     */
    public Object clone() {
        QueryEnumerator clone = (QueryEnumerator) super.clone();

        return clone;
    }

    @Override
    public void setMol(Molecule mol) {

        // The selection is computed once per input molecule, and SearchEnumerator expands the
        // marked copy.
        se = new SearchEnumerator(FEATURES, buildEnumerationMolecule(mol));
    }

    @Override
    public boolean hasMoreElements() {
        // A count of 1 or less means the chosen marks give no alternatives, so nothing is reported
        // even if se has elements.
        return se.hasMoreElements() && expansionCount > 1;
    }

    @Override
    public Molecule nextElement() {
        // Drops the temporary state property so it does not appear on results.
        return clearSelectionProperties(se.nextElement());
    }

    private Molecule clearSelectionProperties(Molecule mol) {
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.getProperty(SELECTION_STATE) != null) {
                atom.removeProperty(SELECTION_STATE);
            }
        }
        return mol;
    }

    /**
     * Chooses atoms and bonds for expansion from the parameter molecule to make a new molecule with chosen atoms and bonds to be used by SearchEnumerator
     * @param origMol the input molecule
     * @return a copy of the input molecule with the chosen atoms selected
     */
    private Molecule buildEnumerationMolecule(Molecule origMol) {

        ExpansionCounter ac = new ExpansionCounter();
        ac.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        ac.a = true;

        expansionCount = 1;

        // All marks go on this copy, and origMol is only read.
        Molecule targetMol = origMol.cloneMolecule();

        MolAtom[] atoms = targetMol.getAtomArray();
        int atomCount = atoms.length;

        seenRgroups = new HashSet<Integer>();
        repeatedRgroups = new HashSet<Integer>();

        //finding repeated Rgroups
        if (origMol instanceof RgMolecule) {

            RgMolecule origRgMol = (RgMolecule) origMol;
            // An R-group index met twice goes into repeatedRgroups. An index of -1 (not found) is
            // always recorded there, so such atoms are later rejected.
            for (int i = origRgMol.getAtomCount() - 1; i >= 0; i--) {

                final MolAtom atom = origRgMol.getAtom(i);
                if (atom.getAtno() == 134) {

                    int n = origRgMol.findRgroupIndex(atom.getRgroup());
                    if (n != -1) {
                        if (seenRgroups.contains(n)) {
                            repeatedRgroups.add(n);
                        } else {
                            seenRgroups.add(n);
                        }
                    } else {
                        repeatedRgroups.add(-1);
                    }
                }
            }
        }

        int enumerableCount = 0;

        // Every atom gets a state here, so getSelectionState returns non-null for all atoms of
        // targetMol afterwards.
        for (int i = 0; i < atomCount; i++) {

            if (isEnumerableAtom(origMol, atoms[i])) {
                setSelectionState(atoms[i], SelectionState.CHOOSE);
                enumerableCount++;
            } else if (atoms[i].getAtno() == 131) {
                setSelectionState(atoms[i], SelectionState.DONT_CHOOSE);
            } else {
                setSelectionState(atoms[i], SelectionState.NOT_SELECTED);
            }
        }

        if (enumerableCount > 0) {

            AtomRearranger ar = new AtomRearranger(targetMol);

            // Only CHOOSE atoms are selected at this point, so k ends equal to enumerableCount.
            int[][] candidates = new int[enumerableCount][3]; //[n][0:atomIndex; 1:expansion count; 2:atomRank]

            int k = 0; //array index of candidates
            for (int i = 0; i < atomCount; i++) {

                if (SelectionUtil.isSelected(atoms[i])) {

                    candidates[k][0] = i;

                    if (atoms[i].getAtno() == 128) {

                        candidates[k][1] = atoms[i].getList().length;
                        // Rank is alternatives times getAtomTypeProb times 10000, truncated. For
                        // example, 3 list members with probability 0.02 give 600.
                        candidates[k][2] = (int) (candidates[k][1] * ar.getAtomTypeProb(128, atoms[i]) * 10000);

                    } else if (atoms[i].getAtno() == 134) {

                        RgMolecule targetRgMol = (RgMolecule) targetMol;
                        candidates[k][1] = targetRgMol.getRgroupMemberCount(targetRgMol.findRgroupIndex(atoms[i].getRgroup()));

                        if (markushSearch) {
                            // In Markush search every R-group atom ranks 0. These atoms sort ahead
                            // of positive ranks and, among themselves, by member count.
                            candidates[k][2] = 0; //for Markush
                        } else {
                            candidates[k][2] = (int) (candidates[k][1] * ar.getAtomTypeProb(atoms[i].getAtno(), atoms[i]) * 10000);
                        }

                    }

                    k++;

                    // Reset to NOT_SELECTED so atoms are chosen again one at a time in sorted
                    // order below.
                    setSelectionState(atoms[i], SelectionState.NOT_SELECTED);
                }
            }

            //sort by candidates[][2] ascending, then by candidates[][1] ascending
            for (int i = candidates.length - 1; i >= 1; i--) {
                for (int j = 0; j < i; j++) {
                    if (candidates[j][2] > candidates[j + 1][2] || candidates[j][2] == candidates[j + 1][2] && candidates[j][1] > candidates[j + 1][1]) {
                        swapContents(candidates[j], candidates[j + 1]);
                    }
                }
            }

            // Greedy choice in sorted order while the product stays under ENUM_MAX. Each candidate
            // is tried first with its query-bond neighbors, then alone, and is rejected last.
            for (int i = 0; i < k && expansionCount < ENUM_MAX; i++) {

                setSelectionState(atoms[candidates[i][0]], SelectionState.CHOOSE);
                chooseNeighbors(atoms[candidates[i][0]]);

                // If counting throws, expansionCount keeps its previous value and the marks of
                // this step stay.
                try {
                    expansionCount = countExpansions(targetMol, ac);
                    // Only the neighbors chosen in this step, recorded in chosenAtoms, are
                    // unmarked.
                    if (expansionCount > ENUM_MAX) {

                        //unmark neighbors
                        for (int j = 1; j <= chosenAtoms[0]; j++) {
                            setSelectionState(targetMol.getAtom(chosenAtoms[j]), SelectionState.NOT_SELECTED);
                        }

                        expansionCount = countExpansions(targetMol, ac);
                    }

                    if (expansionCount > ENUM_MAX) {

                        // Rejecting the atom and recounting keeps expansionCount equal to the kept
                        // marks.
                        setSelectionState(atoms[candidates[i][0]], SelectionState.DONT_CHOOSE);

                        expansionCount = countExpansions(targetMol, ac);
                    }

                } catch (ExpansionCounter.ArithmeticOverflowException ex) {
                    ex.printStackTrace();
                } catch (ExpansionException ex) {
                    ex.printStackTrace();
                }
            }
        }

        MolBond[] bonds = targetMol.getBondArray();
        int bondCount = bonds.length;

        // Index 0 of bondIndices is the count. Entries 1 to count hold bond indices, with matching
        // weights in bondExpansions.
        int[] bondIndices = new int[bondCount + 1];
        int[] bondExpansions = new int[bondCount + 1];
        for (int i = 0; i < bondCount; i++) {
            if (markushSearch) { // reject query bond orders (along with the atoms they are bound to if they are not already chosen)
                rejectBondAtom(bonds[i]);
            } else if (isEnumerableBond(bonds[i])) {

                int bondTypeExpansionNumber = getBondWeight(bonds[i].getType());
                // A weight of 1 adds no alternatives, so such bonds are left out.
                if (bondTypeExpansionNumber > 1) {
                    bondIndices[0]++;
                    bondIndices[bondIndices[0]] = i;
                    bondExpansions[bondIndices[0]] = bondTypeExpansionNumber;
                }
            }
        }

        //sort indices increasing by expansion number - simple
        for (int i = bondIndices[0]; i >= 2; i--) {
            for (int j = 1; j < i; j++) {
                if (bondExpansions[j] > bondExpansions[j + 1]) {
                    swapAdjacent(bondExpansions, j);
                    swapAdjacent(bondIndices, j);
                }
            }
        }

        for (int j = 1; j <= bondIndices[0] && expansionCount < ENUM_MAX; j++) {

            int bondIndex = j;
            // The bound is checked before marking. For example, count 40 with weight 2 gives 80
            // and is accepted, while count 60 gives 120 and the bond's atom is rejected.
            if (isBondSelectable(bonds[bondIndices[bondIndex]]) && expansionCount * bondExpansions[bondIndex] <= ENUM_MAX) {
                chooseBondAtoms(bonds[bondIndices[bondIndex]]);
            } else {
                rejectBondAtom(bonds[bondIndices[bondIndex]]);
            }
            
            try {
                // Recounting after each bond keeps the next bound test on the current product.
                expansionCount = countExpansions(targetMol, ac);
            } catch (ExpansionCounter.ArithmeticOverflowException ex) {
                ex.printStackTrace();
            } catch (ExpansionException ex) {
                ex.printStackTrace();
            }

        }

        return targetMol; //one molecule
    }

    private long countExpansions(Molecule m, ExpansionCounter ac) throws ExpansionException {
        ac.setMolecule(m);
        return ac.countExpansions();
    }

    private void swapContents(int[] first, int[] second) {
        for (int i = 0; i < second.length; i++) {
            int temp = first[i];
            first[i] = second[i];
            second[i] = temp;
        }
    }

    private void swapAdjacent(int[] array, int i) {
        int temp = array[i];
        array[i] = array[i + 1];
        array[i + 1] = temp;
    }

    /**
     * Chooses the not yet selected neighbor atoms connected by query bonds.
     */
    private void chooseNeighbors(MolAtom atom) {

        // The array fits one entry per bond plus the count in position 0.
        int bondCount = atom.getBondCount();
        chosenAtoms = new int[bondCount + 1];
        for (int i = bondCount - 1; i >= 0; i--) {
            if (atom.getBond(i).isQuery()) {
                MolAtom neighborAtom = atom.getBond(i).getOtherAtom(atom);
                // Only neighbors with atno up to 109 that are still NOT_SELECTED are taken. CHOOSE
                // and DONT_CHOOSE neighbors keep their state.
                if (neighborAtom.getAtno() <= 109 && getSelectionState(neighborAtom) == SelectionState.NOT_SELECTED) {
                    setSelectionState(neighborAtom, SelectionState.CHOOSE);

                    //remember selected atoms
                    chosenAtoms[0]++;
                    chosenAtoms[chosenAtoms[0]] = neighborAtom.getParent().indexOf(neighborAtom);
                }
            }
        }
    }

    /**
     * Checks if atom can be enumerated.
     */
    private boolean isEnumerableAtom(Molecule m, MolAtom atom) {

        int n = atom.getAtno();

        // Lists containing atno 6 or 1 are never enumerated and are marked DONT_CHOOSE here.
        if (n == 128) {

            int[] atnoList = atom.getList();
            for (int i = atnoList.length - 1; i >= 0; i--) {
                if (atnoList[i] == 6 || atnoList[i] == 1) {
                    setSelectionState(atom, SelectionState.DONT_CHOOSE);
                    return false;
                }
            }

            return true;
        }

        //for Rgroup must check repeated
        if (n == 134 && m instanceof RgMolecule) {

            RgMolecule rgm = (RgMolecule) m;
            int j = rgm.findRgroupIndex(atom.getRgroup());

            // This includes -1, recorded for atoms whose R-group index was not found.
            if (repeatedRgroups.contains(j)) { //repeated Rgroups
                return false;
            }

            //get Rgm members
            int mc = rgm.getRgroupMemberCount(j);

            //does not contain r-logic
            if (RgMoleculeUtil.hasRlogic(rgm, j)) {
                return false;
            }

            // In Markush search the member checks below are skipped.
            if (markushSearch) {
                return true;
            }

            //check for query atom and query bonds in all R-group members
            for (int k = 0; k < mc; k++) {

                Molecule rgmMember = rgm.getRgroupMember(j, k);

                //check if R-group atoms are sufficient
                if (rgmMember.getAtomCount() - atom.getBondCount() < 1) {
                    return false;
                }

                int an = rgmMember.getAtomCount();
                int rpn = rgmMember.getAtom(0).getAtno();

                //a member with a single atom beyond the attachments is not enumerable if that atom is a special atom, H or C
                if (an - atom.getBondCount() == 1 && (rpn > 109 || rpn == 1 || rpn == 6)) {
                    return false;
                }

                for (int l = 0; l < an; l++) {

                    // Members containing atno 134, or an atom above atno 109 with an attachment,
                    // make the R-atom not enumerable.
                    if (rgmMember.getAtom(l).getAtno() > 109 && rgmMember.getAtom(l).getAttach() > 0 || rgmMember.getAtom(l).getAtno() == 134) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Checks if bond is potentially enumerable.
     */
    private boolean isEnumerableBond(MolBond bond) {

        if (bond.getType() == 0) {
            return false;
        }

        if (!isBondSelectable(bond) || !bond.isQuery()) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if neither bond atom is rejected and not both of them are already chosen.
     */
    private boolean isBondSelectable(MolBond bond) {

        SelectionState fromSS = getSelectionState(bond.getAtom1());
        SelectionState toSS = getSelectionState(bond.getAtom2());
        // An atom without a state property passes, since null equals neither constant.
        if (fromSS != SelectionState.DONT_CHOOSE && toSS != SelectionState.DONT_CHOOSE && !(fromSS == SelectionState.CHOOSE && toSS == SelectionState.CHOOSE)) {
            return true;
        }
        return false;
    }

    /**
     * Chooses both bond atoms for expansion.
     */
    private void chooseBondAtoms(MolBond bond) {
        if (isBondSelectable(bond)) {
            setSelectionState(bond.getAtom1(), SelectionState.CHOOSE);
            setSelectionState(bond.getAtom2(), SelectionState.CHOOSE);
        }
    }

    /**
     * Rejects a bond atom for expansion.
     */
    private void rejectBondAtom(MolBond bond) {

        MolAtom fromBondatom = bond.getAtom1();
        // At most one atom is rejected: atom1 if it is unmarked, otherwise atom2 when atom1 is
        // chosen. If atom1 is already DONT_CHOOSE, nothing changes.
        if (getSelectionState(fromBondatom) == SelectionState.NOT_SELECTED) {
            setSelectionState(fromBondatom, SelectionState.DONT_CHOOSE);
        } else if (getSelectionState(fromBondatom) == SelectionState.CHOOSE) {
            setSelectionState(bond.getAtom2(), SelectionState.DONT_CHOOSE);
        }
    }

    /**
     * Number of alternatives counted for a bond type. It is used only to order query bonds and
     * bound their product.
     */
    private int getBondWeight(int t) {
        switch (t) {
            case 0:
                return 5;
            case 5:
            case 6:
            case 7:
                return 2;
            default:
                return 1; //bond type exp number == 1 will be removed
        }
    }

}
