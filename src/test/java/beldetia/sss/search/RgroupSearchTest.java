package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import com.beldetia.search.SimpleSearcherFactory;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R-group queries and R-logic, undefined R atoms, polymer, copolymer, mixture and data S-group queries, homology refusals. */
class RgroupSearchTest {

    @BeforeAll
    static void licence() {
        LicenseHandler.grantForTests("Structure Search");
        LicenseHandler.grantForTests("Markush Enumeration Plugin");
    }

    /** MRV of a chain of atoms ("R2" an R-atom); the first atom takes attachment point(s) ap when ap is set. */
    private static String chain(String atoms, String ap, String sgroup) {
        String[] a = atoms.split(",");
        StringBuilder s = new StringBuilder("<molecule><atomArray>");
        for (int i = 0; i < a.length; i++) {
            s.append("<atom id=\"a").append(i).append(a[i].startsWith("R") ? "\" elementType=\"R\" rgroupRef=\"" + a[i].substring(1)
                    : "\" elementType=\"" + a[i]).append(i == 0 && ap != null ? "\" attachmentPoint=\"" + ap : "").append("\"/>");
        }
        s.append("</atomArray><bondArray>");
        for (int i = 1; i < a.length; i++) {
            s.append("<bond atomRefs2=\"a").append(i - 1).append(" a").append(i).append("\" order=\"1\"/>");
        }
        return s.append("</bondArray>").append(sgroup).append("</molecule>").toString();
    }

    private static Molecule mrv(String body) throws Exception {
        return MolImporter.importMol("<cml><MDocument><MChemicalStruct>" + body + "</MChemicalStruct></MDocument></cml>");
    }

    /** An R-group query: a root chain and R-groups "id:occurrence:thenR:restH:members" (a member "O+" has two attachments). */
    private static Molecule rg(String root, String... groups) throws Exception {
        StringBuilder s = new StringBuilder(chain(root, null, ""));
        for (String g : groups) {
            String[] f = g.split(":", -1);
            s.append("<Rgroup rgroupID=\"" + f[0] + "\" rlogicRange=\"" + f[1] + "\" thenR=\"" + f[2] + "\" restH=\"" + f[3] + "\">");
            for (String m : f[4].split(",")) {
                s.append(chain(m.replace("+", ""), m.endsWith("+") ? "3" : "1", ""));
            }
            s.append("</Rgroup>");
        }
        return mrv(s.toString());
    }

    /** C-C-O with a pKa data S-group (value, query operator) on the O, or none. */
    private static Molecule pKa(String value, String op) throws Exception {
        return mrv(chain("C,C,O", null, value == null ? "" : "<molecule role=\"DataSgroup\" atomRefs=\"a2\" fieldName=\"pKa\" fieldData=\""
                + value + "\"" + (op == null ? "" : " queryOp=\"" + op + "\"") + "/>"));
    }

    /** A searcher of the query against the target (a Molecule, or SMILES). */
    private static BaseMolSearch searcher(String options, Molecule query, Object target) throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        o.setOptions(options);
        BaseMolSearch s = (BaseMolSearch) SimpleSearcherFactory.createSearcherWithoutAromatization(o);
        s.setQuery(query);
        s.setTarget(target instanceof Molecule ? (Molecule) target : MolImporter.importMol((String) target));
        return s;
    }

    private static boolean matches(String options, Molecule query, Object... targets) throws Exception {
        for (Object t : targets) {
            if (!searcher(options, query, t).isMatching()) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(String options, String query, String target) throws Exception {
        return matches(options, MolImporter.importMol(query), target);
    }

    private static String refusal(String options, Molecule query, Object target) {
        return assertThrows(UnsupportedQueryException.class, () -> searcher(options, query, target).isMatching()).getMessage();
    }

    @Test
    void rgroupQueryHitsNameTheRootAtomsOnly() throws Exception {
        Molecule q = rg("C,C,R1", "1:>0:::O,N");
        assertTrue(matches("", q, "CCO", "CCN"));
        assertFalse(matches("", q, "CCS"));
        int[] hit = searcher("", q, "OCCN").findFirstHit().getSingleHit();
        assertEquals(3, hit.length);
        assertArrayEquals(new int[] {2, 1}, Arrays.copyOf(hit, 2));
    }

    @Test
    void occurrenceCountsTheMembersAtTheRAtoms() throws Exception {
        assertTrue(matches("", rg("R1,C,C,R1", "1:1:::O"), "OCC", "OCCN"));
        assertFalse(matches("", rg("R1,C,C,R1", "1:1:::O"), "OCCO"));
        assertTrue(matches("", rg("R1,C,C,R1", "1:>0:::O"), "OCCO"));
        assertFalse(matches("", rg("R1,C,C,R1", "1:>0:::O"), "CC"));
        assertTrue(matches("", rg("R1,C,C,R1", "1:0-1:::O"), "CC"));
    }

    @Test
    void restHLeavesOnlyHydrogenAtTheOtherRAtoms() throws Exception {
        assertTrue(matches("", rg("R1,C,C,R1", "1:1::true:O"), "OCC"));
        assertFalse(matches("", rg("R1,C,C,R1", "1:1::true:O"), "OCCN"));
    }

    @Test
    void ifThenMakesTheFirstGroupOptionalButDemandsTheSecond() throws Exception {
        Molecule ifThen = rg("R1,C,C,O,R2", "1:>0:2::N", "2:>0:::C");
        assertTrue(matches("", ifThen, "NCCOC", "CCOC"));
        assertFalse(matches("", ifThen, "NCCO"));
        assertFalse(matches("", rg("R1,C,C,O,R2", "1:>0:::N", "2:>0:::C"), "CCOC"));
    }

    @Test
    void rLogicTheCodeRefuses() throws Exception {
        assertEquals("Error with query: Optional occurrence of R-atoms with at least 2 attachments is not allowed.",
                refusal("", rg("C,R1,C,C", "1:0-1:::O+"), "COCC"));
        assertEquals("Error with query: R-group occurrence count cannot be satisfied for R1.",
                refusal("", rg("C,C,R1", "1:2:::O"), "CCO"));
    }

    @Test
    void undefinedRAtomModes() throws Exception {
        String q = "OC(*)=O |$;;_R1;$|";
        assertArrayEquals(new int[] {3}, searcher("undefinedRAtom:a", MolImporter.importMol(q), "OC(=O)CCl").findFirstHit().getGroupHit()[2]);
        assertArrayEquals(new int[] {3, 4}, searcher("undefinedRAtom:g", MolImporter.importMol(q), "OC(=O)CCl").findFirstHit().getGroupHit()[2]);
        assertFalse(matches("undefinedRAtom:g", q, "OC=O"));
        assertTrue(matches("undefinedRAtom:gh", q, "OC=O"));
        assertTrue(matches("undefinedRAtom:ghe", q, "OC=O"));
    }

    @Test
    void polymerQueriesMatchRepeatingStructuresOnly() throws Exception {
        String polymer = "markushEnabled:n";
        Molecule pe = MolImporter.importMol("*CC* |Sg:n:1,2:n:ht|");
        assertTrue(matches(polymer, pe, "*CC* |Sg:n:1,2:n:ht|", "*CCCC* |Sg:n:1,2,3,4:n:ht|"));
        assertFalse(matches(polymer, pe, "*CCO* |Sg:n:1,2,3:n:ht|"));
        assertFalse(matches(polymer, pe, "CCCC"));
        assertTrue(matches(polymer, MolImporter.importMol("*CC*.O |Sg:n:1,2:n:ht|"), "O.*CCCC* |Sg:n:2,3,4,5:n:ht|"));
        BaseMolSearch s = searcher(polymer, pe, "CCCC");
        assertFalse(s.isMatching());
        s.setTarget(MolImporter.importMol("*CCCC* |Sg:n:1,2,3,4:n:ht|")); // the same searcher, now with a polymer target
        assertTrue(s.isMatching());
    }

    /** A copolymer (%s its CXSMILES type) of an ethylene and a propylene unit, which SgH makes its children. */
    private static final String COPOLYMER = "*CCCC(*)C |Sg:n:1,2:n:ht,Sg:n:3,4,6:n:ht,Sg:%s:1,2,3,4,6::,SgH:2:0.1|";

    @Test
    void copolymersMatchByKindAndTheirUnitsByParent() throws Exception {
        String polymer = "markushEnabled:n";
        Molecule alt = MolImporter.importMol(String.format(COPOLYMER, "alt"));
        assertTrue(matches(polymer, alt, String.format(COPOLYMER, "alt")));
        assertFalse(matches(polymer, alt, String.format(COPOLYMER, "ran")));
        assertFalse(matches(polymer, alt, "*CCCC(*)C |Sg:n:1,2:n:ht,Sg:n:3,4,6:n:ht|"));
        assertTrue(matches(polymer, MolImporter.importMol(String.format(COPOLYMER, "co")), String.format(COPOLYMER, "ran")));
        Molecule unit = MolImporter.importMol("*CC* |Sg:n:1,2:n:ht|");
        assertTrue(matches(polymer, unit, alt));
        assertFalse(matches(polymer + " copolymerMatching:y", unit, alt));
        Molecule mrvAlt = mrv(chain("*,C,C,O,C,*", null, "<molecule role=\"CopolymerSgroup\" subtype=\"ALT\" atomRefs=\"a1 a2 a3 a4\">"
                + "<molecule role=\"SruSgroup\" atomRefs=\"a1 a2\"/><molecule role=\"SruSgroup\" atomRefs=\"a3 a4\"/></molecule>"));
        assertTrue(matches(polymer, mrvAlt, "*CCOC* |Sg:n:1,2:n:ht,Sg:n:3,4:n:ht,Sg:alt:1,2,3,4::,SgH:2:0.1|"));
        assertFalse(matches(polymer + " copolymerMatching:y", unit, mrvAlt));
    }

    @Test
    void mixtureComponentsMatchByTypeAndOrder() throws Exception {
        String formulation = "CCO.O |Sg:c:0,1,2:c1:,Sg:c:3:c2:,Sg:f:0,1,2,3::,SgH:2:0.1|";
        Molecule q = MolImporter.importMol(formulation);
        assertTrue(matches("markushEnabled:n", q, formulation, "O.CCO |Sg:c:0:c2:,Sg:c:1,2,3:c1:,Sg:f:0,1,2,3::,SgH:2:0.1|"));
        assertFalse(matches("markushEnabled:n", q, "O.CCO |Sg:c:0:c1:,Sg:c:1,2,3:c2:,Sg:f:0,1,2,3::,SgH:2:0.1|"));
        assertFalse(matches("markushEnabled:n", q, formulation.replace(":f:", ":mix:")));
        assertFalse(matches("markushEnabled:n", q, "CCO.O |Sg:c:0,1,2::,Sg:c:3::,Sg:f:0,1,2,3::,SgH:2:0.1|"));
        assertFalse(matches("markushEnabled:n", q, "CCO.O"));
    }

    @Test
    void dataSgroupsAsTheMatchingModeSays() throws Exception {
        Molecule below15 = pKa("15", "&lt;");
        assertTrue(matches("attachedDataMatch:g", below15, pKa("14", null)));
        assertFalse(matches("attachedDataMatch:g", below15, pKa("16", null)));
        assertFalse(matches("attachedDataMatch:g", below15, "CCO"));
        assertTrue(matches("attachedDataMatch:i", below15, pKa("16", null)));
        assertTrue(matches("attachedDataMatch:e", pKa("15", null), pKa("15", null)));
        assertFalse(matches("attachedDataMatch:e", below15, pKa("14", null)));
        // exact: each target data S-group needs a query one, also the one behind a repeated S-group
        String d = "<molecule role=\"DataSgroup\" atomRefs=\"a2\" fieldData=\"1\" fieldName=\"";
        Molecule bca = mrv(chain("C,C,O", null, d + "b\"/>" + d + "c\"/>" + d + "a\"/>"));
        assertTrue(matches("attachedDataMatch:e", bca, mrv(chain("C,C,O", null, d + "a\"/>" + d + "a\"/>" + d + "c\"/>" + d + "b\"/>"))));
        assertFalse(matches("attachedDataMatch:e", bca, mrv(chain("C,C,O", null, d + "a\"/>" + d + "a\"/>" + d + "x\"/>" + d + "c\"/>" + d + "b\"/>"))));
    }

    @Test
    void homologyGroups() throws Exception {
        assertEquals("Error with query: Only atomic and/or ringsegment homology groups are allowed in rings.",
                refusal("", MolImporter.importMol("C1CC*C1 |$;;;Alkyl$|"), "C1CCCC1"));
        assertTrue(matches("homologyNarrowTranslation:a", "CC* |$;;Halogen$|", "CCCl"));
        assertFalse(matches("homologyNarrowTranslation:a", "CC* |$;;Halogen$|", "CCO"));
    }
}
