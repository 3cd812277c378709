package com.beldetia.search.mcs;

import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.CustomMatcherFactory;
import com.beldetia.search.mcs.matchers.QueryForwardingMatcherFactory;
import com.beldetia.search.mcs.maxclique.MaxCliqueMcs;
import com.beldetia.search.mcs.upperbound.StandardUpperBoundCalculator;
import com.beldetia.search.mcs.upperbound.UpperBoundCalculator;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Finds the maximum common substructure (MCS) of a molecule pair.
 */
@PublicAPI
public abstract class MaxCommonSubstructure implements Licensable {
    /**
     * The heuristics use this seed unless setRandomSeed replaces it.
     */
    public static final long DEFAULT_RANDOM_SEED = 308051301241514L;

    protected long randomSeed = DEFAULT_RANDOM_SEED;
    protected SearchMode searchMode = SearchMode.NORMAL;
    protected long timeLimit = 60000L;

    protected Molecule queryMol;
    protected Molecule targetMol;
    /**
     * Copy taken in setTarget. Every result built by combine refers to this copy, not to the
     * caller's molecule.
     */
    private Molecule cloneOfTargetMol;
    protected final McsSearchOptions searchOpts;

    private String licenseEnvironment = "";

    protected static final Logger LOG = Logger.getLogger(MaxCommonSubstructure.class.getName());

    private boolean initialized = false;
    private McsSearchResult nextResult = null;
    private Matcher matcher;
    private SubstructureSearch searchInQuery;
    private SubstructureSearch searchInTarget;
    /**
     * Enumeration state for alternative results: the current query hit, the target hits cached so
     * far, and the index of the next target hit to pair with it. An index of -1 means target hits
     * are still being read from searchInTarget.
     */
    private int[] hitInQuery;
    private List<int[]> hitsInTarget;
    private int hitInTargetIndex;

    private McsSearchResult firstResult;
    private int fragmentCount;

    /**
     * Filled only in order-sensitive mode. Otherwise the four sets below hold the first result's
     * matched atoms and bonds.
     */
    int[] atomMapping;
    private boolean[] queryAtomSet;
    private boolean[] targetAtomSet;
    private boolean[] queryBondSet;
    private boolean[] targetBondSet;

    /**
     * Creates a new instance with default search options.
     *
     * @return a new instance
     */
    public static MaxCommonSubstructure newInstance() {
        return newInstance(McsSearchOptions.getDefault());
    }

    /**
     * Creates a new instance with the given search options.
     *
     * @param searchOpts the search options
     * @return a new instance
     */
    public static MaxCommonSubstructure newInstance(McsSearchOptions searchOpts) {
        return new MaxCliqueMcs(searchOpts);
    }

    protected MaxCommonSubstructure(McsSearchOptions searchOpts) {
        this.searchOpts = searchOpts;

        // Throws LicenseException when unlicensed. Field initializers have already run, so this
        // check always uses the empty environment. setLicenseEnvironment only affects later
        // isLicensed calls.
        checkLicense();
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("MCES", licenseEnvironment);
    }

    @Override
    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("MCES", licenseEnvironment);
    }

    /**
     * Sets the license environment of the component. The default is "".
     *
     * @param env the license environment
     */
    public final void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    /**
     * Sets the query and target molecules for MCS search.
     *
     * @param query the query molecule, cannot be null
     * @param target the target molecule, cannot be null
     */
    public final void setMolecules(Molecule query, Molecule target) {
        setQuery(query);
        setTarget(target);
    }

    /**
     * Sets the query molecule for MCS search.
     *
     * @param query the query molecule, cannot be null
     */
    public final void setQuery(Molecule query) {
        Preconditions.checkNotNull(query);
        this.queryMol = query;
        resetSearchState();
    }

    /**
     * Sets the target molecule for MCS search. The target cannot contain query
     * features unless the search options allow them.
     *
     * @param target the target molecule, cannot be null
     */
    public final void setTarget(Molecule target) {
        Preconditions.checkNotNull(target);
        if (Matcher.hasQueryFeatures(target, McsSearchUtil.createCompatibleSssSearchOptions(searchOpts))) {
            throw new IllegalArgumentException(
                    "Target molecule cannot contain query features, "
                    + "unless exact query atom/bond matching option is used or atom/bond types are ignored.");
        }
        this.targetMol = target;
        this.cloneOfTargetMol = targetMol.clone();
        resetSearchState();
    }

    /**
     * Returns the query molecule of the search.
     *
     * @return the query molecule
     */
    public final Molecule getQuery() {
        return queryMol;
    }

    /**
     * Returns the target molecule of the search.
     *
     * @return the target molecule
     */
    public final Molecule getTarget() {
        return targetMol;
    }

    /**
     * Returns the search options of the instance.
     *
     * @return the search options
     */
    public final McsSearchOptions getSearchOptions() {
        return searchOpts;
    }

    /**
     * Sets the search mode of the instance. Default is {@link SearchMode#NORMAL}.
     *
     * @param mode the new search mode, cannot be null
     */
    public final void setSearchMode(SearchMode mode) {
        Preconditions.checkNotNull(mode);
        this.searchMode = mode;
    }

    /**
     * Returns the search mode used.
     *
     * @return the search mode
     */
    public final SearchMode getSearchMode() {
        return searchMode;
    }

    /**
     * Sets the time limit of searches. Default is 60000 ms. Negative values
     * are stored as -1.
     *
     * @param maxMilliseconds the time limit of searches in milliseconds
     */
    public final void setTimeLimit(long maxMilliseconds) {
        // Any negative input becomes -1; zero is kept as zero.
        this.timeLimit = maxMilliseconds >= 0L ? maxMilliseconds : -1L;
    }

    /**
     * Returns the time limit of the searches.
     *
     * @return the time limit of the searches in milliseconds
     */
    public final long getTimeLimit() {
        return timeLimit;
    }

    /**
     * Sets the seed of the random number generator used by heuristics.
     *
     * @param seed the seed for PRNG
     */
    public final void setRandomSeed(long seed) {
        randomSeed = seed;
    }

    /**
     * Returns the seed of the random number generator used by heuristics.
     *
     * @return the seed of PRNG
     */
    public final long getRandomSeed() {
        return randomSeed;
    }

    /**
     * Finds a mapping for the maximum common edge substructure.
     * Depending on search options and on the targets, it may not be
     * an induced subgraph.
     *
     * @return the result
     * @throws IllegalStateException if this method is called more than
     * once on the same input
     */
    public final McsSearchResult find() {
        // Throws only while a result fetched by hasNextResult is still pending. Otherwise this
        // returns the next result, as nextResult does.
        if (nextResult != null) {
            throw new IllegalStateException("This method cannot be called multiple times for the same input.");
        }
        return nextResult();
    }

    /**
     * Returns {@code true} if there are still results remaining to be returned,
     * {@code false} otherwise.
     *
     * @return {@code true} if call to {@link #nextResult()} method will return
     * a new search result
     */
    public final boolean hasNextResult() {
        if (queryMol == null || targetMol == null)
            throw new IllegalStateException("Query and target molecules must be set.");
        // The computed result is cached, so repeated calls do not advance the enumeration.
        // nextResult clears the cache.
        if (nextResult == null) {
            nextResult = computeNextResult();
            return nextResult != null;
        }
        return true;
    }

    /**
     * Returns the {@link McsSearchResult} of the next match.
     *
     * @return the next match result
     * @throws IllegalStateException if there are no more results
     */
    public final McsSearchResult nextResult() {
        if (!hasNextResult()) {
            throw new IllegalStateException(
                    "No more results can be found, use hasNextResult() before calling nextResult().");
        }
        McsSearchResult result = nextResult;
        nextResult = null;
        return result;
    }

    /**
     * The first call returns the MCS itself. A later candidate is dropped when it covers the same
     * atoms and bonds as that first result, or when the matcher rejects one of its pairs. Null
     * ends the enumeration.
     */
    private McsSearchResult computeNextResult() {
        if (!initialized) {
            return findFirstResult();
        }
        McsSearchResult result = findNextResult();
        while (result != null) {
            if (!redundant(result) && check(result)) {
                return result;
            }
            result = findNextResult();
        }
        return null;
    }

    /**
     * amap is indexed by query atom and holds the target atom index or -1. bmap does the same for
     * bonds.
     */
    private McsSearchResult findFirstResult() {
        matcher = new Matcher(queryMol, targetMol, McsSearchUtil.createCompatibleSssSearchOptions(searchOpts));

        McsSearchResult result = findMcs(matcher);
        final int[] amap = result.getAtomMapping();
        final int[] bmap = result.getBondMapping();

        firstResult = result;
        fragmentCount = result.getFragmentCount();
        // Order-sensitive mode later compares whole atom mappings. Otherwise only the covered
        // atoms and bonds on each side are compared, so a re-pairing of the same atoms counts as
        // redundant.
        if (searchOpts.isOrderSensitiveSearch()) {
            this.atomMapping = amap;
        } else {
            this.queryAtomSet = new boolean[queryMol.getAtomCount()];
            this.targetAtomSet = new boolean[targetMol.getAtomCount()];
            for (int i = 0; i < amap.length; i++) {
                if (amap[i] > -1) {
                    queryAtomSet[i] = true;
                    targetAtomSet[amap[i]] = true;
                }
            }

            this.queryBondSet = new boolean[queryMol.getBondCount()];
            this.targetBondSet = new boolean[targetMol.getBondCount()];
            for (int i = 0; i < bmap.length; i++) {
                if (bmap[i] > -1) {
                    queryBondSet[i] = true;
                    targetBondSet[bmap[i]] = true;
                }
            }
        }
        initialized = true;
        return result;
    }

    /**
     * This method should return the MCS of the given input targets.
     *
     * @param matcher the matcher built for the query and target molecules
     * @return the MCS search result
     */
    protected abstract McsSearchResult findMcs(Matcher matcher);

    /**
     * Alternatives are all pairings of a hit of the common substructure in the query with a hit in
     * the target. For the first query hit, target hits are read lazily and cached. Each later
     * query hit cycles through the cache.
     */
    private McsSearchResult findNextResult() {
        if (firstResult != null) {
            // An MCS without bonds has no alternatives.
            if (firstResult.getBondCount() == 0) {
                disposeSearchState();
                return null;
            }
            createSssSearches();
            firstResult = null;

            hitInQuery = searchInQuery.hasNextHit() ? searchInQuery.nextHit() : null;
            // The substructure comes from the MCS of this query, so a missing hit is logged and
            // ends the enumeration.
            if (hitInQuery == null) {
                try {
                    LOG.severe("Could not find substructure in input molecule!\n"
                            + "Substructure: " + MolExporter.exportToFormat(searchInQuery.getQuery(), "cxsmarts") + "\n"
                            + "Molecule: " + MolExporter.exportToFormat(searchInQuery.getTarget(), "cxsmarts"));
                } catch (IOException ex) {
                    LOG.severe("Could not find substructure in input molecule!\n"
                            + "Could not export molecules for logging: " + ex.getMessage());
                }
                disposeSearchState();
                return null;
            }
        }

        if (hitInQuery == null) {
            return null;
        }
        if (hitInTargetIndex < 0) {
            if (searchInTarget.hasNextHit()) {
                int[] nextHitInTarget = searchInTarget.nextHit();
                hitsInTarget.add(nextHitInTarget);
                return combine(hitInQuery, nextHitInTarget);
            }
            // The target search is exhausted, and every pair with the first query hit has been
            // returned. Setting the index to the last cached hit makes the increment below move on
            // to the next query hit.
            hitInTargetIndex = hitsInTarget.size() - 1;
            if (hitInTargetIndex == -1) {
                try {
                    LOG.severe("Could not find substructure in input molecule!\n"
                            + "Substructure: " + MolExporter.exportToFormat(searchInTarget.getQuery(), "cxsmarts") + "\n"
                            + "Molecule: " + MolExporter.exportToFormat(searchInTarget.getTarget(), "cxsmarts"));
                } catch (IOException ex) {
                    LOG.severe("Could not find substructure in input molecule!\n"
                            + "Could not export molecules for logging: " + ex.getMessage());
                }
                disposeSearchState();
                return null;
            }
            // The cache replaces the target search from here on.
            searchInTarget = null;
        }
        // Example with 3 cached target hits: the index runs 0, 1, 2, then wraps to 0 together with
        // the next query hit.
        if (hitInTargetIndex >= 0) {
            hitInTargetIndex++;
            if (hitInTargetIndex == hitsInTarget.size()) {
                hitInQuery = searchInQuery.hasNextHit() ? searchInQuery.nextHit() : null;
                if (hitInQuery == null) {
                    disposeSearchState();
                    return null;
                }
                hitInTargetIndex = 0;
            }
            return combine(hitInQuery, hitsInTarget.get(hitInTargetIndex));
        }
        throw new AssertionError("Unreachable code.");
    }

    private boolean redundant(McsSearchResult res) {
        if (searchOpts.isOrderSensitiveSearch()) {
            return Arrays.equals(atomMapping, res.getAtomMapping());
        }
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
     * Re-checks every atom and bond pair with the original matcher, because the substructure
     * searches compared each side against the common substructure, not query against target.
     */
    private boolean check(McsSearchResult result) {
        int[] atomMap = result.getAtomMapping();
        for (int i = 0; i < atomMap.length; i++) {
            if (atomMap[i] == -1) {
                continue;
            }
            if (!matcher.match(queryMol.getAtom(i), targetMol.getAtom(atomMap[i]))) {
                return false;
            }
        }
        int[] bondMap = result.getBondMapping();
        for (int i = 0; i < bondMap.length; i++) {
            if (bondMap[i] == -1) {
                continue;
            }
            if (!matcher.match(queryMol.getBond(i), targetMol.getBond(bondMap[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The common substructure is built from the first result's target side. The maps below take
     * its atom k to be the k-th matched target atom in index order.
     */
    private void createSssSearches() {
        final Molecule commonSubstructure = firstResult.getAsMolecule();

        CustomMatcherFactory forwardToQuery = null;
        CustomMatcherFactory forwardToTarget = null;
        if (matcher.getSearchOptions().getCustomMatching() != null) {
            // Example: reverse map {-1, 4, -1, 0} gives subTargetAtomMap {1, 3} and
            // subQueryAtomMap {4, 0}.
            int[] subTargetAtomMap = new int[commonSubstructure.getAtomCount()];
            final int[] atomRevMap = firstResult.getAtomReverseMapping();
            int k = 0;
            for (int i = 0; i < atomRevMap.length; i++) {
                if (atomRevMap[i] > -1) {
                    subTargetAtomMap[k++] = i;
                }
            }
            int[] subQueryAtomMap = new int[commonSubstructure.getAtomCount()];
            for (k = 0; k < subQueryAtomMap.length; k++) {
                subQueryAtomMap[k] = atomRevMap[subTargetAtomMap[k]];
            }

            int[] subTargetBondMap = new int[commonSubstructure.getBondCount()];
            final int[] bondRevMap = firstResult.getBondReverseMapping();
            k = 0;
            for (int i = 0; i < bondRevMap.length; i++) {
                if (bondRevMap[i] > -1) {
                    subTargetBondMap[k++] = i;
                }
            }
            int[] subQueryBondMap = new int[commonSubstructure.getBondCount()];
            for (k = 0; k < subTargetBondMap.length; k++) {
                subQueryBondMap[k] = bondRevMap[subTargetBondMap[k]];
            }

            // Each search gets the factory built on the other molecule's maps. Searching in the
            // query forwards to target atoms and bonds; searching in the target forwards to query
            // atoms and bonds.
            forwardToQuery = new QueryForwardingMatcherFactory(matcher.getSearchOptions().getCustomMatching(),
                    queryMol, subQueryAtomMap, subQueryBondMap);
            forwardToTarget = new QueryForwardingMatcherFactory(matcher.getSearchOptions().getCustomMatching(),
                    targetMol, subTargetAtomMap, subTargetBondMap);
        }

        SssSearchOptions sssOptsForQuery = new SssSearchOptions.Builder(matcher.getSearchOptions())
                .customMatching(forwardToTarget)
                .build();
        searchInQuery = new SubstructureSearch(sssOptsForQuery);
        searchInQuery.setQuery(commonSubstructure);
        searchInQuery.setTarget(queryMol);

        // Only the query-side search keeps the matcher's order sensitivity. The target side is
        // always searched without it.
        SssSearchOptions sssOptsForTarget = new SssSearchOptions.Builder(sssOptsForQuery)
                .orderSensitive(false)
                .customMatching(forwardToQuery)
                .build();
        searchInTarget = new SubstructureSearch(sssOptsForTarget);
        searchInTarget.setQuery(commonSubstructure);
        searchInTarget.setTarget(targetMol);

        hitsInTarget = new ArrayList<>();
        hitInTargetIndex = -1;
    }

    /**
     * Old search objects are left in place. On the next run findFirstResult rebuilds the matcher
     * and createSssSearches rebuilds the searches.
     */
    private void resetSearchState() {
        initialized = false;
        nextResult = null;
    }

    private void disposeSearchState() {
        matcher = null;
        searchInQuery = null;
        searchInTarget = null;
        hitInQuery = null;
        hitsInTarget = null;
        firstResult = null;
    }

    /**
     * qHit[i] and tHit[i] are the query and target atoms hit by substructure atom i, so pairing
     * them by position gives the query-to-target atom map.
     */
    private McsSearchResult combine(int[] qHit, int[] tHit) {
        int[] aMap = new int[queryMol.getAtomCount()];
        Arrays.fill(aMap, -1);
        for (int i = 0; i < qHit.length; i++) {
            aMap[qHit[i]] = tHit[i];
        }

        int[] bMap = new int[queryMol.getBondCount()];
        Arrays.fill(bMap, -1);
        // Each substructure bond is looked up between its hit atoms on both sides, which requires
        // that bond to exist in the query and in the target.
        Molecule sub = searchInQuery.getQuery();
        for (MolBond bond : sub.getBondArray()) {
            int i1 = sub.indexOf(bond.getAtom1());
            int i2 = sub.indexOf(bond.getAtom2());
            int qBond = queryMol.indexOf(queryMol.getAtom(qHit[i1]).getBondTo(queryMol.getAtom(qHit[i2])));
            int tBond = targetMol.indexOf(targetMol.getAtom(tHit[i1]).getBondTo(targetMol.getAtom(tHit[i2])));
            bMap[qBond] = tBond;
        }
        // Every alternative reuses the first result's fragment count.
        return new McsSearchResult(cloneOfTargetMol, aMap, bMap, fragmentCount);
    }

    /**
     * Calculates the maximum possible number of common edges of the query and
     * target molecules.
     * See {@link UpperBoundCalculator}, for more details.
     *
     * @return the upper bound of common edge count
     * @throws IllegalStateException if the query or target molecule is not set
     */
    public final int calculateUpperBound() {
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must be set.");
        }
        UpperBoundCalculator upperCalc = new StandardUpperBoundCalculator();
        return upperCalc.calculate(queryMol, targetMol, searchOpts);
    }

    /**
     * Calculates the maximum possible similarity (Tanimoto similarity) of the
     * query and target molecules from their bond counts and the upper bound of
     * common edges.
     * See {@link UpperBoundCalculator}, for more details.
     *
     * @return the upper bound of similarity
     */
    public final float calculateSimilarityUpperBound() {
        int bondCountBound = calculateUpperBound();
        // Tanimoto bound on bonds. Example: 10 query bonds, 12 target bonds and a bound of 8 give
        // 8 / (10 + 12 - 8) = 0.571. With no bonds on either side this is 0/0, which yields NaN.
        return (float) bondCountBound / (queryMol.getBondCount() + targetMol.getBondCount() - bondCountBound);
    }
}
