package com.beldetia.search.transformation;

import com.beldetia.search.transformation.util.IntMapper;

/**
 * <p>An {@code AtomIndexMapper} represents the map between the indices of the source and target molecules.</p>
 * <p>In this context, the term {@code old atom indices} refer to the indices of the source molecule, while
 * {@code new atom indices} refer to the indices of the target molecule.</p>
 */
public interface AtomIndexMapper {
	/**
	 * Returns an {@code IntMapper} mapping the old atom indices to new atom indices. Indices for which no new values
	 * are present will be mapped to {@code -1}. In the opposite case, i.e. the target molecule is bigger than
	 * the source molecule then the new values will be mapped to {@code -1} for which no old values are present.
	 *
	 * @return an {@code IntMapper} mapping the old atom indices to new atom indices
	 */
	IntMapper getOldToNew();

	/**
	 * Returns an {@code IntMapper} mapping the new atom indices to old atom indices. Indices for which no old values
	 * are present will be mapped to {@code -1}. In the opposite case, i.e. the source molecule is bigger than the
	 * new molecule then the old values will be mapped to {@code -1} for which no new values are present.
	 *
	 * @return an {@code IntMapper} mapping the new atom indices to old atom indices
	 */
	IntMapper getNewToOld();
}
