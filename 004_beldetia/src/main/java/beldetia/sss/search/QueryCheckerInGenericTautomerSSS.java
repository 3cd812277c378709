/*
 * Decides once per query whether it uses features that generic tautomer search does not handle: a
 * bond query string, an atom query string, or a "u" or "X" atom query property that is set. The
 * answer is cached in a Boolean that stays null until the first call. Separately, a flag records
 * whether any call came from the target side. That flag stays set until setNotUsedForTarget clears
 * it.
 */
package beldetia.sss.search;

import beldetia.struc.MolAtom;

import com.beldetia.search.model.ChemicalStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * This class checks whether a query is supported in Generic Tautomer (GT) search.
 */
class QueryCheckerInGenericTautomerSSS {
    private final ChemicalStructure query;
    private Boolean isUnsupported;
    /**
     * Keeps if isUnsupported() has been called for the query at invoking time for the target
     */
    private boolean usedForTarget;

    /**
     * getQPropAsInt returning -1 is read as the property being unset.
     */
    private static final List<String> UNSUPPORTED_MOLATOM_PROPERTY_NAMES_WITH_GENERIC_TAUTOMER = new ArrayList<>(Arrays.asList("u", "X"));
    private static final List<Predicate<MolAtom>> UNSUPPORTED_MOLATOM_FEATURES_WITH_GENERIC_TAUTOMER = new ArrayList<>(Arrays.asList(
            a -> a.getQueryString() != null,
            a -> UNSUPPORTED_MOLATOM_PROPERTY_NAMES_WITH_GENERIC_TAUTOMER.stream().anyMatch(p -> a.getQPropAsInt(p) != -1)
    ));

    public QueryCheckerInGenericTautomerSSS(ChemicalStructure query) {
        this.query = query;
        this.usedForTarget = false;
    }

    public boolean isUnsupported(boolean askedByTarget) {
        if (this.isUnsupported == null) {
            // The bond check runs first. Atoms are scanned only if no bond is flagged.
            this.isUnsupported = areThereAnyUnsupportedBondForGenericTautomerSSS() || areThereAnyUnsupportedAtomForGenericTautomerSSS();
        }
        // Once set, the flag stays true even for later calls with false.
        this.usedForTarget = this.usedForTarget || askedByTarget;
        return this.isUnsupported;
    }

    private boolean areThereAnyUnsupportedBondForGenericTautomerSSS() {
        return query.asMolecule().bonds().stream()
                .anyMatch(b -> b.getQuerystr() != null);
    }

    private boolean areThereAnyUnsupportedAtomForGenericTautomerSSS() {
        return query.asMolecule().atoms().stream()
                .anyMatch(a -> UNSUPPORTED_MOLATOM_FEATURES_WITH_GENERIC_TAUTOMER.stream()
                        .anyMatch(p -> p.test(a)));
    }

    public boolean isUsedForTarget() {
        return usedForTarget;
    }

    public void setNotUsedForTarget() {
        this.usedForTarget = false;
    }
}
