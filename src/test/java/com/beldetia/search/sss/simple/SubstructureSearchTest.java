package com.beldetia.search.sss.simple;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import org.junit.jupiter.api.Test;

class SubstructureSearchTest {

    @Test
    void hitsAndNonHits() throws Exception {
        SubstructureSearch s = new SubstructureSearch();
        s.setQuery(MolImporter.importMol("c1ccccc1O"));
        s.setTarget(MolImporter.importMol("Cc1ccccc1O"));
        assertTrue(s.hasNextHit());
        assertEquals(1, s.findAllHits().size()); // the hit found by hasNextHit() is not repeated
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, s.findAllHits().get(0));
        s.setTarget(MolImporter.importMol("C1CCCCC1O"));
        assertFalse(s.hasNextHit());
    }
}
