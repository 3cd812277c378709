package beldetia.sss.search.rg;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * Searches an R-group (or its root) in a target, one hit at a time.
 */
public interface RgSearcher {

    SearchHit findNext() throws SearchException;

    void setTarget(Molecule target, int[] excludedTargetAtoms);
}
