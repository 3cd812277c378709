/*
 * Searches a query by expanding it into enumerated variants and running each variant through its
 * own pipeline element, returning hits one at a time. setQueryMolStack only records the query
 * stack. The enumerator is built lazily on the first findNextHit, which then walks the cached
 * enumerants in order through initNextEnumerant and pulls new ones from the enumerator once the
 * cache is used up. Target stack and pre-matcher are pushed to existing child elements and stored
 * for children created later. Unless the hit mode is MATCHING, hits are mapped back from the
 * enumerant's layer to the query's input layer.
 */
package beldetia.sss.search.pipeline;

import beldetia.enumeration.EnumeratedMol;
import beldetia.enumeration.HydrogenMatchingQueryAtomTransformer;
import beldetia.enumeration.SearchEnumeratorFactory;
import beldetia.sss.SearchTypeUtils;
import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchHitUtils;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.StructureSearch;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.sss.search.molstack.LayerReference;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.tautomer.FragmentAwareTautomerizator;
import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.TransformationException;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.util.rgmol.RgMolChecker;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Pipeline element that enumerates the query and searches each enumerant with its own
 * pipeline element, returning the hits of all enumerants.
 */
public class QueryEnumeratorElement implements BaseMolSearchPipelineElement {
    /**
     * Once the position reaches this value, each new enumerant evicts the oldest cached one
     * instead of advancing the position, so at most 5001 entries are kept and a later reset must
     * rebuild the enumeration from the start.
     */
    private static final int DISCARD_ENUMERANTS_LIMIT = 5000;

    private final SearchSettings settings;

    /**
     * Gives a fresh element for every enumerant after the first; the constructor also takes one
     * element from it up front.
     */
    private final Supplier<BaseMolSearchPipelineElement> pipelineElementSupplier;
    /**
     * Serves the first enumerant (position 0) with the original query stack, and receives reset,
     * target and pre-matcher calls directly even after its cache entry has been evicted.
     */
    private final BaseMolSearchPipelineElement mainBaseMolSearchPipelineElement;

    /**
     * The first enumerant's layer is added to this stack directly, while later enumerants get a
     * new MolStack built from it.
     */
    private MolStack originalQueryMolStack;

    private MolStack myTargetMolStack;

    /**
     * Null means no enumeration exists for the current query; initSearch checks it to initialize
     * lazily, and setQueryMolStack, or reset after an eviction, sets it back to null.
     */
    private Iterator<? extends EnumeratedMol> enumerator;

    /**
     * Cache of per-enumerant elements, where the entry at enumPosition is the one being searched;
     * it survives reset so enumerants can be replayed without enumerating again.
     */
    private List<EnumeratedData> enumeratedMolecules = Collections.emptyList();

    /**
     * -1 before any enumerant has been created.
     */
    private int enumPosition = -1;

    private Molecule myInputQuery;

    private PreMatchMatcher preMatcher;

    /**
     * Top layer of the query stack as given, captured before any hydrogen-matching layer is added;
     * hits are mapped back to this layer.
     */
    private LayerReference myQueryInputLayer;

    /**
     * True once an enumerant has been evicted, which tells reset that replaying from position 0 is
     * impossible.
     */
    private boolean enumerantsAreDiscarded = false;

    /**
     * Binds an enumerant's search element to its query stack and to the layer holding the
     * enumerant, which is the source layer when hits are mapped back.
     */
    private static class EnumeratedData {

        private final BaseMolSearchPipelineElement baseMolSearchPipelineElement;
        private final MolStack queryMolStack;
        private final LayerReference queryOutputLayer;

        public EnumeratedData(
                final BaseMolSearchPipelineElement baseMolSearchPipelineElement,
                final MolStack queryMolStack,
                final LayerReference queryOutputLayer) {

            super();

            this.baseMolSearchPipelineElement = baseMolSearchPipelineElement;
            this.queryMolStack = queryMolStack;
            this.queryOutputLayer = queryOutputLayer;
        }

    }

    public QueryEnumeratorElement(
            final SearchSettings settings,
            final Supplier<BaseMolSearchPipelineElement> pipelineElementSupplier) {
        this.settings = settings;
        this.pipelineElementSupplier = pipelineElementSupplier;
        this.mainBaseMolSearchPipelineElement = pipelineElementSupplier.get();

        assert settings.getSearchOptions().getSearchType() != 5;
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        // The timeout covers the whole call but is checked only after an enumerant is exhausted,
        // so a hit from the current enumerant returns without a check. For example, with a 1000 ms
        // limit, if exhausting enumerants has taken 1200 ms, the loop stops and the timeout is
        // reported.
        final Instant start = Instant.now();

        initSearch();

        do {
            // The current enumerant's element keeps its own progress between calls, so each call
            // continues after the last hit.
            final EnumeratedData enumeratedData = enumeratedMolecules.get(enumPosition);
            final BaseMolSearchPipelineElement baseMolSearchPipelineElement = enumeratedData.baseMolSearchPipelineElement;

            final SearchHit hit = baseMolSearchPipelineElement.findNextHit();
            if (hit != null) {
                return getTransformedSearchHit(hit, enumeratedData);
            }

            // Moves to the next cached enumerant or creates one; false means the enumerator is
            // used up and the search is complete.
            if (!initNextEnumerant()) {
                return null;
            }
        } while (Duration.between(start, Instant.now()).toMillis() <= settings.getSearchOptions().getTimeoutLimitMilliseconds());

        // Reports the timeout with the current enumerant's query and target; the null return is
        // reached only if this call returns normally.
        StructureSearch.logTimeoutAndThrowException(getMatchingQuery(), getMatchingTarget(), settings.getSearchOptions());
        return null;
    }

    private void initSearch() throws SearchException {
        // If initialization fails after the enumerator was already assigned, it is set back to
        // null so the next call retries rather than searching a half-built state.
        if (enumerator == null) { // first time called, inititalizeEnumeration
            try {
                this.inititalizeEnumeration();
            } catch (final UnsupportedQueryException ue) {
                enumerator = null;
                throw ue;
            } catch (final Exception e) {
                enumerator = null;
                // any other initialization error is reported as an unsupported query
                throw new UnsupportedQueryException("Error during query initialization: " + e.getMessage(), e);
            }
        }
    }

    private synchronized boolean initNextEnumerant() throws SearchException {
        // After a reset the position is back at 0 while later enumerants are still cached, so
        // advancing is enough. For example, with 3 cached entries and position 0, the next two
        // calls just move to 1 and 2.
        if (enumPosition < enumeratedMolecules.size() - 1) {
            increaseEnumPosition();
            return true;
        } else {
            EnumeratedMol nextResult;
            try {
                if (!enumerator.hasNext()) {
                    return false;
                }
                // The position advances before the enumerant is built so that position 0 selects
                // the main element below; at the cache limit this evicts the oldest entry instead.
                increaseEnumPosition();

                nextResult = enumerator.next();
            } catch (final IllegalArgumentException illex) {
                throw new UnsupportedQueryException("Error enumerating query molecule", illex);
            }

            final Molecule nextEnumerant = nextResult.getMol();

            final MolStack myQueryMolStack;
            final BaseMolSearchPipelineElement baseMolSearchPipelineElement;

            // Each later enumerant gets its own stack from the input layer and a new element,
            // which must be given the stored pre-matcher and target because it missed the earlier
            // propagation calls.
            if (enumPosition == 0) {
                myQueryMolStack = originalQueryMolStack;
                baseMolSearchPipelineElement = mainBaseMolSearchPipelineElement;
            } else {
                myQueryMolStack = new MolStack(originalQueryMolStack, myQueryInputLayer);
                baseMolSearchPipelineElement = pipelineElementSupplier.get();
                baseMolSearchPipelineElement.setPreMatcher(preMatcher);
                baseMolSearchPipelineElement.setTargetMolStack(myTargetMolStack);
            }

            // The Markush layer is added before the enumerant layer, so the enumerant stays on
            // top; the enumerant layer records how its atom indexes map back to the original.
            cacheMarkushEnumerated(settings, nextEnumerant, myQueryMolStack);
            final LayerReference queryOutputLayer = myQueryMolStack.addLayer(nextEnumerant, null, nextResult.getEnumToOrigRootIndexMap());

            baseMolSearchPipelineElement.setQueryMolStack(myQueryMolStack);

            final EnumeratedData enumeratedData = new EnumeratedData(baseMolSearchPipelineElement, myQueryMolStack, queryOutputLayer);
            enumeratedMolecules.add(enumeratedData);

            return true;
        }
    }

    private void increaseEnumPosition() {
        // At the limit the position stays fixed and the oldest entry is dropped, and the caller
        // then appends. For example, at position 5000 with 5001 entries, removing entry 0 and
        // appending leaves 5001 entries with the newest at index 5000.
        if (enumPosition >= DISCARD_ENUMERANTS_LIMIT) {
            enumeratedMolecules.remove(0);
            enumerantsAreDiscarded = true;
        } else {
            enumPosition++;
        }
    }

    private SearchHit getTransformedSearchHit(final SearchHit hit, final EnumeratedData enumeratedData) {
        // Otherwise query indexes are mapped from the enumerant layer back to the input layer,
        // target indexes go through the identity mapper, and mappings of R-group atoms of the
        // input query are removed.
        if (settings.searchHitMode == SearchSettings.SearchHitMode.MATCHING || hit == null) {
            return hit;
        } else {
            final MolStackMapper queryMapper = enumeratedData.queryMolStack.getMapper(enumeratedData.queryOutputLayer, myQueryInputLayer);
            final MolStackMapper targetMapper = myTargetMolStack.getIdentityMapper();

            final SearchHit transformedHit = SearchHitUtils.transformHit(hit, queryMapper, targetMapper);

            return SearchHitUtils.removeMappingOfAtomsInRGroup(transformedHit, myInputQuery);
        }
    }

    private static void cacheMarkushEnumerated(final SearchSettings settings, final Molecule query, final MolStack molStack)
            throws SearchException {
        // Only enumerants carrying a nonEnumeratedMol property get the extra layer, and the
        // property is replaced with the transformed molecule that the layer holds.
        if (query.getPropertyObject("nonEnumeratedMol") != null) {
            Molecule nonEnum = (Molecule) query.getPropertyObject("nonEnumeratedMol");
            nonEnum = replaceNonMarkush(settings, nonEnum);
            query.setPropertyObject("nonEnumeratedMol", nonEnum);

            molStack.addLayer(MolStack.LayerName.MARKUSH_ENUMERATED, nonEnum);
        }
    }

    @Override
    public synchronized void reset() {
        // Children are reset but kept, so the next search replays the cached enumerants from
        // position 0 through the reuse branch of initNextEnumerant.
        for (final EnumeratedData enumeratedMolecule : enumeratedMolecules) {
            enumeratedMolecule.baseMolSearchPipelineElement.reset();
        }

        mainBaseMolSearchPipelineElement.reset();

        // -1 is left alone because no enumerant exists yet.
        if (enumPosition > 0) {
            enumPosition = 0;
        }

        // After evictions the early enumerants are gone, so the enumeration is rebuilt on the next
        // search.
        if (enumerantsAreDiscarded) {
            enumerator = null;
        }

    }

    @Override
    public void setQueryMolStack(final MolStack queryMolStack) {
        originalQueryMolStack = queryMolStack;
        // The top molecule and layer are captured now, before initialization may push a
        // hydrogen-matching layer.
        this.myInputQuery = queryMolStack.peekMol().asMolecule();
        this.myQueryInputLayer = queryMolStack.peekLayer();

        // Clears all enumeration state so the next findNextHit enumerates the new query; earlier
        // child elements are dropped, while the main element is kept.
        enumerator = null;
        enumPosition = -1;
        enumerantsAreDiscarded = false;

        enumeratedMolecules = Lists.newArrayList();
    }

    @Override
    public void setTargetMolStack(final MolStack targetMolStack) {
        // Existing children and the main element are updated now, and the stored value goes to
        // children created later in initNextEnumerant.
        for (final EnumeratedData enumeratedMolecule : enumeratedMolecules) {
            enumeratedMolecule.baseMolSearchPipelineElement.setTargetMolStack(targetMolStack);
        }

        mainBaseMolSearchPipelineElement.setTargetMolStack(targetMolStack);

        this.myTargetMolStack = targetMolStack;
    }

    private void inititalizeEnumeration() throws SearchException {

        // The hydrogen-matching layer is pushed first, so the molecule read below for enumeration
        // is the transformed one.
        if (settings.isTautomerSearchWithDataSGroup() && settings.isTautomerSubstructureSearch()) {
            transformHMatchingQueryAtoms();
        }

        final Molecule query = originalQueryMolStack.peekMol().asMolecule();
        // The aromatization property is set for enumeration and cleared again once the first
        // enumerant is built.
        setAromatizationData(settings.getSubTransformer(), query);

        final int enumOption = getEnumerationOption(query);

        enumerator = SearchEnumeratorFactory.create(query, enumOption, settings.getSearchOptions()).iterator();

        if (enumPosition >= 0) {
            enumPosition = -1;
        }

        enumeratedMolecules = Lists.newArrayList();
        enumerantsAreDiscarded = false;

        // Creates the entry at position 0 so findNextHit can read the current entry right away.
        initNextEnumerant();

        query.setPropertyObject("AROMATIZATION_METHOD", null);
    }

    private void transformHMatchingQueryAtoms() {
        final EnumeratedMol transformed = HydrogenMatchingQueryAtomTransformer.transform(myInputQuery);
        originalQueryMolStack.addLayer(transformed.getMol().getSimplifiedMolecule(), null, transformed.getEnumToOrigRootIndexMap());
    }

    private static void setAromatizationData(final Transformer transformer, final Molecule queryMol) {
        // An existing value is kept; otherwise the method comes from the transformer if it
        // provides one, and NONE is used for a null or any other transformer.
        if (queryMol.getPropertyObject("AROMATIZATION_METHOD") == null) {
            final AromatizationMethod method;
            if (transformer instanceof AromatizationDataProvider) {
                method = ((AromatizationDataProvider) transformer).getAromatizationMethod();
            } else {
                method = AromatizationMethod.NONE;
            }
            queryMol.setPropertyObject("AROMATIZATION_METHOD", method.getCode());
        }
    }

    private int getEnumerationOption(final Molecule queryMol) {
        final SearchOptions searchOptions = settings.getSearchOptions();
        // For equality searches with tautomer search mode 1 or 3, the vague bond level passed on
        // is 0.
        final int vagueBondLevel = isGenericTautomerNeeded() ? 0 : searchOptions.getVagueBondLevel();

        int result = SearchUtil.getEnumerationOption(
                searchOptions.isExactQueryAtomMatching(), searchOptions.isExactBondMatching(),
                settings.isTautomerEnumerationNeeded(), vagueBondLevel);

        final boolean isUndefMatching = searchOptions.isUndefinedRAtomMatchingGroup() && SearchUtil.hasUndefinedRAtom(queryMol);
        // The 8 bit is added unless undefined R-atom matching applies to this query, the search
        // type is 5, or RgMolChecker reports a complex query.
        if (!isUndefMatching && searchOptions.getSearchType() != 5 && !RgMolChecker.isComplexQuery(queryMol)) {
            result |= 8;
        }

        return result;
    }

    private boolean isGenericTautomerNeeded() {
        final SearchOptions searchOptions = settings.getSearchOptions();
        final boolean tautomerSearch = searchOptions.getTautomerSearch() == 1
                || searchOptions.getTautomerSearch() == 3;

        return SearchTypeUtils.INSTANCE.isEqualitySearch(searchOptions.getSearchType()) && tautomerSearch;
    }

    private static Molecule replaceNonMarkush(final SearchSettings settings, final Molecule molecule) throws SearchException {
        Molecule newMolecule = molecule;
        // The transformer works on a clone rather than on the molecule read from the property, and
        // a TransformationException is rethrown as SearchException.
        if (settings.getSubTransformer() != null) {
            newMolecule = newMolecule.clone();
            try {
                settings.getSubTransformer().transform(newMolecule);
            } catch (final TransformationException e) {
                throw new SearchException(e);
            }
        }

        if (settings.isTautomerUsedForQuery()) {
            newMolecule = addTautomer(settings, newMolecule);
        }

        return newMolecule;
    }

    private static Molecule addTautomer(final SearchSettings settings, Molecule newMolecule) {
        final FragmentAwareTautomerizator gt = new FragmentAwareTautomerizator(newMolecule, 2, settings.getGenericTautomerPathLength(), settings.getSearchOptions()
                    .getTautomerEqualityMode());
        newMolecule = gt.getTautomer();
        return newMolecule;
    }

    @Override
    public Molecule getMatchingQuery() {
        // Delegates to the current enumerant's element; null before the first enumerant exists.
        if (enumPosition >= 0) {
            return enumeratedMolecules.get(enumPosition).baseMolSearchPipelineElement.getMatchingQuery();
        } 
        return null;
    }

    @Override
    public Molecule getMatchingTarget() {
        if (enumPosition >= 0) {
            return enumeratedMolecules.get(enumPosition).baseMolSearchPipelineElement.getMatchingTarget();
        } 
        return null;
    }

    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(final int[] hit) {
        if (enumPosition >= 0) {
            return enumeratedMolecules.get(enumPosition).baseMolSearchPipelineElement.getStereoMatchingDirections(hit);
        }
        
        return null;
    }

    /**
     * Same propagation as setTargetMolStack: existing children and the main element now, stored
     * value for later children.
     */
    @Override
    public synchronized void setPreMatcher(final PreMatchMatcher preMatcher) {
        for (final EnumeratedData enumeratedMolecule : enumeratedMolecules) {
            enumeratedMolecule.baseMolSearchPipelineElement.setPreMatcher(preMatcher);
        }

        mainBaseMolSearchPipelineElement.setPreMatcher(preMatcher);

        this.preMatcher = preMatcher;
    }

    @Override
    public synchronized void stop() {
        for (final EnumeratedData enumeratedMolecule : enumeratedMolecules) {
            enumeratedMolecule.baseMolSearchPipelineElement.stop();
        }
    }
}
