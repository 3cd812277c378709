package beldetia.sss.search.pipeline;

import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

import java.util.Hashtable;

/**
 * One stage of the search pipeline of {@link beldetia.sss.search.BaseMolSearch}; stages wrap
 * each other and the innermost one does the search.
 */
public interface BaseMolSearchPipelineElement {

    Molecule getMatchingQuery();

    Molecule getMatchingTarget();

    void setQueryMolStack(MolStack queryMolStack);

    void setTargetMolStack(MolStack targetMolStack);

    SearchHit findNextHit() throws SearchException;

    /** @deprecated stereo directions are no longer computed */
    @Deprecated
    Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit);

    void reset();

    /** @deprecated pass matchers through the options */
    @Deprecated
    void setPreMatcher(PreMatchMatcher preMatcher);

    void stop();
}
