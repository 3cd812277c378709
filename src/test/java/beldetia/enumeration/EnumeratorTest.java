package beldetia.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.markush.MarkushCheckerUtil;
import beldetia.sss.search.MolSearchOptions;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class EnumeratorTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void grant() {
        LicenseHandler.grantForTests("Markush Enumeration Plugin");
    }

    private static String file(String name) {
        return new File("src/test/resources/beldetia/enumeration/" + name).getPath();
    }

    /** Runs the Enumerator program into a file and returns the output lines. */
    private static List<String> run(String... args) throws Exception {
        Path out = Files.createTempFile(tmp, "out", ".txt");
        List<String> all = new ArrayList<>(List.of(args));
        all.add("-o");
        all.add(out.toString());
        Enumerator.main(all.toArray(new String[0]));
        return Files.readAllLines(out);
    }

    @ParameterizedTest
    @CsvSource({"rgroup.mrv,r,6", "atomlist.mrv,a,3", "bondlist.mrv,b,4", "linknode.mrv,l,3", "sru.mrv,l,3", "pv.mrv,m,6"})
    void enumeratesEachFeatureOnceAndCountAgrees(String name, String code, int expected) throws Exception {
        List<String> smiles = run(file(name), "-e", code);
        assertEquals(expected, smiles.size());
        assertEquals(expected, new HashSet<>(smiles).size());
        assertEquals(List.of(String.valueOf(expected)), run(file(name), "-m", "small"));
    }

    @Test
    void aClonedMultiBondEnumeratorGivesEveryPositionBesideItsOriginal() throws Exception {
        MolEnumerator original = new MultiBondEnumerator(new MolImporter(file("pv.mrv")).read());
        MolEnumerator copy = (MolEnumerator) original.clone();
        int n = 0;
        for (; original.hasMoreElements() && copy.hasMoreElements(); n++) {
            original.nextElement();
            copy.nextElement();
        }
        assertEquals(6, n);
    }

    @Test
    void allFeaturesTogetherMatchTheCountAndTheValenceFilterDropsErrors() throws Exception {
        assertEquals(144, run(file("markush.mrv"), "-e", "lrabm", "-n").size());
        assertEquals(List.of("144"), run(file("markush.mrv")));
        assertEquals(List.of("3"), run(file("markush.mrv"), "-m", "magnitude"));
        // the atom list (N, O) meets a single-or-double bond: O= breaks the valence in a quarter of the cases
        assertEquals(108, run(file("markush.mrv"), "-e", "lrabm").size());
    }

    @Test
    void maxAndAtomIndexesLimitTheEnumeration() throws Exception {
        assertEquals(2, run(file("rgroup.mrv"), "-e", "r", "-m", "2").size());
        List<String> onlyR1 = run(file("rgroup.mrv"), "-e", "r", "-a", "7");
        assertEquals(3, onlyR1.size());
        assertTrue(onlyR1.stream().allMatch(s -> s.contains("*")), "R2 stays unexpanded");
    }

    @Test
    void enumerationCodeNamesTheRgroupMembers() throws Exception {
        List<String> sdf = run(file("rgroup.mrv"), "-e", "r", "--code", "-i", "ID42", "-f", "sdf");
        assertTrue(sdf.contains("ID42(R1(7):9, R2(8):16)"), sdf.toString());
        assertTrue(sdf.contains("ID42(R1(7):14, R2(8):18)"));
    }

    @Test
    void invalidCodeIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> run(file("rgroup.mrv"), "-e", "rx"));
    }

    @Test
    void ambiguousAromaticRingGivesTheQueryAndTheAromaticForm() throws Exception {
        assertEquals(List.of("S1-C-,=C(-,=C-,=C-1)-C", "s1:c:c(:c:c:1)-C"), run(file("ambiguous.mrv"), "-e", "A", "-f", "smarts"));
    }

    @Test
    void tautomersAreEnumeratedEachOnceAndAMoleculeWithoutTautomersGivesItself() throws Exception {
        Path smi = Files.write(tmp.resolve("tautomers.smi"), List.of("Oc1ccccn1", "O=c1cccc[nH]1", "CC(=O)CC(=O)C", "CCO"));
        // CDK's keto/enol rule also gives the 3H-pyridin-2-one; the aromatic 2-pyridone passes the valence check
        assertEquals(List.of("Oc1ccccn1", "O=c1cccc[nH]1", "O=C1CC=CC=N1", "O=c1cccc[nH]1", "O=C1CC=CC=N1", "Oc1ccccn1", "CC(=O)CC(=O)C", "CC(=O)C=C(O)C", "CCO"),
                run(smi.toString(), "-e", "t"));
    }

    @Test
    void commonSubstructureMergesEveryTautomer() throws Exception {
        // the explicit H makes the input unlike each tautomer, so it counts as one more element
        Molecule common = new TautomerEnumerator(MolImporter.importMol("[H]OC(C)=CC")).getCommonSubstructure();
        assertEquals("O-,=C(-C)-,=C-C", MolExporter.exportToFormat(common, "smarts"));
    }

    @Test
    void mdlMolfilesAndRgfilesAreReadAndQueryFeaturesLeftAreWrittenAsSmarts() throws Exception {
        assertEquals(run(file("rgroup.mrv"), "-e", "r"), run(file("rgroup.rgf"), "-e", "r"));
        // link node (1-3), atom list (N, O), single-or-double bond, repeating unit (1-2); O= fails the valence check
        assertEquals(List.of("24"), run(file("markush.mol"), "-m", "small"));
        assertEquals(18, run(file("markush.mol"), "-e", "lab").size());
        assertEquals(List.of("C-[#7,#8,#16]-C"), run(file("atomlist.mrv"), "-e", "b", "-f", "smarts"));
    }

    @Test
    void randomEnumerationGivesTheAskedNumberOfStructuresTheMarkushStandsFor() throws Exception {
        assertEquals(1, run(file("rgroup.mrv"), "-e", "r", "-r").size());
        List<String> random = run(file("rgroup.mrv"), "-e", "r", "-r", "-m", "5");
        assertEquals(5, random.size());
        assertTrue(run(file("rgroup.mrv"), "-e", "r").containsAll(random));
    }

    @Test
    void searchEnumeratorFactoryEnumeratesMarkushAndPassesPlainStructures() throws Exception {
        int n = 0;
        for (EnumeratedMol e : SearchEnumeratorFactory.create(new MolImporter(file("rgroup.mrv")).read(), 8, new MolSearchOptions(2))) {
            n++;
        }
        assertEquals(6, n);
        Molecule plain = MolImporter.importMol("CCO");
        Iterator<? extends EnumeratedMol> it = SearchEnumeratorFactory.create(plain, 8, new MolSearchOptions(2)).iterator();
        assertSame(plain, it.next().getMol());
        assertFalse(it.hasNext());
    }

    @Test
    void rgroupBridgeJoinsTheBridgedRatomsOrLeavesThemToTheirRgroups() throws Exception {
        // cyclohexane with R1 (Cl) and R2 (F) at 1,4 joined by the bridge R3 (CH2, O)
        assertEquals(List.of("C12CCC(CC1)C2", "C12CCC(CC1)O2", "C1(CCC(CC1)F)Cl"), run(file("bridge.mrv"), "-e", "r"));
        assertEquals(List.of("3"), run(file("bridge.mrv"), "-m", "small"));
        Path same = tmp.resolve("same.mrv");
        Files.writeString(same, Files.readString(Path.of(file("bridge.mrv"))).replace("a4 a8", "a1 a8"));
        assertEquals("Bridged R-atoms (R1 and R2) are connected to the same atom.",
                assertThrows(IllegalArgumentException.class, () -> run(same.toString(), "-e", "r")).getMessage());
    }

    @Test
    void repeatingUnitRangeAboveTenKeepsItsValues() throws Exception {
        assertEquals(List.of("4"), run(file("sru12.mrv")));
        List<String> smiles = run(file("sru12.mrv"), "-e", "l");
        assertEquals(List.of(12, 13, 14, 15), smiles.stream().map(s -> s.split("Cl").length - 1).toList(), smiles.toString());
        assertTrue(MarkushCheckerUtil.isSearchable(new MolImporter(file("sru12.mrv")).read()));
    }

    @Test
    void rgroupOccurrencesCountEachNestedRgroupOncePerUse() throws Exception {
        // R1 (O-R3) twice and R2 (N-R1) once on the scaffold: R1 and R3 occur three times each
        EnumerationTracker tracker = new EnumerationTracker((RgMolecule) new MolImporter(file("nested.mrv")).read());
        assertEquals("[R1 (1), R1 (2), R1 (3), R2, R3 (1), R3 (2), R3 (3)]", tracker.getRgroupOccurrences().toString());
    }

    @Test
    void linkNodeFromZeroRepetitionsCountsAlikeInBothCountModes() throws Exception {
        Path ln = tmp.resolve("linknode0.mrv");
        Files.writeString(ln, Files.readString(Path.of(file("atomlist.mrv")))
                .replace("mrvQueryProps=\"L,N,O,S:\"", "mrvQueryProps=\"L,N,O,S:\" mrvLinkNodeRep=\"0:2\" mrvLinkNodeOut=\"a1,a3\""));
        // the list atom (N, O, S) 0, 1 or 2 times: 1 + 3 + 9
        assertEquals(List.of("13"), run(ln.toString(), "-m", "small"));
        assertEquals(List.of("13"), run(ln.toString(), "-m", "large"));
    }
}
