/*
 * Runs a substructure search between a query and a target molecule, each held in a MolStack whose
 * BASEMOLSEARCH_INPUT layer keeps the input structure and its exclusion list. Setters only replace
 * stacks, set change flags or eject the cached pipeline. ensureCore builds the pipeline lazily on
 * the next search call and reconnects changed stacks to it. Hit lookups go through
 * findNextCoreHit, which hands the core call and the input structures to SearchUtil for exception
 * wrapping. Both query and target must be set before any search, and getMatchingQuery,
 * getMatchingTarget and getStereoMatchingDirections need a core built by an earlier search.
 */
package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.matcher.StructureMatcher;
import beldetia.sss.search.matcher.StructureCarrier;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.HitFilterElement;
import beldetia.sss.search.pipeline.HomologyConverterElement;
import beldetia.sss.search.pipeline.QueryEnumeratorElement;
import beldetia.sss.search.pipeline.QueryTargetSwapper;
import beldetia.sss.search.pipeline.QueryValidatorElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.sss.search.pipeline.SgroupExpander;
import beldetia.sss.search.pipeline.TimeoutHandler;
import beldetia.sss.search.pipeline.TrivialSearchCaseFilter;
import beldetia.sss.search.timeout.CountDownTimer;
import beldetia.sss.search.timeout.TimeLimits;
import beldetia.struc.Molecule;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.ChemicalStructureUtil;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.transformation.Transformer;
import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This class performs the substructure search for any kind of molecule, in the general case.
 * BaseMolSearchCore is the pipeline element that ultimately executes the search.
 */
public class BaseMolSearch implements Licensable, StructureMatcher, SimpleSearcher {

    /**
     * Outermost pipeline element. It is null until ensureCore builds it, and ejectCore sets it
     * back to null whenever settings change, so the next search rebuilds it.
     */
    private BaseMolSearchPipelineElement core;

    private MolStack queryMolStack;
    /**
     * Set by setQuery and cleared at the end of ensureCore; while true, ensureCore clones the
     * query stack and passes the new stack to an existing core.
     */
    private boolean queryChanged;
    private MolStack targetMolStack;
    /**
     * Set by setTarget and cleared by ensureCore; the target stack is passed to an existing core
     * as is, without cloning.
     */
    private boolean targetChanged;

    /**
     * The search settings controlling the search, including user options
     */
    SearchSettings settings;

    /**
     * Creates a new instance with the specified transformer to handle tautomer options.
     */
    public BaseMolSearch(final Transformer transformer, final MolSearchOptions searchOptions) {
        this(new SearchSettings(transformer, searchOptions));
    }

    public BaseMolSearch(final MolSearchOptions searchOptions) {
        this(new SearchSettings(searchOptions));
    }

    /**
     * The stacks are rebuilt from the original's input layer and exclusion list, so derived layers
     * are not shared. The change flags stay false and core stays null, so the first search builds
     * a new pipeline without cloning the copied query.
     */
    public BaseMolSearch(final BaseMolSearch originalSearch, final MolSearchOptions searchOptions) {
        this.settings = new SearchSettings(originalSearch.settings);
        this.settings.setSearchOptions(searchOptions);
        this.queryMolStack = createMolStack(originalSearch.queryMolStack);
        this.targetMolStack = createMolStack(originalSearch.targetMolStack);
    }
    
    /**
     * Creates a new instance with default settings.
     */
    public BaseMolSearch() {
        this.settings = new SearchSettings();
    }

    /**
     * Creates an instance with the given settings.
     *
     * @param settings The settings, includes search options and a preMatcher.
     */
    public BaseMolSearch(final SearchSettings settings) {
        this.settings = settings;
    }

    public void setQuery(final Molecule query) {
        setQuery(query, null);
    }

    public void setTarget(final Molecule target) {
        setTarget(target, null);
    }

	/**
     * Gets the matching portion of the query molecule.
     *
     * @return the matching portion of the query molecule.
     */
    public Molecule getMatchingQuery() {
        // Works only after a search has built core through ensureCore.
        return core.getMatchingQuery();
    }

    /**
     * Gets the matching portion of the target molecule.
     *
     * @return the matching portion of the target molecule.
     */
    public Molecule getMatchingTarget() {
        return core.getMatchingTarget();
    }

    /**
     * This function may be useful to find out whether the query
     * matches the target.
     *
     * @return <code>true</code> is the query matches the target,
     *         otherwise <code>false</code>.
     */
    public boolean isMatching() throws SearchException {
        // Unlike findFirstHit this does not call core.reset, so with unchanged inputs and mode a
        // repeated call continues from the core's current position.
        ensureCore(SearchSettings.SearchHitMode.MATCHING);
        return findNextCoreHit() != null;
    }

    /**
     * Use this method to find the first substructure hit.
     *
     * @return The SearchHit object, or <code>null</code> if there is no more hits.
     * @throws SearchException
     */
    public SearchHit findFirstHit() throws SearchException {
        // Switching from MATCHING to HITS mode ejects the core, so the pipeline is rebuilt here in
        // that case.
        ensureCore(SearchSettings.SearchHitMode.HITS);
        // Restarts the enumeration even when neither query nor target changed since the last
        // search.
        core.reset();
        return findNextCoreHit();
    }

    /**
     * Use this method and findFirstHit to iteratively find substructure hits. Usage:
     *
     * <pre>
     * SearchHit hit;
     * if((hit = baseMolSearch.findFirstHit()) != null) {
     *	  do {
     *        // do whatever
     *    } while((hit = baseMolSearch.findNextHit()) != null);
     * }
     * </pre>
     *
     * @return The next SearchHit object, or <code>null</code> if there is no more hits.
     * @throws SearchException
     */
    public SearchHit findNextHit() throws SearchException {
        ensureCore(SearchSettings.SearchHitMode.HITS);
        return findNextCoreHit();
    }

    private SearchHit findNextCoreHit() throws SearchException{
        // Wrapping the core call in a Callable lets the helper run it and handle its exceptions
        // together with the input structures.
        Callable<SearchHit> search = new Callable<SearchHit>() {
            @Override
            public SearchHit call() throws Exception {
                return core.findNextHit();
            }
        };
        return invokeSearchWithExceptionWrapping(search, queryMolStack, targetMolStack, settings);
    }

    private static <T> T invokeSearchWithExceptionWrapping(final Callable<T> search, final MolStack queryMolStack, final MolStack targetMolStack, final SearchSettings settings) throws SearchException  {
        // Only the BASEMOLSEARCH_INPUT layer is passed on; it is null when the stack or that layer
        // is missing.
        final ChemicalStructure query = queryMolStack != null && queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT) != null ? queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT) : null;
        final ChemicalStructure target = targetMolStack != null && targetMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT) != null ? targetMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT) : null;
        return SearchUtil.invokeSearchWithExceptionWrapping(search, query, target, settings);
    }

    /**
     * Validates the inputs first, so a missing query or target throws before any state changes. A
     * mode change ejects the core. A changed query is cloned before any core sees it. A new core
     * receives both stacks and the preMatcher, while an existing core receives only the changed
     * stacks and is then reset. Both flags are cleared last.
     */
    private void ensureCore(final SearchSettings.SearchHitMode searchMode) throws SearchException {
        checkInput();
        if (settings.searchHitMode != searchMode) {
            settings.searchHitMode = searchMode;
            ejectCore();
        }
        if(queryChanged) {
            // Runs before the core is created or updated, so the pipeline works on the clone
            // rather than on the caller's Molecule object.
            createClonedQueryMolStack();
        }
        if (core == null) {
            core = constructPipeline(settings);
            // Runs each time a new pipeline is built, so a license environment changed through
            // setLicenseEnvironment, which ejects the core, is checked on the next search.
            checkLicense();
            core.setQueryMolStack(queryMolStack);
            core.setTargetMolStack(targetMolStack);
            core.setPreMatcher(settings.preMatcher);
        }
        else {
            if(queryChanged) {
                core.setQueryMolStack(queryMolStack);
            }
            if(targetChanged) {
                core.setTargetMolStack(targetMolStack);
            }
            if(queryChanged || targetChanged) {
                core.reset();
            }
        }
        targetChanged = false;
        queryChanged = false;
    }

    private void createClonedQueryMolStack() {
        // peekMol returns the top layer, which is the input wrapper right after setQuery; the
        // exclusion list is carried over to the new stack.
        final MoleculeGraphWrapper clonedQuery = new MoleculeGraphWrapper(queryMolStack.peekMol().asMolecule().clone());
        int[] excludedAtoms = (int[]) queryMolStack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        queryMolStack = createMolStack(clonedQuery, excludedAtoms);
    }

    private void checkInput() throws SearchException {
        if (queryMolStack == null) {
            throw new SearchException("Query is not set");
        }
        if (targetMolStack == null) {
            throw new SearchException("Target is not set");
        }
    }

	  private BaseMolSearchPipelineElement constructPipeline(final SearchSettings settings) {
        final int searchType = settings.getSearchOptions().getSearchType();
        // search type 6: superstructure search
        final boolean isSuperstructureSearch = searchType == 6;
        // One timer is stored in settings.timeLimit and also handed to the outermost
        // TimeoutHandler.
        final CountDownTimer countDownTimer = TimeLimits.countDownFrom(settings.getSearchOptions().getTimeoutLimitMilliseconds());
        settings.timeLimit = countDownTimer;
        final SearchSettings internalSettings = isSuperstructureSearch ? getConvertedSettingsForSuperstructureSearch(settings) : settings;
        BaseMolSearchPipelineElement result;
        // The chain is built from the inside out, each element wrapping the previous one. For
        // search types other than 5 the call path is TimeoutHandler, TrivialSearchCaseFilter,
        // SgroupExpander, HitFilterElement, then QueryTargetSwapper for type 6 only, then
        // HomologyConverterElement, QueryValidatorElement, QueryEnumeratorElement and finally
        // cores from the supplier. Type 5 skips the three query elements and wraps a bare core.
        if (searchType != 5) {
            // The supplier lets QueryEnumeratorElement create BaseMolSearchCore instances itself
            // instead of receiving a single one.
            final Supplier<BaseMolSearchPipelineElement> supplier = new Supplier<BaseMolSearchPipelineElement>() {
                @Override
                public BaseMolSearchPipelineElement get() {
                    return new BaseMolSearchCore(internalSettings);
                }
            };
            result =  new QueryEnumeratorElement(internalSettings, supplier);
            result =  new QueryValidatorElement(internalSettings, result);
            result =  new HomologyConverterElement(internalSettings, result);
        }
        else {
            result =  new BaseMolSearchCore(internalSettings);
        }

        if (isSuperstructureSearch) {
            result =  new QueryTargetSwapper(result);
        }
        // The outer elements get the original settings and the inner ones get internalSettings, so
        // the superstructure conversion affects only elements inside the swapper.
        result =  new HitFilterElement(settings, result);
        result =  new SgroupExpander(settings, result);
        result = new TrivialSearchCaseFilter(settings, result);
        result = new TimeoutHandler(countDownTimer, result);
        return result;
	}

    private static SearchSettings getConvertedSettingsForSuperstructureSearch(final SearchSettings settings) {
        // A new options object is filled by clonecopyOptions from the current options, so the
        // stereo flag swap below does not alter the caller's options.
        final MolSearchOptions convertedOptions = new MolSearchOptions(2);
        settings.getSearchOptions().clonecopyOptions(convertedOptions);
        if (settings.getSearchOptions().getSearchType() == 6) {
            // query and target are swapped, so their absolute stereo flags are swapped too
            convertedOptions.setQueryAbsoluteStereo(settings.getSearchOptions().isTargetAbsoluteStereo());
            convertedOptions.setTargetAbsoluteStereo(settings.getSearchOptions().isQueryAbsoluteStereo());
        }

        final SearchSettings resultSettings = new SearchSettings(settings);
        resultSettings.setSearchOptions(convertedOptions);
        return resultSettings;
    }

    @Override
    public void stop() {
        // Before the first search there is no core and nothing to stop.
        if (core != null) {
            core.stop();
        }
    }

    public void setTransformer(final Transformer transformer) {
        settings.setCommonTransformer(transformer);
        ejectCore();
    }

    public void setQuery(final Molecule query, final int[] excludedQueryAtoms) {
        SearchUtil.checkNotNullQuery(query);
        // The old stack and all its derived layers are dropped along with the previous query.
        this.queryMolStack = createMolStack(new MoleculeGraphWrapper(query), excludedQueryAtoms);
        this.queryChanged = true;
        // Only the preMatcher is cleared and the core is kept; ensureCore reconnects the new query
        // through queryChanged.
        settings.preMatcher.clearMatch();
    }

    public void setTarget(final Molecule target, final int[] excludedTargetAtoms) {
        setTarget(new MoleculeGraphWrapper(target), excludedTargetAtoms);
    }

    public void setTarget(final ChemicalStructure target, final int[] excludedTargetAtoms) {
        this.targetMolStack = createMolStack(target, excludedTargetAtoms);
        // Must run before preMatcher.clearMatch below: clearMatch ejects the core only when the
        // preMatcher is non-empty, and after that call it would already be empty.
        clearMatch();
        settings.preMatcher.clearMatch();
        this.targetChanged = true;
    }

    public void setTarget(final StructureCarrier structureCarrier, final int[] excludedTargetAtoms) {
        // These asserts are checked only when Java assertions are enabled.
        assert (structureCarrier.getStructure() != null);
        assert (structureCarrier.getNonTautomerizedStructure() != null);
        // The non-tautomerized form is the structure that becomes the target.
        setTarget(structureCarrier.getNonTautomerizedStructure(), excludedTargetAtoms);
    }

    /**
     * Resets the matcher object (removes all cached information).
     */
    public void clearMatch() {
        // The core is ejected only if forced matches existed; otherwise the cached pipeline stays.
        if (!settings.preMatcher.empty()) {
            settings.preMatcher.clearMatch();
            ejectCore();
        }
    }

    private void ejectCore() {
        // The stacks keep only their input layer and exclusion list, so the next pipeline does not
        // reuse derived layers left by the old one.
        core = null;
        if (queryMolStack != null) {
            queryMolStack.deleteLayersAbove(MolStack.LayerName.BASEMOLSEARCH_INPUT);
        }
        if (targetMolStack != null) {
            targetMolStack.deleteLayersAbove(MolStack.LayerName.BASEMOLSEARCH_INPUT);
        }
    }

    /**
     * If a forced atom match is added to the preMatcher, the search should be rebuild.
     * The cached core should be deleted.
     */
    public void addMatch(final int queryAtomIndex, final int targetAtomIndex) {
        // The pipeline is rebuilt on the next search so the forced pair takes effect.
        settings.preMatcher.addMatch(queryAtomIndex, targetAtomIndex);
        ejectCore();
    }

    public void setOrigTargetMayBeMarkush(final boolean isOrigTargetMayBeMarkush) {
        settings.setOrigTargetMayBeMarkush(isOrigTargetMayBeMarkush);
        ejectCore();
    }

    public void setKeepUndefRgroupOrder(final boolean keepUndefRgroupOrder) {
        settings.keepUndefRgroupOrder = keepUndefRgroupOrder;
        ejectCore();
    }

    public Hashtable<String, Boolean> getStereoMatchingDirections(final int[] hit) {
        // Requires a core built by an earlier search.
        return core.getStereoMatchingDirections(hit);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure Search", settings.licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Structure Search", settings.licenseEnvironment);
    }

    public void setLicenseEnvironment(final String licenseEnvironment) {
        this.settings.licenseEnvironment = licenseEnvironment;
        ejectCore();
    }

    public void addMatch(final int[] queryAtoms, final int[] targetAtoms, final int length) {
        settings.preMatcher.addMatch(queryAtoms, targetAtoms, length);
        ejectCore();
    }

    /**
     * Finds all hits of substructure search.
     *
     * @return hits of search, or <code>null</code> if there is no hit.
     * @throws SearchException
     */
    public SearchHit[] findAllHits() throws SearchException {
        // findFirstHit resets the core, so the collection always starts from the first hit. When
        // there are no hits the result is null rather than an empty array.
        SearchHit hit = this.findFirstHit();
        if (hit == null) {
            return null;
        }
        final List<SearchHit> hitList = new ArrayList<SearchHit>();

        while (hit != null) {
            hitList.add(hit);
            hit = findNextHit();
        }
        return hitList.toArray(new SearchHit[hitList.size()]);
    }

    public final int[] findFirst() throws SearchException {
        SearchHit hit = findFirstHit();
        // The single hit is an array indexed by query atom, holding the matched target atom index.
        return hit != null ? hit.getSingleHit() : null;
    }

    public Molecule getQuery() {
        // Converts the input layer, not any layer derived by the pipeline.
        return queryMolStack == null ? null : ChemicalStructureUtil.chemicalStructure2Molecule(queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT));
    }

    public Molecule getTarget() {
        return targetMolStack == null ? null : ChemicalStructureUtil.chemicalStructure2Molecule(targetMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT));
    }

    /*
         Get the target atoms that match with the given atom of the given query
    */
    final BitSet getMatchingAtoms(final int queryAtomNo) throws SearchException {
        // Bits 0 to n-1, where n is the target atom count, mark matched target atoms. A negative
        // entry -k sets bit n+k, and Integer.MIN_VALUE sets bit n. For example, with n = 10, entry
        // 4 sets bit 4, entry -3 sets bit 13, and MIN_VALUE sets bit 10.
        final BitSet appears = new BitSet(getTarget().getAtomCount());
        SearchHit searchHit;
        // findFirst resets the search, and the loop ends when findNextHit returns null.
        for (int[] hit = findFirst(); hit != null; hit = searchHit == null ? null : searchHit.getSingleHit()) {
            if (hit[queryAtomNo] >= 0) {
                appears.set(hit[queryAtomNo]);
            }
            else {
                final int heavyNeighbour = (hit[queryAtomNo] != Integer.MIN_VALUE) ? -hit[queryAtomNo] : 0;
                appears.set(heavyNeighbour + getTarget().getAtomCount());
            }
            searchHit = findNextHit();
        }
        return appears;
    }

    private MolStack createMolStack(final MolStack ms) {
        // A null stack stays null, so copying an instance whose query or target was never set
        // still works.
        if (ms == null) return null;
        return createMolStack(ms.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT),
                              (int[]) ms.getJunk(MolStack.HauledLabel.EXCLUDE_LIST));
    }

    private MolStack createMolStack(final ChemicalStructure molecule, final int[] excludedQueryAtoms) {
        final MolStack ms = new MolStack(molecule, MolStack.LayerName.BASEMOLSEARCH_INPUT);
        // The exclusion list is kept as junk under EXCLUDE_LIST and may be null.
        ms.addJunk(MolStack.HauledLabel.EXCLUDE_LIST, excludedQueryAtoms);
        return ms;
    }

    public SearchSettings getSearchSettings() {
        // Returns a copy, so edits to it neither affect this search nor eject the core.
        return new SearchSettings(settings);
    }

}
