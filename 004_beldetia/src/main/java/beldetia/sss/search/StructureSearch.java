/*
 * Finds assignments of every query atom to a distinct target atom so that atom properties, bonds,
 * stereo, comparators and pluggable matchers all agree, and returns them one hit at a time.
 * initSearch builds or reuses search data for each side, keyed by hydrogen mode, and prepares
 * comparators and matchers. initMaps fills a query-by-target candidate map and prunes it with
 * repeated refine passes. findNext0 then fixes query atoms in order through idx, clearing rows and
 * columns and pushing the map per level, while stepBack pops levels to backtrack; all of these
 * share map, idx and depth, so findFirstHit must run before findNextHit resumes.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.common.util.Pair;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.search.matcher.BondMatcher;
import beldetia.sss.search.matcher.BondMatcherFactory;
import beldetia.sss.search.matcher.BondPair;
import beldetia.sss.search.matcher.StructureCarrier;
import beldetia.sss.search.model.AtomInitResult;
import beldetia.sss.search.model.DefaultQueryPropertiesBuilder;
import beldetia.sss.search.model.DirectedEdge;
import beldetia.sss.search.model.QueryProperties;
import beldetia.sss.search.model.QueryPropertiesBuilder;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.model.SubstitutionCounts;
import beldetia.sss.search.model.TargetQueryPropertiesBuilder;
import beldetia.sss.search.model.WriteOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.semantics.SearchSemantics;
import beldetia.sss.search.searchmap.BitSetSearchMap;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.sss.search.searchmap.SearchMapState;
import beldetia.sss.search.util.FilteredHitCollection;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.EmptyArrays;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StructureSearch extends ExtendedSearcherBase {

    /**
     * Looked up by compareEnhLabels as [query enhanced label][target enhanced label]; row 0 is all
     * true, so a query label of 0 accepts any target label, and column 1 is true in every row, so
     * a target label of 1 is accepted by every query label.
     */
    private static final boolean[][] ENH_STEREO_MATCHING = {
            {true, true, true, true},
            {false, true, false, false},
            {false, true, true, false},
            {false, true, true, true}
    };

    /**
     * Capacity of queryChneib and targetChneib; setChiralNeighbors reads at most this many
     * neighbours, and setQueryChiralNeighboursFromMolecule returns -1 for an atom with more bonds
     * than this.
     */
    private static final int MAX_NEIGHBORS_COUNT_OF_A_CHIRAL_ATOM = 10;

    private static final Logger LOGGER = Logger.getLogger(StructureSearch.class.getName() + ".general");

    /**
     * One instance reused across searches; createMoleculeMatchers adds it only when at least one
     * of cumulene or ring cis-trans, axial or syn-anti stereo is not ignored and the stereo search
     * type is not 1.
     */
    private final HigherOrderStereoMatcher higherStereoOrderMatcher = new HigherOrderStereoMatcher();

    /**
     * Candidate matrix: bit (q, t) stays set while target atom t is still a possible image of
     * internal query atom q; each fixed level's state is saved with pushMap and restored with
     * popMap when backtracking.
     */
    protected SearchMap map;
    /**
     * The partial hit: idx[q] is the target atom chosen for query atom q, -1 while unset, or the
     * target atom count once findNextSNforThisQN has run out of candidates for that row.
     */
    protected int[] idx;
    /**
     * Scratch flags for testNodeBacktrack marking target edges already paired with a query edge;
     * initSearch sizes it to the target's maximum bond count plus one.
     */
    protected boolean[] usd;
    /**
     * Per-query-edge cursor into the target edge array, used by testNodeBacktrack and sized from
     * the query's maximum bond count plus one.
     */
    protected int[] ind;
    /**
     * Work counter: findNext0 resets it to -1 and adds one per loop turn and per extra refine
     * pass, refine adds a size-based amount, and it drives both the exhaustive-mode switch and the
     * every-100-steps timeout check.
     */
    private int steps = -1;
    /**
     * Number of query levels already fixed; the query atom at index depth is the one being placed
     * next, and a value below 0 means the search space is used up.
     */
    int depth;
    /**
     * Hits already returned, consulted by isValidHit to drop duplicates; initSearch rebuilds it
     * with the current order-sensitivity flag when the options are dirty.
     */
    protected FilteredHitCollection hits = new FilteredHitCollection(searchOptionsAlgOnly.isOrderSensitiveSearch());
    /**
     * Neighbour keys of the query atom whose parity is being compared, in query neighbour order;
     * filled by setChiralNeighbors or setQueryChiralNeighboursFromMolecule and read by
     * MolAtom.isSameParityClass.
     */
    protected int[] queryChneib = new int[MAX_NEIGHBORS_COUNT_OF_A_CHIRAL_ATOM];
    /**
     * Keys of the matched target neighbours, aligned slot by slot with queryChneib, so slot k
     * holds the image of query neighbour k.
     */
    protected int[] targetChneib = new int[MAX_NEIGHBORS_COUNT_OF_A_CHIRAL_ATOM];

    /**
     * False only while isMatching runs; then a found hit is neither mapped back to original
     * indexes nor stored in hits.
     */
    protected boolean isHitArrayNeeded = true;

    /**
     * Target atom indexes from the target stack's exclude list; when non-empty,
     * createMoleculeMatchers adds an ExcludedAtomsMatcher built from them.
     */
    private int[] nonMatchedExcludedIndexesInTarget = EmptyArrays.INT;
    /**
     * Sorted copy of the query stack's exclude list, handed to the atom and molecule initialisers
     * and to the hit index recalculation.
     */
    protected int[] nonInitializedExcludedIndexesInQuery = EmptyArrays.INT;

    /**
     * Set when some query row of the map has no remaining candidate; initMaps, refine and
     * findNext0 test it to stop filling or to step back.
     */
    protected boolean foundZeroLineInMap = false;

    /**
     * Component id per query atom, computed lazily by switchToExhaustiveMode and reset to null by
     * initSearch; isCompatibleIdx reads it only when isFastSearch is false.
     */
    private int[] queryComponents = null;

    /**
     * Component id per target atom, built and reset together with queryComponents and indexed by
     * target atom.
     */
    private int[] targetComponents = null;

    /**
     * Query after atom initialisation; initAtoms replaces the molecule taken from the stack with
     * the initialiser's result.
     */
    protected Molecule queryMol;
    protected Molecule targetMol;

    /**
     * Shared cache passed to every SMARTS atom-tree evaluation within one search; initSearch
     * clears it before each search.
     */
    private Map<String, BitSet> recursiveSmartsResults = Maps.newHashMap();


    /**
     * Copies of option values refreshed by initSearchOptionVariables at every initSearch; the
     * atom, bond and stereo comparisons read these fields.
     */
    protected boolean optIsExactQueryAtomMatching = false;
    private boolean optIsExactBondMatching = false;
    private boolean optIsExactStereoMatching = false;
    private boolean optCheckSpHyb = false;
    private int optStereoSearchType = 0;

    /**
     * True unless the stereo search type is 1 or tetrahedral stereo is ignored; when false, every
     * tetrahedral parity check is skipped.
     */
    private boolean optIsTetrahedralStereoSearch = true;

    /**
     * True until findNext0 passes the exhaustive-mode step limit; while true, isCompatibleIdx
     * skips the connected-component checks.
     */
    private boolean isFastSearch = true;
    /**
     * Raised when a SMARTS atom tree reports that it needs a chiral check; testChirality then
     * re-evaluates the atom trees on the complete hit.
     */
    private boolean needToRepeatChiralCheck = false;
    /**
     * Volatile so that a stop() call from another thread is seen by the map-filling and search
     * loops, which then return.
     */
    private volatile boolean stopping = false;
    /**
     * Reset at the start of compareAtoms; set when mass numbers differ under isotope matching 1
     * and the query atom has a SMARTS tree, then cleared again if that tree reports its own
     * isotope check, so the final decision waits for the property comparison.
     */
    private boolean exactIsotopeFailed = false;

    private SearchComparators searchComparators = new SearchComparators();
    /**
     * Compares the current options with the ones it saw before; initSearch rebuilds all
     * comparators only when it reports a change.
     */
    private SearchComparatorChangeObserver searchComparatorChangeObserver = new SearchComparatorChangeObserver();

    /**
     * Registered through addBondMatcherFactory; a non-empty list also turns on query-property
     * checking through isRegionalizedMatching.
     */
    private List<BondMatcherFactory> bondMatcherFactories = Lists.newArrayList();
    /**
     * Recreated from the factories in every initSearch; each is asked to match newly added bond
     * pairs in isCompatibleIdx and rolled back with stepBack.
     */
    private List<BondMatcher> bondMatchers = Lists.newArrayList();

    /**
     * Null means the list must be rebuilt: addMatcher, dirty options and a changed target exclude
     * list reset it, and initSearch then recreates it and gives every matcher both query and
     * target data.
     */
    protected MatcherList moleculeMatchers = null;
    protected List<MoleculeMatcher> externalMatchers = Lists.newArrayList();

    protected MolStack queryMolStack;
    protected MolStack targetMolStack;

    /**
     * Cache keyed by (target hydrogen mode, all-hydrogens-needed flag) so a later search with the
     * same key reuses the target's search data; cleared when the target stack is replaced or the
     * options are dirty.
     */
    protected Map<Pair<HydrogenInitMode, Boolean>, WriteOnlySearchData> calculatedTargetSearchDatas = Maps.newHashMap();
    /**
     * The target search data in use for this search; always one of the values stored in
     * calculatedTargetSearchDatas.
     */
    protected ReadOnlySearchData targetSearchData;

    /**
     * Query-side cache with the same key shape as the target one, cleared when a new query stack
     * is set.
     */
    protected Map<Pair<HydrogenInitMode, Boolean>, WriteOnlySearchData> calculatedQuerySearchDatas = Maps.newHashMap();
    protected ReadOnlySearchData querySearchData;

    /**
     * Atom initialisation results; null makes the next initSearch call initAtoms for that side and
     * flag its matchers for reset.
     */
    protected AtomInitResult queryAtomInitResult;
    protected AtomInitResult targetAtomInitResult;

    /**
     * Set at the start of every findNext0 call.
     */
    protected long startTime = -1;

    private SearchSemantics semantics;
    private SearchDataComparator searchDataComparator;

    @Override
    public Molecule getQuery() {
        return queryMol;
    }

    /**
     * Drops every cached query-side result so the next initSearch rebuilds search data for the new
     * query.
     */
    protected void createSub(Molecule moleculeForSub) {
        querySearchData = null;
        queryAtomInitResult = null;
        calculatedQuerySearchDatas.clear();
    }

    @Override
    public Molecule getTarget() {
        return targetMol;
    }

    /**
     * Called when the target stack has no molecule; with map null, the next initMaps allocates a
     * fresh BitSetSearchMap instead of updating the old one.
     */
    private void freeTargetMemory() {

        targetMol = null;
        map = null;
        searchComparators.freeTargets();
    }

    /**
     * Built-in comparators are added with the flag false, user comparators in initUserComparators
     * with true.
     */
    protected void addComparator(MolComparator mc) {
        searchComparators.addComparator(mc, false);
    }

    /**
     * Gives the comparator set the current options, appends the user comparators after the
     * built-in ones, then clears the options' record of changes to user comparators.
     */
    private void initUserComparators() {
        searchComparators.setSearchOptions(searchOptionsAlgOnly);

        if (searchOptionsAlgOnly.hasUserComparators()) {

            for (MolComparator userDefinedComparator : searchOptionsAlgOnly.getUserComparators()) {

                searchComparators.addComparator(userDefinedComparator, true);
            }
            searchOptionsAlgOnly.clearChangesInUserComparators();
        }
    }

    /**
     * Sorting a clone leaves the array held on the query stack in its original order; the sorted
     * copy is what the initialisers receive.
     */
    private void excludeAtoms(int[] exclude) {
        nonInitializedExcludedIndexesInQuery = (int[]) StructureSearchUtils.getEmptyArrayForNull(exclude).clone();
        Arrays.sort(nonInitializedExcludedIndexesInQuery);
    }

    /**
     * Count of target atoms listed in the target stack's exclude list.
     */
    public int excludedTargetAtomCount() {
        return nonMatchedExcludedIndexesInTarget.length;
    }

    @Deprecated
    @Override
    public void stop() {
        // Only sets the volatile flag; findFirstHit, findNextHit and isMatching reset it to false
        // when they start.
        stopping = true;
    }

    /**
     * Builds a SingleHitRecalculator from both search data and the sorted query exclude list for
     * each call and returns its index mapping of the hit.
     */
    protected final int[] restoreSingleHitIndexes(int[] hit) {
       return new SingleHitRecalculator(querySearchData, targetSearchData, nonInitializedExcludedIndexesInQuery).restoreSingleHitIndexes(hit);
    }

    /**
     * Two mappings in a fixed order: first through restoreSingleHitIndexes, then undoing the query
     * atom rearrangement; the result is wrapped in a new SearchHit.
     */
    protected SearchHit restoreHitIndexes(SearchHit searchHit) {
        int[] restoredSingleHit = searchHit.getSingleHit();
        restoredSingleHit = restoreSingleHitIndexes(restoredSingleHit);
        restoredSingleHit = restoreRearrangedSingleHitIndexes(restoredSingleHit);
        return new SearchHit(restoredSingleHit);
    }

    /**
     * Slot i of the hit belongs to rearranged query atom i, so its value moves to slot
     * newToOld[i]; example: newToOld {2,0,1} and hit {5,7,9} give {7,9,5}. Without a rearranger,
     * or while isMatching runs, the hit is returned as it is.
     */
    protected final int[] restoreRearrangedSingleHitIndexes(int[] hit) {
        AtomRearranger localQueryAtomRearranger = querySearchData.getAtomRearranger();
        if (isHitArrayNeeded && localQueryAtomRearranger != null) {
            int[] localQuery_rearrangedToOrig = localQueryAtomRearranger.getNewToOld();
            int [] origHit = new int[hit.length];
            for (int i = 0; i < hit.length; i++) {
                origHit[localQuery_rearrangedToOrig[i]] = hit[i];
            }
            return origHit;
        }
        return hit;
    }

    /**
     * Prepares one search: resets per-search state, makes sure both sides have initialised atoms
     * and cached search data for the selected hydrogen modes, sets up comparators, matchers,
     * aromaticity, chirality and hybridization, and finally sizes the backtracking arrays. Must
     * run before initMaps, because the map dimensions come from the search data chosen here.
     */
    protected void initSearch() throws SearchException {
        // Semantics are rebuilt on every call from the current query and options and are passed to
        // the properties builders and atom type comparison.
        semantics = getSemanticsFactory().construct(getQuery(), searchOptionsAlgOnly);
        // Dirty options invalidate every cached per-molecule result, the hit set and the matcher
        // list, so all of them are rebuilt below.
        if (searchOptionsAlgOnly.isDirty()) {
            hits = new FilteredHitCollection(searchOptionsAlgOnly.isOrderSensitiveSearch());
            querySearchData = null;
            queryAtomInitResult = null;
            targetSearchData = null;
            targetAtomInitResult = null;
            calculatedQuerySearchDatas.clear();
            calculatedTargetSearchDatas.clear();
            moleculeMatchers = null;
            searchOptionsAlgOnly.setDirty(false);
        }

        hits.clear();
        recursiveSmartsResults.clear();
        // The stereo model is written into the options before initSearchOptionVariables copies the
        // option values.
        selectStereoModel();

        initSearchOptionVariables();

        searchOptionsAlgOnly.verbose |= LOGGER.isLoggable(Level.FINEST);

        // queryReset and targetReset collect every reason the matchers must receive new data, and
        // initMatchers acts on them once the search data are final.
        boolean queryReset = false;
        if (queryAtomInitResult == null) {
            queryAtomInitResult = initAtoms(true);
            queryReset = true;
        }

        // The rearranged layer is replaced on every search so it reflects the current rearranger;
        // without one, the layer is added with no index arrays.
        queryMolStack.deleteLayers(MolStack.LayerName.ATOM_REARRANGED);
        AtomRearranger queryAtomRearranger = queryAtomInitResult.getAtomRearranger();
        if (queryAtomRearranger != null) {
            queryMolStack.addLayer(MolStack.LayerName.ATOM_REARRANGED, queryMol, queryAtomRearranger.getOldToNew(), queryAtomRearranger.getNewToOld());
        } else {
            queryMolStack.addLayer(MolStack.LayerName.ATOM_REARRANGED, queryMol);
        }


        boolean targetReset = false;
        if (targetAtomInitResult == null) {
            targetAtomInitResult = initAtoms(false);
            targetReset = true;
        }

        // The target is never rearranged here, so its layer is always added without index arrays.
        targetMolStack.deleteLayers(MolStack.LayerName.ATOM_REARRANGED);
        targetMolStack.addLayer(MolStack.LayerName.ATOM_REARRANGED, targetMol);


        // A new matcher list has no query or target yet, so both sides are flagged for reset.
        if (moleculeMatchers == null) {
            createMoleculeMatchers();
            queryReset = true;
            targetReset = true;
        }

        createAndInitBondComparators();

        // The hydrogen modes are chosen from the combined needs of query and target atom
        // initialisation, and checkInitModeValidity may reject the chosen pair with a
        // SearchException.
        boolean isAllHydrogensNeeded = StructureSearchUtils.getCombinedInitializationIndicator(queryAtomInitResult, targetAtomInitResult).isAllHydrogensNeeded;
        HydrogenInitModes selectInitMode = selectInitMode(isAllHydrogensNeeded);
        checkInitModeValidity(selectInitMode);

        HydrogenInitMode targetInitMode = selectInitMode.getTargetInitMode();
        HydrogenInitMode queryInitMode = selectInitMode.getQueryInitMode();


        // Comparators are rebuilt only when the observer reports changed options; otherwise the
        // existing set only receives the new query and target below.
        if (searchComparatorChangeObserver.hasChanged(searchOptionsAlgOnly)) {
            searchComparators.clear();
            createMolComparators();
            initUserComparators();
        }

        // Cleared so that switchToExhaustiveMode recomputes the components for the current search
        // data.
        queryComponents = null;
        targetComponents = null;

        // On a cache miss the query data are built and given query properties, rearranged indexes,
        // query-property data and aromaticity before being stored; on a hit only the rearranged
        // indexes are pushed onto the stack again.
        Pair<HydrogenInitMode, Boolean> queryHydrogenMode = new Pair(queryInitMode, isAllHydrogensNeeded);
        ReadOnlySearchData oldQuerySearchData = querySearchData;
        WriteOnlySearchData queryWriteOnlySearchData;
        querySearchData = queryWriteOnlySearchData = calculatedQuerySearchDatas.get(queryHydrogenMode);
        if (querySearchData == null) {
            querySearchData = queryWriteOnlySearchData = initMolecule(queryHydrogenMode, queryAtomInitResult, true);
            queryWriteOnlySearchData.initQueryProperties(new DefaultQueryPropertiesBuilder(querySearchData.getMolecule(),
                    searchOptionsAlgOnly, semantics, optIsExactQueryAtomMatching, querySearchData.getInitMode() == HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY
                    && isMarkushSearch(), hasTautomerComparator()));

            StructureSearchUtils.putRearrangedIndexesToMolStackAndSearchData(queryMolStack, queryWriteOnlySearchData);
            StructureSearchUtils.initQueryForQueryProperties(queryWriteOnlySearchData, semantics);
            StructureSearchUtils.initAromaticForQuery(queryWriteOnlySearchData, optIsExactQueryAtomMatching);
            calculatedQuerySearchDatas.put(queryHydrogenMode, queryWriteOnlySearchData);
        } else {
            StructureSearchUtils.putRearrangedIndexesToMolStackAndSearchData(queryMolStack, queryWriteOnlySearchData);
        }
        // Identity comparison: a different cached object means the matchers must be given the new
        // query data.
        if (oldQuerySearchData != querySearchData) {
            queryReset = true;
        }
        searchComparators.setQuery(queryWriteOnlySearchData);

        // Target query properties depend on the current query's properties, so
        // initQueryPropertiesForSearchData runs on both a cache miss and a cache hit.
        Pair<HydrogenInitMode, Boolean> targetHydrogenMode = new Pair(targetInitMode, isAllHydrogensNeeded);
        ReadOnlySearchData oldTargetSearchData = targetSearchData;
        WriteOnlySearchData targetWriteOnlySearchData;
        targetSearchData = targetWriteOnlySearchData = calculatedTargetSearchDatas.get(targetHydrogenMode);
        InitializationIndicator combinedInitializationIndicator;
        if (targetSearchData == null) {
            targetSearchData = targetWriteOnlySearchData = initMolecule(targetHydrogenMode, targetAtomInitResult, false);
            StructureSearchUtils.putRearrangedIndexesToMolStackAndSearchData(targetMolStack, targetWriteOnlySearchData);

            combinedInitializationIndicator = StructureSearchUtils.getCombinedInitializationIndicator(querySearchData, targetWriteOnlySearchData);
            initQueryPropertiesForSearchData(targetWriteOnlySearchData, combinedInitializationIndicator);
            calculatedTargetSearchDatas.put(targetHydrogenMode, targetWriteOnlySearchData);
            // Under exact query atom matching the target gets the same query-style properties and
            // aromaticity as the query, so both sides can be compared value for value.
            if (optIsExactQueryAtomMatching) {
                StructureSearchUtils.initQueryForQueryProperties(targetWriteOnlySearchData, semantics);
                StructureSearchUtils.initAromaticForQuery(targetWriteOnlySearchData, optIsExactQueryAtomMatching);
            }
        } else {
            StructureSearchUtils.putRearrangedIndexesToMolStackAndSearchData(targetMolStack, targetWriteOnlySearchData);
            combinedInitializationIndicator = StructureSearchUtils.getCombinedInitializationIndicator(querySearchData, targetWriteOnlySearchData);
            initQueryPropertiesForSearchData(targetWriteOnlySearchData, combinedInitializationIndicator);
        }
        if (oldTargetSearchData != targetSearchData) {
            targetReset = true;
        }
        searchComparators.setTarget(targetWriteOnlySearchData);

        // Created per search because it holds the search data of both sides chosen above.
        searchDataComparator = new SearchDataComparator(queryWriteOnlySearchData, targetWriteOnlySearchData, searchOptionsAlgOnly);
        // Without exact matching, the target is given only the derived values the query asks for,
        // and aromaticity only when some side needs it and the target has none yet.
        if (!optIsExactQueryAtomMatching) {
            initTargetForQueryProperties(targetWriteOnlySearchData, queryWriteOnlySearchData);

            if (isAromaticityNeededInTarget(combinedInitializationIndicator) && !targetWriteOnlySearchData.hasAromatic()) {
                initAromaticForTarget(targetWriteOnlySearchData);
            }
        }

        // Runs after both sides' search data are final, so matchers never keep data from a
        // previous mode.
        initMatchers(queryReset, targetReset);

        // Query chirality is set up whenever tetrahedral search is on; target chirality only when
        // the query has atom stereo, the combined indicator asks for chirality, or exact stereo
        // matching is on, and in both cases only once per search data.
        if (optIsTetrahedralStereoSearch && !queryWriteOnlySearchData.hasChiralityAndParityInitialized()) {
            initChirality(queryWriteOnlySearchData, combinedInitializationIndicator, true);
        }

        if (optIsTetrahedralStereoSearch
                && !targetWriteOnlySearchData.hasChiralityAndParityInitialized()
                && (queryWriteOnlySearchData.hasAtomStereo()
                || combinedInitializationIndicator.isChiralityNeeded
                || optIsExactStereoMatching)) {
            initChirality(targetWriteOnlySearchData, combinedInitializationIndicator, false);
        }

        if (searchOptionsAlgOnly.verbose) {
            System.out.println("query search data:\n" + querySearchData);
            System.out.println("\ntarget search data:\n" + targetSearchData);
            System.out.println("\nquery molstack:\n" + queryMolStack);
            System.out.println("\ntarget molstack:\n" + targetMolStack);
        }

        // Hybridization states are needed only by checkSpHyb inside compareAtoms.
        if (optCheckSpHyb) {
            initHybridization();
        }

        isFastSearch = true;
        searchOptionsAlgOnly.setDirty(false);

        createHomologyMatchers();
        // Backtracking arrays sized from the current maximum bond counts: usd by the target's, ind
        // by the query's, each one larger.
        initUsdBacktrackArray(targetWriteOnlySearchData.getMaxBonds() + 1);
        ind = new int[queryWriteOnlySearchData.getMaxBonds() + 1];
    }

    /**
     * True when any user comparator is a DataSgroupComparator or a subclass of it; the result is
     * passed on to every query-properties builder.
     */
    protected boolean hasTautomerComparator() {
        for (MolComparator mc : searchOptionsAlgOnly.getUserComparators()) {
            if (DataSgroupComparator.class.isAssignableFrom(mc.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Implicit H matching value 3 requires INITMODE_SPECIAL_HYDROGENS_ONLY on both sides unless
     * isMarkushSearch says otherwise, which it never does in this class.
     */
    private void checkInitModeValidity(HydrogenInitModes selectInitMode) throws SearchException {
        if (searchOptionsAlgOnly.getImplicitHMatching() == 3) {
           if (selectInitMode.getQueryInitMode() != HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY ||
                   selectInitMode.getTargetInitMode() != HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY)  {
               if (!isMarkushSearch()) {
                  throw new SearchException("In case of ignored implicit H matching hydrogen initialization mode must be "
                   + "INITMODE_NONIGNORED_SPECIAL_HYDROGENS for non-markush searches!");
               }
           }
        }
    }

    /**
     * Each factory receives fresh carriers over the current stacks, so bond matchers left from a
     * previous search are discarded.
     */
    private void createAndInitBondComparators() {
        bondMatchers.clear();
        for (BondMatcherFactory factory : bondMatcherFactories) {
            bondMatchers.add(factory.create(new StructureCarrier(queryMolStack), new StructureCarrier(targetMolStack)));
        }
    }


    /**
     * Each matcher gets only the side that changed; when neither changed the loop is skipped
     * entirely.
     */
    private void initMatchers(boolean queryReset, boolean targetReset) {
        if (queryReset || targetReset) {
            for (MoleculeMatcher matcher : moleculeMatchers) {
                if (queryReset) {
                    matcher.setQuery(querySearchData, queryMolStack);
                }
                if (targetReset) {
                    matcher.setTarget(targetSearchData, targetMolStack);
                }
            }
        }
    }

    /**
     * Example: stereo search type 2 turns exact stereo matching on and keeps tetrahedral search on
     * unless tetrahedral stereo is ignored; type 1 turns tetrahedral search off whatever the
     * ignore flag says.
     */
    private void initSearchOptionVariables() {
        optIsExactQueryAtomMatching = searchOptionsAlgOnly.isExactQueryAtomMatching();
        optIsExactBondMatching = searchOptionsAlgOnly.isExactBondMatching();
        optStereoSearchType = searchOptionsAlgOnly.getStereoSearchType();
        optIsExactStereoMatching = (optStereoSearchType == 2);
        optCheckSpHyb = searchOptionsAlgOnly.getCheckSpHyb();
        optIsTetrahedralStereoSearch = (optStereoSearchType != 1)
                                                    && !searchOptionsAlgOnly.isIgnoreTetrahedralStereo();
    }

    protected void selectStereoModel() {
        searchOptionsAlgOnly.setStereoModel(SearchUtil.selectStereoModel(searchOptionsAlgOnly, false));
    }

    protected void createHomologyMatchers() {
    }

    /**
     * When the query carries a nonEnumeratedMol property, hybridization is computed on that
     * molecule instead of the search molecule, matching where checkSpHyb reads query states.
     */
    private void initHybridization() {
        targetSearchData.getMolecule().calcHybridization();

        Object nonEnumeratedObj;
        if ((nonEnumeratedObj = querySearchData.getMolecule().getPropertyObject("nonEnumeratedMol")) != null) {
            Molecule nonEnum = (Molecule) nonEnumeratedObj;
            nonEnum.calcHybridization();
        } else {
            querySearchData.getMolecule().calcHybridization();
        }
    }

    /**
     * Atoms without a rearranged counterpart pass; a target state of 0 or a query state of 0
     * accepts any partner, otherwise the states must be equal. Example: target 2 with query 0
     * passes, target 2 with query 3 fails.
     */
    private boolean checkSpHyb(int queryAtom, int targetAtom) {
        if ((targetSearchData.getInnerToRearrangedMap(targetAtom) < 0)
                || (querySearchData.getInnerToRearrangedMap(queryAtom) < 0)) {
            return true;
        }

        int tHyb = StructureSearchUtils.getInnerToRearrangedAtom(targetSearchData, targetAtom).getHybridizationState();
        if (tHyb == 0) {
            return true;
        }

        int qHyb = 0;
        Object nonEnumeratedObj;
        if ((nonEnumeratedObj = querySearchData.getMolecule().getPropertyObject("nonEnumeratedMol")) != null) {
            Molecule nonEnum = (Molecule) nonEnumeratedObj;
            // That molecule is read by the searcher input indexing, so the internal query index is
            // first mapped through the stack's layers.
            int qInd = queryMolStack.getMapper(MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.SEARCHER_INPUT).getIndex(queryAtom);
            qHyb = nonEnum.getAtom(qInd).getHybridizationState();
        } else {
            qHyb = StructureSearchUtils.getInnerToRearrangedAtom(querySearchData, queryAtom).getHybridizationState();
        }
        return tHyb == qHyb || qHyb == 0;
    }

    /**
     * Adds the observer's current comparator list as built-in comparators; initSearch calls this
     * after clearing the set.
     */
    protected void createMolComparators() {
        for (MolComparator mc : searchComparatorChangeObserver.createComparatorList()) {
            addComparator(mc);
        }
    }

    /**
     * Matchers are added in a fixed order: the higher-order stereo matcher, an excluded-atoms
     * matcher when the target has exclusions, then the external ones; every matcher then receives
     * the current options.
     */
    protected void createMoleculeMatchers() {
        moleculeMatchers = new MatcherList();
        if (!searchOptionsAlgOnly.isIgnoreCumuleneOrRingCisTransStereo() || !searchOptionsAlgOnly.isIgnoreAxialStereo() || !searchOptionsAlgOnly.isIgnoreSynAntiStereo()) {
            if (optStereoSearchType != 1) {
                moleculeMatchers.add(higherStereoOrderMatcher);
            }
        }

        if (nonMatchedExcludedIndexesInTarget.length != 0) {
           ExcludedAtomsMatcher excludedAtomsMatcher = new ExcludedAtomsMatcher(nonMatchedExcludedIndexesInTarget);
           moleculeMatchers.add(excludedAtomsMatcher);
        }
        
        moleculeMatchers.addAll(externalMatchers);

        for (int i = 0; i < moleculeMatchers.size(); i++) {
            moleculeMatchers.get(i).setSearchOptions(searchOptionsAlgOnly);
        }
    }


    /**
     * A new selector is built for each call from the current options, stacks, matchers and bond
     * matcher factories.
     */
    protected HydrogenInitModes selectInitMode(boolean isAllHydrogensNeeded) {
        HydrogenInitModeSelector selector = new HydrogenInitModeSelector(searchOptionsAlgOnly, queryMolStack,
                targetMolStack, isHitArrayNeeded, bondMatcherFactories, moleculeMatchers, targetMol, queryMol);
        return selector.selectInitMode(isAllHydrogensNeeded);
    }

    /**
     * Builds search data for one side: atom and hydrogen initialisation for the chosen mode,
     * multivalence flags, SMARTS bond trees for the query (and for the target too under exact bond
     * matching), then initEzoteric. A SMARTS ParseException is rethrown as SearchException.
     */
    protected WriteOnlySearchData initMolecule(Pair<HydrogenInitMode, Boolean> initHydrogenMode, AtomInitResult atomInitResult, boolean isQuery) throws SearchException {
        WriteOnlySearchData writeOnlySearchData = new MoleculeInitializer(initHydrogenMode.left(), atomInitResult,
                StructureSearchUtils.getNonInitializedExcludedIndexesInQuery(isQuery, nonInitializedExcludedIndexesInQuery), searchOptionsAlgOnly).initMolecule();
        writeOnlySearchData.setHydrogenMode(initHydrogenMode);
        initMultiValence(writeOnlySearchData, isQuery);

        if (isQuery || optIsExactBondMatching) {
            try {
                InitializationIndicator bondInitializationIndicator = new InitializationIndicator();
                SmartsBondMatcher bondMatcher = new SmartsBondMatcher(writeOnlySearchData, atomInitResult.getInitializationIndicator());
                writeOnlySearchData.setSmartsBondTrees(bondMatcher.analyseTrees());
                writeOnlySearchData.setBondInitializationIndicator(bondInitializationIndicator);
            } catch (ParseException e) {
                throw new SearchException(e);
            }
        }

        StructureSearchUtils.initEzoteric(atomInitResult.getMolecule(), writeOnlySearchData, initHydrogenMode.left(), semantics, initHydrogenMode.right());
        return writeOnlySearchData;
    }

    /**
     * Properties are built only when some check needs them; otherwise they are cleared so data
     * from an earlier query are not compared. Exact matching uses the default builder on the
     * target molecule, and other modes a builder that derives values the query's properties ask
     * for.
     */
    private void initQueryPropertiesForSearchData(WriteOnlySearchData writeableSearchData, InitializationIndicator combinedInitializationIndicator) {
        if (isQueryPropertiesCheckingNeeded(querySearchData.hasQueryProperty())) {
            writeableSearchData.initQueryProperties(optIsExactQueryAtomMatching ?
                    new DefaultQueryPropertiesBuilder(targetSearchData.getMolecule(), searchOptionsAlgOnly, semantics,
                            writeableSearchData.getInitMode() == HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY
                                    && isMarkushSearch(), false, hasTautomerComparator()) :
                    getPropertiesBuilderForTarget(writeableSearchData, querySearchData, combinedInitializationIndicator));
        } else {
            writeableSearchData.clearQueryProperties();
        }
    }

    /**
     * Any one of these conditions is enough; compareAtomQueryProperties returns true at once when
     * none holds.
     */
    private boolean isQueryPropertiesCheckingNeeded(boolean queryHasQueryProperty) {
        return queryHasQueryProperty ||
                optIsExactQueryAtomMatching ||
                isMarkushSearch() ||
                optIsExactBondMatching ||
                isRegionalizedMatching();
    }

    /**
     * Bond matcher factories are the only trigger for regionalized matching here.
     */
    private boolean isRegionalizedMatching() {
        return !bondMatcherFactories.isEmpty();
    }

    /**
     * Overridable; the default builder derives target values from the query's properties and the
     * combined initialisation indicator.
     */
    protected QueryPropertiesBuilder getPropertiesBuilderForTarget(ReadOnlySearchData targetSearchData, ReadOnlySearchData querySearchData,
                                                                   InitializationIndicator combinedInitializationIndicator) {
        return new TargetQueryPropertiesBuilder(targetSearchData.getMolecule(), targetSearchData, querySearchData.getQueryProperties(),
                combinedInitializationIndicator, searchOptionsAlgOnly, hasTautomerComparator());
    }

    /**
     * Marks each atom whose neighbour count plus hydrogen count exceeds four and records whether
     * any atom was marked.
     */
    private void initMultiValence(WriteOnlySearchData writeOnlySearchData, boolean isQuery) {
        boolean hasMv = false;
        for (int i = 0; i < writeOnlySearchData.getAtomCount(); i++) {
            boolean multiValentValue = isMultivalent(writeOnlySearchData, i, true, isQuery);
            writeOnlySearchData.setMultiValentV(i, multiValentValue);
            hasMv |= multiValentValue;
        }
        writeOnlySearchData.setHasMultiValent(hasMv);
    }

    protected void initUsdBacktrackArray(int tlen) {
        usd = new boolean[tlen];
    }

    /**
     * Skipped when a tetrahedral molecule matcher is present, because that matcher handles
     * chirality instead.
     */
    private void initChirality(WriteOnlySearchData writeOnlySearchData, InitializationIndicator combinedInitializationIndicator, boolean isQuery) throws SearchException {
        if (moleculeMatchers.containsTetrahedralMatcher()) {
            return;
        }
        writeOnlySearchData.setChiralityInitResult(new ChiralityInitializer(writeOnlySearchData, searchOptionsAlgOnly, isQuery, combinedInitializationIndicator.isChiralityNeeded).init());
    }

    /**
     * Writes one value per non-skipped initial atom into consecutive internal slots; under
     * INITMODE_ALL, every slot from the initial atom count to the end is then set to 2.
     */
    private void initAromaticForTarget(WriteOnlySearchData writeOnlySearchData) {
       int atomCount = writeOnlySearchData.getInitialAtomCount();
       int[] aromatic = new int[writeOnlySearchData.getAtomCount()];
       int nextAromIndex = 0;
       for (int i = 0; i < atomCount; i++) {
           if (!StructureSearchUtils.skipAtom(writeOnlySearchData, i)) {
               aromatic[nextAromIndex] = getTargetAromaticity(writeOnlySearchData, nextAromIndex);
               nextAromIndex++;
           }
       }
       if (writeOnlySearchData.getInitMode() == HydrogenInitMode.INITMODE_ALL) {
           Arrays.fill(aromatic, atomCount, aromatic.length, 2);
       }
        writeOnlySearchData.setAromatic(aromatic);
    }


    /**
     * True when either side already has aromaticity or the combined indicator asks for it.
     */
    protected boolean isAromaticityNeededInTarget(InitializationIndicator combinedInitializationIndicator) {
        return querySearchData.hasAromatic() || targetSearchData.hasAromatic() || combinedInitializationIndicator.isAromaticityNeeded;
    }

    protected int getTargetAromaticity(WriteOnlySearchData searchData, int atomIdx) {
        return StructureSearchUtils.getBasicTargetAromaticity(searchData, atomIdx);
    }

    /**
     * Fills in, at most once per search data, the target values the query relies on:
     * component-level grouping, lone pairs and substitution counts.
     */
    private void initTargetForQueryProperties(WriteOnlySearchData writeOnlySearchData, ReadOnlySearchData querySearchData) throws SearchException {
        Molecule molecule = writeOnlySearchData.getMolecule();
        if (querySearchData.hasComponentLevelGrouping() && !writeOnlySearchData.hasComponentLevelGrouping()) {
            int[] fragIds = getFragIds(writeOnlySearchData, molecule);
            int[] componentLevelGrouping = StructureSearchUtils.calculateComponentLevelGrouping(writeOnlySearchData, fragIds);
            writeOnlySearchData.setComponentLevelGrouping(componentLevelGrouping);
        }

        if (querySearchData.hasLp() && !writeOnlySearchData.hasLpCalculated()) {
            StructureSearchUtils.initLPTarget(writeOnlySearchData, molecule);
        }

        if (querySearchData.hasSubstitutionCountProperty() && !writeOnlySearchData.hasSubstitutionCountCalculated()) {
            SubstitutionCounts substitutionCounts = SubstitutionCounts.EMPTY;
            if (querySearchData.hasSubstitutionCountProperty()) {
                substitutionCounts = new SubstitutionCounts(writeOnlySearchData.getAtomCount());
            }

            // nextIndex counts internal atom indexes, so skipped atoms and hydrogens that are not
            // initialised do not advance it.
            int nextIndex = 0;
            for (int atomIndex = 0; atomIndex < molecule.getAtomCount(); atomIndex++) {
                MolAtom atom = molecule.getAtom(atomIndex);
                if (!StructureSearchUtils.skipAtom(writeOnlySearchData, atomIndex) && !StructureSearchUtils.isNonInititializedHydrogen(atom.getAtno(), atomIndex, writeOnlySearchData.getInitMode(), writeOnlySearchData.getSpecialHToHandle(atomIndex))) {
                    int nextSubsCount = getSubstitutionCount(writeOnlySearchData, nextIndex);
                    if (substitutionCounts.size() > 0) {
                        substitutionCounts.setSubstitutionCount(nextIndex, nextSubsCount);
                    }
                    nextIndex ++;
                }
            }
            // Slots past the molecule's own atom count get a substitution count of 1.
            if (molecule.getAtomCount() < writeOnlySearchData.getAtomCount() && substitutionCounts != null && substitutionCounts.size() > 0) {
                for (int atomIndex = molecule.getAtomCount(); atomIndex < writeOnlySearchData.getAtomCount(); atomIndex++) {
                    substitutionCounts.setSubstitutionCount(atomIndex, 1);
                }
            }
             writeOnlySearchData.setSubstitutionCounts(substitutionCounts);
             writeOnlySearchData.setSubstitutionCountCalculated();
        }
    }

    /**
     * Overridable; the default passes 1 to Molecule.getFragIds.
     */
    protected int[] getFragIds(ReadOnlySearchData searchData, Molecule molecule) {
        return molecule.getFragIds(1);
    }

    protected int getSubstitutionCount(ReadOnlySearchData searchData, int atomIndex) throws SearchException {
        return StructureSearchUtils.getSubstitutionCountFromNeighbors(searchData, atomIndex);
    }

    /**
     * The initialiser's molecule replaces queryMol or targetMol, so everything after this reads
     * the initialised molecule.
     */
    protected final AtomInitResult initAtoms(boolean isQuery) throws SearchException {
        AtomInitResult result = new AtomInitializer(isQuery ? queryMol : targetMol, searchOptionsAlgOnly,
                StructureSearchUtils.getNonInitializedExcludedIndexesInQuery(isQuery, nonInitializedExcludedIndexesInQuery), isQuery).initAtoms();
        if (isQuery) {
            queryMol = result.getMolecule();
        } else {
            targetMol = result.getMolecule();
        }
        return result;
    }

    /**
     * Shows the map followed by the idx entries of the fixed levels, printed one-based.
     */
    private String getMapInReadableFormat() {
        StringBuffer sb = new StringBuffer();
        sb.append(map.toString());
        sb.append("depth = " + depth + "\n");
        sb.append("idx = [");
        for (int l = 0; l < depth; l++) {
            sb.append((idx[l] + 1) + " ");
        }
        sb.append("]\n");
        return sb.toString();
    }

    /**
     * Builds the level-0 candidate map: atom descriptors, compareAtoms and hydrogen checks clear
     * impossible pairs, refine runs until nothing changes, matchers prune, and the state is
     * pushed. Any row left empty stops early with foundZeroLineInMap true and without pushing.
     */
    void initMaps() throws SearchException {
        // Every query atom starts unassigned.
        idx = ArrayTools.createArray(querySearchData.getAtomCount(), -1);

        // An existing map is resized through update instead of being reallocated.
        if (map == null) {
            map = new BitSetSearchMap(querySearchData.getAtomCount(), targetSearchData.getAtomCount());
        } else {
            map.update(querySearchData.getAtomCount(), targetSearchData.getAtomCount());
        }

        // A pair survives only if the target descriptor holds every bit of the query descriptor,
        // checked as (q & t) == q. Example: q = 0b101 with t = 0b111 passes, with t = 0b100 fails.
        int[] queryDescriptor = StructureSearchUtils.calculateQueryDescriptors(querySearchData);
        int[] targetDescriptor = StructureSearchUtils.calculateTargetDescriptors(targetSearchData, searchOptionsAlgOnly);

        needToRepeatChiralCheck = false;

        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("Map after matcher compareAllAtoms()");
            LOGGER.log(Level.FINEST, getMapInReadableFormat());
        }

        for (int i = 0; i < querySearchData.getAtomCount(); i++) {
            foundZeroLineInMap = true;

            // The stop check runs once per query row; returning here leaves foundZeroLineInMap
            // true, so the caller treats it as no hit.
            if (stopping || Thread.currentThread().isInterrupted()) {
                return;
            }

            for (int j = 0; j < targetSearchData.getAtomCount(); j++) {
                if ((queryDescriptor[i] & targetDescriptor[j]) != queryDescriptor[i]
                        || !compareAtoms(i, j)
                        || !compareHydrogensAndNumberOfHeavyAtomConnections(i, j)) {
                    map.clearMapWithoutStack(i, j);
                }

                if (foundZeroLineInMap && map.getMap(i, j)) {
                    foundZeroLineInMap = false;
                }
            }
            // A query atom with no candidate rules out every hit, so filling stops at the first
            // empty row.
            if (foundZeroLineInMap) {
                if (searchOptionsAlgOnly.verbose) {
                    System.err.println("Found zero line during filling. Exiting..");
                }
                return;
            }
        }

        logInitializedMap();
        // Each pass may clear pairs that make other pairs impossible, so refine repeats until the
        // map no longer changes or a row empties.
        while (refine()) {
        }

        if (foundZeroLineInMap) {
            if (searchOptionsAlgOnly.verbose) {
                System.err.println("Found zero line during refining. Exiting..");
            }
            return;
        }

        // Every matcher may clear any pair of the map, so all rows are checked again afterwards.
        for (int i = 0; i < moleculeMatchers.size(); i++) {
            moleculeMatchers.get(i).compareAllAtoms(map);
        }

        for (int queryAtomInd = 0; queryAtomInd < querySearchData.getAtomCount(); queryAtomInd++) {
            foundZeroLineInMap = (map.getNextTrue(queryAtomInd, 0) == -1);
            if (foundZeroLineInMap) {
                if (searchOptionsAlgOnly.verbose) {
                    System.err.println("Found zero line during refining. Exiting..");
                }
                return;
            }
        }
        initHomology();
        // The finished level-0 state is saved, and stepping back to level 0 restores it.
        pushMap(depth);
    }

    /**
     * Writes the query, target and initial map to standard error in verbose mode and to the logger
     * at FINEST.
     */
    private void logInitializedMap() {
        if (searchOptionsAlgOnly.verbose || LOGGER.isLoggable(Level.FINEST)) {
            String[] logStrV = {"Query:" + Search.getQueryAsString(queryMol),
                    "Target:" + Search.getTargetAsString(targetMol),
                    "",
                    "Compared atoms:"};

            for (String logStr : logStrV) {
                if (searchOptionsAlgOnly.verbose) {
                    System.err.println(logStr);
                }
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest(logStr);
                }
            }

            if (searchOptionsAlgOnly.verbose) {
                System.err.println(getMapInReadableFormat());
            }
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.log(Level.FINEST, getMapInReadableFormat());
            }
        }
    }


    protected void initHomology() {
    }

    /**
     * Fixes q to t: row q keeps only t, and t is removed from every other query row, so no target
     * atom can be used twice.
     */
    protected void clearRowColumn(int qAtom, int tAtom) {
        map.clearRowExcept(qAtom, tAtom);
        map.clearColumnExcept(qAtom, tAtom);
    }

    /**
     * For the query atom type coded 136, pseudo-atom matching is also required: full alias
     * comparison under exact query atom matching, the special rules otherwise.
     */
    protected boolean compareAtomTypes(int queryAtomIdx, int targetAtomIdx) throws SearchException {
        if (!AtomTypeComparator.compareAtomTypes(queryAtomIdx, targetAtomIdx, querySearchData, targetSearchData, searchOptionsAlgOnly, semantics)) {
            return false;
        }

        if (querySearchData.getAtno(queryAtomIdx) == 136) {
            return searchOptionsAlgOnly.isExactQueryAtomMatching() ? isPseudoMatching(queryAtomIdx, targetAtomIdx) :
                    isSpecialPseudoMatching(queryAtomIdx, targetAtomIdx);
        }
        return true;
    }


    /**
     * A non-pseudo query atom passes; a pseudo query atom needs a pseudo target atom whose alias
     * comparePseudoAtoms accepts.
     */
    protected boolean isPseudoMatching(int queryAtom, int targetAtom) {
        if (!querySearchData.isPseudo(queryAtom)) {
            return true;
        }
        if (!targetSearchData.isPseudo(targetAtom)) {
            return false;
        }

        String queryAlias = querySearchData.getAliasStr(queryAtom);
        String targetAlias = targetSearchData.getAliasStr(targetAtom);

        return comparePseudoAtoms(queryAlias, targetAlias, queryAtom, targetAtom);

    }


    /**
     * Overridable; the default compares aliases ignoring case.
     */
    protected boolean comparePseudoAtoms(String queryAlias, String targetAlias, int queryAtom, int targetAtom) {
        return queryAlias.equalsIgnoreCase(targetAlias);
    }
    /**
     * Aliases are upper-cased before the lookups. A special pseudo index of 0 accepts any target;
     * a non-pseudo target must be compatible with the index; two pseudo atoms need equal indexes,
     * and when both are -1 the upper-cased aliases must also be equal.
     */
    protected boolean isSpecialPseudoMatching(int queryAtom, int targetAtom) throws SearchException {
        boolean isQNotPseudo = !querySearchData.isPseudo(queryAtom);
        if (isQNotPseudo) {
            throw new SearchException("Illegal state found: not a pseudo query atom at checking pseudo matching.");
        }
        String qAlias = querySearchData.getAliasStr(queryAtom).toUpperCase();

        if (StructureSearchUtils.isExactPseudoMatchingNeeded(searchOptionsAlgOnly, qAlias)) {
            return isPseudoMatching(queryAtom, targetAtom);
        }

        int qPseudoIdx = ExpansionUtilHelper.getSpecialPseudoIndex(qAlias);
        if (qPseudoIdx == 0) {
            return true;
        }
        boolean isTargetNotPseudo = !targetSearchData.isPseudo(targetAtom);

        if (isTargetNotPseudo) {
            int targetAtomType = targetSearchData.getAtno(targetAtom);
            return StructureSearchUtils.areCompatiblePseudoAndSpecific(qPseudoIdx, targetAtomType);
        }
        String tAlias = targetSearchData.getAliasStr(targetAtom).toUpperCase();
        int tPseudoIdx = ExpansionUtilHelper.getSpecialPseudoIndex(tAlias);
        if (qPseudoIdx == tPseudoIdx) {
            if (qPseudoIdx == -1) {
                return tAlias.equals(qAlias);
            } else {
                return true;
            }
        }

        return false;
    }

    protected boolean compareAromaticity(int queryAtom, int targetAtom) {
        return searchDataComparator.compareAromaticity(queryAtom, targetAtom);
    }

    /**
     * Applies the query-property constraints in two modes: exact matching requires equal property
     * values on both sides, while the default mode treats each query property as a condition the
     * target must meet. Valence is checked first in both modes.
     */
    private boolean compareAtomQueryProperties(int queryAtom, int targetAtom) throws SearchException {
        boolean queryHasQueryProperty = querySearchData.hasQueryProperty();
        if (!isQueryPropertiesCheckingNeeded(queryHasQueryProperty)) {
            return true;
        }

        if (!compareValence(queryAtom, targetAtom)) {
            return false;
        }

        QueryProperties queryProperties = querySearchData.getQueryProperties();
        QueryProperties targetQueryProperties = targetSearchData.getQueryProperties();

        // Under exact matching, properties, substitution counts, unsaturation values and lone-pair
        // counts must all be equal.
        if (optIsExactQueryAtomMatching) {
            if (!StructureSearchUtils.compareQueryProperties(queryProperties, queryAtom, targetQueryProperties, targetAtom)) {
                return false;
            }

            if (!isSubstitutionCountOK(queryAtom, targetAtom, -1)) {
                return false;
            }

            int uQ = StructureSearchUtils.getUnsatQPropery(querySearchData, queryAtom);
            int uT = StructureSearchUtils.getUnsatQPropery(targetSearchData, targetAtom);
            if (uQ != uT) {
                return false;
            }

            // When explicit lone-pair counts differ, the implicit counts derived from them decide;
            // a side without lone-pair data counts as 0 explicit.
            if (querySearchData.hasLp() || targetSearchData.hasLp()) {
                int explicitQLpCount = querySearchData.hasLp() ? querySearchData.getLPCount(queryAtom) : 0;
                int explicitTLPCount = targetSearchData.hasLp() ? targetSearchData.getLPCount(targetAtom) : 0;
                if (explicitQLpCount != explicitTLPCount) {
                    int qImpl = StructureSearchUtils.getImplicitLpCount(querySearchData, queryAtom, explicitQLpCount);
                    int tImpl = StructureSearchUtils.getImplicitLpCount(targetSearchData, targetAtom, explicitTLPCount);
                    if (qImpl != tImpl) {
                        return false;
                    }
                }
            }
            return true;
        }
        
        // In the default mode every block below can only reject the pair; a block whose property
        // is absent from the query is skipped.
        if (queryHasQueryProperty) {
            if (!isConnectionOK(queryAtom, targetAtom)) {
                return false;
            }

            if (!isHydrogenOK(queryAtom, targetAtom)) {
                return false;
            }

            // A query implicit H count of -1 sets no constraint, and the target count is compared
            // only when it can be determined.
            if (queryProperties.containsImplicitHydrogenCount()) {
                if (queryProperties.getImplicitHydrogenCount(queryAtom) != -1) {
                    if (StructureSearchUtils.isImplicitHCountDeterminable(targetAtom, targetQueryProperties)) {
                        int implHT = targetQueryProperties.getImplicitHydrogenCount(targetAtom);
                        if (implHT != queryProperties.getImplicitHydrogenCount(queryAtom)) {
                            return false;
                        }
                    }
                }
            }


            if (queryProperties.containsSmallestRingSize()) {
                if (!isSmallestRingSizeOk(queryAtom, targetAtom)) {
                    return false;
                }
            }

           // Ring membership flags are compared only for target atoms that have a rearranged
           // counterpart and when target properties exist.
           boolean isTargetAtomReal = targetSearchData.getInnerToRearrangedMap(targetAtom) >= 0;

           if (isTargetAtomReal && targetQueryProperties != null) {
              boolean isQueryInRing = queryProperties.isInRing(queryAtom);
              if (isQueryInRing && !targetQueryProperties.isInRing(targetAtom)) {
                  return false;
              }

              boolean isQueryNotInRing = queryProperties.isNotInRing(queryAtom);
              if (isQueryNotInRing && !targetQueryProperties.isNotInRing(targetAtom)) {
               return false;
              }
           }

            if (!isRingCountOk(queryAtom, targetAtom)) {
                return false;
            }

            if (!isSubstitutionCountOK(queryAtom, targetAtom, -1)) {
                return false;
            }
            if (!isRingBondCountOk(queryAtom, targetAtom)) {
                return false;
            }

            int rearrangedQueryIndex = querySearchData.getInnerToRearrangedMap(queryAtom);
            boolean isQueryAtomReal = rearrangedQueryIndex != -1;
            
            // A query unsaturation value of 1 rejects a target atom that is not an unsaturated
            // candidate, but only when the target's implicit H count can be determined.
            if (querySearchData.hasUnsaturatedFlag() && isQueryAtomReal) {
                MolAtom atom = StructureSearchUtils.getInnerToRearrangedAtom(querySearchData, queryAtom);
                int uQ = atom.getQPropAsInt("u");
                if (StructureSearchUtils.isImplicitHCountDeterminable(targetAtom, targetQueryProperties) && uQ == 1
                        && !isUnsaturatedAtom(targetAtom)) {
                    return false;
                }
            }

            // The SMARTS tree is looked up by rearranged index; the depth argument is true only
            // once every query atom is fixed.
            if (
                    querySearchData.getSmartsAtomTrees() != null && isQueryAtomReal) {
                SimpleNode node = querySearchData.getSmartsAtomTrees()[rearrangedQueryIndex];

                if (node != null) {
                    SmartsAtomMatcher.EvaluationResult evaluationResult =
                            SmartsAtomMatcher.evaluateSmartsAtomTree(querySearchData, node, queryAtom,
                                    targetSearchData, targetAtom, searchOptionsAlgOnly,
                                    depth >= querySearchData.getAtomCount(), map, recursiveSmartsResults);

                    // Only FALSE rejects; the other results may raise needToRepeatChiralCheck for
                    // testChirality or clear a deferred isotope failure before compareAtoms reads
                    // it.
                    switch (evaluationResult) {
                        case FALSE:
                            return false;
                        case TRUE_BUT_NEEDS_CHIRAL_CHECK:
                            needToRepeatChiralCheck = true;
                            break;
                        case TRUE_ISOTOPE_MATCHING_CHECKED:
                            exactIsotopeFailed = false;
                            break;
                        case TRUE_ISOTOPE_MATCHING_CHECKED_BUT_NEEDS_CHIRAL_CHECK:
                            needToRepeatChiralCheck = true;
                            exactIsotopeFailed = false;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Query lone pairs are a lower bound: the target atom needs at least as many.
            if (querySearchData.hasLp()) {
                if (querySearchData.getLPCount(queryAtom) > targetSearchData.getLPCount(targetAtom)) {
                    return false;
                }
            }
        }
        
        return true;
    }

    protected boolean compareValence(int queryAtom, int targetAtom) {
        return compareValence(queryAtom, targetAtom, true);
    }

    protected boolean compareValence(int queryAtom, int targetAtom, boolean checkValenceOfAtomInStructure) {
        return searchDataComparator.compareValence(queryAtom, targetAtom, checkValenceOfAtomInStructure);
    }

    protected boolean isConnectionOK(int queryAtom, int targetAtom) {
        return searchDataComparator.isConnectionOK(queryAtom, targetAtom);
    }

    protected boolean isHydrogenOK(int queryAtom, int targetAtom) {
        return searchDataComparator.isHydrogenOK(queryAtom, targetAtom);
    }

    protected boolean isRingBondCountOk(int queryAtom, int targetAtom) {
        return searchDataComparator.isRingBondCountOk(queryAtom, targetAtom);
    }

    /**
     * tSubstCount is used only when tInd is -1; otherwise the target's own count replaces it.
     * Exact mode needs equal count, as-drawn flag and can-be-H count. Otherwise an as-drawn query
     * accepts target counts from qSubst - qCanBeH to qSubst (qSubst 3 with canBeH 1 accepts 2 and
     * 3), and a plain query needs an exact match after capping the target at 6 (query 6 accepts
     * target 8).
     */
    protected boolean isSubstitutionCountOK(int qInd, int tInd, int tSubstCount) {
        if (optIsExactQueryAtomMatching) {
            byte qSubstCount = -1;
            boolean qAsDrawn = false;
            byte qCanBeHCount = 0;
            boolean tAsDrawn = false;
            byte tCanBeHCount = 0;

            if (querySearchData.hasSubstitutionCountProperty()) {
                qSubstCount = querySearchData.getSubstitutionCount(qInd);
                qAsDrawn = querySearchData.hasAsDrawnProperty(qInd);
                qCanBeHCount = querySearchData.getCanBeHCount(qInd);
            }
            if (targetSearchData.hasSubstitutionCountProperty() && tInd != -1) {
                tSubstCount = targetSearchData.getSubstitutionCount(tInd);
                tAsDrawn = targetSearchData.hasAsDrawnProperty(tInd);
                tCanBeHCount = targetSearchData.getCanBeHCount(tInd);
            }

            return qSubstCount == tSubstCount && qAsDrawn == tAsDrawn && qCanBeHCount == tCanBeHCount;
        } else if (querySearchData.hasSubstitutionCountProperty() && querySearchData.getSubstitutionCount(qInd) != -1) {
            if (tInd != -1) {
                tSubstCount = targetSearchData.getSubstitutionCount(tInd);
            }
            if (querySearchData.hasAsDrawnProperty(qInd)) {
                int qSubst = querySearchData.getSubstitutionCount(qInd);
                int qCanBeH = querySearchData.getCanBeHCount(qInd);
                if (tSubstCount > qSubst) {
                    return false;
                }
                if (tSubstCount < qSubst - qCanBeH) {
                    return false;
                }
            } else {
                int qSubst = querySearchData.getSubstitutionCount(qInd);
                tSubstCount = Math.min(tSubstCount, 6);
                if (qSubst != tSubstCount) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Target atoms without a rearranged counterpart never count as unsaturated.
     */
    protected boolean isUnsaturatedAtom(int targetAtom) {
        if (targetSearchData.getInnerToRearrangedMap(targetAtom) >= 0) {
            MolAtom atom = StructureSearchUtils.getInnerToRearrangedAtom(targetSearchData, targetAtom);
            return StructureSearchUtils.isUnsaturatedAtomCandidate(atom);
        }
        return false;
    }

    /**
     * Decides whether query atom queryAtomIndex may map to target atom targetAtomIndex, checking
     * type, aromaticity, isotope, charge, radical, query properties, stereo, hybridization and
     * comparators in that order; the first failing check returns false.
     */
    protected boolean compareAtoms(int queryAtomIndex, int targetAtomIndex) throws SearchException {
        exactIsotopeFailed = false;

        if (!compareAtomTypes(queryAtomIndex, targetAtomIndex)) {
            return false;
        }

        if (!compareAromaticity(queryAtomIndex, targetAtomIndex)) {
            return false;
        }
        
        // Mode 2 skips the isotope check. If the mass numbers differ, mode 1 or a non-zero query
        // mass rejects, except that under mode 1 a query of mass 0 with a SMARTS tree only marks
        // exactIsotopeFailed; in any other mode, a query mass of 0 accepts any isotope.
        int isotopeMatching = searchOptionsAlgOnly.getIsotopeMatching();        
        if (isotopeMatching != 2) {
            if (querySearchData.getMassno(queryAtomIndex) != targetSearchData.getMassno(targetAtomIndex)) {
                if (isotopeMatching == 1 || 0 != querySearchData.getMassno(queryAtomIndex)) {
                    if (querySearchData.getMassno(queryAtomIndex) != 0 || isotopeMatching != 1 || 
                        querySearchData.getSmartsAtomTrees() == null || querySearchData.getSmartsAtomTrees()[queryAtomIndex] == null) {
                        return false;
                    }
                    exactIsotopeFailed = true;
                }
            }
        }
        
        // Mode 2 ignores charge; on a difference, mode 1 rejects, and any other mode rejects only
        // when the query charge is non-zero.
        int chargeMatching = searchOptionsAlgOnly.getChargeMatching();
        if (chargeMatching != 2) {
            if (querySearchData.getCharge(queryAtomIndex) != targetSearchData.getCharge(targetAtomIndex)) {               
                if (chargeMatching == 1 || 0 != querySearchData.getCharge(queryAtomIndex)) {
                    return false;
                }
            }
        }

        int radicalMatching = searchOptionsAlgOnly.getRadicalMatching();
        AtomProperty.Radical queryRadicalValue = querySearchData.getRadical(queryAtomIndex);
        AtomProperty.Radical targetRadicalValue = targetSearchData.getRadical(targetAtomIndex);
        // Mode 0: a query without radical accepts any target, DIVALENT also accepts
        // DIVALENT_SINGLET and DIVALENT_TRIPLET, otherwise values must be equal. Mode 1 needs
        // equal values, and other modes skip the check.
        if (radicalMatching == 0) {
            if (queryRadicalValue != AtomProperty.Radical.NO_RADICAL && queryRadicalValue != targetRadicalValue &&
                    !(queryRadicalValue == AtomProperty.Radical.DIVALENT &&
                            (targetRadicalValue == AtomProperty.Radical.DIVALENT_SINGLET || targetRadicalValue == AtomProperty.Radical.DIVALENT_TRIPLET))) {
                return false;
            }
        } else if (radicalMatching == 1){
            if (queryRadicalValue != targetRadicalValue) {
                return false;
            }
        }

        if (!compareAtomQueryProperties(queryAtomIndex, targetAtomIndex)) {
            return false;
        }

        // A query stereo atom whose parity lacks bit 4 needs a target with atom stereo, unless the
        // target is multivalent or the stereo model is 1; this check is skipped when a tetrahedral
        // matcher is present.
        if (optIsTetrahedralStereoSearch && !moleculeMatchers.containsTetrahedralMatcher()) {
            if (0 != querySearchData.getAtomStereo(queryAtomIndex) && !((querySearchData.getParity(queryAtomIndex) & 4) != 0)) {
                if (targetSearchData.getAtomStereo(targetAtomIndex) == 0 && !targetSearchData.getMultiValentV(targetAtomIndex) && searchOptionsAlgOnly.getStereoModel() != 1) {
                    return false;
                }
            }

            // Exact stereo matching requires equal atom stereo values once the query atom has
            // enough bonds and the target is not multivalent; stereo model 1 relaxes this unless
            // the query has no stereo and the target's global parity is positive.
            if (optIsExactStereoMatching) {
                if (StructureSearchUtils.hasEnoughBondsForStereo(querySearchData, queryAtomIndex)) {
                    if (!targetSearchData.getMultiValentV(targetAtomIndex)) {
                        if (querySearchData.getAtomStereo(queryAtomIndex) != targetSearchData.getAtomStereo(targetAtomIndex)) {
                            if ((searchOptionsAlgOnly.getStereoModel() != 1) || (querySearchData.getAtomStereo(queryAtomIndex) == 0 && getGlobalParity(targetAtomIndex) > 0)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // Read only here, after compareAtomQueryProperties had its chance to clear the deferred
        // isotope failure through a SMARTS tree.
        if (exactIsotopeFailed) {
            return false;
        }
        
        if (optCheckSpHyb && !checkSpHyb(queryAtomIndex, targetAtomIndex)) {
            return false;
        }

        // User and built-in comparators run last and can each veto the pair.
        for (MolComparator mc : searchComparators.getUsedMolComparators()) {
            if (!mc.compareAtoms(queryAtomIndex, targetAtomIndex)) {
                return false;
            }
        }

        return true;
    }


    /**
     * A SMARTS bond tree on the query bond, outside exact bond matching, gives the final answer
     * and skips the comparators.
     */
    private boolean compareBonds(DirectedEdge queryBond, DirectedEdge targetBond) throws SearchException {
        if (!compareBondType(queryBond, targetBond)) {
            return false;
        }

        if (!searchDataComparator.compareBonds(queryBond, targetBond)) {
            return false;
        }

        SimpleNode[] qSmartsTrees = querySearchData.getSmartsBondTrees();
        if (!optIsExactBondMatching && qSmartsTrees != null && qSmartsTrees[queryBond.getEdgeIndex()] != null) {
            SmartsBondEvaluator matcherUtil = new SmartsBondEvaluator(this);
            return matcherUtil.evaluateSmartsBondTree(qSmartsTrees[queryBond.getEdgeIndex()], queryBond, targetBond);
        }

        for (MolComparator mc : searchComparators.getUsedMolComparators()) {
            if (!mc.compareBonds(queryBond.getEdgeIndex(), targetBond.getEdgeIndex())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Bond types are compared by SearchUtil under the current exact bond matching flag.
     */
    protected boolean compareBondType(DirectedEdge queryBond, DirectedEdge targetBond) {
        return SearchUtil.areMatchingBondTypes(queryBond.getType(), targetBond.getType(), optIsExactBondMatching);
    }

    protected boolean compareHydrogensAndNumberOfHeavyAtomConnections(int queryAtom, int targetAtom) {
        return StructureSearchUtils.compareHydrogensAndNumberOfHeavyAtomConnections(querySearchData, targetSearchData,
                queryAtom, targetAtom, searchOptionsAlgOnly);
    }

    /**
     * Returns true when a parity comparison cannot yet be made. For query stereo group types 2 and
     * 3 the pair must keep the direction set by the previous group member: -1 accepts, 0 needs the
     * same sense as the neighbour order, and any other value the opposite sense. Other atoms need
     * matching parity in the neighbour order sense and the same absolute-stereo status on both
     * sides.
     */
    private boolean compareEnhParities(int queryAtom, int targetAtom, int prevInGroupMatchingType) {
        if (
                querySearchData.hasAtomStereo() && (
                       (2 == querySearchData.getStereoGroupType(queryAtom)) ||
                       (3 == querySearchData.getStereoGroupType(queryAtom)))) {
            switch (prevInGroupMatchingType) {
                case -1:
                    return true;
                case 0:
                    try {
                        return (querySearchData.getParity(queryAtom) == targetSearchData.getParity(targetAtom)) == equalParities(queryAtom, targetAtom);
                    } catch (ParityCannotBeEvaluatedYetException e) {
                        return true;
                    }
                default:
                    try {
                        return (querySearchData.getParity(queryAtom) == targetSearchData.getParity(targetAtom)) != equalParities(queryAtom, targetAtom);
                    } catch (ParityCannotBeEvaluatedYetException e) {
                        return true;
                    }
            }
        }
        try {
            boolean isQAtomABS = searchOptionsAlgOnly.isQueryAbsoluteStereo() || getQuery().isAbsStereo() || (querySearchData.hasAtomStereo() && (querySearchData.getStereoGroupType(queryAtom) == 1));
            boolean isTAtomABS = searchOptionsAlgOnly.isTargetAbsoluteStereo() || getTarget().isAbsStereo() || (targetSearchData.hasAtomStereo() && (targetSearchData.getStereoGroupType(targetAtom) == 1));
            return ((querySearchData.getParity(queryAtom) == targetSearchData.getParity(targetAtom)) == equalParities(queryAtom, targetAtom)) && isQAtomABS == isTAtomABS;
        } catch (ParityCannotBeEvaluatedYetException e) {
            return true;
        }
    }

    /**
     * Returns -1 when either atom has stereo value 64 or the parity cannot be evaluated yet, 1
     * when parity equality disagrees with the neighbour order, and 0 when it agrees.
     */
    private int getMatchingTypeForwardOrReverse(int i, int j) {
        try {
            if (querySearchData.getAtomStereo(i) == 64 ||
                    targetSearchData.getAtomStereo(j) == 64) {
                return -1;
            }
            if ((querySearchData.getParity(i) == targetSearchData.getParity(j)) != equalParities(i, j)) {
                return 1;
            }
            return 0;
        } catch (ParityCannotBeEvaluatedYetException e) {
            return -1;
        }
    }

   final boolean compareEnhLabels(int i, int j) {
        int enhLabelI = StructureSearchUtils.getEnhancedLabel(querySearchData, i);
        int enhLabelJ = StructureSearchUtils.getEnhancedLabel(targetSearchData, j);
        return ENH_STEREO_MATCHING[enhLabelI][enhLabelJ];
    }

    /**
     * Under stereo model 1 a target atom with global parity 0 passes even when the parity
     * comparison fails.
     */
    protected boolean compareChiralities(int q, int t) {
        return compareChiralitiesInQueryAndTarget(q, t) || areLigandsSimmetricalInComprehensiveModel(t);
    }

    private boolean areLigandsSimmetricalInComprehensiveModel(int t) {
        if (searchOptionsAlgOnly.getStereoModel() == 1) {
             return getGlobalParity(t) == 0;
        }
        return false;
    }

    private int getGlobalParity(int atomIndex) {
        return targetSearchData.getGlobalParity(atomIndex);
    }

    /**
     * Compares tetrahedral stereo of query atom i and target atom j under the current mode. A
     * tetrahedral matcher or a multivalent target always passes. Exact stereo matching checks
     * group types and numbers and then parity; other modes apply the per-value rules of the switch
     * below.
     */
    private final boolean compareChiralitiesInQueryAndTarget(int i, int j) {

        if (moleculeMatchers.containsTetrahedralMatcher())
        {
            return true;
        }

        int prevInGroupMatchingType = -1;
        int q = querySearchData.getParity(i);
        int t = targetSearchData.getParity(j);
        int qs = querySearchData.getAtomStereo(i);
        int ts = targetSearchData.getAtomStereo(j);

        if (targetSearchData.getMultiValentV(j)) {
            return true;
        }

        if (optIsExactStereoMatching) {
            if (searchOptionsAlgOnly.ignoreChiralityForAtoms != null &&
                    searchOptionsAlgOnly.ignoreChiralityForAtoms.contains(targetSearchData.getRearrangedToInnerMap(i))) {
                return true;
            }

            // For query stereo value 32, group type and number must stay consistent with the
            // previous group member already placed in both directions; the last comparison also
            // needs target value 32 and the same bit 4.
            if (qs == 32) {
                if (querySearchData.hasAtomStereo() && ((querySearchData.getStereoGroupType(i) != 0 && !targetSearchData.hasAtomStereo()) ||
                        querySearchData.getStereoGroupType(i) != targetSearchData.getStereoGroupType(j))) {
                    return false;
                }
                if (querySearchData.hasAtomStereo() && (querySearchData.getPrevIndexInStereoGroup(i) != -1)) {
                    // idx gives the target image of the previous query atom in the same stereo
                    // group, which sets the matching direction for this atom.
                    int jGroupMember = idx[querySearchData.getPrevIndexInStereoGroup(i)];
                    if (targetSearchData.hasAtomStereo() && ((targetSearchData.getStereoGroupType(jGroupMember) != targetSearchData.getStereoGroupType(j)) || (targetSearchData.getStereoGroupNumber(jGroupMember) != targetSearchData.getStereoGroupNumber(j)))) {
                        return false;
                    }
                    prevInGroupMatchingType = getMatchingTypeForwardOrReverse(querySearchData.getPrevIndexInStereoGroup(i), jGroupMember);
                }
                if (targetSearchData.hasAtomStereo() && (targetSearchData.getPrevIndexInStereoGroup(j) != -1)) {
                    // Searches the fixed levels for the query atom mapped to the target's previous
                    // group member; -1 means it is not placed yet.
                    int iGroupMember = -1;
                    for (int k = 0; k < depth; ++k) {
                        if (idx[k] == targetSearchData.getPrevIndexInStereoGroup(j)) {
                            iGroupMember = k;
                            break;
                        }
                    }
                    if (querySearchData.hasAtomStereo() && ((-1 != iGroupMember) &&
                            ((querySearchData.getStereoGroupType(iGroupMember) != querySearchData.getStereoGroupType(i)) || (querySearchData.getStereoGroupNumber(iGroupMember) != querySearchData.getStereoGroupNumber(i))))) {
                        return false;
                    }
                }

                return ((ts == 32) && ((q & 4) == (t & 4)) && compareEnhParities(i, j, prevInGroupMatchingType));
            }

            // Any other query stereo value must equal the target's only when the query atom has
            // enough bonds for stereo.
            if (qs != ts) {
                if (StructureSearchUtils.hasEnoughBondsForStereo(querySearchData, i)) {
                    return false;
                }
            }
            return true;
        }

        // Default mode: query value 0 accepts anything, 64 needs any target stereo, and search
        // type 3 needs only that the target has stereo.
        switch (qs) {
            case 0:
                return true;

            case 64:
                return ts != 0;
            default:
                if (optStereoSearchType == 3) {
                    return ts != 0;
                }

                if ((q & 4) != 0) {
                    try {
                        // With bit 4 set in the query parity, a target whose stereo value is not
                        // 32 passes; otherwise parities without bit 4 must agree in the same sense
                        // as the neighbour order.
                        return (ts != 32) || (((q & ~4) == (t & ~4)) == equalParities(i, j));
                    } catch (ParityCannotBeEvaluatedYetException e) {
                        return true;
                    }
                }
                if (querySearchData.hasAtomStereo() && (querySearchData.getPrevIndexInStereoGroup(i) != -1)) {
                    int jGroupMember = idx[querySearchData.getPrevIndexInStereoGroup(i)];
                    if (targetSearchData.hasAtomStereo() && ((targetSearchData.getStereoGroupType(jGroupMember) != targetSearchData.getStereoGroupType(j)) || (targetSearchData.getStereoGroupNumber(jGroupMember) != targetSearchData.getStereoGroupNumber(j)))) {
                        return false;
                    }
                    prevInGroupMatchingType = getMatchingTypeForwardOrReverse(querySearchData.getPrevIndexInStereoGroup(i), jGroupMember);
                }
                // Remaining query atoms need target stereo value 32, compatible enhanced labels
                // and consistent group parities.
                return (ts == 32) && compareEnhLabels(i, j) && compareEnhParities(i, j, prevInGroupMatchingType);
        }
    }

    /**
     * Throws when the neighbour keys cannot be set because some neighbours have no image yet;
     * every caller treats that as a check to do later.
     */
    private boolean equalParities(int i, int j) throws ParityCannotBeEvaluatedYetException {
        if (setChiralNeighbors(i)) {
            return MolAtom.isSameParityClass(queryChneib[0], queryChneib[1], queryChneib[2], queryChneib[3],
                                             targetChneib[0], targetChneib[1], targetChneib[2], targetChneib[3]);
        } else {
            throw new ParityCannotBeEvaluatedYetException();
        }
    }

    /**
     * Checks the chiral atoms whose check waits for level d against their current images, so a
     * wrong stereo branch fails before the full hit. Arrays.binarySearch requires the waits-for
     * array to be sorted over its first getChiralAtomsLength entries.
     */
    private boolean testChiralityInTheMiddle(int d) {
        if (((!optIsExactStereoMatching) && (!querySearchData.hasAtomStereo())) || !optIsTetrahedralStereoSearch) {
            return true;
        }

        if (moleculeMatchers.containsTetrahedralMatcher()) {
            return true;
        }

        int index = Arrays.binarySearch(querySearchData.getChiralAtomWaitsFor(), 0, querySearchData.getChiralAtomsLength(), d);
        if (index >= 0) {
            while (index < querySearchData.getChiralAtomsLength() && querySearchData.getChiralAtomWaitsFor(index) == d) {
                int chiralAtom = querySearchData.getChiralAtom(index);
                if (!compareChiralities(chiralAtom, idx[chiralAtom])) {
                    return false;
                }
                index++;
            }
        }
        return true;
    }

    /**
     * Checks whether level d's current target idx[d] is compatible with levels 0 to d-1; level 0
     * always passes. Component-level grouping needs query atoms of one group in one target
     * component and atoms of different groups in different ones; exhaustive mode also checks
     * connected components, then chirality, stereo group numbers, comparators and bond matchers.
     */
    protected boolean isCompatibleIdx(int d) {
        boolean foundComponent = false;
        // Only the first earlier query atom in the same group is compared; foundCLGComponent then
        // ends the group checks.
        boolean foundCLGComponent = !querySearchData.hasComponentLevelGrouping() || (querySearchData.getComponentLevelGrouping(d) == -1);
        if (d != 0) {
            int idxD = idx[d];
            int compDT = -1;
            if (targetSearchData.hasComponentLevelGrouping() && targetSearchData.getComponentLevelGrouping().length > idxD) {
                compDT = targetSearchData.getComponentLevelGrouping(idxD);
            }

            for (int i = 0; i < d; i++) {
                int idxI = idx[i];
                if (targetSearchData.hasComponentLevelGrouping() && !foundCLGComponent) {
                    int compIT = -1;
                    if (targetSearchData.hasComponentLevelGrouping()
                            && targetSearchData.getComponentLevelGrouping().length > idxI) {
                        compIT = targetSearchData.getComponentLevelGrouping(idxI);
                    }
                    if (querySearchData.getComponentLevelGrouping(d) == querySearchData.getComponentLevelGrouping(i)) {
                        if (compIT != compDT) {
                            return false;
                        }
                        foundCLGComponent = true;
                    }
                    if (querySearchData.getComponentLevelGrouping(d) != querySearchData.getComponentLevelGrouping(i)) {
                        // Example: query groups 1, 1, 2 for atoms 0 to 2 with all images in one
                        // target component: placing atom 2 meets atom 0 of another group in the
                        // same component and fails.
                        if (querySearchData.getComponentLevelGrouping(i) != -1 &&
                                querySearchData.getComponentLevelGrouping(d) != -1 && compDT == compIT) {
                            return false;
                        }
                    }
                }
                // Component checks start only after switchToExhaustiveMode has computed
                // queryComponents and targetComponents.
                if (!isFastSearch) {
                    if (!foundComponent && queryComponents[d] == queryComponents[i]) {
                        if (targetComponents[idxD] != targetComponents[idxI]) {
                            return false;
                        }
                        foundComponent = true;
                    }
                }
            }

            if (!testChiralityInTheMiddle(d)) {
                return false;
            }

            // Under exact stereo matching, query atoms of the same group type but different group
            // numbers must not map to targets sharing a group number.
            if (targetSearchData.hasAtomStereo() && optIsExactStereoMatching) {
              if (querySearchData.hasAtomStereo() && querySearchData.getStereoGroupNumber(d) != -1) {
                int qSGNd = querySearchData.getStereoGroupNumber(d);
                int qSGTd = querySearchData.getStereoGroupType(d);
                for (int i = 0; i < d; ++i) {
                    if ((querySearchData.getStereoGroupType(i) == qSGTd)
                            && (querySearchData.getStereoGroupNumber(i) != qSGNd)
                            && ((targetSearchData.getStereoGroupNumber(idx[i])) == (targetSearchData.getStereoGroupNumber(idxD)))) {
                        return false;
                    }
                }
              }
            }

            // Comparators receive a one-based copy of idx together with the count of fixed levels,
            // d + 1.
            int[] idxOneBased = StructureSearchUtils.copyAsOneBased(idx);
            for (MolComparator mc : searchComparators.getUsedMolComparators()) {
                if (!mc.compareHit(idxOneBased, d + 1)) {
                    return false;
                }
            }

            // On the first rejection the bond matchers are rolled back to level d - 1, so the next
            // candidate for d starts from a clean state.
            for (BondPair bondPair : getNewlyAddedBondPairs(d)) {
                for (BondMatcher bondMatcher : bondMatchers) {
                    if (!bondMatcher.match(bondPair, d)) {
                        stepBackBondMatchersToLevel(d - 1);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Builds the bond pairs that the placement at this level adds, using the mapping from the
     * rearranged layer to the original input; with no bond matchers, an empty list is returned.
     */
    private List<BondPair> getNewlyAddedBondPairs(int queryAtomIndex) {
        if (!bondMatchers.isEmpty()) {
            return new AddedBondPairsCollector(
                            queryMolStack.getMapper(MolStack.LayerName.ATOM_REARRANGED, MolStack.LayerName.SEARCHER_ORIG_INPUT),
                            querySearchData,
                            queryAtomIndex,
                            targetSearchData,
                            idx).collect();
        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * Advances idx[d] to the next candidate after its current value, starting at column 0 from -1,
     * until one passes isCompatibleIdx. When none is left it sets idx[d] to the target atom count
     * and returns false.
     */
    private boolean findNextSNforThisQN(int d) {
        int nextTrue;
        do {
            nextTrue = map.getNextTrue(d, idx[d] + 1);
            if (nextTrue == -1) {
                idx[d] = targetSearchData.getAtomCount();
                return false;
            }
            idx[d] = nextTrue;
        } while (!isCompatibleIdx(d));
        return true;
    }

    /**
     * One pruning pass: every remaining pair is tested by testNode, neighbour and homology
     * refinement follow, and matchers refine once a level is fixed. Returns whether the map
     * changed, or false at once when a row empties, leaving foundZeroLineInMap true.
     */
    protected boolean refine() throws SearchException {
        // Adds the remaining search size to steps, rounded to units of 500; example: 20 query
        // atoms at depth 0 and 50 target atoms add (1000 + 250) / 500 = 2.
        steps += ((querySearchData.getAtomCount() - depth) * targetSearchData.getAtomCount() + 250) / 500;
        SearchMapState originalMapState = map.getMapState();

        IntVector queryQueue = new IntVector();
        IntVector targetQueue = new IntVector();

        for (int queryAtomInd = 0; queryAtomInd < querySearchData.getAtomCount(); queryAtomInd++) {
            foundZeroLineInMap = true;
            // A row counts as empty only when testNode clears every one of its candidates.
            for (int targetAtomInd = map.getNextTrue(queryAtomInd, 0); ((targetAtomInd < targetSearchData.getAtomCount()) && (targetAtomInd != -1)); targetAtomInd = map.getNextTrue(queryAtomInd, targetAtomInd + 1)) {

                boolean isZeroed = testNode(queryAtomInd, targetAtomInd);
                if (foundZeroLineInMap && !isZeroed) {
                    foundZeroLineInMap = false;
                }
            }
            if (foundZeroLineInMap) {
                return false;
            }
        }
        refineForNeighbours(queryQueue, targetQueue);
        refineForHomologies();

        if (depth != 0) {
           refineByMatchers();
        }
        return map.hasMapChangedSince(originalMapState);
    }

    /**
     * Pops query/target pairs from the two parallel stacks and re-tests each pair still in the
     * map; a pair that gets cleared pushes its neighbour combinations for another test.
     */
    private void refineForNeighbours(IntVector queryQueue, IntVector targetQueue) throws SearchException {
        while (!queryQueue.isEmpty()) {
            int queryAtomInd = queryQueue.removeLast();
            int targetAtomInd = targetQueue.removeLast();

            if (map.getMap(queryAtomInd, targetAtomInd)) {
                boolean isZeroed = testNode(queryAtomInd, targetAtomInd);
                if (isZeroed) {
                    StructureSearchUtils.addNeighbourCartesian(queryAtomInd, targetAtomInd, queryQueue, targetQueue, querySearchData, targetSearchData);
                }
            }
        }
    }

    private void refineByMatchers() {
        for (int i = 0; i < moleculeMatchers.size(); i++) {
            moleculeMatchers.get(i).refine(depth, map, idx);
        }
    }

    protected void refineForHomologies() throws SearchException {
    }

    protected void clearAmbiguousHits() {
    }

    /**
     * The far ends must still be candidates for each other and the bonds must match; the map
     * lookup runs first and skips the bond comparison when it fails.
     */
    protected final boolean areCompatibleBondsAndMapped(DirectedEdge queryBond, DirectedEdge targetBond) throws SearchException {
        return (map.getMap(queryBond.to(), targetBond.to()) && compareBonds(queryBond, targetBond));
    }

    /**
     * Clears the pair when the query atom's bonds cannot each be paired with a distinct target
     * bond leading to a still-possible neighbour, and returns true only when it cleared it.
     */
    protected boolean testNode(int internalQueryAtomIndex, int internalTargetAtomIndex) throws SearchException {
        boolean mapHasChanged = false;
        DirectedEdge[] edgesOfQueryAtom = querySearchData.getOutgoingEdgesOfAtom(internalQueryAtomIndex);
        DirectedEdge[] edgesOfTargetAtom = targetSearchData.getOutgoingEdgesOfAtom(internalTargetAtomIndex);

        // small bond-count combinations are checked directly, the rest by backtracking
        int hashCode = StructureSearchUtils.getHashCode(edgesOfQueryAtom, edgesOfTargetAtom);
        switch (hashCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // These cases leave the pair as it is and report no change.
                return false;

            // The edge indexes read in each case show the counts it assumes: cases 17 to 20 pair
            // one query edge with any of one to four target edges.
            case 17:
                if (!areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[0])) {
                    mapHasChanged = true;
                    map.clearMap(internalQueryAtomIndex, internalTargetAtomIndex);
                }
                break;

            case 18:
                if (!areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[0])
                        && !areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[1])) {
                    mapHasChanged = true;
                    map.clearMap(internalQueryAtomIndex, internalTargetAtomIndex);
                }
                break;

            case 19:
                if (!areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[0])
                        && !areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[1])
                        && !areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[2])) {
                    mapHasChanged = true;
                    map.clearMap(internalQueryAtomIndex, internalTargetAtomIndex);
                }
                break;

            case 20:
                if (!areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[0])
                        && !areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[1])
                        && !areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[2])
                        && !areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[3])) {
                    mapHasChanged = true;
                    map.clearMap(internalQueryAtomIndex, internalTargetAtomIndex);
                }
                break;

            // Two query edges against two target edges: either direct or crossed pairing must
            // hold, with areCompatibleAtoms applied to the two target neighbours.
            case 34:
                if ((areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[0])
                        && areCompatibleBondsAndMapped(edgesOfQueryAtom[1], edgesOfTargetAtom[1])
                        && areCompatibleAtoms(edgesOfTargetAtom[0].to(), edgesOfTargetAtom[1].to()))
                        ||
                        (areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[1])
                                && areCompatibleBondsAndMapped(edgesOfQueryAtom[1], edgesOfTargetAtom[0])
                                && areCompatibleAtoms(edgesOfTargetAtom[0].to(), edgesOfTargetAtom[1].to()))) {
                } else {
                    mapHasChanged = true;
                    map.clearMap(internalQueryAtomIndex, internalTargetAtomIndex);
                }
                break;

            // Two query edges against three target edges: each choice for the first query edge is
            // tried with the two remaining target edges for the second.
            case 35:
                boolean found = false;
                if (areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[0])
                        && ((areCompatibleBondsAndMapped(edgesOfQueryAtom[1], edgesOfTargetAtom[1])
                        && areCompatibleAtoms(edgesOfTargetAtom[0].to(), edgesOfTargetAtom[1].to()))
                        || (areCompatibleBondsAndMapped(edgesOfQueryAtom[1], edgesOfTargetAtom[2])
                        && areCompatibleAtoms(edgesOfTargetAtom[0].to(), edgesOfTargetAtom[2].to())))) {
                    found = true;
                } else if (areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[1])
                        && ((areCompatibleBondsAndMapped(edgesOfQueryAtom[1], edgesOfTargetAtom[0])
                        && areCompatibleAtoms(edgesOfTargetAtom[1].to(), edgesOfTargetAtom[0].to()))
                        || (areCompatibleBondsAndMapped(edgesOfQueryAtom[1], edgesOfTargetAtom[2])
                        && areCompatibleAtoms(edgesOfTargetAtom[1].to(), edgesOfTargetAtom[2].to())))) {
                    found = true;
                } else if (areCompatibleBondsAndMapped(edgesOfQueryAtom[0], edgesOfTargetAtom[2])
                        && ((areCompatibleBondsAndMapped(edgesOfQueryAtom[1], edgesOfTargetAtom[0])
                        && areCompatibleAtoms(edgesOfTargetAtom[2].to(), edgesOfTargetAtom[0].to()))
                        || (areCompatibleBondsAndMapped(edgesOfQueryAtom[1], edgesOfTargetAtom[1])
                        && areCompatibleAtoms(edgesOfTargetAtom[2].to(), edgesOfTargetAtom[1].to())))) {
                    found = true;
                }
                if (!found) {
                    mapHasChanged = true;
                    map.clearMap(internalQueryAtomIndex, internalTargetAtomIndex);
                }
                break;

            // Any other combination goes to the general backtracking search.
            default:
                mapHasChanged = testNodeBacktrack(internalQueryAtomIndex, internalTargetAtomIndex,
                        edgesOfQueryAtom, edgesOfTargetAtom);
                break;
        }

        return mapHasChanged;
    }

    /**
     * Depth-first search for a one-to-one pairing of query edges to target edges, with ind as
     * per-edge cursors and usd marking used target edges. Example: query edges a and b with target
     * edges x and y: a takes x; if b finds nothing, x is released and a tries y. If the first
     * query edge runs out, the pair is cleared.
     */
    private boolean testNodeBacktrack(int internalQueryAtomIndex, int internalTargetAtomIndex,
            DirectedEdge[] edgesOfQueryAtom, DirectedEdge[] edgesOfTargetAtom) throws SearchException {
        boolean mapHasChanged = false;

        int dep = 0;
        boolean notFinishedBacktrack = true;
        Arrays.fill(ind, 0);
        Arrays.fill(usd, false);
        int[] queryDataInd = ind;
        while (notFinishedBacktrack) {
            if (dep < edgesOfQueryAtom.length) {
                boolean found = false;
                DirectedEdge qBond = edgesOfQueryAtom[dep];
                int tBondCount = edgesOfTargetAtom.length;

                for (; queryDataInd[dep] < tBondCount; queryDataInd[dep]++) {
                    if (usd[queryDataInd[dep]]) {
                        continue;
                    }
                    DirectedEdge tBond = edgesOfTargetAtom[queryDataInd[dep]];
                    if (areCompatibleBondsAndMapped(qBond, tBond)
                            && isCompatibleWithTheRest(dep, internalTargetAtomIndex, tBond.to())) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    usd[queryDataInd[dep]] = true;
                    dep++;
                } else {
                    // The cursor of the failed level is reset so a later forward step scans all
                    // target edges again.
                    queryDataInd[dep] = 0;
                    dep--;

                    if (dep >= 0) {
                        usd[queryDataInd[dep]] = false;
                        queryDataInd[dep]++;
                    } else {
                        // Backtracking past the first query edge means no pairing exists, so the
                        // candidate pair is removed.
                        map.clearMap(internalQueryAtomIndex, internalTargetAtomIndex);
                        mapHasChanged = true;
                        notFinishedBacktrack = false;
                    }
                }
            } else {
                // Every query edge found a partner, so the pair stays.
                notFinishedBacktrack = false;
            }
        }
        return mapHasChanged;
    }

    /**
     * Always true here; the backtracking calls it for every candidate edge.
     */
    protected boolean isCompatibleWithTheRest(int dep, int internalTargetAtomIndex, int newAtom) {
        return true;
    }

    protected boolean areCompatibleAtoms(int i, int i1) {
        return true;
    }

    /**
     * Fills queryChneib and targetChneib for query atom i and its image; returns false when some
     * neighbour's index is beyond depth, since that neighbour has no image yet. Lone-pair stereo
     * centres read their neighbours from the molecules instead.
     */
    protected boolean setChiralNeighbors(int i) {
        if ((querySearchData.hasLp() || targetSearchData.hasLp()) &&
                     StructureSearchUtils.isLPStereoCentre(querySearchData, targetSearchData, i, idx)
                ) {
            try {
                return setChiralNeighboursFromMolecule(i);
            } catch (ParityCannotBeEvaluatedYetException e) {
                return false;
            }
        }
        int[] neighbors = querySearchData.getNeighbors(i);
        for (int k = 0; k < Math.min(neighbors.length, MAX_NEIGHBORS_COUNT_OF_A_CHIRAL_ATOM); k++) {
            int neib = neighbors[k];
            if (neib > depth) {
                return false;
            }

            queryChneib[k] = StructureSearchUtils.getChneibValue(querySearchData, neib);
            targetChneib[k] = StructureSearchUtils.getChneibValue(targetSearchData, idx[neib]);
        }

        // A three-neighbour query atom gets Integer.MAX_VALUE as its fourth key; the target's
        // fourth key is its one neighbour not among the matched three when it has exactly four
        // neighbours, and Integer.MAX_VALUE otherwise.
        if (neighbors.length == 3) {
            queryChneib[3] = Integer.MAX_VALUE;
            int[] targetNeighbors = targetSearchData.getNeighbors(idx[i]);
            int ret = Integer.MAX_VALUE;

            if (targetNeighbors.length == 4) {
                for (int neighborIdx = 0; neighborIdx < targetNeighbors.length; neighborIdx++) {
                    int tneib = targetNeighbors[neighborIdx];
                    boolean found = StructureSearchUtils.isNbFound(targetChneib, tneib);
                    if (!found) {
                        ret = StructureSearchUtils.getChneibValue(targetSearchData, tneib);
                        break;
                    }
                }
            }
            targetChneib[3] = ret;
        }
        return true;
    }

    /**
     * Needs at least three usable query neighbours, which also covers the -1 from too many bonds
     * or an unplaced neighbour; a SearchException while mapping target neighbours is printed and
     * returns false.
     */
    protected boolean setChiralNeighboursFromMolecule(int i) throws ParityCannotBeEvaluatedYetException {
        MolAtom qca = StructureSearchUtils.getInnerToRearrangedAtom(querySearchData, i);
        int ncq = setQueryChiralNeighboursFromMolecule(querySearchData.getMolecule(), qca);
        if (ncq < 3) {
            return false;
        }

        MolAtom tca = StructureSearchUtils.getInnerToRearrangedAtom(targetSearchData, idx[i]);
        try {
            setTargetChiralNeighboursFromMolecule(ncq, qca, tca);
        } catch (SearchException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies the two Integer.MAX_VALUE markers as they are and maps every other query key through
     * the query and target index maps to the image's rearranged index; a query neighbour with no
     * internal index throws.
     */
    private void setTargetChiralNeighboursFromMolecule(int nqn, MolAtom qAtom, MolAtom tAtom) throws SearchException, ParityCannotBeEvaluatedYetException {
        for (int i = 0; i < nqn; ++i) {
            int ret = 0;
            if (queryChneib[i] == Integer.MAX_VALUE) {
                ret = Integer.MAX_VALUE;
            } else if (queryChneib[i] == Integer.MAX_VALUE - 1) {
                ret = Integer.MAX_VALUE - 1;
            } else {
                int qNeighInternalIdx = querySearchData.getRearrangedToInnerMap(queryChneib[i]);
                if (qNeighInternalIdx < 0) {
                    throw new SearchException("Could not assign chiral neighbor: (neighbor " + i + " of query atom " + querySearchData.getMolecule().indexOf(qAtom) + " is missing.");
                }
                ret = targetSearchData.getInnerToRearrangedMap(idx[qNeighInternalIdx]);
            }
            targetChneib[i] = ret;
        }
        addImplHChiralNeighbours(nqn, tAtom, targetSearchData.getMolecule());
    }

    /**
     * Only three-neighbour query atoms need a fourth target key: with four target bonds it is the
     * one ligand not matched yet, with three it is Integer.MAX_VALUE when the target atom has an
     * implicit hydrogen and Integer.MAX_VALUE - 1 otherwise, and any other bond count throws.
     */
    protected final void addImplHChiralNeighbours(int nqn, MolAtom tAtom, MoleculeGraph tMol)
            throws ParityCannotBeEvaluatedYetException {
        if (nqn == 3) {
            int ret = 0;
            int tBondCount = tAtom.getBondCount();
            if (tBondCount != 3) {
                if (tBondCount == 4) {
                    for (int k = 0; k < 4; ++k) {
                        MolAtom tna = tAtom.getLigand(k);
                        int neib = tMol.indexOf(tna);
                        boolean found = StructureSearchUtils.isNbFound(targetChneib, neib);
                        if (!found) {
                            ret = StructureSearchUtils.getChiralValue(tna, neib);
                            break;
                        }
                    }
                } else {
                    throw new ParityCannotBeEvaluatedYetException("" + nqn);
                }
            } else if (tAtom.getImplicitHcount() >= 1) {
                ret = Integer.MAX_VALUE;
            } else {
                ret = Integer.MAX_VALUE - 1;
            }
            targetChneib[3] = ret;
        }
    }

    /**
     * Returns -1 when a neighbour's internal index lies beyond depth or the atom has more
     * neighbours than the arrays hold; a three-bond atom gets Integer.MAX_VALUE as its fourth key.
     */
    private int setQueryChiralNeighboursFromMolecule(Molecule mol, MolAtom atom) {
        int ncq = atom.getBondCount();
        for (int i = 0; i < ncq; ++i) {
            MolAtom neighbor = atom.getLigand(i);
            int neighborIndex = mol.indexOf(neighbor);
            int neighborInternalIndex = querySearchData.getRearrangedToInnerMap(neighborIndex);
            if (neighborInternalIndex > depth || i >= MAX_NEIGHBORS_COUNT_OF_A_CHIRAL_ATOM) {
                return -1;
            }

            queryChneib[i] = StructureSearchUtils.getChiralValue(neighbor, neighborIndex);
        }

        if (ncq == 3) {
            queryChneib[3] = Integer.MAX_VALUE;
        }

        return ncq;
    }


    /**
     * Final stereo check on a complete hit: every query atom's parity is compared with its image,
     * and SMARTS atom trees are evaluated again when an earlier evaluation asked for a chiral
     * check.
     */
    private boolean testChirality() throws SearchException {
        boolean queryAndTagetWithStereoInfo = targetSearchData.hasAtomStereo() && querySearchData.hasAtomStereo();
        SimpleNode[] querySmartsAtomTrees = querySearchData.getSmartsAtomTrees();
        if (!queryAndTagetWithStereoInfo && querySmartsAtomTrees == null
                                || !optIsTetrahedralStereoSearch) {
            return true;
        }

        if ( !moleculeMatchers.containsTetrahedralMatcher()) {
            if (querySearchData.hasAtomStereo()) {
                for (int i = 0; i < querySearchData.getAtomCount(); i++) {
                    if (!compareChiralities(i, idx[i])) {
                        return false;
                    }
                }
            }
        }
        if (querySmartsAtomTrees != null && needToRepeatChiralCheck) {
            for (int i = 0; i < querySearchData.getAtomCount(); i++) {
                int rearrangedQueryIndex = querySearchData.getInnerToRearrangedMap(i);

                if (querySmartsAtomTrees[rearrangedQueryIndex] != null) {

                    SmartsAtomMatcher.EvaluationResult evaluationResult =
                            SmartsAtomMatcher.evaluateSmartsAtomTree(querySearchData, querySmartsAtomTrees[rearrangedQueryIndex], i,
                                    targetSearchData, idx[i], searchOptionsAlgOnly,
                                    depth >= querySearchData.getAtomCount(), map, recursiveSmartsResults);

                    switch (evaluationResult) {
                        case FALSE:
                            return false;
                        case TRUE_BUT_NEEDS_CHIRAL_CHECK:
                            needToRepeatChiralCheck = true;
                            break;
                        case TRUE_ISOTOPE_MATCHING_CHECKED:
                            exactIsotopeFailed = false;
                            break;
                        case TRUE_ISOTOPE_MATCHING_CHECKED_BUT_NEEDS_CHIRAL_CHECK:
                            needToRepeatChiralCheck = true;
                            exactIsotopeFailed = false;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return true;
    }
    /**
     * Quick rejection before the map is built, based on the search data of both sides.
     */
    protected boolean preCheck() {
        return searchDataComparator.preCheck(isMarkushSearch(), getQuery());
    }

    /**
     * Starts a new search: the statistics check, initSearch, the empty-query shortcut, preCheck
     * and initMaps must run in this order before findNext0 looks for the first hit.
     */
    protected SearchHit findFirst0() throws SearchException {
        if (!statCheck()) {
            LOGGER.fine("statCheck() failed.");
            hits.clear();
            return null;
        }

        initSearch();

        // An empty query is answered by getHitForEmpty, without building a map.
        if (querySearchData.getAtomCount() == 0) {
            return StructureSearchUtils.getHitForEmpty(searchOptionsAlgOnly, targetSearchData.getAtomCount());
        }

        if (!preCheck()) {
            LOGGER.fine("preCheck() failed.");
            return null;
        }

        depth = 0;
        initMaps();

        // initMaps returned before its own pushMap, so the level-0 state is pushed here before
        // returning no hit.
        if (foundZeroLineInMap) {
            pushMap(depth);
            return null;
        }

        return findNext0();
    }

    /**
     * Compares atom and bond statistics of the searcher-input layers of both stacks; failing this
     * skips initSearch entirely.
     */
    protected boolean statCheck() {

        Molecule targetMolFromMolStack = targetMolStack.getMol(MolStack.LayerName.SEARCHER_INPUT).asMolecule();
        AtomBondStat targetStat = new AtomBondStat(targetMolFromMolStack, searchOptionsAlgOnly);
        Molecule queryMolFromMolStack = queryMolStack.getMol(MolStack.LayerName.SEARCHER_INPUT).asMolecule();
        AtomBondStat queryStat = new AtomBondStat(queryMolFromMolStack, searchOptionsAlgOnly);

        return AtomBondStat.compare(queryStat, targetStat, searchOptionsAlgOnly, 4);
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        stopping = false;
        return findFirst0();
    }

    /**
     * Continues from the saved depth and map; with distinct first atom matching the search is
     * unwound to level 0 first.
     */
    @Override
    public SearchHit findNextHit() throws SearchException {
        stopping = false;
        initRecursiveSMARTS();
        return findNext0();
    }


    /**
     * Runs only the first-hit search with isHitArrayNeeded off, so the hit is neither re-indexed
     * nor stored, then switches the flag back on.
     */
    @Override
    public boolean isMatching() throws SearchException {
        stopping = false;

        isHitArrayNeeded = false;
        boolean result = findFirst0() != null;
        isHitArrayNeeded = true;

        return result;
    }


    /**
     * With distinct first atom matching, pops every level down to 0 and clears their idx entries,
     * so the next findNext0 moves query atom 0 to its next candidate instead of trying other
     * completions of the same first atom.
     */
    private void initRecursiveSMARTS() throws SearchException {
        if (!searchOptionsAlgOnly.isDistinctFirstAtomMatching()) {
            return;
        }
        for (int i = depth; i > 0; i--) {
            idx[depth] = -1;
            depth--;
            popMap(depth);
        }
    }

    /**
     * Main backtracking loop: each turn either places the atom at depth on its next candidate,
     * then refines and saves the map, or at full depth checks the completed mapping; failure or a
     * finished hit leads to stepBack. Returns null when stopped, timed out or exhausted.
     */
    private SearchHit findNext0() throws SearchException {
        startTime = System.currentTimeMillis();

        // Missing search data or dirty options make this call start a new search instead of
        // resuming.
        if (querySearchData == null || targetSearchData == null ||
                searchOptionsAlgOnly.isDirty()) {
            return findFirst0();
        }

        if (querySearchData.getAtomCount() == 0) {
            return null;
        }

        SearchHit actHit = null;

        steps = -1;

        if (depth < 0) {
            return actHit;
        }

        int exhaustiveModeLimit = searchOptionsAlgOnly.getExhaustiveModeLimit();
        while (actHit == null) {
            steps++;

            boolean stepBackNeeded = false;

            if (stopping || Thread.interrupted()) {
                return null;
            }

            // After the step limit the search switches once to exhaustive mode; a limit of -1
            // disables the switch, and the timeout is checked only in turns where no switch
            // happens.
            if (steps >= exhaustiveModeLimit && isFastSearch &&
                    exhaustiveModeLimit != -1) {
                if (searchOptionsAlgOnly.verbose) {
                    System.err.println("StructureSearch.findNext(): switching to exhaustive mode at step " + steps + ".");
                }
                if (!switchToExhaustiveMode())
                    return null;
            } else {
                if (checkTimeoutMS()) {
                    return actHit;
                }
            }

            if (depth < querySearchData.getAtomCount()) {
                if (findNextSNforThisQN(depth)) {
                    addToHit(depth, idx[depth]);
                    // The row and column are cleared before depth is raised, so the refine passes
                    // below see the new pair as fixed.
                    clearRowColumn(depth, idx[depth]);
                    depth++;
                    if (depth < querySearchData.getAtomCount()) {
                        while (refine()) {
                            steps++;
                            if (checkTimeoutMS()) {
                                break;
                            }
                        }

                        if (LOGGER.isLoggable(Level.FINEST)) {
                            LOGGER.log(Level.FINEST, getMapInReadableFormat());
                        }

                        if (foundZeroLineInMap) {
                            stepBackNeeded = true;
                        }
                        // The map is saved for the new level only when no row became empty.
                        if (!stepBackNeeded) {
                            pushMap(depth);
                        }
                    }
                } else {
                    // No candidate is left for this query atom, so the previous level must change.
                    stepBackNeeded = true;
                }
            } else {
                actHit = null;

                // At full depth one more homology and refine pass must leave the map unchanged and
                // no row empty before the mapping counts as consistent.
                SearchMapState originalMapState = map.getMapState();
                foundZeroLineInMap = false;

                LOGGER.fine("Checking the hit." );

                refineForHomologies();
                if (!map.hasMapChangedSince(originalMapState) && !foundZeroLineInMap) {
                    refine();
                }


                if (!map.hasMapChangedSince(originalMapState) && !foundZeroLineInMap) {

                    if (testChirality()) {
                        // The hit is first validated on internal indexes, then mapped back to
                        // original indexes and checked against earlier hits, and is stored only if
                        // it is new.
                        actHit = new SearchHit(idx.clone());
                        if (!isValidHitInner(actHit)) {
                            if (LOGGER.isLoggable(Level.FINER)) {
                                LOGGER.finer("\nHit candidate dropped by isValidHitInner (0-based): " + Arrays.toString(actHit.getSingleHit())
                                            + "\n");
                            }
                            actHit = null;
                        } else {
                            if (isHitArrayNeeded) {
                                actHit = restoreHitIndexes(actHit);
                                if (isValidHit(actHit)) {
                                    storeHit(actHit);
                                    if (LOGGER.isLoggable(Level.FINE)) {
                                        LOGGER.fine("\nHit found (0-based): " + Arrays.toString(actHit.getSingleHit())
                                                + "\n");
                                    }
                                } else {
                                    actHit = null;
                                }
                            }
                        }
                    }

                }

                // Stepping back after every complete mapping lets the next call continue with the
                // next candidate at the deepest level.
                stepBackNeeded = true;
            }

            if (stepBackNeeded) {
                // stepBack returns false once depth drops below 0, so the loop exits with the
                // current actHit, null unless a hit was just accepted.
                if (!stepBack()) {
                    break;
                }
            }
        }
        return actHit;
    }

    /**
     * Returns true only when the time limit has passed and the options do not ask for an
     * exception.
     */
    private boolean checkTimeoutMS() throws SearchTimeoutException {
        boolean timeoutMSReached = isTimeoutMSReached();
        if (timeoutMSReached) {
            logTimeoutAndThrowException(getQueryToPrint(), getTargetToPrint(), searchOptionsAlgOnly);
            return true;
        }
        return false;
    }

    /**
     * Logs the timeout with the query and target shown in short form, then throws
     * SearchTimeoutException only when the options ask for it; otherwise it returns normally.
     */
    public static void logTimeoutAndThrowException(Molecule queryToPrint, Molecule targetToPrint, MolSearchOptions searchOptionsParam) throws SearchTimeoutException {
        String commonPart = "Searching query on target (Search.findNext()): Timed out at";
        String message = "Searching query on target (Search.findNext()): Timed out at" + searchOptionsParam.getTimeoutLimitMilliseconds() + " milliseconds.";

        String messageWithShortQueryTarget = SearchUtil.getSearchErrorMessageWithShortQueryTarget(message, queryToPrint, targetToPrint);
        SearchUtil.logException(LOGGER, messageWithShortQueryTarget, queryToPrint, targetToPrint);

        if (searchOptionsParam.isThrowExceptionOnTimeout()) {
            throw new SearchTimeoutException(messageWithShortQueryTarget);
        }
    }

    /**
     * Removes the last fixed level: clears idx at the current depth, lowers depth, restores that
     * level's saved map and reports the removal. It keeps going while the new level is a hydrogen
     * at or above the index from getMinIndexForInsignificantExplicitH, then rolls the bond
     * matchers back.
     */
    private boolean stepBack() throws SearchException {
        boolean finished = false;

        int internalAtomCount = querySearchData.getAtomCount();
        int minIndexForInsignificantH = getMinIndexForInsignificantExplicitH();
        do {
            if (depth < internalAtomCount) {
                idx[depth] = -1;
            }

            depth--;
            if (depth < 0) {
                finished = true;
                break;
            }

            popMap(depth);
            removeFromHit(depth, idx[depth], false);
        } while (depth >= minIndexForInsignificantH && querySearchData.getAtno(depth) == 1);

        stepBackBondMatchersToLevel(depth - 1);
        return !finished;
    }

    /**
     * Finds the start of the trailing run of query hydrogens that need no special handling and
     * whose images lie beyond the target's initial atoms. Example: with six initial atoms where
     * atoms 4 and 5 qualify and atom 3 does not, it returns 4.
     */
    private int getMinIndexForInsignificantExplicitH() {
        int limit = Math.min(querySearchData.getInitialAtomCount(), querySearchData.getAtomCount());
        for (int i = limit - 1; i >= 0; i--) {
            boolean isInsignificantH =
                    querySearchData.getAtno(i) == 1 &&
                    querySearchData.getAtom(i) != null &&
                            !StructureSearchUtils.isSpecialHToHandle(querySearchData.getAtom(i), searchOptionsAlgOnly) &&
                            idx[i] > targetSearchData.getInitialAtomCount();
            if (!isInsignificantH) {
                return i + 1;
            }
        }
        return 0;
    }

    private void stepBackBondMatchersToLevel(int toLevel) {
        for (BondMatcher bondMatcher : bondMatchers) {
            bondMatcher.stepBack(toLevel);
        }
    }


    /**
     * The clock is read only when steps is a multiple of 100; example: step 200 checks it, step
     * 201 does not.
     */
    private boolean isTimeoutMSReached() {
        int stepLimitForTimeoutCheck = 100;
        if (steps % stepLimitForTimeoutCheck == 0) {
            return timeLimit.isExpired();
        }
        return false;
    }

    /**
     * Logging only here, with one-based indexes.
     */
    protected void removeFromHit(int q, int t, boolean afterHit) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Removed from hit: q-" + (q + 1) + "  t-" + (t + 1));
        }
    }

    /**
     * Logging only here, with one-based indexes.
     */
    protected void addToHit(int q, int t) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Added to hit: q-" + (q + 1) + "  t-" + (t + 1));
        }
    }

    final void pushMap(int depth) {
        map.pushMap(depth);
    }

    private final void popMap(int depth) throws SearchException {
        map.popMap(depth);
    }

    /**
     * Computes the connected components once, then re-checks each fixed level with component
     * checks turned on. The first failing level becomes the new depth, the idx entries from the
     * next level up to the old depth are reset, and that level's map is restored; the remaining
     * pairs then get their rows and columns cleared again. It always returns true.
     */
    private boolean switchToExhaustiveMode() throws SearchException {
        isFastSearch = false;

        if (targetComponents == null) {
            ComponentsCalculator targetCompcalculator = new ComponentsCalculator(querySearchData, targetSearchData, map, false);
            targetCompcalculator.calculateComponents();
            targetComponents = targetCompcalculator.getComponents();
        }
        if (queryComponents == null) {
            ComponentsCalculator queryCompcalculator = new ComponentsCalculator(querySearchData, targetSearchData, map, true);
            queryCompcalculator.calculateComponents();
            queryComponents = queryCompcalculator.getComponents();
        }

        // A complete mapping has no atom at index depth, so the last fixed level is re-checked
        // instead.
        if (depth == querySearchData.getAtomCount()) {
            depth--;
        }

        for (int i = 0; i < depth; i++) {
            // the compatibility check runs as if the search were at level i
            int oldDepth = depth;
            depth = i;
            boolean isWrong = !isCompatibleIdx(i);
            depth = oldDepth;
            if (isWrong) {
                depth = i;
                Arrays.fill(idx, i + 1, oldDepth, -1);
                popMap(i);
                break;
            }
        }

        for (int j = 0; j <= depth; j++) {
            clearRowColumn(j, idx[j]);
        }
        return true;
    }

    /**
     * A hit is valid here only if the same hit has not been returned before.
     */
    protected boolean isValidHit(SearchHit actHit) throws SearchException {
        return !hits.contains(actHit);
    }

    private void storeHit(SearchHit actHit) {
        hits.add(actHit);
    }

    /**
     * Delegates to HitValidator on internal indexes, before the hit is mapped back.
     */
    protected boolean isValidHitInner(SearchHit searchHit) throws SearchException {
        return new HitValidator(querySearchData, targetSearchData, searchOptionsAlgOnly).isValidHitInner(searchHit);
    }

    /**
     * For each distinct key of the query atoms, the first atom with that key decides whether it
     * matches forward; the answer stays true when either side lacks parity or parity cannot be
     * evaluated yet.
     */
    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        Hashtable<String, Boolean> ht = new Hashtable<>();

        Molecule queryMolecule = querySearchData.getMolecule();

        for (int i = 0; i < queryMolecule.getAtomCount(); i++) {
            int stereoGroupType = queryMolecule.getAtom(i).getStereoGroupType();
            String key = querySearchData.getKey(searchOptionsAlgOnly, i, stereoGroupType);

            if (!key.isEmpty() && !ht.containsKey(key)) {
                boolean isFwdMatching = true;
                try {
                if (querySearchData.hasParity() && targetSearchData.hasParity()) {
                    isFwdMatching = (querySearchData.getParity(i) == targetSearchData.getParity(hit[i])) ==
                            equalParities(i, hit[i]);
                    }
                } catch (ParityCannotBeEvaluatedYetException e) {
                }
                ht.put(key, isFwdMatching);
            }
        }

        return ht;
    }

    /**
     * With isTetrahedral true, more than four neighbours plus hydrogens counts as multivalent,
     * otherwise more than three; example: four neighbours and one hydrogen give 5, which is
     * multivalent in the tetrahedral case.
     */
    protected boolean isMultivalent(WriteOnlySearchData writeOnlySearchData, int targetAtom, boolean isTetrahedral, boolean isQuery) {

        int bNum = writeOnlySearchData.getNeighbors(targetAtom).length + writeOnlySearchData.getHCount(targetAtom);
        return isTetrahedral ? bNum > 4 : bNum > 3;
    }

    protected boolean isRingCountOk(int queryAtom, int targetAtom) {
        return searchDataComparator.isRingCountOk(queryAtom, targetAtom);
    }

    protected boolean isSmallestRingSizeOk(int queryAtom, int targetAtom) {
        return searchDataComparator.isSmallestRingSizeOk(queryAtom, targetAtom);
    }

    /**
     * Nulling the list makes the next initSearch rebuild it with the new external matcher
     * included.
     */
    @Override
    public void addMatcher(MoleculeMatcher matcher) {
        externalMatchers.add(matcher);
        moleculeMatchers = null;
    }

    public void addBondMatcherFactory(BondMatcherFactory factory) {
        bondMatcherFactories.add(factory);
    }

    /**
     * The top molecule of the stack becomes the query, and all cached query data are dropped
     * before the stack is installed.
     */
    @Override
    public void setQueryMolStack(MolStack queryMolStack) {
        Molecule mol = queryMolStack.peekMol().asMolecule();
        createSub(mol);
        queryMol = mol;
        reallySetQueryMolStack(queryMolStack);
    }

    @Override
    public void setTargetMolStack(MolStack targetMolStack) {
        reallySetTargetMolStack(targetMolStack);
    }

    /**
     * Marks the stack's searcher-input layer, drops every cached query-side result and reloads the
     * query exclude list from the stack.
     */
    protected void reallySetQueryMolStack(MolStack queryMolStack) {
        queryMolStack.amendLayer(MolStack.LayerName.SEARCHER_INPUT);
        this.queryMolStack = queryMolStack;
        querySearchData = null;
        queryAtomInitResult = null;
        calculatedQuerySearchDatas.clear();

        excludeAtoms((int[]) this.queryMolStack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST));
    }

    /**
     * Drops the cached target data and takes the target from the searcher-input layer; a missing
     * molecule also releases the map. The matcher list is rebuilt only when the target exclude
     * list differs from the previous one.
     */
    protected void reallySetTargetMolStack(MolStack targetMolStack) {
        targetMolStack.amendLayer(MolStack.LayerName.SEARCHER_INPUT);
        this.targetMolStack = targetMolStack;
        targetSearchData = null;
        targetAtomInitResult = null;
        calculatedTargetSearchDatas.clear();

        Molecule mol = targetMolStack.getMol(MolStack.LayerName.SEARCHER_INPUT).asMolecule();
        if (mol == null) {
            freeTargetMemory();
        }
        targetMol = mol;
        int[] excludedIndexes = (int[]) this.targetMolStack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        int[] oldExcludedAtomsMatcher = nonMatchedExcludedIndexesInTarget;
        nonMatchedExcludedIndexesInTarget = StructureSearchUtils.getEmptyArrayForNull(excludedIndexes);
        if (oldExcludedAtomsMatcher == null || !Arrays.equals(oldExcludedAtomsMatcher, nonMatchedExcludedIndexesInTarget)) {
            moleculeMatchers = null;
        }
    }

    /**
     * Returns false in this class, which keeps the Markush-specific branches in initialisation,
     * validation and property checks off.
     */
    protected boolean isMarkushSearch() {
        return false;
    }
}
