// Stand-in for the outside toolkit (not this project's code): a bond between two atoms.
// The low 4 bits of the flags hold the bond type, then wedge (0x30) and cis/trans (0xC0) stereo.
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

public class MolBond implements Cloneable {
    public static final int ANY = 0;
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;
    public static final int CONJUGATED = 8;
    public static final int COORDINATION = 9;
    public static final int HYDROGEN = 10;
    public static final int TYPE_MASK = 0xF;
    public static final int UP = 0x10;
    public static final int DOWN = 0x20;
    public static final int WAVY = 0x30;
    public static final int STEREO1_MASK = 0x30;
    public static final int TRANS = 0x40;
    public static final int CIS = 0x80;
    public static final int CTUNSPEC = 0xC0;
    public static final int CTUMASK = 0xC0;

    MolAtom atom1;
    MolAtom atom2;
    private int flags;
    private int setSeq;
    private String querystr;
    private MolAtom ctAtom1;
    private MolAtom ctAtom4;
    private Map<String, Object> properties;

    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        this.atom1 = a1;
        this.atom2 = a2;
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : a == atom2 ? atom1 : null;
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int type) {
        flags = (flags & ~TYPE_MASK) | (type & TYPE_MASK);
    }

    public BondType getBondType() {
        return BondType.of(getType());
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

    /** Wedge stereo of the bond seen from the given atom: only the wedge's narrow end has it. */
    public int getStereo1(MolAtom a) {
        return a == atom1 ? flags & STEREO1_MASK : 0;
    }

    public MolAtom getCTAtom1() {
        return ctAtom1 != null ? ctAtom1 : defaultCTAtom(atom1);
    }

    public MolAtom getCTAtom4() {
        return ctAtom4 != null ? ctAtom4 : defaultCTAtom(atom2);
    }

    /** Cis/trans flags without set reference ligands refer to each end's other ligand of lowest index. */
    private MolAtom defaultCTAtom(MolAtom end) {
        int ct = flags & CTUMASK;
        if (getType() != DOUBLE || ct != CIS && ct != TRANS) {
            return null;
        }
        MolAtom best = null;
        MoleculeGraph p = end.getParent();
        for (MolBond b : end.getBondArray()) {
            MolAtom o = b.getOtherAtom(end);
            if (b != this && (best == null || p != null && p.indexOf(o) < p.indexOf(best))) {
                best = o;
            }
        }
        return best;
    }

    /** Sets the reference ligands that the cis/trans flags refer to. */
    public void setCTAtoms(MolAtom a1, MolAtom a4) {
        ctAtom1 = a1;
        ctAtom4 = a4;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
    }

    public int propertyCount() {
        return properties == null ? 0 : properties.size();
    }

    public Object getProperty(String key) {
        return properties == null ? null : properties.get(key);
    }

    public void putProperty(String key, Object value) {
        if (properties == null) {
            properties = new LinkedHashMap<>();
        }
        properties.put(key, value);
    }

    /** A copy of this bond between the given atoms. */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = clone();
        b.atom1 = a1;
        b.atom2 = a2;
        return b;
    }

    @Override
    public MolBond clone() {
        try {
            MolBond b = (MolBond) super.clone();
            b.parent = null;
            b.properties = properties == null ? null : new LinkedHashMap<>(properties);
            return b;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // ---- used by the Markush enumeration ----

    /** True for query bond types (any, single or double, single or aromatic, double or aromatic, conjugated). */
    public boolean isQuery() {
        int t = getType();
        return t == ANY || (t >= SINGLE_OR_DOUBLE && t <= CONJUGATED) || querystr != null;
    }

    public java.util.Set<Map.Entry<String, Object>> propertySet() {
        return properties == null ? java.util.Collections.emptySet() : properties.entrySet();
    }

    MoleculeGraph parent; // the graph the bond was added to (a selection does not change it)

    public MoleculeGraph getParent() {
        return parent;
    }
}
