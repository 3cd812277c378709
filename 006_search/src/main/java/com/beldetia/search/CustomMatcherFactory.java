package com.beldetia.search;

import beldetia.struc.Molecule;

import com.google.common.annotations.Beta;

/**
 * <p>
 * {@link CustomMatcherFactory} provides the possibility of specifying an extra matching option for a substructure search.
 * </p>
 * <p>
 * More information about the {@link CustomMatcher} could be read at the interface documentation.
 * </p>
 */
@Beta
public interface CustomMatcherFactory {
    /**
     * Creates the {@link CustomMatcher} for a query and target {@link Molecule} pair. Neither can be {@code null}.
     */
    CustomMatcher create(Molecule queryMol, Molecule targetMol);
}
