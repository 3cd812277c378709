// Stand-in for the outside toolkit (not this project's code): an R-group query, a root structure with
// R-group definitions (each an id, its member molecules and its R-logic). The graph calls act on the root.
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
    }

    protected Molecule root = new Molecule();
    protected List<Rgroup> rgroups = new ArrayList<>();

    public RgMolecule() {
        sgroups = root.sgroups;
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
    public void addRgroup(int id, Molecule member) {
        int i = findRgroupIndex(id);
        if (i < 0) {
            Rgroup rg = new Rgroup();
            rg.id = id;
            rgroups.add(rg);
            i = rgroups.size() - 1;
        }
        rgroups.get(i).members.add(member);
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
        return root.getAtom(i);
    }

    @Override
    public MolBond getBond(int i) {
        return root.getBond(i);
    }

    @Override
    public MolAtom[] getAtomArray() {
        return root.getAtomArray();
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
        return root.indexOf(a);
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
                for (Molecule member : rg.members) {
                    c.members.add(member.clone());
                }
                r.rgroups.add(c);
            }
        }
    }
}
