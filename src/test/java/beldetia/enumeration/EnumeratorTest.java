package beldetia.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.formats.MolImporter;
import beldetia.markush.MarkushCheckerUtil;
import beldetia.sss.search.MolSearchOptions;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import java.io.File;
import java.io.IOException;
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
    void selectionAndRepeatingUnitRules() throws Exception {
        Molecule mol = new MolImporter(file("sru.mrv")).read();
        RepeatingUnitSgroup ru = (RepeatingUnitSgroup) mol.getSgroup(0);
        assertFalse(PolymerUtil.isPolymerSgroup(ru), "a range subscript is a Markush repeating unit");
        ru.setSubscript("n");
        assertTrue(PolymerUtil.isPolymerSgroup(ru));
        SelectionUtil.select(mol, new int[] {0});
        assertTrue(SelectionUtil.isSelected(mol.getAtom(0)));
        assertFalse(SelectionUtil.isSelected(mol.getAtom(1)));
        assertTrue(SelectionUtil.isSelected(mol.clone().getAtom(0)));
        assertFalse(SelectionUtil.isSelected(mol.clone().getAtom(1)), "the mark survives cloning");
        SelectionUtil.select(mol);
        assertTrue(SelectionUtil.isSelected(ru));
    }

    @Test
    void bondTypesMatchWhenTheyCanStandForTheSameBond() {
        assertTrue(SearchUtil.areMatchingBondTypes(1, 5));
        assertTrue(SearchUtil.areMatchingBondTypes(7, 4));
        assertFalse(SearchUtil.areMatchingBondTypes(1, 7));
        assertFalse(SearchUtil.areMatchingBondTypes(3, 5));
    }

    @Test
    void queryFeaturesLeftAreWrittenAsSmartsNotAsSmiles() throws Exception {
        assertEquals(List.of("C-[#7,#8,#16]-C"), run(file("atomlist.mrv"), "-e", "b", "-f", "smarts"));
        assertEquals(List.of("C-,=C-,=C"), run(file("bondlist.mrv"), "-e", "a", "-f", "smarts"));
        assertThrows(IOException.class, () -> run(file("bondlist.mrv"), "-e", "a"));
    }

    @Test
    void ambiguousAromaticRingGivesTheQueryAndTheAromaticForm() throws Exception {
        assertEquals(List.of("S1-C-,=C(-,=C-,=C-1)-C", "s1:c:c(:c:c:1)-C"), run(file("ambiguous.mrv"), "-e", "A", "-f", "smarts"));
    }

    @Test
    void partlyEnumeratedMrvReadsBackAsTheRestOfTheMarkush() throws Exception {
        String mrv = tmp.resolve("a.mrv").toString();
        Enumerator.main(new String[] {file("markush.mrv"), "-e", "a", "-f", "mrv", "-o", mrv});
        assertEquals(List.of("72", "72"), run(mrv, "-m", "small"));
        assertEquals(new HashSet<>(run(file("markush.mrv"), "-e", "lrabm")), new HashSet<>(run(mrv, "-e", "lrbm")));
    }

    @Test
    void mdlMolfilesAndRgfilesAreRead() throws Exception {
        assertEquals(run(file("rgroup.mrv"), "-e", "r"), run(file("rgroup.rgf"), "-e", "r"));
        // link node (1-3), atom list (N, O), single-or-double bond, repeating unit (1-2); O= fails the valence check
        assertEquals(List.of("24"), run(file("markush.mol"), "-m", "small"));
        assertEquals(18, run(file("markush.mol"), "-e", "lab").size());
    }

    @Test
    void randomEnumerationGivesTheAskedNumberOfStructuresTheMarkushStandsFor() throws Exception {
        assertEquals(1, run(file("rgroup.mrv"), "-e", "r", "-r").size());
        Molecule mol = new MolImporter(file("rgroup.mrv")).read();
        MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory(8);
        factory.setRandom(true);
        MolEnumerator me = factory.createEnumerator(mol);
        me.setNumberOfRandomEnumeratesToGenerate(5);
        List<String> all = run(file("rgroup.mrv"), "-e", "r");
        int n = 0;
        for (; me.hasMoreElements(); n++) {
            assertTrue(all.contains(me.nextElement().toString()));
        }
        assertEquals(5, n);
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
    void repeatingUnitRangeAboveTenKeepsItsValues() throws Exception {
        assertEquals(List.of("4"), run(file("sru12.mrv")));
        List<String> smiles = run(file("sru12.mrv"), "-e", "l");
        assertEquals(List.of(12, 13, 14, 15), smiles.stream().map(s -> s.split("Cl").length - 1).toList(), smiles.toString());
        assertTrue(MarkushCheckerUtil.isSearchable(new MolImporter(file("sru12.mrv")).read()));
    }
}
