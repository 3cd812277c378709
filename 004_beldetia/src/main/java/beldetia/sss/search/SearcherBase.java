package beldetia.sss.search;

import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.semantics.SearchSemanticsFactory;
import beldetia.sss.search.timeout.TimeLimit;
import beldetia.struc.Molecule;

/**
 * A searcher working on query and target molecule stacks.
 */
public interface SearcherBase {

    void setQueryMolStack(MolStack queryStack) throws SearchException;

    void setTargetMolStack(MolStack targetStack);

    Molecule getQuery();

    Molecule getTarget();

    SearchHit findFirstHit() throws SearchException;

    SearchHit findNextHit() throws SearchException;

    boolean isMatching() throws SearchException;

    void addMatcher(MoleculeMatcher matcher);

    void setSearchOptions(MolSearchOptions options) throws SearchException;

    MolSearchOptions getSearchOptions();

    void setTimeLimit(TimeLimit timeLimit);

    void setSearchSemanticsFactory(SearchSemanticsFactory searchSemanticsFactory);

    /** @deprecated use {@link #setTimeLimit(TimeLimit)} instead. */
    @Deprecated
    void stop();
}
