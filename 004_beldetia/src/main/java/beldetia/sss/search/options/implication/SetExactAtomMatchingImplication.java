package beldetia.sss.search.options.implication;

import beldetia.sss.search.SearchOptions;

/**
 * Sets the implications for exact atom matching.
 * <ul>
 *   <li>if exactQueryAtomMatching is true
 *     <ul>
 *       <li>setRadicalMatching(1)</li>
 *       <li>setIsotopeMatching(1)</li>
 *       <li>setChargeMatching(1)</li>
 *     </ul>
 *   </li>
 *
 *   <li>else
 *     <ul>
 *       <li>if radicalMatching is 1
 *         <ul>
 *           <li>setRadicalMatching(0)</li>
 *         </ul>
 *       </li>
 *       <li>if isotopeMatching is 1
 *         <ul>
 *           <li>setIsotopeMatching(0)</li>
 *         </ul>
 *       </li>
 *       <li>if chargeMatching is 1
 *         <ul>
 *           <li>setChargeMatching(0)</li>
 *         </ul>
 *       </li>
 *     </ul>
 *   </li>
 * </ul>
 *
 */
public class SetExactAtomMatchingImplication implements OptionImplication<SearchOptions> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(final SearchOptions options) {
        // Exact atom matching forces radical, isotope and charge matching to 1.
        if (options.isExactQueryAtomMatching()) {
            options.setRadicalMatching(1);
            options.setIsotopeMatching(1);
            options.setChargeMatching(1);
        } else {
            // When exact matching is off, only values equal to 1 are reset to 0; any other value
            // is kept as it is.
            if (options.getRadicalMatching() == 1) {
                options.setRadicalMatching(0);
            }
            if (options.getIsotopeMatching() == 1) {
                options.setIsotopeMatching(0);
            }
            if (options.getChargeMatching() == 1) {
                options.setChargeMatching(0);
            }
        }
    }
}
