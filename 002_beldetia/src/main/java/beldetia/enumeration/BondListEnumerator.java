/*
 * Expands the first bond joining two selected atoms that ExpansionUtilHelper reports as a bond
 * list into one molecule per allowed bond type, as a MolEnumerator branch source. The allowed
 * types are the row of ExpansionUtil.BOND_TYPES indexed by the bond's current type. setMolInternal
 * finds that bond and resets the cursor and uniform random weights. nextElement0 clones the
 * molecule and sets the chosen type. Sequential output stops once typeIndex reaches the row
 * length, and random output once numOfEnums molecules have been generated.
 */
package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

public class BondListEnumerator extends MolEnumerator {
    /**
     * Indexed by a bond's type code; each row lists the types that code expands to.
     */
    final static int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;
    Molecule mol = null;
    /**
     * Index of the bond being expanded, or -1 when setMolInternal found none.
     */
    int listBond = -1; // not defined
    int typeIndex = -1; // not defined
    int[] bondTypes = null;

    @SuppressWarnings("restriction")
    int findBondList(Molecule molP) {
        int count = molP.getBondCount();
        for (int i = 0; i < count; i++) {
            MolBond mb = molP.getBond(i);
            if (SelectionUtil.isSelected(mb.getAtom1())
                    && SelectionUtil.isSelected(mb.getAtom2())
                    && ExpansionUtilHelper.isBondList(mb)) {
                return i;
            }
        }
        return -1;
    }

    /*------------------------------------------------------------------------*/
    /* CONSTRUCTORS */
    /*------------------------------------------------------------------------*/
    public BondListEnumerator() {
    }

    public BondListEnumerator(Molecule molP) {
        setMol(molP);
    }

    @Override
    public void setMolInternal(Molecule molP) {
        mol = molP;
        init();
    }

    /*------------------------------------------------------------------------*/
    /* PUBLIC METHODS */
    /*------------------------------------------------------------------------*/
    @Override
    public Object clone() {
        // Shares the molecule and arrays with the source enumerator, so a change to one shows in
        // the other.
        BondListEnumerator ble = (BondListEnumerator) super.clone();
        ble.mol = mol;
        ble.listBond = listBond;
        ble.typeIndex = typeIndex;
        ble.bondTypes = bondTypes;
        ble.randomPossibilities = randomPossibilities;
        return ble;
    }

    /*------------------------------------------------------------------------*/
    /* PROTECTED METHODS */
    /*------------------------------------------------------------------------*/
    @Override
	protected int getBranchIndex() {
        return typeIndex;
    }

    @Override
	protected int getBranchCount() {
        return bondTypes.length;
    }

    @Override
	protected int getRandomBranchIndex() {
        return randomGenerator.generate(randomPossibilities);
    }

    @Override
	protected int incrementAndGetBranchIndex() {
        return ++typeIndex;
    }
    /*------------------------------------------------------------------------*/
    /* MOLENUMERATOR'S ABSTRACT METHOD IMPLEMENTATION   */
    /*------------------------------------------------------------------------*/

    @Override
    protected boolean hasMoreElements0() {
        // The listBond test comes first, so bondTypes is not read when no bond list exists.
        boolean retVal = listBond != -1 && typeIndex < bondTypes.length;
        if (random && numOfEnums - numOfGeneratedEnumerates <= 0) {
            retVal = false;
        }
        return retVal;
    }

    @Override
    protected Molecule nextElement0() {
        if (hasMoreElements0()) {
            Molecule mol1 = generateOutMol(random);
            return mol1;
        }
        return null;
    }

    /*------------------------------------------------------------------------*/
    /*INTERNAL METHODS */
    /*------------------------------------------------------------------------*/

    void init() {
        listBond = findBondList(mol);
        if (listBond != -1) {
            // The allowed types come from the bond's type in the source molecule, which outputs
            // never modify because each output works on a clone.
            bondTypes = getBondTypes(mol.getBond(listBond));
            typeIndex = 0;
            // One weight of 1.0 per allowed type gives a uniform random choice until weights are
            // changed.
            randomPossibilities = new double[getBranchCount()];
            Arrays.fill(randomPossibilities, 1.0);
        } else {
            bondTypes = null;
            typeIndex = -1;
            randomPossibilities = null;
        }
    }

    Molecule generateOutMol(boolean random) {
        Molecule outmol = ExpansionUtil.cloneMolecule(mol);
        int select;
        if (random) { //get random
            if (numOfEnumsFromBranch == null) { //if not initialized yet
                initNumOfEnumsFromBranch();
            }
            select = getIndexOfBranchToEnumerateFrom(); //get branch to enumerate from
        } else { //default non random enumeration
            // Post-increment yields types 0, 1, 2 and so on in turn, and the increment is what
            // eventually ends hasMoreElements0.
            select = typeIndex++;
        }
        MolBond outb = outmol.getBond(listBond); //get bond to change
        outb.setType(bondTypes[select]); //change bond type to next


        if (getEnumCodeNeeded()) {
            MolBond b = mol.getBond(listBond);
            // Built from the EnumIndex properties of the source bond's two atoms, each shifted to
            // 1-based. For example, EnumIndex 0 and 1 with select 2 give "B1-2:3".
            String enumCode = "B"
                    + (((Integer) b.getAtom1().getProperty("EnumIndex")).intValue() + 1)
                    + "-"
                    + (((Integer) b.getAtom2().getProperty("EnumIndex")).intValue() + 1)
                    + ":"
                    + (select + 1);
            addMarkushCodeToMolecule(outmol, enumCode);
        }
        return outmol;

    }

    /**
     * The bond's type code must be a valid row index of BOND_TYPES, or the lookup throws.
     */
    int[] getBondTypes(MolBond bond) {
        return BOND_TYPES[bond.getType()];
    }

}
