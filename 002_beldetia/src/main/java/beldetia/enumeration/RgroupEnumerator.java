package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import java.util.Arrays;

/**
 * Enumerates the members of the first selected R-atom whose R-group is defined: each result is the
 * molecule with that R-atom replaced by one member. R-logic is not applied here.
 */
public class RgroupEnumerator extends MolEnumerator {

    private Molecule mol = null;
    private RgMolecule rgmol = null;
    private int ratomIndex = -1;
    private int rgIndex = -1;
    private int memberIndex = 0;

    public RgroupEnumerator() {
    }

    @Override
    protected void setMolInternal(Molecule molP) {
        setMolInternal(molP, molP instanceof RgMolecule ? (RgMolecule) molP : null);
    }

    @Override
    protected void setMolInternal(Molecule molP, RgMolecule rgmolP) {
        mol = molP;
        rgmol = rgmolP;
        ratomIndex = -1;
        rgIndex = -1;
        memberIndex = 0;
        randomPossibilities = null;
        for (int i = 0; rgmol != null && i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP && SelectionUtil.isSelected(atom)
                    && rgmol.findRgroupIndex(atom.getRgroup()) != -1) {
                ratomIndex = i;
                rgIndex = rgmol.findRgroupIndex(atom.getRgroup());
                randomPossibilities = new double[getBranchCount()];
                Arrays.fill(randomPossibilities, 1.0);
                break;
            }
        }
    }

    @Override
    public Object clone() {
        RgroupEnumerator other = (RgroupEnumerator) super.clone();
        other.randomPossibilities = randomPossibilities;
        return other;
    }

    @Override
    protected int getEnumeratorLabel() {
        return rgIndex;
    }

    @Override
    protected boolean hasMoreElements0() {
        if (ratomIndex == -1) {
            return false;
        }
        if (random) {
            return numOfEnums - numOfGeneratedEnumerates > 0;
        }
        return memberIndex < getBranchCount();
    }

    @Override
    protected Molecule nextElement0() {
        if (!hasMoreElements0()) {
            return null;
        }
        int select;
        if (random) {
            if (numOfEnumsFromBranch == null) {
                initNumOfEnumsFromBranch();
            }
            select = getIndexOfBranchToEnumerateFrom();
        } else {
            select = memberIndex++;
        }
        Molecule outmol = ExpansionUtil.cloneMolecule(mol);
        MolAtom ratom = outmol.getAtom(ratomIndex);
        Molecule member = rgmol.getRgroupMember(rgIndex, select);
        Molecule inserted = member.clone();
        AromUtil.aromatize(ratom, inserted);
        ExpansionUtil.insertRgroupMember(outmol, ratom, inserted, true);
        if (getEnumCodeNeeded()) {
            Object ratomIndexProp = mol.getAtom(ratomIndex).getProperty("EnumIndex");
            Object memberIndexProp = member.getAtomCount() > 0 ? member.getAtom(0).getProperty("EnumIndex") : null;
            if (ratomIndexProp != null && memberIndexProp != null) {
                addMarkushCodeToMolecule(outmol, "R" + rgmol.getRgroupId(rgIndex) + "("
                        + ((Integer) ratomIndexProp + 1) + "):" + ((Integer) memberIndexProp + 1));
            }
        }
        return outmol;
    }

    @Override
    protected int getBranchIndex() {
        return memberIndex;
    }

    @Override
    protected int getBranchCount() {
        return rgmol.getRgroupMemberCount(rgIndex);
    }

    @Override
    protected int getRandomBranchIndex() {
        return randomGenerator.generate(randomPossibilities);
    }

    @Override
    protected int incrementAndGetBranchIndex() {
        return ++memberIndex;
    }
}
