package com.beldetia.search.mcs;

import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcherFactory;
import com.beldetia.search.mcs.matchers.QueryForwardingMatcherFactory;
import com.beldetia.search.mcs.maxclique.MaxCliqueMcs;
import com.beldetia.search.mcs.upperbound.StandardUpperBoundCalculator;
import com.beldetia.search.mcs.upperbound.UpperBoundCalculator;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Common substructure search between two molecules (query and target). The query
 * can contain query bonds and atoms; the target can contain them only if the
 * matching options allow it.
 * <p>
 * Ring handling and other matching features can be specified via the
 * {@link McsSearchOptions}.
 * <p>
 * The first call to the {@code hasNextResult()} function after each input pair
 * (query and target) change will start the search process and then the methods
 * in this class can be used to retrieve result after result via calling
 * {@code nextResult()}. Each result molecule has the same atom/bond count as the
 * other results for that input pair, however their content can differ albeit they
 * represent the same MCS in graph theoretical sense.
 * <p>
 * Since the time of finding results cannot be predicted in advance, no
 * random access is provided to the results.
 * <p>
 * An upper bound calculation of the result bond count is also provided in this class.
 * <p>
 * You can call {@code setLicenseEnvironment()} to set the licensing environment.
 * The default is "".
 * <p>
 * Simple usage example:
 * <pre>
 * MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance();
 * mcs.setQuery(new MolImporter().read("c1ccccc1"));
 * mcs.setTarget(new MolImporter().read("c1ccno1"));
 *
 * int hitCount = 0;
 * while (mcs.hasNextResult()) {
 *     mcs.nextResult().getAtomMapping(); // inspect results
 *      ++hitCount;
 * }
 * </pre>
 */
public abstract class MaxCommonSubstructure implements Licensable {

    /**
     * Default RNG seed value, only matters at ties, like two target atoms matching
     * to the same query atom and remaining atoms of the searched substructures are
     * different.
     */
    public static final long DEFAULT_RANDOM_SEED = 308051301241514L;
    /**
     * RNG seed, only used at ties, like when two target atoms match to the same
     * query atom and remaining atoms of the searched substructures are different.
     * Default value is {@code DEFAULT_RANDOM_SEED}.
     */
    protected long randomSeed = DEFAULT_RANDOM_SEED;
    /**
     * Search mode. Defaults to {@code NORMAL} mode.
     */
    protected SearchMode searchMode = SearchMode.NORMAL;
    /**
     * Fails with timeout after this many milliseconds. Defaults to 1 minute. Can
     * be updated by calling {@code setTimeLimit()}.
     */
    protected long timeLimit = 60000L;
    /**
     * Input query molecule. <b>It is considered read-only and protected</b> in this
     * class.
     */
    protected Molecule queryMol;
    /**
     * Input target molecule. <b>It is considered read-only and protected</b> in
     * this class.
     */
    protected Molecule targetMol;
    /**
     * A clone of the target taken in setTarget. combine() passes it to every result in place of
     * targetMol, so all results of one input pair refer to this same clone.
     */
    private Molecule cloneOfTargetMol;
    /**
     * Search options that define this MCS search.
     */
    protected final McsSearchOptions searchOpts;
    /**
     * Passed with every license check. setLicenseEnvironment replaces it, and the change applies
     * from the next computed result on.
     */
    private String licenseEnvironment = "";
    // Java SE logger, used to inform user about results and errors
    protected static final Logger LOG = Logger.getLogger(MaxCommonSubstructure.class.getName());

    //--------------------------------------------------------------------------
    // private state variables to iterate next results
    //--------------------------------------------------------------------------
    /**
     * True if the first result has been computed for the current input pair.
     */
    private boolean initialized = false;
    /**
     * Buffers next result.
     */
    private McsSearchResult nextResult = null;
    /**
     * An instance to check match between atoms and bonds.
     */
    private Matcher matcher;
    /**
     * Searches the common substructure (taken from the target) in the query
     * molecule.
     */
    private SubstructureSearch searchInQuery;
    /**
     * Searches the common substructure in the target molecule.
     */
    private SubstructureSearch searchInTarget;
    /**
     * A current hit in the query molecule.
     */
    private int[] hitInQuery;
    /**
     * Hits of the common substructure found so far in the target molecule.
     */
    private List<int[]> hitsInTarget;
    /**
     * An index to a hit in the {@code hitsInTarget} list.
     */
    private int hitInTargetIndex;
    /**
     * The first result, kept until the substructure searches are created from it.
     */
    private McsSearchResult firstResult;
    /**
     * Number of fragments of the first result.
     */
    private int fragmentCount;
    //--------------------------------------------------------------------------
    // overall variables to prune current search via the redundant() function
    //--------------------------------------------------------------------------
    /**
     * Variables to prune search after a hit in query. Only one of these shall
     * be set.
     */
    int[] atomMapping;
    /**
     * Used only in order-insensitive search. They record which query and target atoms and bonds
     * the first result covers, so redundant() can skip later results that cover exactly the same
     * ones.
     */
    private boolean[] queryAtomSet;
    private boolean[] targetAtomSet;
    private boolean[] queryBondSet;
    private boolean[] targetBondSet;

    /**
     * Creates a {@code MaxCommonSubstructure} instance with the specified parameters.
     *
     * @param searchOpts search option object
     */
    protected MaxCommonSubstructure(McsSearchOptions searchOpts) {
        this.searchOpts = searchOpts;
    }

    /**
     * Returns the default implementation of the MCS search engine. Default search
     * options are used, configurable through dedicated setters.
     * <p>
     * For input molecule matching options, see MatchingOptions class.
     *
     * @return the default implementation of the MCS search engine.
     */
    public static MaxCommonSubstructure newInstance() {
        return MaxCommonSubstructure.newInstance(McsSearchOptions.getDefault());
    }

    /**
     * Returns the default implementation of the MCS search engine. Search options
     * can be specified via the {@code searchOpts} parameter.
     * <p>
     * For input molecule matching options, see MatchingOptions class.
     *
     * @param searchOpts search options
     * @return the default implementation of the MCS search engine.
     */
    public static MaxCommonSubstructure newInstance(McsSearchOptions searchOpts) {
        // Both factory methods return this one implementation. Only the options differ between
        // them.
        return new MaxCliqueMcs(searchOpts);
    }

    //--------------------------------------------------------------------------
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("MCES", licenseEnvironment);
    }

    /**
     * Returns true if current instance is licensed to run by the currently installed
     * license. It checks the current predefined license environment, set through
     * setLicenseEnvironment() function, too.
     * <p>
     * Current implementation only varies depending on the presence or absence of
     * license for license product code "MCES".
     *
     * @return true if current instance is licensed to run the search.
     */
    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("MCES", licenseEnvironment);
    }

    /**
     * Sets a new license environment variable. By default it has no char value
     * "".
     *
     * @param env new license environment value
     */
    public final void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Sets input molecules: query and target.
     * <p>
     * If any of them contains query features, then some matching options must be
     * set to properly recognize the facts.
     *
     * @param query  query molecule
     * @param target target molecule
     */
    public final void setMolecules(Molecule query, Molecule target) {
        setQuery(query);
        setTarget(target);
    }

    /**
     * Sets query molecule.
     * <p>
     * The molecule can contain query bonds and atoms.
     *
     * @param query query molecule
     */
    public final void setQuery(Molecule query) {
        // Validation comes before any state change, so a rejected argument leaves the previous
        // query and search state in place.
        if (query == null) throw new IllegalArgumentException("Query cannot be null");

        queryMol = query;
        // A new query discards the buffered result and forces findFirstResult on the next
        // hasNextResult call.
        resetSearchState();
    }

    /**
     * Sets target molecule.
     * <p>
     * Target molecule <b>should not</b> contain query bonds and atoms neither.
     *
     * @param target target molecule
     */
    public final void setTarget(Molecule target) {
        if (target == null) throw new IllegalArgumentException("Target cannot be null");

        // The target is checked with the same SSS-compatible options that findFirstResult gives
        // the Matcher. Whether query features are accepted therefore depends on the matching
        // options, not on the molecule alone.
        if (Matcher.hasQueryFeatures(target, McsSearchUtil.createCompatibleSssSearchOptions(searchOpts))) {
            throw new IllegalArgumentException("Target molecule cannot contain query atoms/bonds, unless "
                    + "atom/bond type matching search option is set to false or "
                    + "exact query atom/bond matching search option is set to true.");
        }

        targetMol = target;
        // The clone is taken once per accepted target, after validation, and is shared by all
        // results of this pair.
        cloneOfTargetMol = targetMol.clone();
        resetSearchState();
    }

    /**
     * @return internal representation of the query.
     */
    public final Molecule getQuery() {
        return queryMol;
    }

    /**
     * @return internal representation of the target.
     */
    public final Molecule getTarget() {
        return targetMol;
    }

    /**
     * @return the search options of this MCS search.
     */
    public final McsSearchOptions getSearchOptions() {
        return searchOpts;
    }

    //--------------------------------------------------------------------------
    // search mode and search settings
    //--------------------------------------------------------------------------
    /**
     * Sets a new search mode for next MCS searches.
     *
     * @param mode a given search mode
     */
    public final void setSearchMode(SearchMode mode) {
        searchMode = mode;
    }

    /**
     * Returns the search mode configurable through the setter of this type.
     *
     * @return the current search mode.
     */
    public final SearchMode getSearchMode() {
        return searchMode;
    }

    /**
     * Sets a new time limit, abort search if time limit is reached. Negative values
     * disable time-out.
     *
     * @param maxMilliseconds duration between the start of search process and
     *                        timeout
     */
    public final void setTimeLimit(long maxMilliseconds) {
        // Every negative value is stored as -1, so getTimeLimit reports -1 for any disabled limit.
        // For example, setTimeLimit(-500) stores -1. Zero is kept as given.
        timeLimit = maxMilliseconds < 0 ? -1L : maxMilliseconds;
    }

    /**
     * @return the time limit configured via the setter of this type.
     */
    public final long getTimeLimit() {
        return timeLimit;
    }

    /**
     * Sets a pseudo-random number generator seed, to generate tie-breaker scores.
     *
     * @param seed seed value
     */
    public final void setRandomSeed(long seed) {
        randomSeed = seed;
    }

    /**
     * @return random seed, used by score calculation.
     */
    public final long getRandomSeed() {
        return randomSeed;
    }

    //--------------------------------------------------------------------------
    // search result buffering functions
    //--------------------------------------------------------------------------
    /**
     * Finds and buffers the next result, e.g. an MCS between the two input
     * molecules, if there is one.
     *
     * @return true if there is a next result, false if the MCS search finished.
     */
    public final boolean hasNextResult() {
        // This is checked on every call, even when a result is already buffered.
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must be set");
        }

        // The buffer makes repeated hasNextResult calls idempotent. The search advances only after
        // nextResult clears it.
        if (nextResult == null) {
            // At the end this stays null, so later calls compute again. After disposeSearchState
            // they keep returning null because firstResult and hitInQuery are cleared.
            nextResult = computeNextResult();

            return nextResult != null;
        }

        return true;
    }

    /**
     * Returns an {@code McsSearchResult} object corresponding to next results.
     * <p>
     * You should call hasNextResult() function before calling this function. If
     * no results are available, then IllegalStateException is thrown.
     *
     * @return next result.
     */
    public final McsSearchResult nextResult() {
        if (!hasNextResult()) {
            throw new IllegalStateException("No more results available, "
                    + "use hasNextResult() function before calling nextResult()");
        }

        // The buffered result is handed out and the buffer cleared, so the next hasNextResult
        // computes a fresh one.
        McsSearchResult tmpNextResult = nextResult;
        nextResult = null;
        return tmpNextResult;
    }

    /**
     * Calculates unique MCS hits. The calculation is composed out of two steps,
     * searching for the substructure in the query molecule then in the target.
     *
     * @return the next unique result, or null if there are no more results.
     */
    private McsSearchResult computeNextResult() {
        // The license is checked before every computed result, not only once. LicenseException is
        // unchecked here and propagates out of hasNextResult and nextResult.
        checkLicense();

        // initialization of a new MCS finding process
        if (!initialized) {
            // The first result is returned unfiltered. It is the reference that redundant()
            // compares later candidates against.
            return findFirstResult();
        }

        // finding next result
        McsSearchResult result = findNextResult();
        // Candidates are skipped while they repeat the first result's coverage or fail the
        // matcher's atom and bond comparison. The loop ends when findNextResult returns null.
        while (result != null && (redundant(result) || !check(result))) {
            result = findNextResult();
        }

        return result;
    }

    /**
     * Calculates first result as unique MCS hit. In the calculation the {@code
     * findMCS} function is invoked implemented in the derived classes.
     *
     * @return the first result.
     */
    private McsSearchResult findFirstResult() {
        // we need 'double-check' in MCS search
        matcher = new Matcher(queryMol, targetMol, McsSearchUtil.createCompatibleSssSearchOptions(searchOpts));

        // The result is dereferenced at once, so findMCS must return a result, never null.
        McsSearchResult result = findMCS(matcher);
        int[] amap = result.getAtomMapping();
        int[] bmap = result.getBondMapping();

        // setting first result
        firstResult = result;
        // Every later result built by combine() reuses this fragment count, since all results of a
        // pair describe the same MCS.
        fragmentCount = result.getFragmentCount();
        // Order-sensitive search compares exact mappings. Otherwise only membership is kept. For
        // example, query atoms {0,1} mapped to target {3,4} and then to {4,3} give equal sets, so
        // the second counts as redundant.
        if (searchOpts.isOrderSensitiveSearch()) {
            atomMapping = amap;
        } else {
            queryAtomSet = new boolean[queryMol.getAtomCount()];
            targetAtomSet = new boolean[targetMol.getAtomCount()];
            for (int i = 0; i < amap.length; i++) {
                // -1 marks an unmapped query atom. Each mapped entry marks both its query atom and
                // its target atom.
                if (amap[i] > -1) {
                    queryAtomSet[i] = true;
                    targetAtomSet[amap[i]] = true;
                }
            }

            queryBondSet = new boolean[queryMol.getBondCount()];
            targetBondSet = new boolean[targetMol.getBondCount()];
            for (int i = 0; i < bmap.length; i++) {
                if (bmap[i] > -1) {
                    queryBondSet[i] = true;
                    targetBondSet[bmap[i]] = true;
                }
            }
        }

        // This is set only after the comparison state is in place, so a failure in findMCS leaves
        // the next call starting over.
        initialized = true;
        return result;
    }

    /**
     * Calculates a result as unique MCS hit after an initial search. In the
     * calculation the {@code nextHit()} function is invoked for generating hits
     * in the query molecule and in the target graph.
     *
     * @return the next candidate result, or null if there are no more hits.
     */
    private McsSearchResult findNextResult() {
        // searching in query for the common substructure
        if (firstResult != null) {
            // no further results if the first result has no bonds
            if (firstResult.getBondCount() == 0) {
                // A bond-free first result is the only result. No alternative hits are enumerated
                // for it.
                disposeSearchState();
                return null;
            }

            // initializes searches, saves the first result as query structure
            createSssSearches();
            // Cleared after createSssSearches has read it, so this setup branch runs once per
            // input pair.
            firstResult = null;

            // results of the first search in query, and no more results => return with null
            hitInQuery = searchInQuery.hasNextHit()
                    ? searchInQuery.nextHit()
                    : null;
            // The substructure was taken from the input pair, so a miss here is logged as severe
            // and ends the enumeration.
            if (hitInQuery == null) {
                try {
                    // An export failure only changes the log message. The enumeration still ends.
                    LOG.severe("Could not find substructure in input molecule!\n"
                            + "Substructure: " + MolExporter.exportToFormat(searchInQuery.getQuery(), "cxsmarts") + '\n'
                            + "Molecule: " + MolExporter.exportToFormat(searchInQuery.getTarget(), "cxsmarts"));
                } catch (IOException ex) {
                    LOG.severe("Could not find substructure in input molecule!\nCould not export molecules for logging: " + ex.getMessage());
                }
                disposeSearchState();
                return null;
            }
        }

        // returns null if there are no results in the query
        if (hitInQuery == null) {
            return null;
        }

        // searching for 'hitInQuery' in the target
        if (hitInTargetIndex < 0) {
            // Phase one: while the index is -1, each new target hit is paired with the first query
            // hit and cached for replay with later query hits.
            if (searchInTarget.hasNextHit()) {
                // returns the combined result with a new hit
                int[] nextHitInTarget = searchInTarget.nextHit();
                hitsInTarget.add(nextHitInTarget);
                return combine(hitInQuery, nextHitInTarget);
            } else {
                // The index is set to the last cached hit so the increment below moves on to the
                // next query hit. For example, 3 cached hits give index 2, the increment makes it
                // 3, and the next query hit starts at 0.
                hitInTargetIndex = hitsInTarget.size() - 1;
                // no further results if there are no hits in the target
                if (hitInTargetIndex == -1) {
                    try {
                        LOG.severe("Could not find substructure in input molecule!\n"
                                + "Substructure: " + MolExporter.exportToFormat(searchInTarget.getQuery(), "cxsmarts") + '\n'
                                + "Molecule: " + MolExporter.exportToFormat(searchInTarget.getTarget(), "cxsmarts"));
                    } catch (IOException ex) {
                        LOG.severe("Could not find substructure in input molecule!\nCould not export molecules for logging: " + ex.getMessage());
                    }
                    disposeSearchState();
                    return null;
                }
                // all target hits are collected, the target search is no longer needed
                searchInTarget = null;
            }
        }

        // combines two lists into a search result
        if (hitInTargetIndex >= 0) {
            // Phase two replays the cached target hits in order for each query hit.
            hitInTargetIndex++;

            // all target hits were used with this query hit, moving to the next query hit
            if (hitInTargetIndex == hitsInTarget.size()) {
                hitInQuery = searchInQuery.hasNextHit()
                        ? searchInQuery.nextHit()
                        : null;
                if (hitInQuery == null) {
                    // no more hits in query as well
                    disposeSearchState();
                    return null;
                }
                hitInTargetIndex = 0;
            }
            return combine(hitInQuery, hitsInTarget.get(hitInTargetIndex));
        }

        // Every path through the branch above either returns or leaves the index non-negative.
        throw new AssertionError("Unreachable code");
    }

    /**
     * Checks whether the result covers the same atoms and bonds as the first
     * result (or has the same atom mapping in order sensitive search).
     *
     * @param res actual result
     * @return true if the result is redundant, so it can be skipped.
     */
    private boolean redundant(McsSearchResult res) {
        // In order-sensitive search a candidate is redundant only if its whole atom mapping equals
        // the first result's.
        if (searchOpts.isOrderSensitiveSearch()) {
            return Arrays.equals(atomMapping, res.getAtomMapping());
        }

        // The candidate's membership sets are built the same way as in findFirstResult. It is
        // redundant only if all four equal the first result's.
        int[] atomMap = res.getAtomMapping();
        boolean[] qAtomSet = new boolean[queryMol.getAtomCount()];
        boolean[] tAtomSet = new boolean[targetMol.getAtomCount()];
        for (int i = 0; i < atomMap.length; i++) {
            if (atomMap[i] > -1) {
                qAtomSet[i] = true;
                tAtomSet[atomMap[i]] = true;
            }
        }

        int[] bondMap = res.getBondMapping();
        boolean[] qBondSet = new boolean[queryMol.getBondCount()];
        boolean[] tBondSet = new boolean[targetMol.getBondCount()];
        for (int i = 0; i < bondMap.length; i++) {
            if (bondMap[i] > -1) {
                qBondSet[i] = true;
                tBondSet[bondMap[i]] = true;
            }
        }

        return Arrays.equals(queryAtomSet, qAtomSet) && Arrays.equals(targetAtomSet, tAtomSet)
                && Arrays.equals(queryBondSet, qBondSet) && Arrays.equals(targetBondSet, tBondSet);
    }

    /**
     * To avoid MCS results not being a substructure of the target molecule,
     * it checks every atom/bond pair and returns false for mismatched parts.
     */
    private boolean check(McsSearchResult result) {
        // Entries of -1 are skipped. A single mapped atom or bond that the matcher rejects
        // discards the whole candidate.
        int[] atomMap = result.getAtomMapping();
        for (int i = 0; i < atomMap.length; i++) {
            if ((atomMap[i] != -1) && !matcher.match(queryMol.getAtom(i),
                    targetMol.getAtom(atomMap[i]))) {
                return false;
            }
        }

        int[] bondMap = result.getBondMapping();
        for (int i = 0; i < bondMap.length; i++) {
            if ((bondMap[i] != -1)
                    && !matcher.match(queryMol.getBond(i), targetMol.getBond(bondMap[i]))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds two substructure searches with the first result as pattern: one in the query and one
     * in the target. It resets the target-hit cache for phase one.
     */
    private void createSssSearches() {
        // the common substructure is searched both in the query and in the target;
        // custom matching is forwarded to the atoms/bonds of the other input molecule
        Molecule commonSubstructure = firstResult.getAsMolecule();

        CustomMatcherFactory forwardToQuery = null;
        CustomMatcherFactory forwardToTarget = null;
        if (matcher.getSearchOptions().getCustomMatching() != null) {
            // This assumes the k-th atom of commonSubstructure is the k-th mapped target atom in
            // ascending order. For example, reverse map [-1,0,-1,2] gives target atoms [1,3] and
            // query atoms [0,2].
            int[] subTargetAtomMap = new int[commonSubstructure.getAtomCount()];
            int[] atomRevMap = firstResult.getAtomReverseMapping();
            for (int i = 0, k = 0; i < atomRevMap.length; i++) {
                if (atomRevMap[i] > -1) {
                    subTargetAtomMap[k++] = i;
                }
            }
            int[] subQueryAtomMap = new int[commonSubstructure.getAtomCount()];
            for (int k = 0; k < subQueryAtomMap.length; k++) {
                subQueryAtomMap[k] = atomRevMap[subTargetAtomMap[k]];
            }

            // Bonds follow the same ascending-order rule as the atoms above.
            int[] subTargetBondMap = new int[commonSubstructure.getBondCount()];
            int[] bondRevMap = firstResult.getBondReverseMapping();
            for (int i = 0, k = 0; i < bondRevMap.length; i++) {
                if (bondRevMap[i] > -1) {
                    subTargetBondMap[k++] = i;
                }
            }
            int[] subQueryBondMap = new int[commonSubstructure.getBondCount()];
            for (int k = 0; k < subTargetBondMap.length; k++) {
                subQueryBondMap[k] = bondRevMap[subTargetBondMap[k]];
            }

            // Each factory translates substructure indices into atoms and bonds of one input
            // molecule for the user's custom matching.
            forwardToQuery = new QueryForwardingMatcherFactory(matcher.getSearchOptions().getCustomMatching(),
                    queryMol, subQueryAtomMap, subQueryBondMap);
            forwardToTarget = new QueryForwardingMatcherFactory(
                    matcher.getSearchOptions().getCustomMatching(),
                    targetMol, subTargetAtomMap, subTargetBondMap);
        }

        // The pairing is crossed on purpose. When the substructure is searched in the query,
        // custom matching compares against the corresponding target atoms, and the reverse holds
        // for the target search.
        SssSearchOptions sssOptsForQuery = new SssSearchOptions.Builder(matcher.getSearchOptions())
                .customMatching(forwardToTarget)
                .build();

        searchInQuery = new SubstructureSearch(sssOptsForQuery);
        searchInQuery.setQuery(commonSubstructure);
        searchInQuery.setTarget(queryMol);

        // These options are derived from the query-search options, so only order sensitivity,
        // forced off, and the forwarding factory differ.
        SssSearchOptions sssOptsForTarget = new SssSearchOptions.Builder(sssOptsForQuery)
                .orderSensitive(false)
                .customMatching(forwardToQuery)
                .build();

        searchInTarget = new SubstructureSearch(sssOptsForTarget);
        searchInTarget.setQuery(commonSubstructure);
        searchInTarget.setTarget(targetMol);

        // An index of -1 marks phase one, in which target hits are still being collected.
        hitsInTarget = new ArrayList<int[]>();
        hitInTargetIndex = -1;
    }

    /**
     * Resets search state upon query or target change.
     */
    private void resetSearchState() {
        // Only the flags are reset. The matcher and searches of the previous pair are replaced in
        // findFirstResult and createSssSearches.
        initialized = false;
        nextResult = null;
    }

    /**
     * Disposes search objects and temporary computation results.
     */
    private void disposeSearchState() {
        // The first-result coverage sets and atomMapping are kept. Only the iteration objects are
        // dropped, which makes findNextResult return null from now on.
        matcher = null;
        searchInQuery = null;
        searchInTarget = null;
        hitInQuery = null;
        hitsInTarget = null;
        firstResult = null;
    }

    /**
     * qHit[i] and tHit[i] are the query and target atoms matched to substructure atom i. For
     * example, qHit [2,5] with tHit [7,1] gives aMap[2]=7 and aMap[5]=1, with all others -1.
     */
    private McsSearchResult combine(int[] qHit, int[] tHit) {
        int[] aMap = new int[queryMol.getAtomCount()];
        Arrays.fill(aMap, -1);
        for (int i = 0; i < qHit.length; i++) {
            aMap[qHit[i]] = tHit[i];
        }

        int[] bMap = new int[queryMol.getBondCount()];
        Arrays.fill(bMap, -1);
        Molecule sub = searchInQuery.getQuery();
        for (MolBond bond : sub.getBondArray()) {
            int atom1Index = sub.indexOf(bond.getAtom1());
            int atom2Index = sub.indexOf(bond.getAtom2());

            // Bond pairs are derived from the atom hits. For each substructure bond, the bond
            // joining its mapped end atoms is looked up in the query and in the target.
            int qBond = queryMol.indexOf(queryMol.getAtom(qHit[atom1Index])
                    .getBondTo(queryMol.getAtom(qHit[atom2Index])));

            int tBond = targetMol.indexOf(targetMol.getAtom(tHit[atom1Index])
                    .getBondTo(targetMol.getAtom(tHit[atom2Index])));

            bMap[qBond] = tBond;
        }

        return new McsSearchResult(cloneOfTargetMol, aMap, bMap, fragmentCount);
    }

    /**
     * Computes upper bound of the number of matching bonds.
     *
     * @return the upper bound of the number of matching bonds in the result of MCS search.
     */
    public final int calculateUpperBound() {
        // Same precondition as hasNextResult.
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must be set");
        }

        UpperBoundCalculator upperCalc = new StandardUpperBoundCalculator();
        return upperCalc.calculate(queryMol, targetMol, searchOpts);
    }

    /**
     * Computes upper bound of similarity between the input molecules, based on
     * the {@code calculateUpperBound} function. Similarity is defined as the
     * number of matching bonds divided by the number of bonds in the union of
     * the two input molecules.
     *
     * @return the upper bound of similarity between the input molecules.
     */
    public final float calculateSimilarityUpperBound() {
        int bondCountBound = calculateUpperBound();

        // For example, a query with 10 bonds, a target with 12 and a bound of 8 give 8 / (22 - 8),
        // about 0.571. With no bonds anywhere and a bound of 0, float division yields NaN.
        return (float) bondCountBound / (queryMol.getBondCount() + targetMol.getBondCount() - bondCountBound);
    }

    //--------------------------------------------------------------------------
    // abstract method definitions
    //--------------------------------------------------------------------------
    /**
     * Implement this function with the actual MCS search algorithm.
     *
     * @param matcher initial matcher object for MCS search
     * @return the MCS of the two input molecules
     */
    protected abstract McsSearchResult findMCS(Matcher matcher);

    /**
     * @return the termination cause if the MCS search finished.
     */
    public abstract TerminationCause getTerminationCause();

}
