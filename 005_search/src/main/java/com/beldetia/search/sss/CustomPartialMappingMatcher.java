package com.beldetia.search.sss;

import beldetia.struc.Molecule;

/**
 * Checks a partial atom mapping between a query and a target molecule.
 */
public interface CustomPartialMappingMatcher {

    /**
     * @param mapped Number of matched atoms.
     * @param queryMapped Number of mapped query atoms.
     */
    boolean checkMapping(
            Molecule queryMol,
            Molecule targetMol,
            int[] partialMapping,
            int mapped,
            int queryMapped
    );

}
