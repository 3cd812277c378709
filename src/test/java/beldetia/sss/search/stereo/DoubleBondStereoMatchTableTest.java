package beldetia.sss.search.stereo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DoubleBondStereoMatchTableTest {

    @Test
    void specificIgnoreAndExactRules() {
        DoubleBondStereoMatchTable specific = DoubleBondStereoMatchTable.get(0);
        assertTrue(specific.getComprehensiveMatching(DoubleBondStereo.CIS, DoubleBondStereo.CIS, LigandStructure.ASYMMETRIC));
        assertFalse(specific.getComprehensiveMatching(DoubleBondStereo.CIS, DoubleBondStereo.TRANS, LigandStructure.ASYMMETRIC));
        assertFalse(specific.getComprehensiveMatching(DoubleBondStereo.TRANS, DoubleBondStereo.UNSPEC, LigandStructure.ASYMMETRIC));
        assertTrue(specific.getComprehensiveMatching(DoubleBondStereo.UNSPEC, DoubleBondStereo.TRANS, LigandStructure.ASYMMETRIC));
        assertTrue(specific.getComprehensiveMatching(DoubleBondStereo.CIS, DoubleBondStereo.TRANS, LigandStructure.SYMMETRIC));
        assertTrue(DoubleBondStereoMatchTable.get(1).getComprehensiveMatching(DoubleBondStereo.CIS, DoubleBondStereo.TRANS, LigandStructure.ASYMMETRIC));
        assertFalse(DoubleBondStereoMatchTable.get(2).getComprehensiveMatching(DoubleBondStereo.UNSPEC, DoubleBondStereo.CIS, LigandStructure.SYMMETRIC));
    }
}
