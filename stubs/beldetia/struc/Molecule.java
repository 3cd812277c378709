// Stand-in for the outside toolkit (not this project's code): a molecule with name, properties,
// S-groups and stereo data; chemistry (aromaticity) is handed on to CDK through beldetia.formats.CdkBridge.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class Molecule extends MoleculeGraph {
    private String name = "";
    private String comment;
    private int dim;
    private boolean absStereo;
    private boolean valenceCheckEnabled = true;
    private String inputFormat;
    private MPropertyContainer props = new MPropertyContainer();
    protected List<Sgroup> sgroups = new ArrayList<>();

    public Molecule() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean b) {
        absStereo = b;
    }

    public boolean isValenceCheckEnabled() {
        return valenceCheckEnabled;
    }

    public void setValenceCheckEnabled(boolean b) {
        valenceCheckEnabled = b;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String f) {
        inputFormat = f;
    }

    public MPropertyContainer properties() {
        return props;
    }

    public Object getPropertyObject(String key) {
        return props.getObject(key);
    }

    public void setPropertyObject(String key, Object value) {
        props.setObject(key, value);
    }

    public boolean isReaction() {
        return false;
    }

    public void valenceCheck() {
    }

    // ---- S-groups ----

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[0]);
    }

    public int indexOf(Sgroup sg) {
        return sgroups.indexOf(sg);
    }

    public void addSgroup(Sgroup sg, boolean check) {
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
    }

    @Override
    public void removeAtom(MolAtom a) {
        super.removeAtom(a);
        for (Sgroup sg : sgroups) {
            sg.removeAtom(a);
        }
    }

    // ---- chemistry ----

    /** Aromatizes the molecule (Daylight-like model); the method code is accepted for all methods. */
    public void aromatize() {
        aromatize(1);
    }

    public void aromatize(int method) {
        beldetia.formats.CdkBridge.aromatize(this);
    }

    /** Turns aromatic bonds into alternating single and double bonds. */
    public void dearomatize() {
        beldetia.formats.CdkBridge.dearomatize(this);
    }

    // ---- copies ----

    public Molecule newInstance() {
        return new Molecule();
    }

    /** Copies this molecule's atoms, bonds, S-groups and data into the given molecule. */
    public void clonecopy(Molecule m) {
        super.clonecopy(m);
        m.name = name;
        m.comment = comment;
        m.dim = dim;
        m.absStereo = absStereo;
        m.valenceCheckEnabled = valenceCheckEnabled;
        m.inputFormat = inputFormat;
        m.props = props.clone();
        m.sgroups = new ArrayList<>();
        for (Sgroup sg : sgroups) {
            m.sgroups.add(sg.cloneSgroup(m, this));
        }
    }

    @Override
    public Molecule clone() {
        Molecule m = newInstance();
        clonecopy(m);
        return m;
    }

    public Molecule cloneMolecule() {
        return clone();
    }

    public Molecule cloneMoleculeWithDocument() {
        return clone();
    }

    @Override
    public String toString() {
        try {
            return beldetia.formats.MolExporter.exportToFormat(this, "smiles");
        } catch (java.io.IOException e) {
            return super.toString();
        }
    }
}
