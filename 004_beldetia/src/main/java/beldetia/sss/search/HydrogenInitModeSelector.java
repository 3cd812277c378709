/*
 * Chooses how hydrogens are initialised on the query and on the target before a search, based on
 * the implicit-H matching value in the search options. Values 2 and 3 map directly to fixed modes.
 * Values 0 and 1 start both sides at special-hydrogens-only and then widen them through
 * HydrogenInitMode.getBroader when a SpecHydrogenCalculator finds special hydrogens on the query
 * or target, or when the caller asks for all hydrogens. The result is returned as a
 * HydrogenInitModes pair.
 */
package beldetia.sss.search;

import beldetia.sss.SearchTypeUtils;
import beldetia.sss.search.matcher.BondMatcherFactory;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

import java.util.List;

public class HydrogenInitModeSelector {

    private MolSearchOptions searchOptions;
    private MolStack queryMolStack;
    private MolStack target_molStack;
    private boolean isHitArrayNeeded;
    private List<BondMatcherFactory> bondMatcherFactories;
    private MatcherList moleculeMatchers;
    private Molecule target;
    private Molecule query;

    /**
     * Stores its arguments without checking them. The two stacks, the flag, the factories, the
     * matchers and the options are passed on to the calculator, while target and queryMolecule are
     * the molecules it scans.
     */
    public HydrogenInitModeSelector(MolSearchOptions searchOptionsAlgOnly,
            MolStack query_molStack, MolStack target_molStack,
            boolean isHitArrayNeededAlgOnly,
            List<BondMatcherFactory> bondMatcherFactoriesAlgOnly,
            MatcherList moleculeMatchersAlgOnly, Molecule target, Molecule queryMolecule) {
        this.searchOptions = searchOptionsAlgOnly;
        this.queryMolStack = query_molStack;
        this.target_molStack = target_molStack;
        this.isHitArrayNeeded = isHitArrayNeededAlgOnly;
        this.bondMatcherFactories = bondMatcherFactoriesAlgOnly;
        this.moleculeMatchers = moleculeMatchersAlgOnly;
        this.target = target;
        this.query = queryMolecule;
    }

    /**
     * The implicit-H value must be 0 to 3, and any other value, such as 4, throws AssertionError.
     * isAllHydrogensNeeded only has an effect in the 0/1 branch.
     */
    protected HydrogenInitModes selectInitMode(boolean isAllHydrogensNeeded) {
        HydrogenInitMode targetImplH;
        HydrogenInitMode queryImplH;
        int impHMatch = this.searchOptions.getImplicitHMatching();
        switch (impHMatch) {
            case 2: {
                targetImplH = HydrogenInitMode.INITMODE_EXPLICIT;
                queryImplH = HydrogenInitMode.INITMODE_EXPLICIT;
                break;
            }
            case 0:
            case 1: {
                targetImplH = HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY;
                queryImplH = HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY;
                // The calculator is created only in this branch, so values 2 and 3 never scan
                // either molecule for special hydrogens.
                SpecHydrogenCalculator calculator = new SpecHydrogenCalculator(queryMolStack, target_molStack, isHitArrayNeeded,
                        bondMatcherFactories, moleculeMatchers, searchOptions);

                // A special hydrogen on the query moves the target toward INITMODE_ALL. The query
                // moves toward INITMODE_ALL only for search type 5, and toward INITMODE_EXPLICIT
                // otherwise.
                if (calculator.hasSpecialHydrogen(true, query)) {
                    targetImplH = HydrogenInitMode.getBroader(targetImplH, HydrogenInitMode.INITMODE_ALL);
                    queryImplH = HydrogenInitMode.getBroader(queryImplH,
                            searchOptions.getSearchType() == 5
                            ? HydrogenInitMode.INITMODE_ALL
                            : HydrogenInitMode.INITMODE_EXPLICIT);
                }
                // The target scan is skipped when the target mode is already INITMODE_ALL. On a
                // target hit, the query moves toward INITMODE_ALL only for equality searches as
                // judged by SearchTypeUtils.
                if (targetImplH != HydrogenInitMode.INITMODE_ALL
                        && calculator.hasSpecialHydrogen(false, target)) {
                    targetImplH = HydrogenInitMode.getBroader(targetImplH, HydrogenInitMode.INITMODE_ALL);
                    queryImplH = HydrogenInitMode.getBroader(queryImplH,
                            SearchTypeUtils.INSTANCE.isEqualitySearch(this.searchOptions.getSearchType()) ?
                                    HydrogenInitMode.INITMODE_ALL : HydrogenInitMode.INITMODE_EXPLICIT
                                    );
                }
                if (isAllHydrogensNeeded) {
                    targetImplH = HydrogenInitMode.getBroader(targetImplH, HydrogenInitMode.INITMODE_ALL);
                    // The query is lifted to INITMODE_EXPLICIT only while it is still
                    // special-only, so a query already at EXPLICIT or ALL keeps its mode.
                    if (queryImplH == HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY) {
                        queryImplH = HydrogenInitMode.getBroader(queryImplH, HydrogenInitMode.INITMODE_EXPLICIT);
                    }
                }
                // the target mode must be at least as broad as the query mode
                if (!targetImplH.isBroader(queryImplH)) {
                    targetImplH = queryImplH;
                }
                break;
            }
            case 3: {
                targetImplH = HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY;
                queryImplH = HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY;
                break;
            }
            default: {
                throw new AssertionError("Unknown implicit h matching mode: "
                        + impHMatch);
            }
        }
        // The constructor takes the query mode first and the target mode second, which is the
        // reverse of the order of the local declarations above.
        return new HydrogenInitModes(queryImplH, targetImplH);
    }
}
