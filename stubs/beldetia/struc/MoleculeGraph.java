// Stand-in for the outside toolkit (not this project's code): a graph of atoms and bonds.
package beldetia.struc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MoleculeGraph implements Cloneable {
    /** The toolkit's slot arrays; atomList and bondList are views of them. A null slot is an isolated (removed) item. */
    protected MolAtom[] theAtoms = new MolAtom[8];
    protected int atomCount;
    protected MolBond[] theBonds = new MolBond[8];
    protected int bondCount;
    protected List<MolAtom> atomList = new java.util.AbstractList<MolAtom>() {
        public MolAtom get(int i) {
            return theAtoms[java.util.Objects.checkIndex(i, atomCount)];
        }

        public int size() {
            return atomCount;
        }

        public MolAtom set(int i, MolAtom a) {
            MolAtom old = get(i);
            theAtoms[i] = a;
            return old;
        }

        public void add(int i, MolAtom a) {
            theAtoms = atomCount < theAtoms.length ? theAtoms : java.util.Arrays.copyOf(theAtoms, 2 * atomCount + 8);
            System.arraycopy(theAtoms, i, theAtoms, i + 1, atomCount++ - i);
            theAtoms[i] = a;
            modCount++;
        }

        public MolAtom remove(int i) {
            MolAtom old = get(i);
            System.arraycopy(theAtoms, i + 1, theAtoms, i, --atomCount - i);
            theAtoms[atomCount] = null;
            modCount++;
            return old;
        }
    };
    protected List<MolBond> bondList = new java.util.AbstractList<MolBond>() {
        public MolBond get(int i) {
            return theBonds[java.util.Objects.checkIndex(i, bondCount)];
        }

        public int size() {
            return bondCount;
        }

        public MolBond set(int i, MolBond b) {
            MolBond old = get(i);
            theBonds[i] = b;
            return old;
        }

        public void add(int i, MolBond b) {
            theBonds = bondCount < theBonds.length ? theBonds : java.util.Arrays.copyOf(theBonds, 2 * bondCount + 8);
            System.arraycopy(theBonds, i, theBonds, i + 1, bondCount++ - i);
            theBonds[i] = b;
            modCount++;
        }

        public MolBond remove(int i) {
            MolBond old = get(i);
            System.arraycopy(theBonds, i + 1, theBonds, i, --bondCount - i);
            theBonds[bondCount] = null;
            modCount++;
            return old;
        }
    };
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

    /** The atoms; isolated (null) slots are left out. */
    public MolAtom[] getAtomArray() {
        return atomList.stream().filter(java.util.Objects::nonNull).toArray(MolAtom[]::new);
    }

    /** The bonds; isolated (null) slots are left out. */
    public MolBond[] getBondArray() {
        return bondList.stream().filter(java.util.Objects::nonNull).toArray(MolBond[]::new);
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
        if (i != null && (i >= atomList.size() || atomList.get(i) != a)) { // a slot written directly
            changed();
            i = cachedIndex(a);
        }
        return i == null ? -1 : i;
    }

    public int indexOf(MolBond b) {
        Integer i = cachedIndex(b);
        if (i != null && (i >= bondList.size() || bondList.get(i) != b)) {
            changed();
            i = cachedIndex(b);
        }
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
        if (!b.atom1.bondList.contains(b)) {
            b.atom1.bondList.add(b);
        }
        if (!b.atom2.bondList.contains(b)) {
            b.atom2.bondList.add(b);
        }
        b.parent = this;
        addBond0(b);
    }

    /** Appends the bond to this graph's bonds. */
    protected void addBond0(MolBond b) {
        bondList.add(b);
        changed();
    }

    public void setBond(int i, MolBond b) {
        bondList.set(i, b);
        changed();
    }

    /** Isolates the bond: the atoms drop it and its slot is emptied until removeIsolatedBonds. */
    protected void isolate(MolBond b) {
        b.atom1.bondList.remove(b);
        b.atom2.bondList.remove(b);
        int i = indexOf(b);
        if (i >= 0) {
            bondList.set(i, null);
        }
        changed();
    }

    /** Isolates the atom with its bonds: its slot is emptied until removeIsolatedAtoms. */
    protected void isolate(MolAtom a) {
        for (MolBond b : a.getBondArray()) {
            isolate(b);
        }
        int i = indexOf(a);
        if (i >= 0) {
            atomList.set(i, null);
        }
        changed();
    }

    protected void removeIsolatedAtoms() {
        atomList.removeIf(java.util.Objects::isNull);
        changed();
    }

    protected void removeIsolatedBonds() {
        bondList.removeIf(java.util.Objects::isNull);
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
        return neighbours();
    }

    /** The neighbour table that the fragment searches use (a subclass may refuse getCtab). */
    private int[][] neighbours() {
        int[][] ctab = new int[atomList.size()][];
        for (int i = 0; i < ctab.length; i++) {
            MolAtom a = atomList.get(i);
            MolBond[] bonds = a == null ? new MolBond[0] : getBonds(a); // null: an isolated slot
            int[] n = new int[bonds.length];
            int k = 0;
            for (MolBond b : bonds) {
                int idx = indexOf(b.getOtherAtom(a));
                if (idx >= 0 && indexOf(b) >= 0) { // only the bonds of this graph (a selection may hold fewer)
                    n[k++] = idx;
                }
            }
            ctab[i] = k == n.length ? n : java.util.Arrays.copyOf(n, k);
        }
        return ctab;
    }

    /** The bonds of the atom as this graph sees them (the atom's own bonds). */
    protected MolBond[] getBonds(MolAtom a) {
        return a.bondList.toArray(new MolBond[0]);
    }

    /** Parity from the atom flags (1 odd, 2 even; ligands by atom index, H last), 3 at a wavy bond, else 0. */
    public int getLocalParity(int i) {
        MolAtom a = getAtom(i);
        int p = a.getFlags() & beldetia.formats.CdkBridge.PARITY_MASK;
        for (MolBond b : a.bonds()) {
            if (p == 0 && b.getStereo1(a) == MolBond.WAVY) {
                p = 3;
            }
        }
        return p;
    }

    /** The local parity of an atom that is a stereo centre by its graph (CDK), 4 (unspecified) for a tetrahedral one without, else 0. */
    public int getParity(int i) {
        int p = getLocalParity(i);
        if (p == 0 && getAtom(i).getBondCount() < 3) {
            return 0;
        }
        org.openscience.cdk.stereo.Stereocenters c = org.openscience.cdk.stereo.Stereocenters.of(beldetia.formats.CdkBridge.toCdk(this));
        return !c.isStereocenter(i) ? 0 : p != 0 ? p : c.elementType(i) == org.openscience.cdk.stereo.Stereocenters.Type.Tetracoordinate ? 4 : 0;
    }

    /** Cis/trans of the double bond relative to ligand a1 of one end and a4 of the other (local). */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        return getStereo2(b, a1, a4, false);
    }

    /**
     * Cis/trans of the double bond relative to the ligands: MolBond.CIS, TRANS, CTUNSPEC (no data), or 0 when the
     * bond cannot be a stereo bond; with grcheck also 0 when an end has two equivalent ligands.
     */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
        MolAtom x = b.getAtom1();
        MolAtom y = b.getAtom2();
        if (a1.isBoundTo(y) && !a1.isBoundTo(x)) {
            MolAtom t = a1;
            a1 = a4;
            a4 = t;
        }
        if (b.getType() != MolBond.DOUBLE || !a1.isBoundTo(x) || !a4.isBoundTo(y)
                || x.getBondCount() + x.getImplicitHcount() > 3 || y.getBondCount() + y.getImplicitHcount() > 3) {
            return 0;
        }
        if (grcheck && !beldetia.formats.CdkBridge.isStereocenter(this, indexOf(x), indexOf(y))) {
            return 0;
        }
        int ct = b.getFlags() & MolBond.CTUMASK;
        if (ct == MolBond.CIS || ct == MolBond.TRANS) {
            return (b.getCTAtom1() != a1) != (b.getCTAtom4() != a4) ? ct ^ MolBond.CTUMASK : ct;
        }
        return MolBond.CTUNSPEC;
    }

    /** Cis/trans of the double bond a2=a3 relative to ligand a1 of a2 and a4 of a3 (atom indexes). */
    public int getStereo2(int a1, int a2, int a3, int a4) {
        MolBond b = getAtom(a2).getBondTo(getAtom(a3));
        return b == null ? 0 : getStereo2(b, getAtom(a1), getAtom(a4));
    }

    /** Cis/trans of the double bond between atoms i2 and i3 relative to ligands a1 and a4. */
    public int getStereo2(MolAtom a1, int i2, int i3, MolAtom a4) {
        MolBond b = getAtom(i2).getBondTo(getAtom(i3));
        return b == null ? 0 : getStereo2(b, a1, a4);
    }

    /** Cis/trans of the double bond relative to its own reference ligands (its CT atoms), 0 when it has none. */
    public int getStereo2(MolBond b) {
        return b.getCTAtom1() == null || b.getCTAtom4() == null ? 0 : getStereo2(b, b.getCTAtom1(), b.getCTAtom4());
    }

    /** Whether the bond between atoms i2 and i3 may carry cis/trans: a double bond whose ends have 2 or 3 ligands. */
    public boolean canBeCT(int i2, int i3) {
        return canBeCT(i2, i3, false);
    }

    /** As canBeCT(i2, i3); with grcheck both ends must also have two different ligands (CDK's stereo perception). */
    public boolean canBeCT(int i2, int i3, boolean grcheck) {
        MolAtom x = getAtom(i2);
        MolAtom y = getAtom(i3);
        MolBond b = x.getBondTo(y);
        return b != null && b.getType() == MolBond.DOUBLE && x.getBondCount() > 1 && y.getBondCount() > 1
                && x.getBondCount() + x.getImplicitHcount() <= 3 && y.getBondCount() + y.getImplicitHcount() <= 3
                && (!grcheck || beldetia.formats.CdkBridge.isStereocenter(this, i2, i3));
    }

    /** CIP chirality (R/S) is not perceived by this stand-in: 0 (none) for every atom. */
    public int getChirality(int i) {
        return 0;
    }

    /** Whether bond idx lies in a ring of the smallest set of smallest rings. */
    public boolean isRingBond(int idx) {
        return getSSSRBondSet().get(idx);
    }

    /** Puts this graph's own atoms and bonds (not copies) into g. */
    public void clonelesscopy(MoleculeGraph g) {
        g.removeAll();
        g.fuse(this);
    }

    /** The neighbour table; hydrogens are atoms of the graph here, so it is the ctab. */
    @Deprecated
    public int[][] createCHtab() {
        return getCtab();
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
        int[][] ctab = neighbours();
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

    /** The complete set of smallest rings; here the smallest set of smallest rings. */
    public int[][] getCSSR() {
        return getSSSR();
    }

}
