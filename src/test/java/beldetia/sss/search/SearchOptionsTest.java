package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.sss.search.options.converter.ExactChargeMatchingOptionConverter;
import beldetia.sss.search.options.converter.SearchTypeOptionConverter;
import beldetia.sss.search.options.converter.UnknownValueException;
import beldetia.sss.search.options.converter.VagueBondOptionConverter;

import org.junit.jupiter.api.Test;

class SearchOptionsTest {

    @Test
    void setOptionsThenGetOptionAndToString() {
        SearchOptions so = new SearchOptions(2);
        so.setOptions("t:f exactBondMatching:y doubleBondStereo:N charge:i isotope:e radical:e"
                + " tautomerSearch:y vagueBond:2 hitOrdering:G ssrType:c");
        String[][] expected = {{"t", "f"}, {"exactBondMatching", "y"}, {"doubleBondStereo", "N"}, {"charge", "i"},
                {"isotope", "e"}, {"radical", "e"}, {"tautomerSearch", "y"}, {"vagueBond", "2"},
                {"hitOrdering", "g"}, {"ssrType", "c"}};
        for (String[] e : expected) {
            assertEquals(e[1], so.getOption(e[0]), e[0]);
        }
        assertEquals(4, so.getSearchType());
        assertEquals(2, so.getChargeMatching());
        assertEquals(2, so.getDoubleBondStereoMatchingMode());
        assertEquals("sep=, t:f,charge:i,doubleBondStereo:N,exactBondMatching:y,hitOrdering:g,isotope:e,"
                + "radical:e,ssrType:c,tautomerSearch:y,vagueBond:2", so.toString());
        MolSearchOptions mso = new MolSearchOptions(2);
        mso.setOptions("markushEnabled:n distinctFirstAtomMatching:y markushHitSupergraph:y");
        assertFalse(mso.isMarkushEnabled());
        assertEquals("y", mso.getOption("keepQueryOrder"));  // implied by distinctFirstAtomMatching
        assertEquals("sep=, distinctFirstAtomMatching:y,hitIndexType:i,keepQueryOrder:y,markushEnabled:n", mso.toString());
    }

    @Test
    void toStringReadsBackWithAnySeparator() throws Exception {
        SearchOptions so = new SearchOptions(5);
        so.setOptions("charge:d attachedDataPrefixes:a,b;c");
        SearchOptions copy = new SearchOptions(2);
        copy.setOptions(so.toString());
        assertEquals(so.toString(), copy.toString());
        assertTrue(so.toString().startsWith("sep=> t:d>"), so.toString());
        copy = new SearchOptions(2);
        copy.setOptions(so.toString("\n"));
        assertEquals(so.toString(), copy.toString());
        SearchOptions clone = (SearchOptions) so.clone();
        clone.setOption("charge", "i");
        assertEquals("i", clone.getOption("charge"));
        assertEquals("d", so.getOption("charge"));
    }

    @Test
    void duplicateSearchTypeImpliesExactOptions() {
        SearchOptions so = new SearchOptions(2);
        so.setOption("t", "d");
        assertEquals("d", so.getOption("t"));
        for (String name : new String[] {"charge", "isotope", "radical", "stereoSearchType"}) {
            assertEquals("e", so.getOption(name), name);
        }
        assertEquals("y", so.getOption("exactBondMatching"));
        assertEquals("y", so.getOption("exactQueryAtomMatching"));
        assertFalse(so.areMonomersTransformed());
        assertEquals("sep=, t:d", so.toString());
        so.setOption("t", "s");
        assertEquals("d", so.getOption("charge"));
        assertEquals("n", so.getOption("exactBondMatching"));
        assertEquals("", so.toString());
    }

    @Test
    void exactAtomMatchingAndUndefinedRAtomImplications() {
        SearchOptions so = new SearchOptions(2);
        so.setOptions("charge:i exactAtomMatching:y");
        assertTrue(so.isExactQueryAtomMatching());
        assertEquals("e", so.getOption("charge"));
        assertEquals("e", so.getOption("radical"));
        so.setOptions("isotope:i exactAtomMatching:n");
        assertEquals("d", so.getOption("charge"));
        assertEquals("i", so.getOption("isotope"));
        assertFalse(so.isUndefinedRAtomUserDefined());
        so.setOption("undefinedRAtom", "a");
        assertTrue(so.isUndefinedRAtomUserDefined());
    }

    @Test
    void deprecatedNamesSetButAreNotListed() {
        SearchOptions so = new SearchOptions(2);
        so.setOptions("exactStereoSearch:y tautomer:y exactChargeMatching:y");
        assertEquals("e", so.getOption("stereoSearchType"));
        assertEquals("y", so.getOption("tautomerSearch"));
        assertEquals("e", so.getOption("charge"));
        assertTrue(so.getOptionNames().contains("stereoSearchType"));
        assertFalse(so.getOptionNames().contains("exactStereoSearch"));
    }

    @Test
    void unknownNameOrInvalidValueGiveTheCodesErrors() {
        SearchOptions so = new SearchOptions(2);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> so.setOptions("noSuchOption:y"));
        assertEquals("Invalid option: noSuchOption", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> so.getOption("noSuchOption"));
        assertEquals("Invalid option: noSuchOption", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> so.setOptions("charge:x"));
        assertEquals("Failed to set search option 'charge': Unknown value: x", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> so.setOption("valence", "maybe"));
        assertEquals("Failed to set search option 'valence': Unknown value: maybe", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> so.setOptions("t:zz"));
        assertEquals("error: search type: t:zz\nUse -h for help.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> new MolSearchOptions(2).setOption("hitIndexType", "x"));
        assertEquals("Failed to set search option 'hitIndexType': Unknown value: x", e.getMessage());
        assertEquals("d", so.getOption("charge"));
    }

    @Test
    void convertersMapBothWays() {
        SearchTypeOptionConverter st = new SearchTypeOptionConverter();
        assertEquals(4, st.fromString(2, "E"));          // input-only alias of "f"
        assertEquals("f", st.toString(4));
        assertThrows(UnknownValueException.class, () -> st.toString(9));
        VagueBondOptionConverter vb = new VagueBondOptionConverter();
        assertEquals(5, vb.fromString(0, "H"));
        assertEquals("h", vb.toString(5));
        ExactChargeMatchingOptionConverter ec = new ExactChargeMatchingOptionConverter();
        assertEquals(1, ec.fromString(0, "y"));
        assertEquals(0, ec.fromString(1, "n"));
        assertEquals(2, ec.fromString(2, "n"));          // other modes are kept
    }
}
