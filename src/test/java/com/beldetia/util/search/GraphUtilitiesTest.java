package com.beldetia.util.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class GraphUtilitiesTest {

    @Test
    void smallestRingOfEachBond() throws Exception {
        Molecule m = MolImporter.importMol("C1CC1CC1CCCCC1");
        SmallestRingMembershipFinder f = new SmallestRingMembershipFinder(m);
        com.beldetia.search.util.SmallestRingMembershipFinder f2 = new com.beldetia.search.util.SmallestRingMembershipFinder(m);
        for (int i = 0; i < m.getBondCount(); i++) {
            int expected = i < 3 ? 3 : i < 5 ? 0 : 6;
            assertEquals(expected, f.isRingBond(i) ? f.smallestRingContainingBond(i) : 0);
            assertEquals(expected, f2.isRingBond(i) ? f2.smallestRingContainingBond(i) : 0);
        }
    }

    @Test
    void breadthFirstSearchAndShortestPath() throws Exception {
        Molecule m = MolImporter.importMol("C1CC1CC1CCCCC1");
        MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(m);
        bfs.run(m.getAtom(0));
        assertEquals(Optional.of(4), bfs.getDistance(m.getAtom(9)));
        assertArrayEquals(new int[] {0, 2, 3, 4, 9}, bfs.getPath(m.getAtom(9)).get());
        ShortestPath sp = new ShortestPath(m);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, sp.getPath(1, 7).get());
        ShortestPath split = new ShortestPath(MolImporter.importMol("CC.O"));
        assertFalse(split.areConnected(0, 2));
        assertEquals(Optional.empty(), split.getDistance(0, 2));
    }

    @Test
    void ecfpHashesFollowTheEnvironment() throws Exception {
        int[] a = EcfpHashCalculator.calculateExtendedAtomHashCodes(MolImporter.importMol("CCO"), new int[] {6, 6, 8}, new int[] {1, 1}, 2);
        int[] b = EcfpHashCalculator.calculateExtendedAtomHashCodes(MolImporter.importMol("OCC"), new int[] {8, 6, 6}, new int[] {1, 1}, 2);
        assertArrayEquals(a, new int[] {b[2], b[1], b[0]});
        assertNotEquals(a[0], a[2]);
        assertThrows(IllegalArgumentException.class,
                () -> EcfpHashCalculator.calculateExtendedAtomHashCodes(MolImporter.importMol("CCO"), new int[] {6}, new int[] {1, 1}, 2));
    }
}
