package com.beldetia.search.mcs.upperbound;

import beldetia.struc.Molecule;

import com.beldetia.search.mcs.McsSearchOptions;

/**
 * An upper bound calculator for the size of the maximum common substructure
 * (MCS). For performance reasons it can happen that the calculated upper bound
 * is greater than the actual one.
 */
public interface UpperBoundCalculator {
	/**
	 * Returns an upper bound for the size of the maximum common substructure of
	 * the query and target molecule. 
	 * @param query query molecule
	 * @param target target molecule
	 * @param searchOpts the search options
	 * @return an upper bound for the size of the maximum common substructure of
	 *         the query and target molecule
	 */
	int calculate(Molecule query, Molecule target, McsSearchOptions searchOpts);
}
