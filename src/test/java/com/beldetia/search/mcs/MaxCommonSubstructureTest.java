package com.beldetia.search.mcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import com.beldetia.search.mcs.buildup.BuildupMcs;
import java.util.function.Function;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MaxCommonSubstructureTest {

    @BeforeAll
    static void grant() {
        LicenseHandler.grantForTests("MCES");
    }

    private static McsSearchResult mcs(MaxCommonSubstructure mcs, String q, String t) throws Exception {
        mcs.setQuery(MolImporter.importMol(q));
        mcs.setTarget(MolImporter.importMol(t));
        return mcs.nextResult();
    }

    private static int bonds(Function<McsSearchOptions.Builder, McsSearchOptions.Builder> opts, String q, String t)
            throws Exception {
        return mcs(MaxCommonSubstructure.newInstance(opts.apply(new McsSearchOptions.Builder()).build()), q, t)
                .getBondCount();
    }

    @Test
    void bothAlgorithmsFindTheMcs() throws Exception {
        McsSearchResult r = mcs(MaxCommonSubstructure.newInstance(), "OCCc1ccccc1", "NCCc1ccccc1");
        assertEquals(8, r.getAtomCount());
        assertEquals(8, r.getBondCount());
        BuildupMcs fast = new BuildupMcs(McsSearchOptions.getDefault());
        fast.setSearchMode(SearchMode.FAST);
        assertEquals(8, mcs(fast, "OCCc1ccccc1", "NCCc1ccccc1").getBondCount());
    }

    @Test
    void matchOptions() throws Exception {
        assertEquals(6, bonds(b -> b, "Cc1ccccc1", "Nc1ccccc1"));
        assertEquals(7, bonds(b -> b.atomTypeMatching(false), "Cc1ccccc1", "Nc1ccccc1"));
        assertEquals(2, bonds(b -> b, "CC[NH3+]", "CCN"));
        assertEquals(1, bonds(b -> b.chargeMatching(true), "CC[NH3+]", "CCN"));
        assertEquals(2, bonds(b -> b, "[13CH3]CO", "CCO"));
        assertEquals(1, bonds(b -> b.isotopeMatching(true), "[13CH3]CO", "CCO"));
        assertEquals(1, bonds(b -> b, "C=CC", "CCC"));
        assertEquals(2, bonds(b -> b.bondTypeMatching(false), "C=CC", "CCC"));
    }

    @Test
    void connectedModeAndMinimumFragmentSize() throws Exception {
        assertEquals(4, bonds(b -> b, "CCCOCCC", "CCCNCCC"));
        assertEquals(2, bonds(b -> b.connectedMode(true), "CCCOCCC", "CCCNCCC"));
        assertEquals(2, bonds(b -> b.minFragmentSize(3), "CCCOCCC", "CCCNCCC"));
    }
}
