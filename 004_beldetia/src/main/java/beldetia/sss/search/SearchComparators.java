package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * Holds built-in and user-defined molecule comparators and hands out the ones to run for the
 * current query and target. setQuery, setTarget and freeTargets only raise re-initialization flags
 * and drop the cached lists. getUsedMolComparators then passes the options, query and target to
 * the comparators whose flags are raised. It filters the built-in comparators by their own
 * usefulness answers and joins the survivors with all user-defined comparators. Both caches are
 * null whenever they must be rebuilt.
 */
class SearchComparators {

    private final List<MolComparator> molComparators = Lists.newArrayList();

    private final List<MolComparator> userDefinedComparators =
            Lists.newArrayList();

    private Molecule query;

    private ReadOnlySearchData querySearchData;

    private Molecule target;

    private ReadOnlySearchData targetSearchData;

    private MolSearchOptions searchOptions;

    /**
     * The four flags record whether built-in or user-defined comparators still need the current
     * query or target passed to them; initialize does work only where a flag is set.
     */
    private boolean reInitializeQueries = true;

    private boolean reInitializeTargets = true;

    private boolean reInitializeUserDefinedQueries = true;

    private boolean reInitializeUserDefinedTargets = true;

    private List<MolComparator> usefulMolComparators;

    /**
     * Cached joined view of usefulMolComparators and userDefinedComparators; null means rebuild on
     * the next getUsedMolComparators.
     */
    private Iterable<MolComparator> usedMolComparators;

    /**
     * The query and target fields are kept, so the next getUsedMolComparators hands the stored
     * target and its search data to the comparators again.
     */
    public void freeTargets() {
        for (MolComparator molComparator : molComparators) {
            molComparator.setTarget(null);
        }
        for (MolComparator molComparator : userDefinedComparators) {
            molComparator.setTarget(null);
        }
        reInitializeTargets = true;
        reInitializeUserDefinedTargets = true;
        usefulMolComparators = null;
        usedMolComparators = null;
    }

    /**
     * User-defined comparators are returned without filtering, so adding one only drops the joined
     * view. Adding a built-in one also forces the usefulness filter to run again.
     */
    public void addComparator(final MolComparator mc, final boolean userDefined) {
        if (userDefined) {
            userDefinedComparators.add(mc);
        } else {
            molComparators.add(mc);
            usefulMolComparators = null;
        }
        usedMolComparators = null;
    }

    /**
     * The query and target fields survive; only the lists, flags, caches and options reference are
     * reset.
     */
    public void clear() {
        molComparators.clear();
        userDefinedComparators.clear();
        reInitializeQueries = true;
        reInitializeTargets = true;
        reInitializeUserDefinedQueries = true;
        reInitializeUserDefinedTargets = true;
        usefulMolComparators = null;
        usedMolComparators = null;
        searchOptions = null;
    }

    public void setSearchOptions(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    /**
     * Built-in comparators are initialized and filtered first, then user-defined ones are
     * initialized, and only then is the joined view built from the two lists.
     */
    public Iterable<MolComparator> getUsedMolComparators() {
        if (usefulMolComparators == null) {
            calculateUsefulMolComparators();
        }

        initialize(reInitializeUserDefinedQueries, reInitializeUserDefinedTargets, userDefinedComparators);
        reInitializeUserDefinedQueries = false;
        reInitializeUserDefinedTargets = false;

        if (usedMolComparators == null) {
            usedMolComparators = concatIterables(usefulMolComparators, userDefinedComparators);
        }
        return usedMolComparators;
    }

    /**
     * The options are passed on every pass that does work; query data is passed only for
     * doForQueries, and target data only for doForTargets.
     */
    private void initialize(final boolean doForQueries, final boolean doForTargets, Iterable<MolComparator> comparators) {
        if (doForQueries || doForTargets) {
            for (MolComparator molComparator : comparators) {
                molComparator.setSearchOptions(searchOptions);
                if (doForQueries) {
                    molComparator.setQuery(query);
                    molComparator.setQuerySearchData(querySearchData);
                }
                if (doForTargets) {
                    molComparator.setTarget(target);
                    molComparator.setTargetSearchData(targetSearchData);
                }
            }
        }
    }

    private void calculateUsefulMolComparators() {
        initialize(reInitializeQueries, reInitializeTargets, molComparators);
        reInitializeQueries = false;
        reInitializeTargets = false;
        usefulMolComparators = Lists.newArrayList();
        for (MolComparator molComparator : molComparators) {
            if (isUseful(molComparator)) {
                usefulMolComparators.add(molComparator);
            }
        }
    }

    /**
     * Keeps a comparator when isUsefulForQuery returns 0, or when it returns 1 and
     * isUsefulForTarget returns 0; any other answer drops it. Example: query answer 1 and target
     * answer 2 drop it. isUsefulForTarget is asked only when the query answer is 1.
     */
    private boolean isUseful(MolComparator molComparator) {
        final int usefulForQuery = molComparator.isUsefulForQuery();
        if (usefulForQuery == 0) {
            return true;
        }
        if (usefulForQuery == 1) {
            final int usefulForTarget = molComparator.isUsefulForTarget();
            if (usefulForTarget == 0) {
                return true;
            }
        }
        return false;
    }

    public void setQuery(ReadOnlySearchData querySearchData) {
        // Compares by reference. Passing the same search data object again keeps every cache and
        // flag, while a new object for the same molecule still triggers re-initialization.
        if (query != querySearchData.getMolecule() || querySearchData != this.querySearchData) {
            this.query = querySearchData.getMolecule();
            this.querySearchData = querySearchData;
            reInitializeQueries = true;
            reInitializeUserDefinedQueries = true;
            usefulMolComparators = null;
            usedMolComparators = null;
        }
    }

    public void setTarget(ReadOnlySearchData targetSearchData) {
        if (target != targetSearchData.getMolecule() || targetSearchData != this.targetSearchData) {
            this.target = targetSearchData.getMolecule();
            this.targetSearchData = targetSearchData;
            reInitializeTargets = true;
            reInitializeUserDefinedTargets = true;
            usefulMolComparators = null;
            usedMolComparators = null;
        }
    }

    /**
     * When one list is empty, the other list itself is returned, not a copy.
     */
    private Iterable<MolComparator> concatIterables(final List<MolComparator> firstIterable, final List<MolComparator> secondIterable) {
        if (secondIterable.isEmpty()) {
            return firstIterable;
        } else if (firstIterable.isEmpty()) {
            return secondIterable;
        }
        return new Iterable<MolComparator>(){

            @Override
            public Iterator<MolComparator> iterator() {
                final Iterator<MolComparator> firstIterator = firstIterable.iterator();
                final Iterator<MolComparator> secondIterator = secondIterable.iterator();
                return new Iterator<MolComparator>() {

                    // Set only inside hasNext, so once the first list is used up, hasNext must be
                    // called before next, as a for-each loop does; otherwise firstIterator.next
                    // throws NoSuchElementException.
                    private boolean firstFinished = false;

                    @Override
                    public MolComparator next() {
                        if (firstFinished) {
                            return secondIterator.next();
                        }
                        return firstIterator.next();
                    }

                    @Override
                    public boolean hasNext() {
                        if (firstFinished) {
                            return secondIterator.hasNext();
                        }
                        boolean hasNext = firstIterator.hasNext();
                        if (hasNext) {
                            return true;
                        }
                        firstFinished = true;
                        return secondIterator.hasNext();
                    }

                    @Override
                    public void remove() {
                        // Removal through the joined view is not supported.
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
}
