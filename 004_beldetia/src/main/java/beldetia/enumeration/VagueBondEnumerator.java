/*
 * Builds one relaxed copy of the structure in init, chosen by mode, and returns it once. The
 * default mode, 320 (0x0140), sets the type bits of every bond to 0.
 */
package beldetia.enumeration;

import beldetia.core.calculations.BondClassifier;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A QueryMolEnumerator implementation which relaxes the bond types of a structure
 * (non-aromatic ring bonds, all non-aromatic bonds, or all bonds, depending on the mode)
 * and returns the single resulting structure.
 */
public class VagueBondEnumerator extends QueryMolEnumerator {


    Molecule mol = null;
    Molecule outMol = null;
    boolean first = true;

    int mode = 0x0140;
    private static final int MASK = 448;

    public VagueBondEnumerator() {
    }

    public VagueBondEnumerator(int modeP) {
	mode = modeP;
    }

    public VagueBondEnumerator(Molecule molP) {
	setMol(molP);
    }

    @Override
    public void setMol(Molecule molP) {
        mol = molP;
        init();
    }

    @Override
    public Object clone() {
        VagueBondEnumerator vbe = (VagueBondEnumerator) super.clone();
        vbe.mol = mol;
        vbe.mode = mode;
        vbe.init();
        return vbe;
    }

    private void init() {
	first = true;
	if (mol == null) {
	    return;
	}
	// Only the clone is changed; mol stays as given.
	outMol = mol.clone();
	BondClassifier bc = null;
	// Mode 64 needs ring classification. Modes 64 and 192 aromatize before relaxing. Any mode
	// other than 64, 192 or 320 leaves the copy unchanged.
	if (mode == 64) {
	    bc = new BondClassifier();
	    bc.classify(outMol);
	}
	if ((mode==64)||(mode==192)) {
    	    outMol.aromatize(4);
	}
	for (int i = 0; i < outMol.getBondCount(); i++) {
	    MolBond b = outMol.getBond(i);
	    switch(mode) {
              case 192:

                if (b.getType() != 4)
                  toOrAromatic(b);
                
                break;
	      case 64:
		int a1 = outMol.indexOf(b.getAtom1());
		int a2 = outMol.indexOf(b.getAtom2());
		if ((b.getType() != 4) && bc.isRingBond(a1, a2)) {
		    toOrAromatic(b);
		}
		break;
	      case 320:
		toAny(b);
		break;
	    }

    	}
    }


    /**
     * Returns true until the single result has been returned.
     */
    @Override
    public boolean hasMoreElements() {
        return first;
    }

    @Override
    public Molecule nextElement() {
        Molecule next = hasMoreElements() ? outMol : null;
        // first stays false until setMol or clone calls init, so later calls return null.
        first = false;
        return next;
    }

    private void toOrAromatic(MolBond b) {
      int flags = b.getFlags();
      // Only the low four bits hold the bond type, and the other flag bits are kept; for example,
      // flags 0x31 become 0x36.
      int newType = addArom(flags & 0xf);
      int otherFlags = flags & ~0xf;
      b.setFlags(otherFlags | newType);
    }

    private void toAny(MolBond b) {
      int flags = b.getFlags();
      int newType = 0;
      int otherFlags = flags & ~0xf;
      b.setFlags(otherFlags | newType);
    }

    private int addArom(int bondType) {
      int newBt = bondType;
      switch (bondType) {
      case 1:
        newBt = 6;
        break;
      case 2:
        newBt = 7;
        break;
      case 3:
        newBt = 0;
        break;
      case 5:
        newBt = 0;
      }
      return newBt;
    }

    @Override
    protected void setFeatures(int f) {
      // Mask 448 keeps bits 64, 128 and 256. outMol is not rebuilt here, so setFeatures must come
      // before setMol or clone to take effect.
      mode = f & MASK;
    }
}
