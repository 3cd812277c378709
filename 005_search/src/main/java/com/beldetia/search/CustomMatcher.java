package com.beldetia.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.beldetia.common.annotations.PublicAPI;

/**
 * The interface of {@link CustomMatcher} objects, which used for matching atoms and bonds of the
 * query- and the target-molecules in partial structure search.
 *
 * @see CustomMatcherFactory
 */
@PublicAPI
public interface CustomMatcher {

    /**
     * Compares the given query- and target-atoms.
     *
     * @param queryAtom  The atom of the query molecule.
     * @param targetAtom The atom of the target molecule.
     * @return {@code true} if the given atoms find to be matched otherwise {@code false}.
     */
    boolean match(MolAtom queryAtom, MolAtom targetAtom);

    /**
     * Compares the given query- and target-bonds.
     *
     * @param queryBond  The bond of the query molecule.
     * @param targetBond The bond of the target molecule.
     * @return {@code true} if the given bonds find to be matched otherwise {@code false}.
     */
    boolean match(MolBond queryBond, MolBond targetBond);
}
