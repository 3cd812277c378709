/*
 * Expands the first selected atom with atno 128 into one molecule per entry of its atom list, as a
 * MolEnumerator branch source. setMolInternal locates that atom and resets the cursor and uniform
 * random weights. nextElement0 clones the molecule and replaces the list with one atomic number.
 * In sequential mode the cursor advances, and output stops once it passes the list length. In
 * random mode output stops once the requested count has been generated.
 */
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;

public class AtomListEnumerator extends MolEnumerator {
    private Molecule mol = null;
    private int listNode = -1; // not defined
    private int listIndex = -1; // not defined
    private int[] listAtnos = null;

    /**
     * Returns the index of the first atom that is both selected and has atno 128, or -1 when none
     * exists.
     */
    static private int findAtomListNode(Molecule molP) {
        int count = molP.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = molP.getAtom(i);
            if (SelectionUtil.isSelected(atom)
                    && atom.getAtno() == 128) {
                return i;
            }
        }
        return -1;
    }

    public AtomListEnumerator() {
    }

    public AtomListEnumerator(Molecule molP) {
        setMol(molP);
    }

    @Override
    public void setMolInternal(Molecule molP) {
        mol = molP;
        init();
    }

    @Override
    public Object clone() {
        // The copy shares the same molecule and arrays as the original, not duplicates of them.
        AtomListEnumerator ale = (AtomListEnumerator) super.clone();
        ale.mol = mol;
        ale.listNode = listNode;
        ale.listIndex = listIndex;
        ale.listAtnos = listAtnos;
        ale.randomPossibilities = randomPossibilities;
        return ale;
    }

    private void init() {
        listNode = findAtomListNode(mol);
        if (listNode != -1) {
            listAtnos = mol.getAtom(listNode).getList();
            listIndex = 0;
            // One weight per list entry, all 1.0, so random picks start out equally likely.
            randomPossibilities = new double[getBranchCount()];
            Arrays.fill(randomPossibilities, 1.0);
        } else {
            listAtnos = null;
            listIndex = -1;
            randomPossibilities = null;
        }
    }

    @Override
    protected boolean hasMoreElements0() {
        // The listNode check comes first, so listAtnos is never read while it is null.
        boolean retVal = listNode != -1 && listIndex < listAtnos.length;
        if (random && numOfEnums - numOfGeneratedEnumerates <= 0){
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

    @Override
    protected int getBranchIndex() {
        return listIndex;
    }

    @Override
    protected int getBranchCount() {
        return listAtnos.length;
    }

    @Override
    protected int getRandomBranchIndex() {
        return randomGenerator.generate(randomPossibilities);
    }

    @Override
    protected int incrementAndGetBranchIndex() {
        return ++listIndex;
    }

    private Molecule generateOutMol(boolean random) {
        Molecule outmol = ExpansionUtil.cloneMolecule(mol);
        int select;
        if (random) {
            if (numOfEnumsFromBranch == null) {
                initNumOfEnumsFromBranch();
            }
            select = getIndexOfBranchToEnumerateFrom();
        } else {
            // Post-increment returns the current entry and moves the cursor, so repeated calls
            // yield entries 0, 1, 2 and so on until hasMoreElements0 turns false.
            select = listIndex++;
        }

        MolAtom atom = outmol.getAtom(listNode);
        // The list is cleared before the atomic number is set, so the output atom is a plain atom.
        atom.setList(null);
        atom.setAtno(listAtnos[select]);
        if (getEnumCodeNeeded()) {
            // For example, EnumIndex 2 with select 0 gives the code "A3:1"; both numbers are
            // shifted to 1-based.
            addMarkushCodeToMolecule(outmol, "A" + (((Integer) mol.getAtom(listNode).getProperty("EnumIndex")).intValue() + 1) + ":" + (select + 1));
        }
        return outmol;
    }

}
