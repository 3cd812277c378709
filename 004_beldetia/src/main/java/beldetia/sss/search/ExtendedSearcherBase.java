package beldetia.sss.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.options.semantics.FormatDependentSearchSemanticsFactory;
import beldetia.sss.search.options.semantics.SearchSemanticsFactory;
import beldetia.sss.search.timeout.TimeLimit;
import beldetia.sss.search.timeout.TimeLimits;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.Hashtable;

/**
 * Shared state for searchers: algorithm options, time limit and semantics factory.
 */
public abstract class ExtendedSearcherBase implements SearcherBase, StereoConstants, SearchConstants {

    /**
     * getSearchOptions always returns this same instance. setSearchOptions passes it to
     * options.clonecopy and never replaces it.
     */
    protected final MolSearchOptions searchOptionsAlgOnly = new MolSearchOptions(2);
    /**
     * Without setTimeLimit the search runs under TimeLimits.eternity.
     */
    protected TimeLimit timeLimit = TimeLimits.eternity();
    private SearchSemanticsFactory semanticsFactory;

    /**
     * Stops this Searcher.
     *
     * @deprecated use {@link #setTimeLimit(TimeLimit)} instead.
     */
    @Override
    @Deprecated
    public abstract void stop();

    /**
     * Descendant has the freedom to modify the query in order to produce a more nicely printable query in case of an exception.
     * At least this base should not return null under any circumstances.
     *
     * @return the query that will be displayed to the end-user in case of a {@link SearchException}.
     */
    Molecule getQueryToPrint() {
        return getQuery();
    }


    /**
     * Target getter that returns the printable version of the target. Printable means that there is no query in it.
     *
     * @return The target for the end-user. Should be the target we are searching in. It must not be null in any circumstances.
     */
    Molecule getTargetToPrint() {
        Molecule m = getTarget();
        // A Supergraph target is printed as its converted Markush, so the printed target contains
        // no query features.
        if (m instanceof Supergraph) {
            m = ((Supergraph) m).getConvertedMarkush();
        }
        return m;
    }

    /**
     * @deprecated It returns an empty table.
     */
    @Deprecated
    public Hashtable<String, Boolean> getStereoMatchingDirections(final int[] hit) {
        return new Hashtable<>();
    }

    @Override
    public void setTimeLimit(TimeLimit timeLimit) {
        this.timeLimit = timeLimit;
    }

    @Override
    public void setSearchOptions(MolSearchOptions options) throws SearchException {
        options.clonecopy(searchOptionsAlgOnly);
    }

    @Override
    public final MolSearchOptions getSearchOptions() {
        return searchOptionsAlgOnly;
    }

    @Override
    public boolean isMatching() throws SearchException {
        // Runs a full first-hit search, so it costs as much as findFirstHit.
        return findFirstHit() != null;
    }

    @Override
    public void setSearchSemanticsFactory(SearchSemanticsFactory searchSemanticsFactory) {
        this.semanticsFactory = searchSemanticsFactory;
    }

    public SearchSemanticsFactory getSemanticsFactory() {
        // A FormatDependentSearchSemanticsFactory is created on first use when none was set. No
        // synchronisation guards this.
        if (semanticsFactory == null) {
            semanticsFactory = new FormatDependentSearchSemanticsFactory();
        }
        return semanticsFactory;
    }
}
