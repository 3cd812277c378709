package com.beldetia.search.sss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import java.util.EnumSet;
import org.junit.jupiter.api.Test;

class VF2SearcherFactoryTest {
    private static final String L_ALA = "N[C@@H](C)C(=O)O";
    private static final String L_ESTER = "C[C@H](N)C(=O)OC";
    private static final String D_ESTER = "C[C@@H](N)C(=O)OC";

    /** Number of hits; group 2 (OR) or 3 (AND) is put on atom 1 of query and target when not 0. */
    private static int hits(String q, int qGroup, String t, int tGroup) throws Exception {
        Molecule qm = MolImporter.importMol(q);
        Molecule tm = MolImporter.importMol(t);
        qm.getAtom(1).setStereoGroupType(qGroup);
        qm.getAtom(1).setStereoGroupNumber(qGroup == 0 ? 0 : 1);
        tm.getAtom(1).setStereoGroupType(tGroup);
        tm.getAtom(1).setStereoGroupNumber(tGroup == 0 ? 0 : 1);
        SubstructureSearch s = VF2SearcherFactory.createVF2Searcher(EnumSet.allOf(VF2SearcherFactory.MatcherClass.class), null);
        s.setMolecules(qm, tm);
        return s.findAllHits().size();
    }

    @Test
    void tetrahedralStereoDecides() throws Exception {
        assertEquals(1, hits(L_ALA, 0, L_ESTER, 0));
        assertEquals(0, hits(L_ALA, 0, D_ESTER, 0));
        assertEquals(1, hits("NC(C)C(=O)O", 0, D_ESTER, 0));
        assertEquals(0, hits(L_ALA, 0, "NC(C)C(=O)OC", 0)); // specified query, unspecified target centre
        assertEquals(1, hits("[H][C@](C)(N)O", 0, "C[C@@H](N)O", 0)); // explicit H ranks highest
        assertEquals(1, hits("[H][C@](C)(N)O", 0, "O[C@@]([H])(C)N", 0));
        assertEquals(0, hits("[H][C@](C)(N)O", 0, "C[C@H](N)O", 0));
    }

    @Test
    void sulfoxideCentreWithDoubleBondStereoDecides() throws Exception {
        assertEquals(1, hits("C[S@](=O)CC", 0, "C[S@](=O)CC", 0));
        assertEquals(0, hits("C[S@](=O)CC", 0, "C[S@@](=O)CC", 0));
    }

    @Test
    void enhancedStereoGroups() throws Exception {
        assertEquals(0, hits(L_ALA, 0, L_ESTER, 3)); // absolute query, racemic (AND) target
        assertEquals(1, hits(L_ALA, 3, D_ESTER, 0)); // AND query matches either enantiomer
        assertEquals(1, hits(L_ALA, 2, D_ESTER, 0)); // OR query too
        assertEquals(0, hits(L_ALA, 2, L_ESTER, 3)); // OR query, AND target
    }

    @Test
    void cisTransStereoDecides() throws Exception {
        assertEquals(2, hits("F/C=C/F", 0, "F\\C(Cl)=C\\F", 0));
        assertEquals(0, hits("F/C=C/F", 0, "F/C(Cl)=C\\F", 0));
        assertEquals(2, hits("FC=CF", 0, "F/C(Cl)=C\\F", 0));
    }

    @Test
    void stereoIgnoredWhenAsked() throws Exception {
        SubstructureSearch s = VF2SearcherFactory.createVF2Searcher(
                EnumSet.of(VF2SearcherFactory.MatcherClass.TETRAHEDRAL_STEREO), "ignoreTetrahedralStereo:y");
        s.setMolecules(MolImporter.importMol(L_ALA), MolImporter.importMol(D_ESTER));
        assertEquals(1, s.findAllHits().size());
    }
}
