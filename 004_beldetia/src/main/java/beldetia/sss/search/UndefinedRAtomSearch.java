/*
 * Runs a substructure search for a query containing undefined R atoms. It searches with an inner
 * BaseMolSearch on a modified query and expands each raw hit into group hits, which are buffered
 * in a HeavyMatchFirstSorter. findNextHit drains that buffer before pulling the next raw hit, and
 * when the inner search is exhausted it asks the buffer to sum up held hits. Setting the query,
 * the target or options resets findFirstState, so the next call rebuilds the modified query and
 * restarts.
 */
package beldetia.sss.search;

import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.ratom.HeavyMatchFirstSorter;
import beldetia.sss.search.ratom.QueryModifier;
import beldetia.struc.Molecule;
import beldetia.util.EmptyArrays;

/**
 * Handles the cases where the query molecule contains at least one undefined
 * R atom.
 * 
 */

public class UndefinedRAtomSearch extends ExtendedSearcherBase {
    /**
     * Rebuilt on every setSearchOptions call from the previous instance, so query and target state
     * carry over.
     */
    private BaseMolSearch molSearch;

    private QueryModifier queryModifier = new QueryModifier();

    private HeavyMatchFirstSorter groupHitStore = new HeavyMatchFirstSorter();

    /**
     * When true, the next findNextHit rebuilds the modified query and restarts the inner search
     * from its first hit.
     */
    private boolean findFirstState = true;

    private Molecule query = null;

    // Excluded atom indices of the query.
    private int[] exclude = null;

    private PreMatchMatcher matcher;

    public UndefinedRAtomSearch() throws SearchException {
        super();

        molSearch = new BaseMolSearch();

        setOrdering();

        this.setSearchOptions(new MolSearchOptions(2));
    }

    public void setKeepGroupOrder(boolean keepGroupOrder) {
        queryModifier.setKeepGroupOrder(keepGroupOrder);
    }

    private void setOrdering() {
        // Ordering is enabled only when hit ordering is 1 and the undefined R atom option is not
        // 2.
        groupHitStore.setOrdering(searchOptionsAlgOnly.getHitOrdering() == 1
                && searchOptionsAlgOnly.getUndefinedRAtom() != 2);
    }

    @Override
    public Molecule getTarget() {
        return molSearch.getTarget();
    }

    @Override
    public Molecule getQuery() {
        return queryModifier.getOrigQuery();
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        findFirstState = true;

        return findNextHit();
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        if (findFirstState) {
            // The modified query and the modified exclusion list go to the inner search together.
            // Clearing the buffer drops group hits left over from a previous run.
            molSearch.setQuery(queryModifier.modify(query, exclude), queryModifier.modify(exclude));

            groupHitStore.clear();
        } else if (groupHitStore.peek() != null) {
            return new SearchHit(groupHitStore.poll());
        }

        assert groupHitStore.peek() == null;

        SearchHit searchHit = findFirstState ? molSearch.findFirstHit() : molSearch.findNextHit();
        // Cleared only after the inner first-hit call, so later calls continue with findNextHit.
        findFirstState = false;

        // A raw hit may expand to no group hits; such hits are skipped and the loop pulls the next
        // raw hit.
        while (searchHit != null) {
            queryModifier.extendHitToGroups(groupHitStore, searchHit);

            if (groupHitStore.peek() != null) {
                return new SearchHit(groupHitStore.poll());
            }

            assert groupHitStore.peek() == null;

            searchHit = molSearch.findNextHit();
        }

        assert groupHitStore.peek() == null;

        // Once the inner search is exhausted, this may put held hits into the buffer; if it stays
        // empty, null ends the search.
        groupHitStore.sumUpHitCollection();
        
        return groupHitStore.peek() != null ? new SearchHit(groupHitStore.poll()) : null;
    }

    @Override
    public void stop() {
        // Do not do anything
    }

    @Override
    public void setSearchOptions(final MolSearchOptions searchOptions) throws SearchException {

        super.setSearchOptions(searchOptions);

        setOrdering();

        final MolSearchOptions modifiedOptions = new MolSearchOptions(2);
        searchOptionsAlgOnly.clonecopyOptions(modifiedOptions);
        // The inner search always runs order sensitive, on a copy of the options.
        modifiedOptions.setOrderSensitiveSearch(true);

        molSearch = new BaseMolSearch(molSearch, modifiedOptions);

        // A prematch added earlier must be re-applied, because molSearch was just replaced.
        if (matcher != null) {
            molSearch.addMatch(matcher.getQueryAtoms(), matcher.getTargetAtoms(),
                matcher.getMatchLength());
        }

        // The flag is true only when the search type is 4.
        queryModifier.setSearchOptions(modifiedOptions, 4 == searchOptionsAlgOnly.getSearchType());

        findFirstState = true;
    }

    @Override
    public void addMatcher(MoleculeMatcher matcher) {
        // Any matcher other than a PreMatchMatcher fails with a ClassCastException.
        this.matcher = (PreMatchMatcher)matcher;
    }

    @Override
    public void setQueryMolStack(MolStack queryMolStack) {
        query = queryMolStack.peekMol().asMolecule();

        exclude = (int[]) queryMolStack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        // A missing exclusion list becomes an empty array, so modify and setQuery always receive a
        // non-null list.
        if (null == exclude) {
            exclude = EmptyArrays.INT;
        }

        groupHitStore.setQuery(query, exclude);

        findFirstState = true;
    }

    @Override
    public void setTargetMolStack(MolStack targetMolStack) {
        final Molecule mol = targetMolStack.peekMol().asMolecule();
        final int[] exclude = (int[]) targetMolStack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);

        // Multicenter targets are rejected before any searcher state is changed.
        if (ExpansionUtilHelper.containsMulticenter(mol)) {
            throw new IllegalArgumentException(
                "Query with undefined R-atom and target with multicenter is not allowed.");
        }

        molSearch.setTarget(mol, exclude);

        queryModifier.setTarget(mol, exclude);

        groupHitStore.setTarget(mol);

        findFirstState = true;
    }
}
