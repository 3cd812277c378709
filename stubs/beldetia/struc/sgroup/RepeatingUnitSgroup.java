// Stand-in for the outside toolkit (not this project's code): a repeating unit (SRU) S-group; its
// subscript holds the repetition range ("1-3") or a polymer label ("n"), its connectivity is
// head-to-tail (0), head-to-head (1) or either/unknown (2).
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

public class RepeatingUnitSgroup extends Sgroup {
    private int connectivity;
    private MolBond[] head;
    private MolBond[] tail;

    public RepeatingUnitSgroup(Molecule parent) {
        super(parent, SgroupType.SRU);
        setSubscript("n");
    }

    @Override
    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int c) {
        connectivity = c;
    }

    /** Crossing bond pairs for ladder units (4 bonds), null for plain units. */
    public MolBond[] getBondCorrespondence() {
        return head != null && tail != null && head.length == 2 ? new MolBond[] {head[0], tail[0], head[1], tail[1]} : null;
    }

    /** The head crossing bonds of a ladder unit (two), null unless set. */
    public MolBond[] getHeadCrossingBonds() {
        return head;
    }

    public MolBond[] getTailCrossingBonds() {
        return tail;
    }

    public void setHeadCrossingBonds(MolBond[] b) {
        head = b;
    }

    public void setTailCrossingBonds(MolBond[] b) {
        tail = b;
    }

    /** The atom of each crossing bond that lies inside the unit. */
    public MolAtom[] getCrossingAtoms(MolBond[] bonds) {
        MolAtom[] r = new MolAtom[bonds.length];
        for (int i = 0; i < bonds.length; i++) {
            r[i] = contains(bonds[i].getAtom1()) ? bonds[i].getAtom1() : bonds[i].getAtom2();
        }
        return r;
    }

    public boolean isOuterAtom(MolAtom a) {
        if (contains(a)) {
            return false;
        }
        for (MolBond b : findCrossingBonds()) {
            if (b.getOtherAtom(a) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Sgroup cloneSgroup(Molecule newParent, Molecule oldParent) {
        RepeatingUnitSgroup c = (RepeatingUnitSgroup) super.cloneSgroup(newParent, oldParent);
        c.head = mapBonds(head, newParent, oldParent);
        c.tail = mapBonds(tail, newParent, oldParent);
        return c;
    }

    private boolean flipped;

    /** Whether the head and tail of the unit are swapped. */
    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean f) {
        flipped = f;
    }

    /** A ladder-type polymer unit crosses its bracket with more than one bond at head or tail. */
    public boolean containsLadderTypePolymer() {
        return head != null && head.length > 1 || tail != null && tail.length > 1;
    }

    /** A repeating unit with the given connectivity code. */
    public RepeatingUnitSgroup(Molecule parent, int connectivity) {
        this(parent);
        setConnectivity(connectivity);
    }

}
