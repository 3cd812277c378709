// Stand-in for the outside toolkit (not this project's code): a graph of atoms and bonds.
package beldetia.struc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MoleculeGraph implements Cloneable {
    protected List<MolAtom> atomList = new ArrayList<>();
    protected List<MolBond> bondList = new ArrayList<>();
    private Map<Object, Integer> indexCache;

    protected void changed() {
        indexCache = null;
    }

    public int getAtomCount() {
        return atomList.size();
    }

    public int getBondCount() {
        return bondList.size();
    }

    public MolAtom getAtom(int i) {
        return atomList.get(i);
    }

    public MolBond getBond(int i) {
        return bondList.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atomList.toArray(new MolAtom[0]);
    }

    public MolBond[] getBondArray() {
        return bondList.toArray(new MolBond[0]);
    }

    public List<MolAtom> atoms() {
        return Collections.unmodifiableList(atomList);
    }

    public List<MolBond> bonds() {
        return Collections.unmodifiableList(bondList);
    }

    public boolean isEmpty() {
        return atomList.isEmpty();
    }

    private Integer cachedIndex(Object o) {
        if (indexCache == null) {
            indexCache = new IdentityHashMap<>();
            for (int i = 0; i < atomList.size(); i++) {
                indexCache.put(atomList.get(i), i);
            }
            for (int i = 0; i < bondList.size(); i++) {
                indexCache.put(bondList.get(i), i);
            }
        }
        return indexCache.get(o);
    }

    public int indexOf(MolAtom a) {
        Integer i = cachedIndex(a);
        return i == null ? -1 : i;
    }

    public int indexOf(MolBond b) {
        Integer i = cachedIndex(b);
        return i == null ? -1 : i;
    }

    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    /** Adds the atom; it belongs to this graph from now on. */
    public void add(MolAtom a) {
        atomList.add(a);
        a.parent = this;
        changed();
    }

    /** Adds the bond and registers it at its two atoms. */
    public void add(MolBond b) {
        bondList.add(b);
        if (!b.atom1.bondList.contains(b)) {
            b.atom1.bondList.add(b);
        }
        if (!b.atom2.bondList.contains(b)) {
            b.atom2.bondList.add(b);
        }
        changed();
    }

    public void removeBond(MolBond b) {
        bondList.remove(b);
        b.atom1.bondList.remove(b);
        b.atom2.bondList.remove(b);
        changed();
    }

    public void removeBond(int i) {
        removeBond(bondList.get(i));
    }

    /** Removes the atom with its bonds. */
    public void removeAtom(MolAtom a) {
        for (MolBond b : new ArrayList<>(a.bondList)) {
            removeBond(b);
        }
        atomList.remove(a);
        if (a.parent == this) {
            a.parent = null;
        }
        changed();
    }

    public void removeAtom(int i) {
        removeAtom(atomList.get(i));
    }

    public void removeAll() {
        for (MolAtom a : atomList) {
            a.bondList.clear();
        }
        atomList.clear();
        bondList.clear();
        changed();
    }

    /** Neighbour indexes of each atom. */
    public int[][] getCtab() {
        int[][] ctab = new int[atomList.size()][];
        for (int i = 0; i < ctab.length; i++) {
            MolAtom a = atomList.get(i);
            int[] n = new int[a.getBondCount()];
            int k = 0;
            for (int j = 0; j < n.length; j++) {
                int idx = indexOf(a.getLigand(j));
                if (idx >= 0) {
                    n[k++] = idx;
                }
            }
            ctab[i] = k == n.length ? n : java.util.Arrays.copyOf(n, k);
        }
        return ctab;
    }

    /** The graph that holds every atom of this structure (itself for a plain graph). */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /** Adds the atoms and bonds of the other graph to this one. */
    public void fuse(MoleculeGraph g) {
        for (MolAtom a : g.getAtomArray()) {
            if (!contains(a)) {
                add(a);
            }
        }
        for (MolBond b : g.getBondArray()) {
            if (indexOf(b) < 0) {
                add(b);
            }
        }
    }

    /** Copies this graph's atoms and bonds into the given graph. */
    public void clonecopy(MoleculeGraph g) {
        g.removeAll();
        Map<MolAtom, MolAtom> map = new IdentityHashMap<>();
        for (MolAtom a : atomList) {
            MolAtom c = a.clone();
            map.put(a, c);
            g.add(c);
        }
        for (MolBond b : bondList) {
            MolAtom a1 = map.get(b.atom1);
            MolAtom a2 = map.get(b.atom2);
            if (a1 != null && a2 != null) {
                MolBond c = b.cloneBond(a1, a2);
                c.setCTAtoms(map.get(b.getCTAtom1()), map.get(b.getCTAtom4()));
                g.add(c);
            }
        }
    }

    /** Connected component id of each atom, numbered from 0 in atom order. */
    public int[] getFragIds() {
        int n = atomList.size();
        int[] ids = new int[n];
        java.util.Arrays.fill(ids, -1);
        int[][] ctab = getCtab();
        int next = 0;
        for (int s = 0; s < n; s++) {
            if (ids[s] >= 0) {
                continue;
            }
            java.util.ArrayDeque<Integer> q = new java.util.ArrayDeque<>();
            q.add(s);
            ids[s] = next;
            while (!q.isEmpty()) {
                for (int nb : ctab[q.poll()]) {
                    if (ids[nb] < 0) {
                        ids[nb] = next;
                        q.add(nb);
                    }
                }
            }
            next++;
        }
        return ids;
    }

    /** Smallest set of smallest rings as atom index arrays. */
    public int[][] getSSSR() {
        return beldetia.formats.CdkBridge.sssr(this);
    }

    // ---- used by the Markush enumeration ----

    public void setValenceCheckEnabled(boolean b) {
    }

    public boolean isLargeMolecule() {
        return false;
    }

    /** Adds the other graph's atoms and bonds; the flag (check) is not needed here. */
    public void fuse(MoleculeGraph g, boolean check) {
        fuse(g);
    }

    /** Removes the atom; the cleanup flags are not needed here. */
    public void removeAtom(MolAtom a, int flags) {
        removeAtom(a);
    }

    /** Fragment ids of the atoms; the option flags are not needed here. */
    public int[] getFragIds(int opts) {
        return getFragIds();
    }

    public int getFragCount(int opts) {
        int max = -1;
        for (int id : getFragIds()) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    /** Puts the fragment (connected component) of atom i into frag as a selection. */
    public void findFrag(int i, int opts, MoleculeGraph frag) {
        findFragById(getFragIds()[i], opts, frag);
    }

    public void findFragById(int id, int opts, MoleculeGraph frag) {
        int[] ids = getFragIds();
        frag.removeAll();
        for (int k = 0; k < ids.length; k++) {
            if (ids[k] == id) {
                frag.add(getAtom(k));
            }
        }
        for (MolBond b : getBondArray()) {
            if (frag.contains(b.atom1)) {
                frag.add(b);
            }
        }
    }

    public java.util.BitSet getSSSRBondSet() {
        java.util.BitSet s = new java.util.BitSet();
        for (int[] r : getSSSR()) {
            for (int k = 0; k < r.length; k++) {
                MolBond b = getAtom(r[k]).getBondTo(getAtom(r[(k + 1) % r.length]));
                if (b != null) {
                    s.set(indexOf(b));
                }
            }
        }
        return s;
    }

    public beldetia.core.util.BondTable getBondTable() {
        return new beldetia.core.util.BondTable(this);
    }

    public MoleculeGraph newInstance() {
        return new MoleculeGraph();
    }

    @Override
    public MoleculeGraph clone() {
        MoleculeGraph g = newInstance();
        clonecopy(g);
        return g;
    }

    /** Copies the given atoms (indexes) and the bonds among them into g. */
    public void clonecopy(int[] atoms, MoleculeGraph g) {
        MoleculeGraph sel = new SelectionMolecule();
        for (int i : atoms) {
            sel.add(getAtom(i));
        }
        for (MolBond b : getBondArray()) {
            if (sel.contains(b.atom1) && sel.contains(b.atom2)) {
                sel.add(b);
            }
        }
        sel.clonecopy(g);
    }

    public void transform(beldetia.struc.CTransform3D t) {
        for (MolAtom a : atomList) {
            a.transform(t, false);
        }
    }

    /** The fragments (connected components) as new graphs of the given class holding the atoms. */
    public MoleculeGraph[] findBasicFrags(Class<? extends MoleculeGraph> cls) {
        int n = getFragCount(0);
        MoleculeGraph[] frags = new MoleculeGraph[n];
        for (int k = 0; k < n; k++) {
            try {
                frags[k] = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            findFragById(k, 0, frags[k]);
        }
        return frags;
    }

    /** Bond indexes of each ring of the smallest set of smallest rings. */
    public int[][] getSSSRBonds() {
        int[][] rings = getSSSR();
        int[][] r = new int[rings.length][];
        for (int i = 0; i < rings.length; i++) {
            r[i] = new int[rings[i].length];
            for (int k = 0; k < rings[i].length; k++) {
                r[i][k] = indexOf(getAtom(rings[i][k]).getBondTo(getAtom(rings[i][(k + 1) % rings[i].length])));
            }
        }
        return r;
    }

    /** Bonds of each ring of the smallest set of smallest rings, as bond index sets. */
    public java.util.BitSet[] getSSSRBondsAsBitSet() {
        int[][] rings = getSSSRBonds();
        java.util.BitSet[] r = new java.util.BitSet[rings.length];
        for (int i = 0; i < rings.length; i++) {
            r[i] = new java.util.BitSet();
            for (int b : rings[i]) {
                r[i].set(b);
            }
        }
        return r;
    }

    public void clear() {
        removeAll();
    }

    /** Graph invariants: atoms in the same symmetry class get the same number (CDK's canonical symmetry classes). */
    public void getGrinv(int[] grinv, int opts) {
        org.openscience.cdk.interfaces.IAtomContainer ac = beldetia.formats.CdkBridge.toCdk(this);
        long[] sym = org.openscience.cdk.graph.invariant.Canon.symmetry(ac,
                org.openscience.cdk.graph.GraphUtil.toAdjList(ac));
        for (int i = 0; i < grinv.length && i < sym.length; i++) {
            grinv[i] = (int) sym[i];
        }
    }
}
