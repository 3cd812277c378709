package beldetia.enumeration.supergraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SupergraphTest {

    /** R1 (C, N), position variation of Cl over 3 ring atoms, atom list (N, O), repeating unit 1-2. */
    private static final String MARKUSH = "src/test/resources/beldetia/markush/markush.mrv";

    @BeforeAll
    static void grant() {
        LicenseHandler.grantForTests("Markush Search");
        LicenseHandler.grantForTests("Markush Enumeration Plugin"); // option A enumerates ambiguous rings
    }

    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Supergraph.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void mainWritesTheSupergraphWithTheRequestedLabels() throws Exception {
        String mrv = run("OW", MARKUSH);
        // 12 fixed atoms, both R1 members, both list atoms, the unit once and twice, Cl at each of 3 places
        assertEquals(19, mrv.split("<atom ").length - 1);
        assertEquals(3, mrv.split("<scalar>O:8 W:8,8").length - 1, mrv); // the Cl copies come from atom 8
        assertTrue(mrv.contains("<scalar>O:15 W:9,15"), mrv); // R1 member C: atom 15 of the union, put at R atom 9
        assertTrue(run("IPG", MARKUSH).contains("<scalar>I:0 P:-1 G:-1 "));
        // a thiophene ring of single-or-double bonds: aromatic in some of its structures only
        assertTrue(run("A", "src/test/resources/beldetia/enumeration/ambiguous.mrv").contains("dictRef=\"AMBIG_RING0\""));
    }

    @Test
    void aRingWithAnAtomListIsLeftToTheMarkushAromatization() throws Exception {
        // C=CC=C-[O,S,C]: furan and thiophene are aromatic, cyclopentadiene is not; C=CC=C-[C,Si]: neither is
        String mrv = run("A", "src/test/resources/beldetia/enumeration/listring.mrv");
        assertFalse(mrv.contains("order=\"A\""), mrv);
        assertEquals(7, mrv.split("dictRef=\"AMBIG_RING0\"").length - 1, mrv); // 4 C and the 3 list members
        assertFalse(mrv.contains("AMBIG_RING1"), mrv);
    }

    @Test
    void theSavedStructureLoadsBackToTheSameSupergraph() throws Exception {
        String saved = run("S", MARKUSH);
        Molecule m = new MolImporter(new ByteArrayInputStream(saved.getBytes())).read();
        Supergraph loaded = new Supergraph();
        loaded.loadStructure(m);
        Supergraph made = new Supergraph(new MolImporter(MARKUSH).read());
        assertEquals(made.getAtomCount(), loaded.getAtomCount());
        assertEquals(made.getBondCount(), loaded.getBondCount());
        for (int i = 0; i < made.getAtomCount(); i++) {
            assertEquals(made.getParentID(i), loaded.getParentID(i));
            assertEquals(made.getGroup(i), loaded.getGroup(i));
            assertEquals(made.getAtom(i).getAtno(), loaded.getAtom(i).getAtno());
        }
        assertEquals(made.isRingBond(0), loaded.isRingBond(0)); // the bond is found through the loaded atoms' IDs
        assertThrows(SupergraphException.class, () -> new Supergraph().loadStructure(new Molecule()));
    }

    @Test
    void aSupergraphSetAgainToALargerMarkushExpandsItsHits() throws Exception {
        Supergraph sg = new Supergraph(MolImporter.importMol("CCO"));
        assertEquals(3, sg.expand(new int[] {0, 1, 2}).getAtomCount());
        sg.setMolecule(new MolImporter(MARKUSH).read());
        assertEquals(14, sg.expand(new int[] {0, 1, 2, 3, 4, 5}).getAtomCount());
    }

    @Test
    void aMissingFileStopsTheProgram() {
        assertThrows(FileNotFoundException.class, () -> run("no-such-file.mrv"));
    }

    @Test
    void anRgroupBridgeInThreeFragmentsGetsOneRgroupPerFragment() throws Exception {
        // the bridge O of R1 (Cl) and R2 (F), which sit on the scaffold and on both members of R4
        String mrv = run("G", "src/test/resources/beldetia/enumeration/bridge3.mrv");
        // 3 atoms in each of the 3 fragments, each with its own O, Cl and F
        assertEquals(18, mrv.split("<atom ").length - 1, mrv);
    }
}
