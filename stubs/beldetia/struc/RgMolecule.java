// Stand-in for the outside toolkit (not this project's code): an R-group query, a root structure with
// R-group definitions (each an id, its member molecules and its R-logic: an occurrence range and
// an int, see RgMoleculeUtil). The graph calls act on the root (but getAtomArray(), as the toolkit's, is the union); getGraphUnion() holds the root's atoms
// followed by each member's atoms, R-group by R-group. An R-group may be a bridge: its definition then
// holds the RgroupBridgeId of the two R-groups it joins.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class RgMolecule extends Molecule {
    /** One R-group definition. */
    protected static class Rgroup {
        int id;
        List<Molecule> members = new ArrayList<>();
        int rlogic;
        String range = "";
        RgroupBridgeId bridge;
    }

    protected Molecule root = new Molecule();
    protected List<Rgroup> rgroups = new ArrayList<>();

    public RgMolecule() {
        setRoot(root);
    }

    public RgMolecule(Molecule m) {
        setRoot(m);
    }

    @Override
    public Molecule newInstance() {
        return new RgMolecule();
    }

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule m) {
        root = m;
        sgroups = m.sgroups;
        atomList = m.atomList;
        bondList = m.bondList;
        changed();
    }

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupId(int i) {
        return rgroups.get(i).id;
    }

    public int findRgroupIndex(int id) {
        for (int i = 0; i < rgroups.size(); i++) {
            if (rgroups.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    public int getRgroupMemberCount(int i) {
        return rgroups.get(i).members.size();
    }

    public Molecule getRgroupMember(int i, int k) {
        return rgroups.get(i).members.get(k);
    }

    /** Adds a member to the R-group with the given id, creating the definition when new. */
    public int addRgroup(int id, Molecule member) {
        int i = findRgroupIndex(id);
        if (i < 0) {
            Rgroup rg = new Rgroup();
            rg.id = id;
            rgroups.add(rg);
            i = rgroups.size() - 1;
        }
        rgroups.get(i).members.add(member);
        return i;
    }

    public int getRlogic(int i) {
        return rgroups.get(i).rlogic;
    }

    public void setRlogic(int i, int v) {
        rgroups.get(i).rlogic = v;
    }

    /** The occurrence range of the R-group ("" or e.g. ">0", "1-3"). */
    public String getRlogicRange(int i) {
        return rgroups.get(i).range;
    }

    public void setRlogicRange(int i, String r) {
        rgroups.get(i).range = r == null ? "" : r;
    }

    public String getRgroupDisplayLabel(int i) {
        return "R" + getRgroupId(i);
    }

    public MoleculeGraph getRgroupMemberG(int i, int k) {
        return getRgroupMember(i, k);
    }

    /** Id of the member holding the atom: R-group index in the high and member index in the low 32 bits; -1 for root atoms. */
    public long getRgroupMemberID(MolAtom a) {
        for (int i = 0; i < rgroups.size(); i++) {
            List<Molecule> ms = rgroups.get(i).members;
            for (int k = 0; k < ms.size(); k++) {
                if (ms.get(k).contains(a)) {
                    return ((long) i << 32) | k;
                }
            }
        }
        return -1;
    }

    public int getRgroupIndex(long memberId) {
        return memberId < 0 ? -1 : (int) (memberId >> 32);
    }

    public int getRgroupMemberIndex(long memberId) {
        return memberId < 0 ? -1 : (int) memberId;
    }

    /** Index of the R-group whose members hold the atom, or -1. */
    public int rgroupIndexOf(MolAtom a) {
        return getRgroupIndex(getRgroupMemberID(a));
    }

    public int rgroupIdOf(MolAtom a) {
        int i = rgroupIndexOf(a);
        return i < 0 ? -1 : getRgroupId(i);
    }

    public int getRgroupBridgeCount() {
        return getRgroupBridgeIds().size();
    }

    public List<RgroupBridgeId> getRgroupBridgeIds() {
        List<RgroupBridgeId> l = new ArrayList<>();
        for (Rgroup rg : rgroups) {
            if (rg.bridge != null) {
                l.add(rg.bridge);
            }
        }
        return l;
    }

    /** Makes the R-group at the index the bridge joining the two R-groups of the id. */
    public void setRgroupBridge(int rgIndex, RgroupBridgeId id) {
        rgroups.get(rgIndex).bridge = id;
    }

    /** The bridge the R-group at the index stands for, or null. */
    public RgroupBridgeId findRgroupBridgeId(int rgIndex) {
        return rgIndex < 0 ? null : rgroups.get(rgIndex).bridge;
    }

    /** The R-group stays, as an ordinary one. */
    public void removeRgroupBridge(RgroupBridgeId id) {
        rgroups.get(getRgroupIndex(id)).bridge = null;
    }

    /** Index of the R-group that is the bridge. */
    public int getRgroupIndex(RgroupBridgeId id) {
        for (int i = 0; i < rgroups.size(); i++) {
            if (rgroups.get(i).bridge == id) {
                return i;
            }
        }
        return -1;
    }

    public int getRgroupId(RgroupBridgeId id) {
        return getRgroupId(getRgroupIndex(id));
    }

    @Override
    public MoleculeGraph getGraphUnion() {
        SelectionMolecule u = new SelectionMolecule();
        for (MolAtom a : root.getAtomArray()) {
            u.add(a);
        }
        for (MolBond b : root.getBondArray()) {
            u.add(b);
        }
        for (Rgroup rg : rgroups) {
            for (Molecule m : rg.members) {
                for (MolAtom a : m.getAtomArray()) {
                    u.add(a);
                }
                for (MolBond b : m.getBondArray()) {
                    u.add(b);
                }
            }
        }
        return u;
    }

    @Override
    public Molecule getSimplifiedMolecule() { // the root when no R-group is defined, else itself
        return getRgroupCount() == 0 ? root.getSimplifiedMolecule() : this;
    }

    @Override
    public RgMolecule clone() {
        return (RgMolecule) super.clone();
    }

    @Override
    public RgMolecule cloneMoleculeWithDocument() {
        return clone();
    }

    // ---- the graph is the root's ----

    @Override
    public int getAtomCount() {
        return root.getAtomCount();
    }

    @Override
    public int getBondCount() {
        return root.getBondCount();
    }

    @Override
    public MolAtom getAtom(int i) {
        return i < root.getAtomCount() ? root.getAtom(i) : getGraphUnion().getAtom(i); // past the root: union index
    }

    @Override
    public MolBond getBond(int i) {
        return root.getBond(i);
    }

    @Override
    public MolAtom[] getAtomArray() { // the root's atoms, then the R-group members' (as getGraphUnion())
        return getGraphUnion().getAtomArray();
    }

    @Override
    public MolBond[] getBondArray() {
        return root.getBondArray();
    }

    @Override
    public List<MolAtom> atoms() {
        return root.atoms();
    }

    @Override
    public List<MolBond> bonds() {
        return root.bonds();
    }

    @Override
    public boolean isEmpty() {
        return root.isEmpty();
    }

    @Override
    public int indexOf(MolAtom a) {
        int i = root.indexOf(a);
        return i >= 0 ? i : getGraphUnion().indexOf(a); // a member atom: its union index
    }

    @Override
    public int indexOf(MolBond b) {
        return root.indexOf(b);
    }

    @Override
    public void add(MolAtom a) {
        root.add(a);
    }

    @Override
    public void add(MolBond b) {
        root.add(b);
    }

    @Override
    public void removeAtom(MolAtom a) {
        root.removeAtom(a);
    }

    @Override
    public void removeBond(MolBond b) {
        root.removeBond(b);
    }

    @Override
    public int[][] getCtab() {
        return root.getCtab();
    }

    @Override
    public void aromatize(int method) {
        root.aromatize(method);
        for (Rgroup rg : rgroups) {
            for (Molecule m : rg.members) {
                m.aromatize(method);
            }
        }
    }

    @Override
    public void clonecopy(Molecule m) {
        super.clonecopy(m);
        if (m instanceof RgMolecule) {
            RgMolecule r = (RgMolecule) m;
            r.setRoot(root.clone());
            r.rgroups = new ArrayList<>();
            for (Rgroup rg : rgroups) {
                Rgroup c = new Rgroup();
                c.id = rg.id;
                c.rlogic = rg.rlogic;
                c.range = rg.range;
                c.bridge = rg.bridge;
                for (Molecule member : rg.members) {
                    c.members.add(member.clone());
                }
                r.rgroups.add(c);
            }
        }
    }
}
