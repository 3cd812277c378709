package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class QueryBondListEnumerator extends QueryMolEnumerator {

    private static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;
    private Molecule mol = null;
    private int listBond = -1;
    private int typeIndex = -1;
    private int[] bondTypes = null;

    /**
     * Picks the first bond with both ends selected and an enumerable type, and only that bond is
     * enumerated by this instance. Returns -1 when there is none.
     */
    private static int findBondList(Molecule molP) {
        int count = molP.getBondCount();
        for (int i = 0; i < count; i++) {
            MolBond mb = molP.getBond(i);
            if (SelectionUtil.isSelected(mb.getAtom1()) && SelectionUtil.isSelected(mb.getAtom2()) && isEnumerableBond(mb)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isEnumerableBond(MolBond mb) {
        int type = mb.getType();
        return type == 0 || type == 6 || type == 7 || type == 5;
    }

    public QueryBondListEnumerator() {
    }

    public QueryBondListEnumerator(Molecule molP) {
        setMol(molP);
    }

    /**
     * Sets the input molecule containing the bond to enumerate.
     *
     * @param molP the pattern molecule
     */
    @Override
    public void setMol(Molecule molP) {
        mol = molP;
        init();
    }

    /**
     * Clones this object.
     *
     * @return the clone of this object
     */
    @Override
    public Object clone() {
        // The clone shares mol and the bondTypes array with this object but advances its own
        // typeIndex.
        QueryBondListEnumerator qble = (QueryBondListEnumerator) super.clone();
        qble.mol = mol;
        qble.listBond = listBond;
        qble.typeIndex = typeIndex;
        qble.bondTypes = bondTypes;
        return qble;
    }

    private void init() {
        listBond = findBondList(mol);
        if (listBond != -1) {
            bondTypes = getBondTypes(mol.getBond(listBond));
            typeIndex = 0;
        }
    }

    /**
     * Tells if this instance has more elements
     *
     * @return true if this instance has more elements, false otherwise
     */
    @Override
    public boolean hasMoreElements() {
        // listBond is checked first because bondTypes stays null when no bond was found.
        return listBond != -1 && typeIndex < bondTypes.length;
    }

    /**
     * Returns the next element.
     *
     * @return next element or null is there are no more elements
     */
    @Override
    public Molecule nextElement() {
        if (hasMoreElements()) {
            Molecule mol1 = generateOutMol();
            return mol1;
        } else {
            return null;
        }
    }

    /**
     * Each output is a fresh clone with only the chosen bond's type changed, and typeIndex moves
     * on so the next call yields the next type. Valence checking is switched off here and turned
     * back on for finished results by QueryCombinationEnumerator.
     */
    private Molecule generateOutMol() {
        Molecule outmol = mol.clone();
        outmol.setValenceCheckEnabled(false);
        int select = typeIndex++;
        MolBond mb = outmol.getBond(listBond);
        mb.setType(bondTypes[select]);
        mb.putProperty("NONAROMATIC", true);
        return outmol;
    }

    private static int[] getBondTypes(MolBond bond) {
        int t = bond.getType();
        // Type 0 expands to the five types {1, 2, 3, 4, 9}. Other types use row t of BOND_TYPES.
        if (t == 0) {
            return new int[]{1, 2, 3, 4, 9};
        } else {
            return BOND_TYPES[t];
        }
    }
}
