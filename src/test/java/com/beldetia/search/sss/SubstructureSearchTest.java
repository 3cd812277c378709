package com.beldetia.search.sss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class SubstructureSearchTest {

    private static Molecule m(String s) throws Exception {
        return MolImporter.importMol(s);
    }

    private static int count(SubstructureSearch s, String q, String t) throws Exception {
        s.setMolecules(m(q), m(t));
        return s.findAllHits().size();
    }

    @Test
    void hitsOneByOneAndAll() throws Exception {
        SubstructureSearch s = new SubstructureSearch();
        s.setMolecules(m("C(=O)O"), m("CC(=O)O"));
        assertTrue(s.hasNextHit());
        assertArrayEquals(new int[] {1, 2, 3}, s.nextHit());
        assertFalse(s.hasNextHit());
        assertEquals(0, count(s, "N", "CCO"));
        assertEquals(2, count(s, "CC", "CCC")); // duplicates (same atoms and bonds) filtered
    }

    @Test
    void findAllHitsAfterHasNextHitGivesEachHitOnce() throws Exception {
        SubstructureSearch s = new SubstructureSearch(new SssSearchOptions.Builder().orderSensitive(true).build());
        s.setMolecules(m("CC"), m("CCC"));
        assertTrue(s.hasNextHit());
        assertEquals(4, s.findAllHits().size());
    }

    @Test
    void duplicatesAndFixedMatch() throws Exception {
        assertTrue(SubstructureSearch.areDuplicates(m("OCC"), m("CCO")));
        assertFalse(SubstructureSearch.areDuplicates(m("CCO"), m("CCN")));
        SubstructureSearch s = new SubstructureSearch();
        s.setMolecules(m("CC"), m("CCC"));
        s.setFixedMatch(0, 2);
        assertArrayEquals(new int[] {2, 1}, s.findAllHits().get(0));
        assertEquals(1, s.findAllHits().size());
    }

    @Test
    void iterationLimitStopsTheSearch() throws Exception {
        SubstructureSearch s = new SubstructureSearch();
        s.setIterationCountLimit(3);
        s.setMolecules(m("CCCCCCCCCC"), m("CCCCCCCCCCCCCCCCCCCC"));
        assertThrows(SearchTerminatedException.class, s::findAllHits);
    }

    @Test
    void queryFeatures() throws Exception {
        SubstructureSearch s = new SubstructureSearch();
        assertEquals(2, count(s, "[N,O]", "CCNCO"));
        assertEquals(2, count(s, "[C;H3]", "CC(C)O"));
        assertEquals(1, count(s, "[C;D3]", "CC(C)O"));
        assertEquals(1, count(s, "[N;v3]", "CCN"));
        assertEquals(0, count(s, "[N;v3]", "C[N+](C)(C)C"));
        Molecule notList = new Molecule();
        MolAtom a = new MolAtom(MolAtom.NOTLIST);
        a.setList(new int[] {6, 8});
        notList.add(a);
        s.setMolecules(notList, m("CCNCO"));
        assertArrayEquals(new int[] {2}, s.findAllHits().get(0));
    }

    @Test
    void implicitHydrogenMatchingWhenEnabled() throws Exception {
        assertEquals(1, count(new SubstructureSearch(), "[H]OC", "CO"));
        assertEquals(0, count(new SubstructureSearch(), "[H]OC", "COC"));
        SubstructureSearch noH = new SubstructureSearch(new SssSearchOptions.Builder().implicitHMatchingEnabled(false).build());
        assertEquals(0, count(noH, "[H]OC", "CO"));
    }

    @Test
    void atomPropertiesMatchWhenAsked() throws Exception {
        Molecule q = m("C");
        Molecule t = m("CC");
        q.getAtom(0).putProperty("k", 1);
        t.getAtom(1).putProperty("k", 1);
        SubstructureSearch s = new SubstructureSearch(new SssSearchOptions.Builder().atomPropertyMatching(true).build());
        s.setMolecules(q, t);
        assertArrayEquals(new int[] {1}, s.findAllHits().get(0));
        assertEquals(1, s.findAllHits().size());
    }

    @Test
    void harmlessMistakes() throws Exception {
        SubstructureSearch s = new SubstructureSearch();
        assertThrows(NullPointerException.class, () -> s.setQuery(null));
        assertThrows(IllegalStateException.class, s::hasNextHit);
        s.setMolecules(m("C"), new Molecule());
        assertEquals(0, s.findAllHits().size());
        s.setMolecules(new Molecule(), m("CC"));
        assertEquals(0, s.findAllHits().get(0).length);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> count(s, "[C;R]", "C1CC1"));
        assertEquals("Unsupported query property: \"R\".", e.getMessage());
    }
}
