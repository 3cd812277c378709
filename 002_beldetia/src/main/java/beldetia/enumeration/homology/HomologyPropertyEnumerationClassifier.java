package beldetia.enumeration.homology;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Classifies one enumerated homology definition as a whole, at index 0, for the homology property
 * checks. A fully cyclic definition is classified as its ring system; any other as all its atoms
 * except the attachment points, with no ring data.
 */
public class HomologyPropertyEnumerationClassifier extends HomologyRingClassifier {

    private final boolean fullCyclic;
    private final Molecule def;

    public HomologyPropertyEnumerationClassifier(Molecule definition, boolean fullCyclic) {
        super(definition);
        this.def = definition;
        this.fullCyclic = fullCyclic;
        if (fullCyclic) {
            getRings();
        }
    }

    private boolean isAttachment(int atomIndex) {
        return def.getAtom(atomIndex).getAtno() == MolAtom.ATTACHMENT;
    }

    @Override
    public int[] getMatchableAtoms(int critInd) {
        if (fullCyclic) {
            return super.getMatchableAtoms(critInd);
        }
        IntVector atoms = new IntVector();
        for (int i = 0; i < def.getAtomCount(); i++) {
            if (!isAttachment(i) && def.getAtom(i).getAtno() != MolAtom.HYDROGEN) {
                atoms.add(i);
            }
        }
        return atoms.toArray();
    }

    @Override
    public int getQuantityOfAtomType(int critInd, int atno) {
        if (fullCyclic) {
            return super.getQuantityOfAtomType(critInd, atno);
        }
        int n = 0;
        for (int i : getMatchableAtoms(critInd)) {
            MolAtom atom = def.getAtom(i);
            if (atno == 1) {
                n += atom.getImplicitHcount() + atom.getExplicitHcount();
            } else if (atom.getAtno() == atno) {
                n++;
            }
        }
        return n;
    }

    @Override
    public int getQuantityOfBonds(int strIndex, int bondType) {
        if (fullCyclic) {
            return super.getQuantityOfBonds(strIndex, bondType);
        }
        int n = 0;
        for (MolBond bond : def.getBondArray()) {
            if (bond.getType() == bondType && !isAttachment(def.indexOf(bond.getAtom1()))
                    && !isAttachment(def.indexOf(bond.getAtom2()))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public int[] getHgMappableNeighbours(int atomIndex) {
        if (fullCyclic) {
            return super.getHgMappableNeighbours(atomIndex);
        }
        IntVector neighbours = new IntVector();
        for (int n : getNeighbours(atomIndex)) {
            if (!isAttachment(n)) {
                neighbours.add(n);
            }
        }
        return neighbours.toArray();
    }

    @Override
    public int[] getAttachAtoms(int strIndex) {
        if (fullCyclic) {
            return super.getAttachAtoms(strIndex);
        }
        IntVector atoms = new IntVector();
        for (int a : getMatchableAtoms(strIndex)) {
            for (int n : getNeighbours(a)) {
                if (isAttachment(n)) {
                    atoms.add(a);
                }
            }
        }
        return atoms.toArray();
    }

    @Override
    public boolean getFused(int ringIndex) {
        return fullCyclic && super.getFused(ringIndex);
    }

    @Override
    public boolean getSaturated(int ringIndex) {
        return fullCyclic && super.getSaturated(ringIndex);
    }

    @Override
    public boolean getUnsaturated(int ringIndex) {
        return fullCyclic && super.getUnsaturated(ringIndex);
    }

    @Override
    public int getNumberOfRingAtoms(int ringIndex) {
        return fullCyclic ? super.getNumberOfRingAtoms(ringIndex) : 0;
    }

    @Override
    public int getNumberOfRings(int ringIndex) {
        return fullCyclic ? super.getNumberOfRings(ringIndex) : 0;
    }
}
