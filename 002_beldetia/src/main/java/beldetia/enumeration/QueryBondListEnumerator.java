/*
 * Enumerates the concrete types of one query bond: initialize picks the first bond whose two atoms
 * are both selected and whose type is 0, 5, 6 or 7, and each nextElement returns a clone with that
 * bond set to the next type in its list. Type 0 uses the list {1, 2, 3, 4, 9}, and the other types
 * use their row of ExpansionUtil.BOND_TYPES.
 */
package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * An enumerator which enumerates the possible types of one selected generic
 * bond of the given input molecule.
 */
public class QueryBondListEnumerator extends QueryMolEnumerator {

    private static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;
    private Molecule molecule = null;
    /**
     * -1 means no enumerable bond, which makes hasMoreElements false.
     */
    private int bondIndex = -1;
    private int typeIndex = -1;
    private int[] bondTypes = null;

    private static int findBondList(Molecule mol) {
        for (int i = 0, n = mol.getBondCount(); i < n; i++) {
            MolBond b = mol.getBond(i);
            // Only the first matching bond in index order is enumerated; others are left
            // unchanged.
            if (SelectionUtil.isSelected(b.getAtom1()) && SelectionUtil.isSelected(b.getAtom2()) && isEnumerableBond(b)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isEnumerableBond(MolBond b) {
        int type = b.getType();
        return type == 0 ||
               type == 6 ||
               type == 7 ||
               type == 5;
    }

    public QueryBondListEnumerator() {
        super();
    }

    public QueryBondListEnumerator(Molecule mol) {
        super();
        setMol(mol);
    }

    @Override
    public void setMol(Molecule mol) {
        // Always reinitializes, unlike AmbiguousAromaticEnumerator, even for the same instance.
        this.molecule = mol;
        initialize();
    }

    @Override
    public Object clone() {
        QueryBondListEnumerator out = (QueryBondListEnumerator)super.clone();
        out.molecule = this.molecule;
        out.bondIndex = this.bondIndex;
        out.typeIndex = this.typeIndex;
        // The type array is shared, but typeIndex is copied so each copy advances on its own.
        out.bondTypes = this.bondTypes;
        return out;
    }

    private void initialize() {
        bondIndex = findBondList(molecule);
        if (bondIndex != -1) {
            bondTypes = getBondTypes(molecule.getBond(bondIndex));
            // typeIndex is reset only when a bond is found; otherwise bondIndex -1 already ends
            // the enumeration.
            typeIndex = 0;
        }
    }

    @Override
    public boolean hasMoreElements() {
        return bondIndex != -1 && typeIndex < bondTypes.length;
    }

    @Override
    public Molecule nextElement() {
        if (hasMoreElements()) {
            return createMolecule();
        }
        return null;
    }

    private Molecule createMolecule() {
        Molecule product = molecule.cloneMolecule();
        product.setValenceCheckEnabled(false);
        // Post-increment uses the current type and advances the cursor for the next call.
        int oldType = typeIndex++;
        MolBond bond = product.getBond(bondIndex);
        bond.setType(bondTypes[oldType]);
        bond.putProperty("NONAROMATIC", true);
        return product;
    }

    private static int[] getBondTypes(MolBond bond) {
        int type = bond.getType();
        if (type == 0) {
            return new int[] {1, 2, 3, 4, 9};
        }
        return BOND_TYPES[type];
    }
}
