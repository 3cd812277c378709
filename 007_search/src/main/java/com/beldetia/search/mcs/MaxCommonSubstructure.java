package com.beldetia.search.mcs;

import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.maxclique.MaxCliqueMcs;
import com.beldetia.search.mcs.upperbound.StandardUpperBoundCalculator;
import com.beldetia.search.mcs.upperbound.UpperBoundCalculator;
import com.beldetia.search.sss.simple.Matcher;
import com.beldetia.search.sss.simple.SssSearchOptions;
import com.beldetia.search.sss.simple.SubstructureSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Finds the Maximum Common Substructure of two molecules. Subclasses determine the exact
 * algorithm of the search.
 * <p></p>
 * <p>The search is run in an iterative fashion, to access all possible alternative results.
 * The interface conforms to the Iterator design pattern: first a search has to be initiated
 * and then results can be iterated until any of them is found satisfying. With this pattern
 * one can rule out redundant MCS results by only examining them on-the-fly.</p>
 * <p>An MCS search has the following high-level life cycle:</p>
 * <p>0. Create a concrete class instance</p>
 * <p>1. Set the query and target molecules</p>
 * <p>2. Set the search and other optional parameters</p>
 * <p>3. Iterate over the valid results</p>
 * <pre>
 *     while (mcs.hasNextResult()) {
 *         McsSearchResult result = mcs.nextResult();
 *         // Process the results
 *     }
 * </pre>
 *
 * @see McsSearchResult
 */
public abstract class MaxCommonSubstructure implements Licensable {

    /**
     * The default random seed used for MCS searches.
     * @see #setRandomSeed(long)
     */
    public static final long DEFAULT_RANDOM_SEED = 308051301241514L;

    /**
     * The random seed used for MCS searches.
     * @see #setRandomSeed(long)
     */
    protected long randomSeed = DEFAULT_RANDOM_SEED;

    /**
     * The search mode used for MCS searches.
     * @see SearchMode
     */
    protected SearchMode searchMode = SearchMode.NORMAL;

    /**
     * The time limit of the search.
     * @see #setTimeLimit(long)
     */
    protected long timeLimit = 60 * 1000L; // one minute

    /**
     * The query molecule.
     * @see #setMolecules(Molecule, Molecule)
     * @see #setQuery(Molecule)
     */
    protected Molecule queryMol;

    /**
     * The target molecule.
     * @see #setMolecules(Molecule, Molecule)
     * @see #setTarget(Molecule)
     */
    protected Molecule targetMol;

    /**
     * A clone of the target molecule, used when building the results.
     * @see #setMolecules(Molecule, Molecule)
     * @see #setTarget(Molecule)
     */
    private Molecule cloneOfTargetMol;

    /**
     * The search options used for MCS searches.
     * @see #setMolecules(Molecule, Molecule)
     * @see #setQuery(Molecule)
     * @see #setTarget(Molecule)
     */
    protected final McsSearchOptions searchOpts;

    /** The string used for license environment. */
    private String licenseEnvironment = "";

    /** The logger of the class. */
    protected static final Logger LOG =  Logger.getLogger(MaxCommonSubstructure.class.getName());

    /** The initialization state of the instance. */
    private boolean initialized = false;

    /** The result that will be returned by the next nextResult() call. */
    private McsSearchResult nextResult = null;

    /** The matcher that represents query - target with search options. */
    private Matcher matcher;

    /** An SssSearch instance for finding commonSubstructure as substructure in queryMol. */
    private SubstructureSearch searchInQuery;

    /** An SssSearch instance for finding commonSubstructure as substructure in targetMol. */
    private SubstructureSearch searchInTarget;

    /** The atom mapping between queryMol and commonSubstructure. */
    private int[] hitInQuery;

    /** The hits between targetMol and commonSubstructure. */
    private List<int[]> hitsInTarget;

    /** The index of the current hit in hitsInTarget, or -1 while the hits are still being collected. */
    private int hitInTargetIndex;

    /** The common substructure molecule that was found by MCS search. */
    private Molecule commonSubstructure;

    /**
     * ************* Uniquification helpers **************
     */
    /** The atom mapping between queryMol and targetMol. */
    int[] atomMapping;

    /** The atom set included in the common substructure for queryMol. */
    private boolean[] queryAtomSet;

    /** The atom set included in the common substructure for targetMol. */
    private boolean[] targetAtomSet;

    /** The bond set included in the common substructure for queryMol. */
    private boolean[] queryBondSet;

    /** The bond set included in the common substructure for targetMol. */
    private boolean[] targetBondSet;

    /**
     * Creates a new, empty MCS instance with the given search options.
     */
    protected MaxCommonSubstructure(McsSearchOptions searchOpts) {
        this.searchOpts = searchOpts;
    }

    /**
     * Creates a new MCS object with default search options.
     * @return A new <code>MaxCommonSubstructure</code> object.
     */
    public static MaxCommonSubstructure newInstance() {
        return newInstance(McsSearchOptions.getDefault());
    }

    /**
     * Creates a new MCS object with the specified search options.
     * @param searchOpts the search options
     * @return A new <code>MaxCommonSubstructure</code> object.
     * @see McsSearchOptions
     */
    public static MaxCommonSubstructure newInstance(McsSearchOptions searchOpts) {
        // Every search created through these factories uses MaxCliqueMcs.
        return new MaxCliqueMcs(searchOpts);
    }

    /**
     * Checks whether this licensed for MCES. The method should be called before running MCS search.
     * @throws LicenseException if there is no MCES module or it has expired.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("MCES", this.licenseEnvironment);
    }

    /**
     * Returns whether the software is licensed for MCES.
     * @return true if it is licensed, false otherwise.
     */
    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("MCES", this.licenseEnvironment);
    }

    /**
     * Set the environment string used for license checking.
     * @param env the target environment
     */
    public final void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    /**
     * Set the query and target molecules.
     * @param query the query molecule
     * @param target the target molecule
     */
    public final void setMolecules(final Molecule query, final Molecule target) {
        setQuery(query);
        setTarget(target);
    }

    /**
     * Set the query molecule.
     * @param query the query molecule
     */
    public final void setQuery(final Molecule query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }
        this.queryMol = query;
        resetSearchState();
    }

    /**
     * Set the target molecule and save a clone of it. The target must not contain query
     * features unless the search options allow it.
     * @param target the target molecule
     */
    public final void setTarget(final Molecule target) {
        if (target == null) {
            throw new IllegalArgumentException("Target cannot be null");
        } else if (Matcher.hasQueryFeatures(target, this.searchOpts)) {
            throw new IllegalArgumentException("Target molecule cannot contain query atoms/bonds,"
                    + " unless atom/bond type matching search option is set to false or exact query"
                    + " atom/bond matching search option is set to true.");
        } else {
            this.targetMol = target;
        }
        // Results are built on this snapshot, which is taken only after the target passes
        // validation.
        this.cloneOfTargetMol = targetMol.cloneMolecule();
        resetSearchState();
    }

    /**
     * Returns the query molecule.
     * @return the query molecule
     */
    public final Molecule getQuery() {
        return this.queryMol;
    }

    /**
     * Returns the target molecule.
     * @return the target molecule
     */
    public final Molecule getTarget() {
        return this.targetMol;
    }

    /**
     * Returns the search options object.
     * @return the search options
     */
    public final McsSearchOptions getSearchOptions() {
        return this.searchOpts;
    }

    /**
     * Set the search mode.
     * @param mode the search mode
     * @see SearchMode
     */
    public final void setSearchMode(SearchMode mode) {
        this.searchMode = mode;
    }

    /**
     * Returns the search mode.
     * @return the search mode
     * @see SearchMode
     */
    public final SearchMode getSearchMode() {
        return this.searchMode;
    }

    /**
     * Set the time limit for MCS searches in milliseconds.
     * To ensure stopping the search, the time limit needs to be set to a positive integer (in milliseconds).
     * @param maxMilliseconds the time limit in milliseconds
     * @see #getTimeLimit()
     */
    public final void setTimeLimit(final long maxMilliseconds) {
        // Any negative value is stored as -1, so getTimeLimit returns either -1 or a non-negative
        // value.
        this.timeLimit = (maxMilliseconds < 0) ? -1 : maxMilliseconds;
    }

    /**
     * Returns the configured time limit for the search.
     * @return the configured time limit
     * @see #setTimeLimit(long)
     */
    public final long getTimeLimit() {
        return this.timeLimit;
    }

    /**
     * Set the random seed for the search.
     * @param seed the random seed
     * @see #getRandomSeed()
     */
    public final void setRandomSeed(final long seed) {
        this.randomSeed = seed;
    }

    /**
     * Returns the configured random seed.
     * @return the configured random seed
     * @see #setRandomSeed(long)
     */
    public final long getRandomSeed() {
        return this.randomSeed;
    }

    /**
     * Return {@code true} if there is a next valid MCS result
     * that was not redundant with the first one.
     * Since a search is run in an iterator-like fashion
     * this method needs to be called before each {@code nextResult} call.
     * @return {@code true} if there is a next result
     */
    public final boolean hasNextResult() {
        // One result is looked ahead and cached, so repeated calls do not advance the search until
        // nextResult takes it.
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must be set");
        } else if (nextResult == null) {
            nextResult = computeNextResult();
            return nextResult != null;
        } else {
            return true;
        }
    }

    /**
     * Run the search and return the next valid result.
     * Since a search is run in an iterator-like fashion and returns only unique results,
     * call {@link #hasNextResult()} before each call of this method.
     * @see #hasNextResult()
     * @return the next MCS result
     * @throws IllegalStateException if there are no more results
     */
    public final McsSearchResult nextResult() {
        if (!hasNextResult()) {
            throw new IllegalStateException("No more results available, use hasNextResult() function before calling nextResult()");
        }
        // Clearing the cache makes the next hasNextResult call compute a new result.
        McsSearchResult tmpNextResult = nextResult;
        nextResult = null;
        return tmpNextResult;
    }

    /**
     * This method checks the license and returns the next non-redundant result from the search.
     * @return McsSearchResult The next valid MCS result.
     */
    private final McsSearchResult computeNextResult() {
        checkLicense();
        // The first result is returned without a redundancy check, because it becomes the
        // reference for all later ones.
        if (!initialized) {
            return findFirstResult();
        } else {
            // Results equal to the first one are skipped, and the loop ends when findNextResult
            // returns null.
            for (McsSearchResult result = findNextResult(); result != null; result = findNextResult()) {
                if (!redundant(result))  {
                    return result;
                }
            }
            return null;
        }
    }

    /**
     * Finds the first result for the actual search [MCS(queryMol, targetMol)].
     * @return McsSearchResult The first MCS result.
     */
    private McsSearchResult findFirstResult() {
        matcher = new Matcher(queryMol, targetMol, searchOpts);

        McsSearchResult result = findMCS(matcher);
        int[] amap = result.getAtomMapping();
        int[] bmap = result.getBondMapping();

        // expandSubstructure writes its additions into amap and bmap directly. The result is
        // rebuilt only when something was added.
        if (expandSubstructure(matcher, amap, bmap)) {
            result = new McsSearchResult(cloneOfTargetMol, amap, bmap, countFragments(queryMol, bmap));
        }

        // The result now contains all possible expansions.
        commonSubstructure = result.getAsMolecule();

        // Only the representation that redundant() reads under the same option is filled, and the
        // options are final, so the two always agree.
        if (searchOpts.isOrderSensitiveSearch()) {
            atomMapping = amap;
        } else {
            queryAtomSet = new boolean[queryMol.getAtomCount()];
            targetAtomSet = new boolean[targetMol.getAtomCount()];
            for (int i = 0; i < amap.length; i++) {
                if(amap[i] > -1) {
                    queryAtomSet[i] = true;
                    targetAtomSet[amap[i]] = true;
                }
            }
            queryBondSet = new boolean[queryMol.getBondCount()];
            targetBondSet = new boolean[targetMol.getBondCount()];
            for (int i = 0; i < bmap.length; i++) {
                if(bmap[i] > -1) {
                    queryBondSet[i] = true;
                    targetBondSet[bmap[i]] = true;
                }
            }
        }
        initialized = true;

        return result;
    }

    /**
     * Returns the next MCS result for the actual search [MCS(queryMol, targetMol)].
     * @return the next mapping result, or null if there are no more
     */
    private McsSearchResult findNextResult() {
        // A non-null commonSubstructure means the first result has just been produced and the
        // enumeration searches are not built yet. It is set to null below, so this setup runs only
        // once per search.
        if (commonSubstructure != null) {
            // A common substructure without bonds is not enumerated at all, so no alternative
            // results follow the first one.
            if (commonSubstructure.getBondCount() == 0) {
                disposeSearchState();
                return null;
            }
            // initialize search
            createSssSearches();

            commonSubstructure = null;
            hitInQuery = searchInQuery.hasNextHit() ? searchInQuery.nextHit() : null;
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
        // Reached on every call after disposeSearchState, so a finished enumeration keeps
        // returning null.
        if (hitInQuery == null) {
            return null;
        }

        // First pass: target hits are drawn one by one from searchInTarget and paired with the
        // first query hit. They are cached in hitsInTarget so that later query hits can reuse them
        // without searching again.
        if (hitInTargetIndex < 0) {
            if (searchInTarget.hasNextHit()) {
                int[] nextHitInTarget = searchInTarget.nextHit();
                hitsInTarget.add(nextHitInTarget);
                return combine(hitInQuery, nextHitInTarget);
            } else {
                // Set to the last index so that the increment below reaches the list size and
                // moves straight on to the next query hit at target index 0.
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
                // Every target hit is cached by now, so the target search is no longer needed.
                searchInTarget = null;
            }
        }

        // Later passes replay the cached target hits for each further query hit. For example, 3
        // hits in the query and 2 in the target give the pairs (q1,t1), (q1,t2), (q2,t1), (q2,t2),
        // (q3,t1) and (q3,t2), so six results come out before null.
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

        // Every path above returns, because the first block either returns or leaves
        // hitInTargetIndex at zero or above.
        throw new AssertionError("Unreachable code");
    }

    /**
     * Verifies whether a result is redundant.
     * @return boolean Returns true if equals to the first one.
     */
    private boolean redundant(final McsSearchResult res) {
        // In the order-sensitive case, only an identical query-to-target atom mapping counts as
        // redundant.
        if (searchOpts.isOrderSensitiveSearch()) {
            return Arrays.equals(atomMapping, res.getAtomMapping());
        } else {
            // In the order-insensitive case, a result is redundant when it covers the same atoms
            // and bonds on both sides as the first result. A permuted mapping over the same atoms
            // therefore counts as redundant. Only the first result serves as reference.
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
            return Arrays.equals(queryAtomSet, qAtomSet)
                    && Arrays.equals(targetAtomSet, tAtomSet)
                    && Arrays.equals(queryBondSet, qBondSet)
                    && Arrays.equals(targetBondSet, tBondSet);
        }
    }

    /**
     * Creates an SSS searches, for finding substructure.
     */
    private void createSssSearches() {
        SssSearchOptions sssOptsForQuery =
                new SssSearchOptions.Builder(matcher.getSearchOptions()).build();
        searchInQuery = new SubstructureSearch(sssOptsForQuery);
        searchInQuery.setQuery(commonSubstructure);
        searchInQuery.setTarget(queryMol);

        // Target hits are always enumerated without order sensitivity, while the query side keeps
        // the matcher's options.
        SssSearchOptions sssOptsForTarget =
                new SssSearchOptions.Builder(sssOptsForQuery)
                .orderSensitive(false)
                .build();
        searchInTarget = new SubstructureSearch(sssOptsForTarget);
        searchInTarget.setQuery(commonSubstructure);
        searchInTarget.setTarget(targetMol);

        hitsInTarget = new ArrayList<int[]>();
        hitInTargetIndex = -1;
    }

    /**
     * Reset search state when new molecules are set.
     */
    private void resetSearchState() {
        // The next hasNextResult call starts over in findFirstResult, which rebuilds the matcher
        // and the reference sets.
        initialized = false;
        nextResult = null;
    }

    /**
     * Dispose unused objects.
     */
    private void disposeSearchState() {
        matcher = null;
        searchInQuery = null;
        searchInTarget = null;
        hitInQuery = null;
        hitsInTarget = null;
        commonSubstructure = null;
    }

    /**
     * Combines two substructure mappings to create a molecule mapping result.
     */
    private McsSearchResult combine(int[] qHit, int[] tHit) {
        int[] aMap = new int[queryMol.getAtomCount()];
        Arrays.fill(aMap, -1);
        // qHit[i] and tHit[i] are the query and target atoms matched to atom i of the common
        // substructure, so this maps query atoms to target atoms through it.
        for (int i = 0; i < qHit.length; i++) {
            aMap[qHit[i]] = tHit[i];
        }
        int[] bMap = new int[queryMol.getBondCount()];
        Arrays.fill(bMap, -1);
        // A query bond is mapped only when both end atoms are mapped, they are bonded in the
        // query, their target images are bonded, and the matcher accepts the bond pair.
        for (int hiti1 = 0; hiti1 < qHit.length; hiti1++) {
            int ai1 = qHit[hiti1];
            if (aMap[ai1] == -1) {
                continue;
            }
            MolAtom a1 = queryMol.getAtom(ai1);
            for (int hiti2 = hiti1 + 1; hiti2 < qHit.length; hiti2++) {
                int ai2 = qHit[hiti2];
                if (aMap[ai2] == -1) {
                    continue;
                }
                MolAtom a2 = queryMol.getAtom(ai2);
                MolBond qb = a1.getBondTo(a2);
                if (qb == null) {
                    continue;
                }
                MolBond tb = targetMol.getAtom(tHit[hiti1]).getBondTo(targetMol.getAtom(tHit[hiti2]));
                if (tb != null && matcher.match(qb, tb)) {
                    bMap[queryMol.indexOf(qb)] = targetMol.indexOf(tb);
                }
            }
        }
        // The combined mapping is then grown the same way as the first result, so later results
        // are compared after the same expansion.
        expandSubstructure(matcher, aMap, bMap);
        return new McsSearchResult(cloneOfTargetMol, aMap, bMap, countFragments(queryMol, bMap));
    }

    /**
     * Expands a molecule mapping so that all possible atoms/bonds are mapped.
     * Each atom is matched with one of the target neighbours iteratively in the mapping set.
     */
    private static boolean expandSubstructure(final Matcher matcher, final int[] atomMap, final int[] bondMap) {
        final Molecule query = matcher.getQuery();
        final Molecule target = matcher.getTarget();

        final int qa = query.getAtomCount();
        final int ta = target.getAtomCount();
        final int qb = query.getBondCount();
        final int tb = target.getBondCount();

        if (qa != atomMap.length) {
            throw new IllegalArgumentException("Atom mapping should have length equal to the number of "
                    + "atoms in the query molecule.");
        } else if (qb != bondMap.length) {
            throw new IllegalArgumentException("Bond mapping should have length equal to the number of "
                    + "bonds in the query molecule.");
        }

        boolean change = false;

        // Don't know whether set or map is better...
        final int[] atomRevMap = new int[ta];
        Arrays.fill(atomRevMap, -1);
        for (int i = 0; i < qa; i++) {
            if (atomMap[i] != -1) {
                atomRevMap[atomMap[i]] = i;
            }
        }
        final int[] bondRevMap = new int[tb];
        Arrays.fill(bondRevMap, -1);
        for (int i = 0; i < qb; i++) {
            if (bondMap[i] != -1) {
                bondRevMap[bondMap[i]] = i;
            }
        }

        // Breadth-first growth starts from every atom that is already mapped. Each query atom
        // enters the queue at most once, either here or when it first gets mapped, so a queue of
        // qa entries is enough.
        final boolean[] closed = new boolean[qa];
        final int[] queue = new int[qa];
        int qf = 0;
        int qe = 0;
        for (int i = 0; i < qa; i++) {
            if (atomMap[i] != -1) {
                queue[qe++] = i;
            }
        }
        while (qf < qe) {
            final int u = queue[qf++];
            closed[u] = true;

            final MolAtom ua = query.getAtom(u);

            for (int i = 0; i < ua.getBondCount(); i++) {
                final MolAtom va = ua.getLigand(i);
                final int v = query.indexOf(va);
                final MolBond uvb = ua.getBond(i);
                final int uv = query.indexOf(uvb);

                // The bond to a closed atom was already examined from that atom's side, so each
                // bond is handled once.
                if (closed[v]) {
                    continue;
                }

                // Both ends are mapped already, so only the missing bond is tried, and only the
                // bond itself needs to match.
                if (atomMap[v] != -1) {
                    if (bondMap[uv] == -1) {
                        final MolBond tuvb = target.getAtom(atomMap[u]).getBondTo(target.getAtom(atomMap[v]));
                        assert tuvb == null || bondRevMap[target.indexOf(tuvb)] == -1;
                        if (tuvb != null && matcher.matchWithoutAtoms(uvb, tuvb)) {
                            final int tuv = target.indexOf(tuvb);
                            bondMap[uv] = tuv;
                            bondRevMap[tuv] = uv;
                            change = true;
                        }
                    }
                } else {
                    assert bondMap[uv] == -1;
                    final int tu = atomMap[u];
                    final MolAtom tua = target.getAtom(tu);
                    // The first unmapped target neighbour whose atom and bond both match is taken.
                    // The growth is greedy, so the outcome depends on ligand order.
                    for (int j = 0; j < tua.getBondCount(); j++) {
                        final MolAtom tva = tua.getLigand(j);
                        final int tv = target.indexOf(tva);
                        // atomRevMap keeps two query atoms from being mapped to the same target
                        // atom.
                        if (atomRevMap[tv] == -1) {
                            final MolBond tuvb = tua.getBond(j);
                            final int tuv = target.indexOf(tuvb);
                            assert bondRevMap[tuv] == -1;
                            if (matcher.match(va, tva) && matcher.matchWithoutAtoms(uvb, tuvb)) {
                                atomMap[v] = tv;
                                atomRevMap[tv] = v;
                                queue[qe++] = v;
                                bondMap[uv] = tuv;
                                bondRevMap[tuv] = uv;
                                change = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return change;
    }

    /**
     * The method counts the fragments in the mapping.
     * @param mol the query molecule
     * @param bMap the mapping array
     * @return int the number of disjoint fragments in the mapping
     */
    private static int countFragments(final Molecule mol, final int[] bMap) {
        int fragmentCount = 0;
        final int na = mol.getAtomCount();
        final int nb = mol.getBondCount();
        final int[] bondComp = new int[bMap.length];
        final boolean[] visited = new boolean[na];
        final int[] queue = new int[na];
        int qfront = 0, qback = 0;
        // Counts connected pieces made of mapped bonds only, so mapped atoms without a mapped bond
        // add nothing. Two disjoint mapped chains give 2, and no mapped bonds give 0.
        for (int k = 0; k < nb; k++) {
            if (bMap[k] != -1 && bondComp[k] == 0) {
                fragmentCount++;
                qback = 0;
                qfront = 0;
                int ai = mol.indexOf(mol.getBond(k).getAtom1());
                queue[qback++] = ai;
                visited[ai] = true;
                while (qfront < qback) {
                    ai = queue[qfront++];
                    MolAtom a = mol.getAtom(ai);
                    for (int j = 0; j < a.getBondCount(); j++) {
                        int bi = mol.indexOf(a.getBond(j));
                        // The walk passes only through mapped bonds, and each bond gets the
                        // 1-based number of its fragment, where 0 means not yet reached.
                        if (bMap[bi] != -1 && bondComp[bi] == 0) {
                            bondComp[bi] = fragmentCount;
                            int li = mol.indexOf(a.getLigand(j));
                            if (!visited[li]) {
                                queue[qback++] = li;
                                visited[li] = true;
                            }
                        }
                    }
                }
            }
        }
        return fragmentCount;
    }

    /**
     * Calculates an upper bound for the mapping size between query and target.
     * Considering only molecular graphs (without labeling) this is the maximum
     * amount of edges that a certain mapping could have.
     * @return Upper bound for MCS size.
     * @see com.beldetia.search.mcs.upperbound.UpperBoundCalculator
     */
    public final int calculateUpperBound() {
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must be set");
        }
        UpperBoundCalculator upperCalc = new StandardUpperBoundCalculator();
        return upperCalc.calculate(queryMol, targetMol, searchOpts);
    }

    /**
     * Returns an upper estimation of the similarity between the query and target molecules
     * by calculating an upper bound for their MCS first.
     * Jaccard index or Tanimoto coefficient defines this for the edges of an MCS result as:<p>
     * sim(G,H) = | mcs(G,H) | / (|G| + |H| - | mcs(G,H) |).<p>
     * An upper bound estimation for MCS size is used (<code>bond_count_bound</code>)
     * to get an upper bound for similarity between the graphs.
     * @return Upper bound of Tanimoto similarity.
     */
    public final float calculateSimilarityUpperBound() {
        int bondCountBound = calculateUpperBound();
        // For example, 10 query bonds, 12 target bonds and a bound of 8 give 8 / (22 - 8) ≈ 0.571.
        return ((float) bondCountBound) / (queryMol.getBondCount() + targetMol.getBondCount() - bondCountBound);
    }

    /**
     * Gets universal hash code for an atom from the properties enabled in the search options.
     */
    protected int getHashCode(final MolAtom atom) {
        // The multiply before each XOR makes the order of properties matter. With only atom type
        // matching, carbon hashes to 6. With charge matching as well, an uncharged carbon gives 6
        // * 691 ^ 0 = 4146. Overflow wraps silently.
        final int hashFactor = 691;
        int h = 0;

        if (searchOpts.isAtomTypeMatching()) {
            h = (h * hashFactor) ^ atom.getAtno();
        }
        if (searchOpts.isChargeMatching()) {
            h = (h * hashFactor) ^ atom.getCharge();
        }
        if (searchOpts.isIsotopeMatching()) {
            h = (h * hashFactor) ^ atom.getMassno();
        }
        if (searchOpts.isRadicalMatching()) {
            h = (h * hashFactor) ^ atom.getRadical();
        }
        if (searchOpts.isAtomMapMatching()) {
            h = (h * hashFactor) ^ atom.getAtomMap();
        }

        return h;
    }

    /**
     * Gets universal hash code for a bond from the hash codes of its atoms and,
     * if enabled, its bond type.
     */
    protected int getHashCode(final MolBond bond) {
        final int hashFactor = 691;
        // XOR makes the hash independent of which end is atom1. Two atoms with equal hashes cancel
        // to 0, leaving only the bond type.
        int ah = getHashCode(bond.getAtom1()) ^ getHashCode(bond.getAtom2());
        ah = ah * hashFactor;
        if (searchOpts.isBondTypeMatching()) {
            return ah ^ bond.getType();
        } else {
            return ah;
        }
    }

    /**
     * Returns the termination cause of the search.
     * @return cause of search termination
     */
    public abstract TerminationCause getTerminationCause();

    /**
     * Implements a search for the actual MCS algorithm.
     * @param matcher the Matcher to be reused
     */
    protected abstract McsSearchResult findMCS(final Matcher matcher);
    
}
