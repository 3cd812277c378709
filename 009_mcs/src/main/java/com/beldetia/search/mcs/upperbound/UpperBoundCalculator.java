package com.beldetia.search.mcs.upperbound;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.mcs.McsSearchOptions;

/**
 * Upper bound calculator interface of MCS search.
 *
 */
@PublicAPI
public interface UpperBoundCalculator {

    /**
     * Returns the calculated upper bound value for the given MCS search settings.
     *
     * @param query The query molecule of the MCS search.
     * @param target The target molecule of the MCS search.
     * @param searchOpts The settings of the MCS search.
     *
     * @return Returns the calculated upper bound value.
     */
    int calculate(Molecule query, Molecule target, McsSearchOptions searchOpts);

}
