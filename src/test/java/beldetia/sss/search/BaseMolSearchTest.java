package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.struc.AtomProperty;
import beldetia.struc.Molecule;
import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcherFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BaseMolSearchTest {

    @BeforeAll
    static void licence() {
        LicenseHandler.grantForTests("Structure Search");
        // the search enumerates the query's Markush features (R-groups) on the way
        LicenseHandler.grantForTests("Markush Enumeration Plugin");
    }

    private static BaseMolSearch searcher(String options, Molecule query, Molecule target) throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        if (options != null) {
            o.setOptions(options);
        }
        BaseMolSearch s = (BaseMolSearch) SimpleSearcherFactory.createSearcherWithoutAromatization(o);
        s.setQuery(query);
        s.setTarget(target);
        return s;
    }

    private static boolean matches(String options, String query, String target) throws Exception {
        return searcher(options, MolImporter.importMol(query), MolImporter.importMol(target)).isMatching();
    }

    private static boolean smarts(String query, String target) throws Exception {
        return searcher(null, MolImporter.importMol(query, "smarts"), MolImporter.importMol(target)).isMatching();
    }

    @Test
    void vagueBondLevelsRelaxBondTypes() throws Exception {
        assertFalse(matches(null, "C1CCCCC1", "c1ccccc1"));
        assertTrue(matches("vagueBond:2", "C1CCCCC1", "c1ccccc1"));
        assertFalse(matches("vagueBond:2", "CC=C", "CCC"));
        assertTrue(matches("vagueBond:4", "CC=C", "CCC"));
    }

    @Test
    void substructureHitsAsAtomIndexes() throws Exception {
        BaseMolSearch s = searcher(null, MolImporter.importMol("CO"), MolImporter.importMol("OCCO"));
        assertArrayEquals(new int[] {1, 0}, s.findFirstHit().getSingleHit());
        assertArrayEquals(new int[] {2, 3}, s.findNextHit().getSingleHit());
        assertNull(s.findNextHit());
        assertEquals(2, s.findAllHits().length);
        assertTrue(s.isMatching());
        assertFalse(matches(null, "N", "OCCO"));
        assertNull(searcher(null, MolImporter.importMol("N"), MolImporter.importMol("CCO")).findAllHits());
    }

    @Test
    void excludedQueryAtomGetsMinusOneInHit() throws Exception {
        BaseMolSearch s = searcher(null, MolImporter.importMol("C"), MolImporter.importMol("[H]OC"));
        s.setQuery(MolImporter.importMol("[H]OC"), new int[] {0});
        assertArrayEquals(new int[] {-1, 1, 2}, s.findFirstHit().getSingleHit());
    }

    @Test
    void duplicateHitsFilteredUnlessOrderSensitive() throws Exception {
        assertEquals(1, searcher("t:s", MolImporter.importMol("c1ccccc1"), MolImporter.importMol("Cc1ccccc1")).findAllHits().length);
        assertEquals(2, searcher("t:s", MolImporter.importMol("CC"), MolImporter.importMol("CCC")).findAllHits().length);
        assertEquals(4, searcher("t:s orderSensitive:y", MolImporter.importMol("CC"), MolImporter.importMol("CCC")).findAllHits().length);
    }

    @Test
    void searchTypes() throws Exception {
        assertTrue(matches("t:f", "CCO", "OCC"));
        assertFalse(matches("t:f", "CC", "CCO"));
        assertTrue(matches("t:ff", "CCO", "CCO.O"));
        assertFalse(matches("t:f", "CCO", "CCO.O"));
        assertTrue(matches("t:d", "CCO", "OCC"));
        assertFalse(matches("t:d", "CCO", "CCN"));
        assertTrue(matches("t:u", "CCCO", "CO"));
        assertFalse(matches("t:u", "CO", "CCCO"));
    }

    @Test
    void smartsQueriesListsAndQueryBonds() throws Exception {
        assertTrue(smarts("[#6]-[$([OH]),$(OC)]", "CCOC"));
        assertFalse(smarts("[#6]-[$([OH]),$(OC)]", "CCN"));
        assertTrue(smarts("[C,N]~O", "CN=O"));
        assertFalse(smarts("[C,N]~O", "CS=O"));
        assertTrue(smarts("[!#6;!#1]", "CO"));
        assertFalse(smarts("[!#6;!#1]", "CC"));
        assertTrue(smarts("C=,#C", "CC#C"));
        assertFalse(smarts("C=,#C", "CCC"));
        assertTrue(smarts("C@C", "C1CC1"));
        assertFalse(smarts("C@C", "CCC"));
        assertEquals(10, searcher(null, MolImporter.importMol("[R]", "smarts"), MolImporter.importMol("c1ccc2ccccc2c1")).findAllHits().length);
        assertTrue(smarts("[R;D3]", "c1ccc2ccccc2c1"));
    }

    @Test
    void stereo() throws Exception {
        assertTrue(matches(null, "C[C@H](N)O", "OC[C@H](N)O"));
        assertFalse(matches(null, "C[C@H](N)O", "C[C@@H](N)O"));
        assertTrue(matches("stereoSearchType:i", "C[C@H](N)O", "C[C@@H](N)O"));
        assertTrue(matches(null, "[H][C@](C)(N)O", "C[C@@H](N)O")); // an explicit H ranks highest, as an implicit one
        assertFalse(matches(null, "[H][C@](C)(N)O", "C[C@H](N)O"));
        assertFalse(matches("stereoModel:c", "C[C@H](N)O", "CC(N)O")); // a specified centre does not match an unspecified one
        // AND groups (racemic): the query's group matches the other enantiomer's, an absolute query does not
        assertTrue(matches(null, "C[C@H](N)O |&1:1|", "C[C@@H](N)O |&1:1|"));
        assertFalse(matches(null, "C[C@H](N)O", "C[C@@H](N)O |&1:1|"));
        assertFalse(matches(null, "F/C=C/F", "F/C=C\\F"));
        assertTrue(matches(null, "F/C=C/F", "F/C=C/F"));
        assertTrue(matches("stereoSearchType:i", "F/C=C/F", "F/C=C\\F"));
    }

    @Test
    void axialStereoOfAllenes() throws Exception {
        assertTrue(matches("ignoreAxialStereo:n", "CC=[C@]=CC", "CC=[C@]=CCO"));
        assertFalse(matches("ignoreAxialStereo:n", "CC=[C@]=CC", "CC=[C@@]=CCO"));
        assertTrue(matches("ignoreAxialStereo:y", "CC=[C@]=CC", "CC=[C@@]=CCO"));
        assertTrue(matches("ignoreAxialStereo:n", "CC=C=CC", "CC=[C@]=CCO"));
        assertTrue(matches("ignoreAxialStereo:n", "CC=C=CC", "CC=[C@@]=CCO"));
        // the query's methyl maps onto the target's second ligand, its implicit H onto the amino group
        assertTrue(matches("ignoreAxialStereo:n", "CC=[C@]=CC", "NC(C)=[C@@]=CC"));
        assertFalse(matches("ignoreAxialStereo:n", "CC=[C@]=CC", "NC(C)=[C@]=CC"));
    }

    @Test
    void atropisomerFromWedge() throws Exception {
        String mol = Files.readString(Path.of("src/test/resources/beldetia/sss/search/binol.mol"));
        Molecule wedged = MolImporter.importMol(mol);
        Molecule mirror = MolImporter.importMol(mol.replace(" 11  2  1  1", " 11  2  1  6"));
        Molecule plain = MolImporter.importMol(mol.replace(" 11  2  1  1", " 11  2  1  0"));
        assertTrue(searcher("ignoreAxialStereo:n", wedged, MolImporter.importMol(mol)).isMatching());
        assertFalse(searcher("ignoreAxialStereo:n", wedged, mirror).isMatching());
        assertTrue(searcher("ignoreAxialStereo:y", wedged, mirror).isMatching());
        assertTrue(searcher("ignoreAxialStereo:n", plain, wedged).isMatching());
        assertTrue(searcher("ignoreAxialStereo:n", plain, mirror).isMatching());
    }

    @Test
    void chargeIsotopeRadicalAndTautomerOptions() throws Exception {
        assertFalse(matches(null, "[NH4+]", "N"));
        assertTrue(matches("charge:i", "[NH4+]", "N"));
        assertFalse(matches(null, "[13CH4]", "C"));
        assertTrue(matches("isotope:i", "[13CH4]", "C"));
        Molecule radical = MolImporter.importMol("CC");
        radical.getAtom(0).setRadicalValue(AtomProperty.Radical.MONOVALENT);
        assertFalse(searcher(null, radical, MolImporter.importMol("CCO")).isMatching());
        assertTrue(searcher("radical:i", radical, MolImporter.importMol("CCO")).isMatching());
        assertTrue(matches("tautomerSearch:y", "CC(=O)C", "CC(=O)C"));
        assertFalse(matches("tautomerSearch:y", "CC(=O)C", "CCC"));
    }

    @Test
    void exactIsotopeMatchingOfChiralSmartsAtoms() throws Exception {
        Molecule labelled = MolImporter.importMol("F[13C@H](Cl)Br");
        assertTrue(searcher("isotope:e", MolImporter.importMol("[13C@H](F)(Cl)Br", "smarts"), labelled).isMatching());
        assertFalse(searcher("isotope:e", MolImporter.importMol("[C@H](F)(Cl)Br", "smarts"), labelled).isMatching());
    }

    @Test
    void tautomerSearchMatchesOtherTautomersInSubstructureAndDuplicateSearch() throws Exception {
        for (String type : new String[] {"t:s", "t:d"}) {
            assertTrue(matches(type + " tautomerSearch:y", "CC(=O)CC(=O)C", "CC(=O)C=C(O)C"));
            assertTrue(matches(type + " tautomerSearch:y", "O=c1cccc[nH]1", "Oc1ccccn1"));
            assertFalse(matches(type, "CC(=O)CC(=O)C", "CC(=O)C=C(O)C"));
            assertFalse(matches(type, "O=c1cccc[nH]1", "Oc1ccccn1"));
        }
    }

    @Test
    void userComparatorTakesPart() throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        o.addUserComparator(new MolComparator() {
            @Override
            public boolean compareAtoms(int q, int t) {
                return targetSearchData.getAtno(t) != 8 || targetSearchData.getNeighbors(t).length < 2;
            }
        });
        BaseMolSearch s = (BaseMolSearch) SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.NONE, o);
        s.setQuery(MolImporter.importMol("CO"));
        s.setTarget(MolImporter.importMol("COC"));
        assertFalse(s.isMatching());
        s.setTarget(MolImporter.importMol("CCO"));
        assertTrue(s.isMatching());
    }

    @Test
    void errorsAndLicence() throws Exception {
        BaseMolSearch s = (BaseMolSearch) SimpleSearcherFactory.createSearcherWithoutAromatization();
        assertThrows(IllegalArgumentException.class, () -> s.setQuery(null));
        assertThrows(SearchException.class, s::isMatching);
        s.setQuery(MolImporter.importMol("C"));
        s.setTarget(new Molecule());
        assertFalse(s.isMatching());
        s.setLicenseEnvironment("other");
        assertTrue(s.isLicensed());
    }
}
