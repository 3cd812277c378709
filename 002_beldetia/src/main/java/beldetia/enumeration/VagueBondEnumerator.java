/*
 * Yields exactly one molecule: a clone of the input with bond flags rewritten according to
 * bondFeatures. pending makes the second nextElement return null. setMol and clone rebuild the
 * clone at once with the current features.
 */
package beldetia.enumeration;

import beldetia.core.calculations.BondClassifier;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class VagueBondEnumerator extends QueryMolEnumerator {

    Molecule inputMol = null;
    Molecule vagueMol = null;
    // whether the vague molecule has not been returned yet
    boolean pending = true;
    /**
     * The default selects the flag-clearing branch of buildVagueMol.
     */
    int bondFeatures = 320;

    /**
     * Keeps 64, 128 and 256. buildVagueMol acts only on the exact values 64, 192 and 320, so other
     * results such as 448 or 128 leave a plain clone.
     */
    private static final int MASK = 448;

    public VagueBondEnumerator() { }

    public VagueBondEnumerator(int features) {
        this.bondFeatures = features;
    }

    public VagueBondEnumerator(Molecule mol) {
        setMol(mol);
    }

    /**
     * The molecule is rebuilt at once; a later setFeatures does not rebuild it.
     */
    @Override
    public void setMol(Molecule mol) {
        inputMol = mol;
        buildVagueMol();
    }

    @Override
    public Object clone() {
        VagueBondEnumerator clon = (VagueBondEnumerator)super.clone();
        clon.inputMol = inputMol;
        clon.bondFeatures = bondFeatures;
        clon.buildVagueMol();

        return clon;
    }

    private void buildVagueMol() {
        // pending is reset before the null check, so without input one null is still handed out.
        pending = true;
        if (inputMol == null) return;

        vagueMol = (Molecule)inputMol.clone();

        BondClassifier bondClassifier = null;
        if (bondFeatures == 64) {
            bondClassifier = new BondClassifier();
            bondClassifier.classify(vagueMol);
        }

        // Aromatized before the loop, so the type checks below see the aromatized bond types.
        if (   bondFeatures == 64
            || bondFeatures == 192) {

            ((Molecule)vagueMol).aromatize(4);
        }

        for (int i = 0; i < vagueMol.getBondCount(); i++ ) {

            MolBond b = vagueMol.getBond(i);
            switch (bondFeatures) {
            case 64: {
                    if (   b.getType() != 4
                        && bondClassifier.isRingBond(vagueMol.indexOf(b.getAtom1()), vagueMol.indexOf(b.getAtom2()))) {

                        applyVagueBond(b);
                    }
                }
                break;

            case 192: {
                    if (b.getType() != 4) {
                        applyVagueBond(b);
                    }
                }
                break;


            case 320:
                clearBondFlags(b);
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean hasMoreElements() {
        return pending;
    }

    @Override
    public Molecule nextElement() {
        Molecule ret = hasMoreElements() ? vagueMol : null;
        pending = false;
        return ret;
    }

    private void applyVagueBond(MolBond b) {
        int flags = b.getFlags();
        // The upper flag bits are kept and the low four are remapped, e.g. 0x12 has low value 2,
        // which maps to 7, giving 0x17.
        b.setFlags((flags & (~0xf)) | mapBondFlags(flags & 0xf));

    }

    private void clearBondFlags(MolBond b) {
        // Only the low four bits are cleared, e.g. 0x17 becomes 0x10.
        b.setFlags(b.getFlags() & (~0xf) | 0);
    }

    private int mapBondFlags(int oldFlags) {
        int newFlags = oldFlags;
        switch (oldFlags) {
        case 1:
            newFlags = 6;
            break;

        case 2:
            newFlags = 7;
            break;

        case 3:
            newFlags = 0;
            break;

        case 5:
            newFlags = 0;
            break;

        default:
            break;
        }

        return newFlags;
    }

    @Override
    protected void setFeatures(int features) {
        // Masks the bits without rebuilding vagueMol.
        this.bondFeatures = features & MASK;
    }

}
