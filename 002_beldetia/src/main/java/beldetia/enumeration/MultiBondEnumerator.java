/*
 * Enumerates the explicit bonds that can replace one bond touching an atom of a multicenter
 * Sgroup, giving one molecule per combination of a start atom, an end atom and a bond type. When a
 * molecule is set, findMultiBond picks the bond and builds a MultiBond holding the candidate atom
 * indexes and types. MultiBond either walks those combinations in order or decodes a random branch
 * number into one. generateOutMol copies the molecule, swaps in the chosen bond and tidies ligand
 * order and the multicenter atom. A molecule must be set before elements are requested, since all
 * iteration state lives in MultiBond.
 */
package beldetia.enumeration;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.Arrays;
import java.util.Enumeration;

public class MultiBondEnumerator extends MolEnumerator {

    /**
     * Holds the candidates for one bond: each end is either the single plain atom or every atom of
     * its multicenter Sgroup, as indexes into the source molecule.
     */
    private static class MultiBond implements Enumeration<int[]>, Cloneable {

        int[] atomIndexes1 = null;
        int[] atomIndexes2 = null;
        /**
         * Candidate bond types, looked up in ExpansionUtil.BOND_TYPES by the original bond's type.
         */
        int[] types = null;
        int bondIndex = -1;

        /**
         * Odometer counters for sequential iteration; the type index turns fastest, then the
         * second end, then the first end.
         */
        private int index1 = 0;
        private int index2 = 0;
        private int typeIndex = 0;

        MultiBond(Molecule mol, MolAtom a1, MulticenterSgroup msg1,
                MolAtom a2, MulticenterSgroup msg2, int i) {

            MolAtom[] atoms1 = msg1 == null ? new MolAtom[]{a1} : msg1.getAtomArray();
            MolAtom[] atoms2 = msg2 == null ? new MolAtom[]{a2} : msg2.getAtomArray();
            atomIndexes1 = getAtomIndexes(mol, atoms1);
            atomIndexes2 = getAtomIndexes(mol, atoms2);
            types = ExpansionUtil.BOND_TYPES[mol.getBond(i).getType()];
            bondIndex = i;
        }

        private static int[] getAtomIndexes(Molecule mol, MolAtom[] atoms) {
            int[] indexes = new int[atoms.length];
            for (int i = 0; i < atoms.length; i++) {
                indexes[i] = mol.indexOf(atoms[i]);
            }
            return indexes;
        }

        public boolean hasMoreElements() {
            return index1 < atomIndexes1.length;
        }

        /**
         * Returns one triple of first atom index, second atom index and bond type; once the first
         * counter passes its last atom it returns null.
         */
        public int[] nextElement() {
            if (index1 == atomIndexes1.length) {
                return null;
            }
            int res[] = {atomIndexes1[index1], atomIndexes2[index2],
                types[typeIndex]};

            // Advancing the type counter first makes the sequence order match the decoding in
            // branchElement, so branch n and the nth sequential element agree.
            typeIndex++;
            if (typeIndex == types.length) {
                typeIndex = 0;
                index2++;
                if (index2 == atomIndexes2.length) {
                    index2 = 0;
                    index1++;
                }
            }
            return res;
        }

        /**
         * Decodes branch number n in mixed radix. For example, with 2 first atoms, 3 second atoms
         * and 2 types, jkm is 6, and n = 9 gives i = 1, j = (9 - 6) / 2 = 1 and k = 9 - 6 - 2 = 1.
         */
        private int[] branchElement(int n) {
            int jmax = atomIndexes2.length;
            int kmax = types.length;
            int jkm = jmax*kmax;
            int i = n/jkm;
            int jkm_i = jkm*i;
            int j = (n- jkm_i)/kmax;
            int k = n -jkm_i - kmax*j;
            return new int[]{atomIndexes1[i], atomIndexes2[j], types[k]};
        }

        private int getBranchCount() {
            return atomIndexes1.length * atomIndexes2.length * types.length;
        }

        /**
         * The shallow copy gives the clone its own counters while it shares the index and type
         * arrays, which are never written after construction.
         */
        @Override
        protected MultiBond clone() {
            try {
                return (MultiBond) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Molecule mol = null;
    private MultiBond multiBond = null;
    /**
     * Counter that the superclass advances through incrementAndGetBranchIndex; the sequential walk
     * uses MultiBond's own counters instead.
     */
    private int branchIndex = 0;

    /**
     * Returns the lowest-index bond that has an atom with atno 137 at one end or both, has both
     * ends selected, is not type 9 and has at least one such end inside a multicenter Sgroup; null
     * if none qualifies.
     */
    private static MultiBond findMultiBond(Molecule molP) {
        int count = molP.getBondCount();
        for (int i = 0; i < count; i++) {
            MolBond mb = molP.getBond(i);
            MolAtom a1 = mb.getAtom1();
            MolAtom a2 = mb.getAtom2();
            boolean isM1 = a1.getAtno() == 137;
            boolean isM2 = a2.getAtno() == 137;

            if (!isM1 && !isM2) {
                continue;
            }
            if (!SelectionUtil.isSelected(a1) || !SelectionUtil.isSelected(a2)) {
                continue;
            }
            if (mb.getType() == 9) {
                continue;
            }

            MulticenterSgroup msg1 = isM1 ? molP.findContainingMulticenterSgroup(a1) : null;
            MulticenterSgroup msg2 = isM2 ? molP.findContainingMulticenterSgroup(a2) : null;

            if (msg1 != null || msg2 != null) {
                return new MultiBond(molP, a1, msg1, a2, msg2, i);
            }
        }
        return null;
    }

    public MultiBondEnumerator() {
    }

    public MultiBondEnumerator(Molecule molP) {
        setMol(molP);
    }

    @Override
    public void setMolInternal(Molecule molP) {
        mol = molP;
        multiBond = findMultiBond(mol);
        if (multiBond != null) {
            // Every branch gets weight 1, so random picks are uniform over all combinations.
            randomPossibilities = new double[getBranchCount()];
            Arrays.fill(randomPossibilities, 1);
        } else{
            randomPossibilities = null;
        }
    }
    
    /**
     * The clone shares mol and the weight array with this enumerator but gets its own MultiBond
     * copy, so it iterates independently.
     */
    public Object clone() {
        MultiBondEnumerator mbe = (MultiBondEnumerator) super.clone();
        mbe.mol = mol;
        mbe.multiBond = multiBond == null ? null : multiBond.clone();
        mbe.randomPossibilities = randomPossibilities;
        return mbe;
    }

    @Override
    protected int getBranchIndex() {
        return branchIndex;
    }

    @Override
    protected int getBranchCount() {
        return multiBond.getBranchCount();
    }

    @Override
    protected int getRandomBranchIndex() {
        return randomGenerator.generate(randomPossibilities);
    }

    @Override
    protected int incrementAndGetBranchIndex() {
        return ++branchIndex;
    }
    

    protected boolean hasMoreElements0() {
        if (multiBond == null) {
            return false;
        }
        if (!random) {
            return multiBond.hasMoreElements();
        }
        else{
            // In random mode the count of requested results, not the combinations, limits
            // iteration.
            return numOfEnums - numOfGeneratedEnumerates > 0;
        }
    }

    protected Molecule nextElement0() {
        if (hasMoreElements0()) {
            Molecule mol1 = generateOutMol(random);
            return mol1;
        }
        return null;
    }

    private Molecule generateOutMol(boolean random) {
        // Works on a copy so the set molecule stays unchanged for later branches; atoms are then
        // looked up in the copy by indexes taken from the original.
        Molecule outmol = ExpansionUtil.cloneMolecule(mol);
        if(random && numOfEnumsFromBranch==null) initNumOfEnumsFromBranch();
        int[] data = random ? multiBond.branchElement(getIndexOfBranchToEnumerateFrom()) : multiBond.nextElement();
        MolBond newBond = new MolBond(outmol.getAtom(data[0]), outmol.getAtom(data[1]));
        newBond.setType(data[2]);

        MolBond oldBond = outmol.getBond(multiBond.bondIndex);
        
        MolAtom atom1 = oldBond.getAtom1();
        MolAtom atom2 = oldBond.getAtom2();
        
        boolean isMSG1 = atom1.getAtno() == 137;
        boolean isMSG2 = atom2.getAtno() == 137;

        // Ligand order on plain ends is read before the old bond is removed, so the new partner
        // can later take the old partner's position.
        MolAtom[] ligands1 = !isMSG1 ? MolImportUtil.getLigandsInOrder(atom1) : null;
        MolAtom[] ligands2 = !isMSG2 ? MolImportUtil.getLigandsInOrder(atom2) : null;

        // Carries the old bond's stereo flags, masked by 48, over to the new bond.
        newBond.setFlags(oldBond.getStereo1(atom1), 48);
        
        outmol.removeBond(oldBond);
        outmol.add(newBond);

        // set the new ligands
        if (isMSG1) {
            // A multicenter atom left with no bonds is removed and its Sgroup ungrouped, leaving
            // the new explicit bond in its place.
            if (atom1.getBondCount() == 0) {
                Sgroup msg = outmol.findContainingMulticenterSgroup(atom1);
                outmol.removeAtom(atom1, 16);
                outmol.ungroupSgroup(msg);
            }
        } else {
            ExpansionUtil.replace(ligands1, atom2, newBond.getOtherAtom(atom1));
            MolImportUtil.setLigandOrders(atom1, ligands1);
        }
        if (isMSG2) {
            if (atom2.getBondCount() == 0) {
                Sgroup msg = outmol.findContainingMulticenterSgroup(atom2);
                outmol.removeAtom(atom2, 16);
                outmol.ungroupSgroup(msg);
            }
        } else {
            ExpansionUtil.replace(ligands2, atom1, newBond.getOtherAtom(atom2));
            MolImportUtil.setLigandOrders(atom2, ligands2);
        }
        
        // set the generation code
        if (getEnumCodeNeeded()) {
            // Builds the code from the one-based EnumIndex properties of the old and new end atoms
            // on the multicenter side, for example old 0 and new 2 give "PV1:3". Each atom it
            // reads must hold an Integer EnumIndex.
            String enumCode = "PV";
            if (isMSG1) {
                if (isMSG2) {
                    enumCode += (1 + ((Integer) oldBond.getAtom1().getProperty("EnumIndex"))) + "-"
                            + (1 + ((Integer) oldBond.getAtom2().getProperty("EnumIndex"))) + ":"
                            + (1 + ((Integer) newBond.getAtom1().getProperty("EnumIndex"))) + "-"
                            + (1 + ((Integer) newBond.getAtom2().getProperty("EnumIndex")));
                } else {
                    enumCode += (1 + ((Integer) oldBond.getAtom1().getProperty("EnumIndex"))) + ":"
                            + (1 + ((Integer) newBond.getAtom1().getProperty("EnumIndex")));
                }
            } else {
                enumCode += (1 + ((Integer) oldBond.getAtom2().getProperty("EnumIndex"))) + ":"
                        + (1 + ((Integer) newBond.getAtom2().getProperty("EnumIndex")));
            }
            addMarkushCodeToMolecule(outmol, enumCode);
        }        
        return outmol;

    }
}
