// Stand-in for the outside toolkit (not this project's code): computes 2D coordinates through CDK's
// structure diagram generator.
package beldetia.calculations.clean;

import beldetia.formats.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;

public final class Cleaner {
    private Cleaner() {
    }

    /** Lays the molecule out in the given dimension (2 is done; other dimensions keep the coordinates). */
    public static void clean(Molecule m, int dim, String opts) {
        if (dim != 2 || m.getAtomCount() == 0) {
            return;
        }
        IAtomContainer ac = CdkBridge.toCdk(m);
        try {
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.generateCoordinates(ac);
        } catch (CDKException e) {
            return;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            a.setXY(ac.getAtom(i).getPoint2d().x, ac.getAtom(i).getPoint2d().y);
            a.setZ(0);
        }
        m.setDim(2);
    }
}
