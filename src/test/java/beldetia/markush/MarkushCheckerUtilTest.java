package beldetia.markush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.enumeration.ExpansionCounter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.markush.properties.EnumerationCountAssembler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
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
    void bondListsCountTheirBondTypesAlsoInRgroupMembers() throws Exception {
        LicenseHandler.grantForTests("Markush Enumeration Plugin");
        RgMolecule m = (RgMolecule) new MolImporter("src/test/resources/beldetia/enumeration/rgroup.mrv").read();
        m.getBond(1).setType(MolBond.SINGLE_OR_DOUBLE);
        m.getRgroupMember(0, 1).getBond(0).setType(MolBond.ANY); // R1 = C, O~C, Cl; R2 = N, F
        ExpansionCounter counter = new ExpansionCounter();
        counter.setMolecule(m.clone());
        assertEquals("20", counter.countExpansionsString());
        assertEquals(BigInteger.valueOf(20), new EnumerationCountAssembler().calculate(m));
        // 3^210 any bonds put the count of a Markush with a repeating unit past 10^100
        Molecule big = markush();
        for (int i = 0; i < 210; i++) {
            MolAtom a = new MolAtom(6);
            big.add(a);
            big.add(new MolBond(big.getAtom(big.getAtomCount() - 2), a, MolBond.ANY));
        }
        assertFalse(MarkushCheckerUtil.isSearchable(big));
    }

    @Test
    void additivePropertiesAddOverFeaturesAndChooseOverAlternatives() throws Exception {
        PropertyCalculator<Integer> heavyAtoms =
                d -> (int) d.getCalcMolecule().atoms().stream().filter(a -> a.getAtno() != MolAtom.ATTACHMENT).count();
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

    @Test
    void aBondListIntoAnAtomListCountsOnce() throws Exception {
        LicenseHandler.grantForTests("Markush Enumeration Plugin");
        Molecule m = new MolImporter("src/test/resources/beldetia/enumeration/atomlist.mrv").read();
        m.getBond(0).setType(MolBond.SINGLE_OR_DOUBLE); // C-[N,O,S]: 2 bond types times 3 atoms
        ExpansionCounter counter = new ExpansionCounter();
        counter.setMolecule(m.clone());
        assertEquals("6", counter.countExpansionsString());
        assertEquals(BigInteger.valueOf(6), new EnumerationCountAssembler().calculate(m));
    }
}
