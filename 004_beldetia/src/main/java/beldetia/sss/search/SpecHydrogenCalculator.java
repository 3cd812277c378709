package beldetia.sss.search;

import beldetia.sss.SearchTypeUtils;
import beldetia.sss.search.matcher.BondMatcherFactory;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Decides whether a molecule has explicit hydrogens that must stay atoms in the search: hydrogens
 * with isotope, charge or radical that the options compare, hydrogens not bound to exactly one
 * heavy atom, and hydrogens a matcher asks for. Target hydrogens count only in equality searches,
 * where the target's own hydrogens take part in the decision.
 */
class SpecHydrogenCalculator {

    private final MolStack queryStack;
    private final MolStack targetStack;
    private final MatcherList matchers;
    private final MolSearchOptions options;

    SpecHydrogenCalculator(MolStack queryStack, MolStack targetStack, boolean isHitArrayNeeded,
                           List<BondMatcherFactory> bondMatcherFactories, MatcherList matchers, MolSearchOptions options) {
        this.queryStack = queryStack;
        this.targetStack = targetStack;
        this.matchers = matchers;
        this.options = options;
    }

    boolean hasSpecialHydrogen(boolean isQuery, Molecule mol) {
        if (mol == null) {
            return false;
        }
        boolean byOptions = isQuery || SearchTypeUtils.INSTANCE.isEqualitySearch(options.getSearchType());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() != MolAtom.HYDROGEN) {
                continue;
            }
            if (byOptions && StructureSearchUtils.isSpecialHToHandle(atom, options)) {
                return true;
            }
            if (matchers != null) {
                for (MoleculeMatcher m : matchers) {
                    if (isQuery ? m.isSpecialQueryH(i, queryStack) : m.isSpecialTargetH(i, targetStack)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
