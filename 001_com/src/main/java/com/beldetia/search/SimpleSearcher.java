/*
 * Contract for a searcher given a query and target molecule, optionally with atom mappings, that
 * accepts fixed atom matches and returns hits one at a time.
 */
package com.beldetia.search;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

public interface SimpleSearcher {

    void setQuery(Molecule query);

    void setQuery(Molecule query, int[] atomMapping);

    void setTarget(Molecule target);

    void setTarget(Molecule target, int[] atomMapping);

    void addMatch(int qatom, int targetAtom);

    SearchHit findNextHit() throws SearchException;
}
