// Stand-in for the outside toolkit (not this project's code): an atom of a molecule graph.
// Atomic numbers above 118 are query/special atoms: 128 atom list, 129 not-list, 130 lone pair,
// 131 any (A), 132 hetero (Q), 133 generic (polymer star), 134 R-group, 135 SMARTS atom, 136 pseudo (alias),
// 137 multicenter, 138 R-group attachment point.
package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.openscience.cdk.config.Elements;

public class MolAtom implements Cloneable {
    public static final int HYDROGEN = 1;
    public static final int LIST = 128;
    public static final int NOTLIST = 129;
    public static final int LP = 130;
    public static final int ANY = 131;
    public static final int HETERO = 132;
    public static final int PSEUDO = 136; // the project code treats 136 as the pseudo (homology) atom
    public static final int RGROUP = 134;
    public static final int SMARTS = 135;
    public static final int GENERIC = 133;
    public static final int MULTICENTER = 137;
    public static final int ATTACHMENT = 138;

    MoleculeGraph parent;
    List<MolBond> bondList = new ArrayList<>();
    private int atno;
    private int charge;
    private int massno;
    private AtomProperty.Radical radical = AtomProperty.Radical.NO_RADICAL;
    private int fixedH = -1;
    private int valenceProp = -1;
    private double x;
    private double y;
    private double z;
    private int atomMap;
    private int setSeq;
    private int flags;
    private String aliasstr;
    private String extraLabel;
    private String queryString;
    private int[] list;
    private int rgroup;
    private int attachOrder;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int minRep = 1;
    private int maxRep = 1;
    private int[] linkOuter = {-1, -1};
    private Map<String, Object> qprops = new LinkedHashMap<>();
    private Map<String, Object> properties = new LinkedHashMap<>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y) {
        this(atno);
        this.x = x;
        this.y = y;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public String getSymbol() {
        switch (atno) {
            case LIST: case NOTLIST: return "L";
            case LP: return "LP";
            case ANY: return "A";
            case HETERO: return "Q";
            case RGROUP: return "R";
            case SMARTS: return queryString != null ? queryString : "*";
            case PSEUDO: case GENERIC: return aliasstr;
            case MULTICENTER: return "*";
            case ATTACHMENT: return "*";
            default: return atno > 0 && atno <= 118 ? Elements.ofNumber(atno).symbol() : "*";
        }
    }

    public static int numOf(String symbol) {
        Elements e = Elements.ofString(symbol);
        return e == Elements.Unknown ? 0 : e.number();
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    public AtomProperty.Radical getRadicalValue() {
        return radical;
    }

    public void setRadicalValue(AtomProperty.Radical r) {
        radical = r;
    }

    public int getRadical() {
        return radical.getIntValue();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double v) {
        x = v;
    }

    public void setY(double v) {
        y = v;
    }

    public void setZ(double v) {
        z = v;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    // ---- bonds and ligands ----

    public int getBondCount() {
        return bondList.size();
    }

    public MolBond getBond(int i) {
        return bondList.get(i);
    }

    public MolBond[] getBondArray() {
        return bondList.toArray(new MolBond[0]);
    }

    public List<MolBond> bonds() {
        return Collections.unmodifiableList(bondList);
    }

    public MolAtom getLigand(int i) {
        return bondList.get(i).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] l = new MolAtom[bondList.size()];
        for (int i = 0; i < l.length; i++) {
            l[i] = getLigand(i);
        }
        return l;
    }

    public List<MolAtom> ligands() {
        return Arrays.asList(getLigands());
    }

    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bondList) {
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    public boolean isBoundTo(MolAtom other) {
        return getBondTo(other) != null;
    }

    /** The 1-based order of the ligand (an R-atom's attachment point order), -1 if it is no ligand. */
    public int getLigandOrder(MolAtom ligand) {
        int i = getLigandIndex(ligand);
        return i < 0 ? -1 : i + 1;
    }

    /** Makes the ligand the order-th one (1-based) of this atom's bond order. */
    public void setLigandOrder(int order, MolAtom ligand) {
        MolBond b = getBondTo(ligand);
        if (b != null) {
            bondList.remove(b);
            bondList.add(order - 1, b);
        }
    }

    public boolean hasAromaticBond() {
        for (MolBond b : bondList) {
            if (b.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    // ---- hydrogens and valence ----

    /** Sum of bond orders; aromatic bonds count 1, plus 1 for an atom in an aromatic system. */
    public int getBondOrderSum() {
        return bondOrderSum(true);
    }

    /** Sum of bond orders; aromatic bonds count 1, plus 1 for an atom in an aromatic system when asked. */
    private int bondOrderSum(boolean aromaticSystem) {
        int sum = 0;
        int arom = 0;
        for (MolBond b : bondList) {
            int t = b.getType();
            if (t == MolBond.AROMATIC) {
                arom++;
            } else if (t >= 1 && t <= 3) {
                sum += t;
            } else if (t != MolBond.COORDINATION && t != MolBond.HYDROGEN) {
                sum += 1;
            }
        }
        return sum + arom + (aromaticSystem && arom >= 2 ? 1 : 0);
    }

    /** The smallest usual valence of the element, with the charge, that holds the bonds. */
    public int getValence() {
        if (valenceProp >= 0) {
            return valenceProp;
        }
        return standardValence(atno, charge, getBondOrderSum() + radical.getElectrons());
    }

    static int standardValence(int atno, int charge, int used) {
        int[] vals;
        int group;
        switch (atno) {
            case 1: case 3: case 11: case 19: case 37: case 55: group = 1; vals = new int[] {1}; break;
            case 4: case 12: case 20: case 38: case 56: group = 2; vals = new int[] {2}; break;
            case 5: case 13: group = 13; vals = new int[] {3}; break;
            case 6: case 14: case 32: group = 14; vals = new int[] {4}; break;
            case 7: group = 15; vals = new int[] {3}; break;
            case 15: case 33: group = 15; vals = new int[] {3, 5}; break;
            case 8: group = 16; vals = new int[] {2}; break;
            case 16: case 34: case 52: group = 16; vals = new int[] {2, 4, 6}; break;
            case 9: group = 17; vals = new int[] {1}; break;
            case 17: case 35: case 53: group = 17; vals = new int[] {1, 3, 5, 7}; break;
            default: return used;
        }
        for (int v : vals) {
            int cv = group == 13 ? v - charge : group >= 15 ? v + charge : v - Math.abs(charge);
            if (cv >= used) {
                return cv;
            }
        }
        return used;
    }

    public int getImplicitHcount() {
        if (fixedH >= 0) {
            return fixedH;
        }
        if (atno < 1 || atno > 118) {
            return 0;
        }
        int used = getBondOrderSum() + radical.getElectrons();
        int v = valenceProp >= 0 ? valenceProp : standardValence(atno, charge, hasAromaticBond() ? 0 : used); // aromatic: lowest valence
        return Math.max(0, v - used);
    }

    public void setImplicitHcount(int h) {
        fixedH = h;
    }

    /** Whether the implicit H count was set explicitly (not computed from the valence). */
    public boolean isImplicitHFixed() {
        return fixedH >= 0;
    }

    public int getExplicitHcount() {
        int n = 0;
        for (MolBond b : bondList) {
            if (b.getOtherAtom(this).getAtno() == HYDROGEN) {
                n++;
            }
        }
        return n;
    }

    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
    }

    /** Recomputes the valence state (implicit H counts follow the bonds on their own here). */
    public void valenceCheck() {
    }

    /** Whether the two ligand orders (a1..a4 and b1..b4 each sorted) are permutations of the same parity. */
    public static boolean isSameParityClass(int a1, int a2, int a3, int a4, int b1, int b2, int b3, int b4) {
        return inversions(a1, a2, a3, a4) % 2 == inversions(b1, b2, b3, b4) % 2;
    }

    private static int inversions(int... v) {
        int n = 0;
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                n += v[i] > v[j] ? 1 : 0;
            }
        }
        return n;
    }

    // ---- labels, query features ----

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    public boolean isPseudo() {
        return atno == PSEUDO;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String s) {
        queryString = s;
    }

    public int[] getList() {
        return list;
    }

    public void setList(int[] l) {
        list = l;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
    }

    public int getRgroupAttachmentPointOrder() {
        return attachOrder;
    }

    public void setRgroupAttachmentPointOrder(int o) {
        attachOrder = o;
    }

    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
    }

    public boolean isLinkNode() {
        return maxRep > 1;
    }

    public int getMinRepetitions() {
        return minRep;
    }

    public void setMinRepetitions(int n) {
        minRep = n;
    }

    public int getMaxRepetitions() {
        return maxRep;
    }

    public void setMaxRepetitions(int n) {
        maxRep = n;
    }

    public int getLinkNodeOuterAtom(int i) {
        return linkOuter[i];
    }

    public void setLinkNodeOuterAtom(int i, int atomIndex) {
        linkOuter[i] = atomIndex;
    }

    // ---- query properties ("H", "X", "D", "s", "rb", "u", "a", ...) ----

    public boolean hasQProps() {
        return !qprops.isEmpty();
    }

    public Object getQProp(String name) {
        return qprops.get(name);
    }

    /** The integer value of a query property, -1 when it is not set. */
    public int getQPropAsInt(String name) {
        Object o = qprops.get(name);
        return o instanceof Integer ? (Integer) o : -1;
    }

    public void setQProp(String name, Object value) {
        if (value == null) {
            qprops.remove(name);
        } else {
            qprops.put(name, value);
        }
    }

    public void setQProp(String name, int value) { // -1, as getQPropAsInt's "unset", removes it
        if (value == -1) {
            qprops.remove(name);
        } else {
            qprops.put(name, value);
        }
    }

    public String[] getQPropNames() {
        return qprops.keySet().toArray(new String[0]);
    }

    public Set<String> getQPropNameSet() {
        return qprops.keySet();
    }

    /** Query aromaticity: 1 aromatic ("a"), 2 aliphatic ("A"), 0 unset. */
    public int getQueryAromaticity() {
        Object o = qprops.get("a");
        return o instanceof Integer ? (Integer) o : 0;
    }

    // ---- general properties ----

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    public boolean containsPropertyKey(String key) {
        return properties.containsKey(key);
    }

    public int propertyCount() {
        return properties.size();
    }

    public Set<String> propertyKeySet() {
        return properties.keySet();
    }

    /** Copies the atom's own data (not its bonds) from another atom. */
    public void set(MolAtom a) {
        MoleculeGraph p = parent;
        List<MolBond> bl = bondList;
        MolAtom c = a.clone();
        copyFields(c);
        parent = p;
        bondList = bl;
    }

    private void copyFields(MolAtom c) {
        atno = c.atno;
        charge = c.charge;
        massno = c.massno;
        radical = c.radical;
        fixedH = c.fixedH;
        valenceProp = c.valenceProp;
        x = c.x;
        y = c.y;
        z = c.z;
        atomMap = c.atomMap;
        setSeq = c.setSeq;
        flags = c.flags;
        aliasstr = c.aliasstr;
        extraLabel = c.extraLabel;
        queryString = c.queryString;
        list = c.list;
        rgroup = c.rgroup;
        attachOrder = c.attachOrder;
        stereoGroupType = c.stereoGroupType;
        stereoGroupNumber = c.stereoGroupNumber;
        minRep = c.minRep;
        maxRep = c.maxRep;
        linkOuter = c.linkOuter;
        qprops = c.qprops;
        properties = c.properties;
    }

    /** A copy of the atom without bonds and parent. */
    @Override
    public MolAtom clone() {
        try {
            MolAtom a = (MolAtom) super.clone();
            a.parent = null;
            a.bondList = new ArrayList<>();
            a.list = list == null ? null : list.clone();
            a.linkOuter = linkOuter.clone();
            a.qprops = new LinkedHashMap<>(qprops);
            a.properties = new LinkedHashMap<>(properties);
            return a;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return getSymbol();
    }

    // ---- used by the Markush enumeration ----

    private Sgroup attachParentSgroup;

    /** True when the bonds need more valence than the element (with its charge) has. */
    public boolean hasValenceError() {
        if (atno < 1 || atno > 118 || valenceProp >= 0 || standardValence(atno, charge, -1) == -1) {
            return false;
        }
        // in an aromatic system the atom may give a lone pair, not a bond (pyrrole N-H, pyridone C=O)
        int used = bondOrderSum(false) + radical.getElectrons() + (fixedH > 0 ? fixedH : 0);
        return standardValence(atno, charge, used) == used && standardValence(atno, charge, used - 1) != used;
    }

    public static boolean isAromaticSMILESSubset(int atno) {
        return beldetia.core.calculations.FindAllRings.aromElements(atno);
    }

    public void setQueryAromaticity(int a) {
        setQProp("a", a);
    }

    public Set<Map.Entry<String, Object>> propertySet() {
        return properties.entrySet();
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void transform(CTransform3D t, boolean incremental) {
        setXYZ(x + t.dx, y + t.dy, z + t.dz);
    }

    /** Index of the given ligand in this atom's bond order, or -1. */
    public int getLigandIndex(MolAtom ligand) {
        for (int i = 0; i < bondList.size(); i++) {
            if (getLigand(i) == ligand) {
                return i;
            }
        }
        return -1;
    }

    public Sgroup getAttachParentSgroup() {
        return attachParentSgroup;
    }

    public void setAttachParentSgroup(Sgroup sg) {
        attachParentSgroup = sg;
    }

    public boolean hasQueryBonds() {
        for (MolBond b : bondList) {
            if (b.isQuery()) {
                return true;
            }
        }
        return false;
    }

    /** Adds an attachment point atom (atno 138) of the given order, bonded to this atom with the given bond type. */
    public MolAtom addRgroupAttachmentPoint(int order, int bondType) {
        MolAtom p = new MolAtom(ATTACHMENT);
        p.setRgroupAttachmentPointOrder(order);
        p.setXYZ(x, y, z);
        if (parent != null) {
            parent.add(p);
            parent.add(new MolBond(this, p, bondType));
        } else {
            MolBond b = new MolBond(this, p, bondType);
            bondList.add(b);
            p.bondList.add(b);
        }
        return p;
    }

    /** Resets the atom data (element, query data, properties) to those of a new atom; its bonds stay. */
    public void clear() {
        MolAtom fresh = new MolAtom(0);
        fresh.setXYZ(x, y, z);
        set(fresh);
    }

    /** Sign of the permutation that sorts the four values: 1 even, -1 odd. */
    public static int paritySign(int a, int b, int c, int d) {
        int[] v = {a, b, c, d};
        int swaps = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                swaps += v[i] > v[j] ? 1 : 0;
            }
        }
        return swaps % 2 == 0 ? 1 : -1;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this(atno, x, y);
        setZ(z);
    }

    private int hybridization;

    /** Hybridization set by {@link Molecule#calcHybridization()}: 0 unknown, 1 s, 2 sp, 3 sp2, 4 sp3. */
    public int getHybridizationState() {
        return hybridization;
    }

    public void setHybridizationState(int h) {
        hybridization = h;
    }

}
