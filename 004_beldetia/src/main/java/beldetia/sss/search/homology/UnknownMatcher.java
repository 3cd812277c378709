package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * Homology group of unknown structure: it may stand for any group of atoms.
 */
class UnknownMatcher extends HomologyMatcher {

    UnknownMatcher(int hgIdx, HomologySGSearch searchObj, boolean isQuery) {
        super(hgIdx, searchObj, isQuery);
        homologyType = HomologyGroup.UNKNOWN.ordinal();
        ligandOnOptional = true;
        multiOptional = true;
    }
}
