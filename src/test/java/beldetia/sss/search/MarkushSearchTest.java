package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import com.beldetia.search.SimpleSearcherFactory;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MarkushSearchTest {

    private static final String MARKUSH = "markushEnabled:y";

    @BeforeAll
    static void licence() {
        LicenseHandler.grantForTests("Structure Search");
        LicenseHandler.grantForTests("Markush Search");
        LicenseHandler.grantForTests("Markush Enumeration Plugin");
    }

    private static Molecule mol(String s) throws Exception {
        if (s.endsWith(".mrv")) {
            try (InputStream in = MarkushSearchTest.class.getResourceAsStream("/beldetia/enumeration/" + s)) {
                return MolImporter.importMol(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return MolImporter.importMol(s);
    }

    private static BaseMolSearch searcher(String options, String query, String target) throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        o.setOptions(options);
        BaseMolSearch s = (BaseMolSearch) SimpleSearcherFactory.createSearcherWithoutAromatization(o);
        s.setQuery(mol(query));
        s.setTarget(mol(target));
        return s;
    }

    private static boolean matches(String options, String query, String target) throws Exception {
        return searcher(options, query, target).isMatching();
    }

    @Test
    void plainQueryAgainstMarkushTarget() throws Exception {
        // rgroup.mrv: benzene with R1 (C, OC, Cl) and, para, R2 (N, F)
        assertTrue(matches(MARKUSH, "Fc1ccc(Cl)cc1", "rgroup.mrv"));
        assertFalse(matches(MARKUSH, "Fc1ccc(N)cc1", "rgroup.mrv"));
        assertFalse(matches(MARKUSH, "c1ccccc1Br", "rgroup.mrv"));
        // atom list C-[N,O,S]-C
        assertTrue(matches(MARKUSH, "CNC", "atomlist.mrv"));
        assertFalse(matches(MARKUSH, "CPC", "atomlist.mrv"));
        // link node O-[C]{1-3}-N
        assertTrue(matches(MARKUSH, "OCCCN", "linknode.mrv"));
        assertFalse(matches(MARKUSH, "OCCCCN", "linknode.mrv"));
    }

    @Test
    void markushHitsNameTheMarkushAtoms() throws Exception {
        // the ring atom of the R1 member and the R-atom it stands in for
        assertArrayEquals(new int[] {17, 7}, searcher(MARKUSH, "Fc1ccc(Cl)cc1", "rgroup.mrv").findFirstHit().getGroupHit()[0]);
    }

    @Test
    void markushDuplicate() throws Exception {
        assertTrue(matches(MARKUSH + " t:d", "rgroup.mrv", "rgroup.mrv"));
        assertFalse(matches(MARKUSH + " t:d", "rgroup.mrv", "atomlist.mrv"));
    }

    @Test
    void undefinedRAtomMatchesAGroup() throws Exception {
        assertTrue(matches("undefinedRAtom:g", "CC* |$;;_R1$|", "CCO"));
        assertFalse(matches("undefinedRAtom:g", "CC* |$;;_R1$|", "C"));
    }

    @Test
    void targetHomologyGroupsMatchWhatTheirNamesSay() throws Exception {
        String alkyl = "c1ccccc1* |$;;;;;;Alkyl$|";
        assertTrue(matches(MARKUSH, "c1ccccc1CC(C)C", alkyl));
        assertFalse(matches(MARKUSH, "c1ccccc1C=C", alkyl));
        assertFalse(matches(MARKUSH, "c1ccccc1CO", alkyl));
        assertFalse(matches(MARKUSH, "c1ccccc1C1CC1", alkyl));
        assertTrue(matches(MARKUSH, "CC(=O)c1ccccc1", "CC(=O)* |$;;;Cyclyl$|"));
        assertFalse(matches(MARKUSH, "CC(=O)CC", "CC(=O)* |$;;;Cyclyl$|"));
        assertTrue(matches(MARKUSH, "CC(=O)[Na]", "CC(=O)* |$;;;AlkaliMetal$|"));
        assertFalse(matches(MARKUSH, "CC(=O)[Na]", "CC(=O)* |$;;;TransitionMetal$|"));
    }

    @Test
    void alkylGroupTakesAllItsQueryAtoms() throws Exception {
        int[] hit = searcher(MARKUSH, "c1ccccc1CC", "c1ccccc1* |$;;;;;;Alkyl$|").findFirstHit().getSingleHit();
        assertEquals(6, hit[6]);
        assertEquals(6, hit[7]);
    }

    @Test
    void queryHomologyGroup() throws Exception {
        String opts = MARKUSH + " homologyNarrowTranslation:a";
        BaseMolSearch s = searcher(opts, "c1ccccc1* |$;;;;;;Alkyl$|", "c1ccccc1CCC");
        assertArrayEquals(new int[] {6, 7, 8}, s.findFirstHit().getGroupHit()[6]);
        assertFalse(matches(opts, "c1ccccc1* |$;;;;;;Alkyl$|", "c1ccccc1O"));
        assertFalse(matches(opts, "c1ccccc1* |$;;;;;;Alkyl$|", "c1ccccc1C=C"));
    }

    @Test
    void repeatingUnitTarget() throws Exception {
        // sru.mrv: O-[CC]{1-3}-N, head to tail
        assertTrue(matches(MARKUSH, "OCCCCN", "sru.mrv"));
        assertTrue(matches(MARKUSH, "OCCCCCCN", "sru.mrv"));
        assertFalse(matches(MARKUSH, "OCCCN", "sru.mrv"));
        assertFalse(matches(MARKUSH, "OCCCCCCCCN", "sru.mrv"));
        // head to head: the second unit turned round
        assertTrue(matches(MARKUSH, "OC(Cl)CCC(Cl)N", "OC(Cl)CN |Sg:n:1,2,3:1-2:hh|"));
        assertFalse(matches(MARKUSH, "OC(Cl)CC(Cl)CN", "OC(Cl)CN |Sg:n:1,2,3:1-2:hh|"));
    }

    @Test
    void positionVariationTarget() throws Exception {
        // pv.mrv: Br on any atom of a benzene ring
        assertTrue(matches(MARKUSH, "Brc1ccccc1", "pv.mrv"));
        assertFalse(matches(MARKUSH, "Brc1ccccc1Br", "pv.mrv"));
        // Br ortho to the methyl only
        String ortho = "Cc1ccccc1.*Br |m:7:2.6|";
        assertTrue(matches(MARKUSH, "Cc1ccccc1Br", ortho));
        assertFalse(matches(MARKUSH, "Cc1cccc(Br)c1", ortho));
    }

    @Test
    void ringHomologyGroupsClassifyTheQueryAsDrawn() throws Exception {
        assertFalse(matches(MARKUSH, "CC(=O)C1CCCCC1", "CC(=O)* |$;;;Aryl$|"));
        assertTrue(matches(MARKUSH, "CC(=O)c1ccncc1", "CC(=O)* |$;;;Aryl$|"));
        assertTrue(matches(MARKUSH, "CC(=O)C1CCCCC1", "CC(=O)* |$;;;CarboAlicyclyl$|"));
        assertFalse(matches(MARKUSH, "CC(=O)c1ccccc1", "CC(=O)* |$;;;CarboAlicyclyl$|"));
        assertTrue(matches(MARKUSH, "CC(=O)C1CCNCC1", "CC(=O)* |$;;;HeteroAlicyclyl$|"));
        assertFalse(matches(MARKUSH, "CC(=O)c1ccncc1", "CC(=O)* |$;;;HeteroAlicyclyl$|"));
        assertTrue(matches(MARKUSH, "CC(=O)c1ccncc1", "CC(=O)* |$;;;Heteroaryl$|"));
        assertFalse(matches(MARKUSH, "CC(=O)c1ccccc1", "CC(=O)* |$;;;Heteroaryl$|"));
    }

    @Test
    void chainAndMetalHomologyGroups() throws Exception {
        assertTrue(matches(MARKUSH, "CC(=O)CC=C", "CC(=O)* |$;;;Alkenyl$|"));
        assertFalse(matches(MARKUSH, "CC(=O)CC", "CC(=O)* |$;;;Alkenyl$|"));
        assertTrue(matches(MARKUSH, "CC(=O)CC#CC", "CC(=O)* |$;;;Alkynyl$|"));
        assertFalse(matches(MARKUSH, "CC(=O)C=C", "CC(=O)* |$;;;Alkynyl$|"));
        assertTrue(matches(MARKUSH, "CC(=O)[Al]", "CC(=O)* |$;;;Metal$|"));
        assertFalse(matches(MARKUSH, "CC(=O)C", "CC(=O)* |$;;;Metal$|"));
    }
}
