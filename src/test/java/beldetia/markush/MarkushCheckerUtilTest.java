package beldetia.markush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.enumeration.ExpansionCounter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.markush.properties.EnumerationCountAssembler;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class MarkushCheckerUtilTest {

    /** R-group (C, N), position variation over 3 atoms, atom list (N, O), repeating unit 1-2. */
    private static Molecule markush() throws Exception {
        return new MolImporter("src/test/resources/beldetia/markush/markush.mrv").read();
    }

    @Test
    void enumerationCountAgreesWithTheExpansionCounter() throws Exception {
        LicenseHandler.grantForTests("Markush Enumeration Plugin");
        ExpansionCounter counter = new ExpansionCounter();
        counter.setMolecule(markush());
        assertEquals("24", counter.countExpansionsString());
        assertEquals(BigInteger.valueOf(24), new EnumerationCountAssembler().calculate(markush()));
        assertTrue(MarkushCheckerUtil.isSearchable(markush()));
    }

    @Test
    void additivePropertiesAddOverFeaturesAndChooseOverAlternatives() throws Exception {
        PropertyCalculator<Integer> heavyAtoms =
                d -> (int) d.getCalcMolecule().atoms().stream().filter(a -> a.getAtno() != 138).count();
        PropertyAggregator<Integer> max = new PropertyAggregator<Integer>() {
            public Integer and(Integer a, Integer b) {
                return a + b;
            }

            public Integer or(Integer a, Integer b) {
                return Math.max(a, b);
            }
        };
        // the largest structure: 12 fixed atoms, one R-group member, the unit twice
        assertEquals(14, new AdditivePropertyAssembler<>(heavyAtoms, max).calculate(markush()));
    }

    @Test
    void repeatingUnitsFromFiveHundredOrWithThreeCrossingBondsAreNotSearchable() throws Exception {
        Molecule m = markush();
        m.getSgroup(1).setSubscript("500-600");
        assertFalse(MarkushCheckerUtil.isSearchable(m));
        m = markush();
        m.add(new MolBond(m.getAtom(12), m.getAtom(11)));
        assertFalse(MarkushCheckerUtil.isSearchable(m));
    }
}
