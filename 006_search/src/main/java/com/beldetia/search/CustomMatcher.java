package com.beldetia.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.google.common.annotations.Beta;

/**
 * <p>
 * In case we would like to apply it we need to create a new {@link CustomMatcher} from the {@link CustomMatcherFactory}. This is an interface containing two
 * checking. We provide one to decide atom matching and one for bond matching.
 * </p>
 * <p>
 * Detailed information about the new match can be found in the {@link #match(MolAtom, MolAtom)} and
 * {@link #match(beldetia.struc.MolBond, beldetia.struc.MolBond)} methods’ parameter documentation.
 * </p>
 */
@Beta
public interface CustomMatcher {

    /**
     * <p>
     * Do a custom match on the provided query and target atoms.
     * </p>
     * <p>
     * If neither of the following methods return with false, then the two atoms are considered as a possible match.
     * </p>
     * <p>
     * Plus note that if any of the methods returns false, then no further attempt to match {@code queryAtom} will be made.
     * </p>
     *
     * @param queryAtom the query atom to check
     * @param targetAtom the target atom to check
     * @return returns true if the two atoms are considered as a possible match, false otherwise
     */
    boolean match(MolAtom queryAtom, MolAtom targetAtom);

    /**
     * <p>
     * Do a custom match on the provided query and target bonds.
     * </p>
     * <p>
     * If neither of the following methods return with false, then the two bonds are considered as a possible match.
     * The {@code queryBond, targetBond} bond pair means matching the two bonds with the same direction, while the
     * {@code queryBond, targetBond.cloned().reverse()} bond pair means the opposite direction.
     * </p>
     * <p>
     * Plus note that if any of the methods returns false, then no further attempt to match {@code queryBond} will be made.
     * </p>
     *
     * @param queryBond the query bond to check
     * @param targetBond the target bond to check
     * @return returns true if the two bonds are considered as a possible match, false otherwise
     */
    boolean match(MolBond queryBond, MolBond targetBond);
}
