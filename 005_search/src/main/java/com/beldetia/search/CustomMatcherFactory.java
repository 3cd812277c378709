package com.beldetia.search;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.sss.CustomPartialMappingMatcher;

/**
 * The interface of {@link CustomMatcherFactory} objects, which used for creating new {@link CustomMatcher}
 * instances.
 *
 * @see CustomMatcher
 * @see MatchingOptions#getCustomMatching()
 */
@PublicAPI
public interface CustomMatcherFactory {

    /**
     * Creates a new {@link CustomMatcher} instance for a concrete query- and target-molecule.
     *
     * @param queryMol  The query molecule.
     * @param targetMol The target molecule.
     * @return The new {@link CustomMatcher} instance, which matches atoms and bonds of the given concrete
     * query- and target-molecules.
     */
    CustomMatcher create(Molecule queryMol, Molecule targetMol);

    /**
     * Creates a new {@link CustomPartialMappingMatcher} instance that can check intermediate mappings
     * during an SSS match attempt.
     *
     * @return The new {@link CustomPartialMappingMatcher} instance or {@code null} if not applicable.
     */
    default CustomPartialMappingMatcher createPartialMappingMatcher() {
        // A null result means no partial-mapping check is supplied. Factories that do not override
        // this method therefore add no checks on intermediate mappings.
        return null;
    }
}
