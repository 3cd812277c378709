package com.beldetia.search.sss;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * This class provides an implementation of the subgraph isomorphism algorithm to match an expression molecule (query)
 * to a target structure. A pair of molecules produce a hit if there exists a function f which maps each atom of the
 * query to the atoms of the target in such a way that uniqueness, connectedness, label and adjacency requirements are
 * satisfied. The definition of the function f depends on the options set in a {@link SssSearchOptions SssSearchOptions}
 * object.
 * <p>
 * To process a substructure search the {@link #setQuery(Molecule)} and {@link #setTarget(Molecule)} methods, or the
 * {@link #setMolecules(Molecule, Molecule)} method must be used to set the molecules. The set molecules can be accessed
 * with {@link #getQuery()} and {@link #getTarget()} at any time. Note that every time a new molecule is set, an internal
 * structure is reset to reflect the new molecules.
 * <p>
 * The search query options cannot be modified after the creation of a {@code SubstructureSearch} object and they
 * can be accessed with {@link #getSearchOptions()}.
 * <p>
 * Only a single hit can be identified at a time with the {@link #nextHit()} method, or all hits can be listed
 * with the {@link #findAllHits()} method. The method {@link #hasNextHit()} can be used to check whether the next
 * {@code nextHit()} call will return a new hit or the previous call was the last hit. A hit is {@code int} array of the
 * size of the query molecule, the (i)-th element of the array yields the index of the target molecule's atom that is
 * mapped to the (i)-th query atom.
 * <p>
 * The search can be configured to skip duplicates from the results with the
 * {@link com.beldetia.search.sss.SssSearchOptions.Builder#orderSensitive(boolean) orderSensitive(false)} option.
 * Two mappings of a molecule query are considered duplicates if they match the same set of target atoms and target
 * bonds.
 * <p>
 * SubstructureSearch objects are not intended to be synchronized.
 * <p>
 * The following example demonstrates the usage of the SubstructureSearch class in a simple case.
 *
 * <pre>
 * Molecule query = new Molecule("c1ccccc1Cl");
 * Molecule target = new Molecule("Cc1ccccc1Cl");
 *
 *  SubstructureSearch searcher = new SubstructureSearch();
 *  searcher.setMolecules(query, target);
 *
 *  while (searcher.hasNextHit()) {
 *      int[] hit = searcher.nextHit();
 *      ...
 *  }
 * </pre>
 *
 */
@Beta
public final class SubstructureSearch {

    private Molecule queryMol;
    private Molecule targetMol;
    private final SssSearchOptions searchOpts;
    /**
     * Indexed by original query atom index, with -1 for unfixed atoms. Null when no fixed match is
     * set.
     */
    private int[] fixedMatching;
    /**
     * -1 means no limit; the setters map every negative value to -1.
     */
    private long timeLimit = -1;
    private long iterationCountLimit = -1;
    private boolean searchInitialized = false;
    private boolean queryInitialized = false;
    /**
     * Hit already found by hasNextHit and not yet returned.
     */
    private int[] nextHit = null;
    private SearchQueryData query;
    private SearchTargetData target;
    private final CustomPartialMappingMatcher customPartialMappingMatcher;
    private Matcher matcher;
    /**
     * Depth of the iterative search, equal to the new index of the query atom being matched.
     */
    private int level;
    /**
     * Indexed by new query index. Values are a target atom index, -1 for unmapped, or -2 - ti for
     * an implicit H of target atom ti.
     */
    private int[] map;
    /**
     * Position reached in the first parent's target neighbour list, -1 before enumeration.
     */
    private int[] candidatePos;
    /**
     * free mapping slots are indexed by the target atoms. The range of indices can be separated into two continuous
     * subranges. The range of real target atom indices (free slots for real atoms go this range) and a range assigned
     * to negative indices (free slots for implicit H matching go here)
     */
    private int[] freeMappingSlots;
    /**
     * Mapping value m uses slot mappingSlotBaseIndex + m. With 3 target atoms, base is 4, and
     * mapping -2 (implicit H of atom 0) uses slot 2 while atom 0 uses slot 4.
     */
    private int mappingSlotBaseIndex;
    /**
     * Allocated only for order-insensitive searches. Entry i of the atom list and entry i of the
     * bond list describe the same earlier hit.
     */
    private List<BitSet> hitAtomSets;
    private List<BitSet> hitBondSets;

    /**
     * Creates a new SubstructureSearch object with default match options.
     *
     * @see SssSearchOptions#getDefault()
     */
    public SubstructureSearch() {
        this(SssSearchOptions.getDefault());
    }

    /**
     * Creates a new SubstructureSearch object with the given matching options.
     *
     * @param searchOpts
     *            The search options of the created {@code SubstructureSearch}, must not be {@code null}.
     */
    public SubstructureSearch(SssSearchOptions searchOpts) {
        this.searchOpts = searchOpts;
        customPartialMappingMatcher = searchOpts.getCustomMatching() != null
                ? searchOpts.getCustomMatching().createPartialMappingMatcher()
                : null;
    }

    /**
     * Sets the query molecule of the substructure search. Calling this method after {@link #nextHit()} was called will
     * reset the search.
     *
     * @param query
     *            the query molecule, must not be {@code null}.
     * @throws NullPointerException
     *             if the {@code query} parameter is {@code null}
     */
    public void setQuery(Molecule query) {
        Preconditions.checkNotNull(query);
        queryMol = query;
        // A new query invalidates the query data and the fixed matches.
        resetSearchState(true, true);
    }

    /**
     * Sets the target molecule of the substructure search. Calling this method after {@link #nextHit()} was called will
     * reset the search.
     *
     * @param target
     *            the target molecule, must not be {@code null}.
     * @throws NullPointerException
     *             if the {@code target} parameter is {@code null}
     */
    public void setTarget(Molecule target) {
        Preconditions.checkNotNull(target);
        targetMol = target;
        // Query data stays valid for a new target, but fixed matches refer to target atoms and are
        // dropped.
        resetSearchState(false, true);
    }

    /**
     * Sets the query and target molecules of the substructure search. Calling this method after {@link #nextHit()} was
     * called will reset the search.
     *
     * @param query
     *            the query molecule, must not be {@code null}.
     * @param target
     *            the target molecule, must not be {@code null}.
     */
    public void setMolecules(Molecule query, Molecule target) {
        setQuery(query);
        setTarget(target);
    }

    /**
     * Sets a matched atom. When the {@link #nextHit()} and {@link #findAllHits()} methods are called, the fixed atoms
     * do not select their matched atom from the list of candidates. Such a fixation remains until a new query or
     * target molecule is set.
     * <p>
     * The provided indices must be valid (non-negative and less than the corresponding molecules atom count).
     *
     * @param queryAtomIdx
     *            the index of the fixed query atom. Must be a valid index in the context of the query molecule.
     * @param targetAtomIdx
     *            the target atom's index that is matched to the {@code queryAtomIdx} query atom. Must be a valid index
     *            in the context of the target molecule.
     */
    public void setFixedMatch(int queryAtomIdx, int targetAtomIdx) {
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must be set before calling this method.");
        }
        if (queryAtomIdx < 0 || queryAtomIdx >= queryMol.getAtomCount()) {
            throw new IllegalArgumentException("Invalid query atom index: " + queryAtomIdx + ".");
        }
        if (targetAtomIdx < 0 || targetAtomIdx >= targetMol.getAtomCount()) {
            throw new IllegalArgumentException("Invalid target atom index: " + targetAtomIdx + ".");
        }
        if (fixedMatching == null) {
            // Allocated lazily with -1 in every slot.
            fixedMatching = new int[queryMol.getAtomCount()];
            Arrays.fill(fixedMatching, -1);
        }
        fixedMatching[queryAtomIdx] = targetAtomIdx;
        // Fixed atoms change the atom ordering, so the query data is rebuilt while the other fixed
        // matches are kept.
        resetSearchState(true, false);
    }

    /**
     * Sets a time limit for the search process. The time limit is measured in milliseconds from the start of each
     * lookup of the next hit, and the lookup is terminated if it does not finish in time.
     * <p>
     * Note that the calling thread will not be interrupted when the search process is terminated, however,
     * {@link #hasNextHit()}, {@link #nextHit()} and {@link #findAllHits()} methods throw {@link SearchTerminatedException}.
     * <p>
     * A negative value indicates that the search is to be performed without any time bounding.
     *
     * @param limit
     *            the search's time limit in milliseconds. A negative value indicates that no upper bound is applied.
     * @see #setIterationCountLimit(long)
     */
    public void setTimeLimit(long limit) {
        this.timeLimit = limit >= 0 ? limit : -1;
    }

    /**
     * Sets an iteration count limit for the search process. An iteration counter is incremented regularly when
     * exploring the possible mappings between the target and query. This counter is independent of the measured time
     * and is re-initialized at each lookup of the next hit. A negative value means no limit on the number of
     * iterations. This requirement raises a search termination with the same behavior described in
     * {@link #setTimeLimit(long)}.
     *
     * @param limit
     *            the allowed number of iterations during the search process. A negative value means no limit on the
     *            number of iterations.
     * @see #setTimeLimit(long)
     */
    public void setIterationCountLimit(long limit) {
        this.iterationCountLimit = limit >= 0 ? limit : -1;
    }

    private void resetSearchState(boolean queryReset, boolean fixedMatchingReset) {
        searchInitialized = false;
        nextHit = null;
        if (queryReset) {
            queryInitialized = false;
        }
        if (fixedMatchingReset) {
            fixedMatching = null;
        }
    }

    public Molecule getQuery() {
        return queryMol;
    }

    public Molecule getTarget() {
        return targetMol;
    }

    /**
     * Returns the search options that were set during the construction of this object.
     *
     * @return the search options of this object.
     */
    public SssSearchOptions getSearchOptions() {
        return searchOpts;
    }

    /**
     * Returns the time limit in milliseconds.
     *
     * @return the time limit in milliseconds, a negative value means no time limit is set.
     */
    public long getTimeLimit() {
        return timeLimit;
    }

    /**
     * Returns the iteration count limit.
     *
     * @return the iteration count limit, a negative value indicates that no iteration limit is set.
     */
    public long getIterationCountLimit() {
        return iterationCountLimit;
    }

    /**
     * A cached hit is returned by the next nextHit(). Repeated calls do not advance the search.
     * Once the search is exhausted, level is negative and later calls return false at once.
     */
    public boolean hasNextHit() {
        if (nextHit == null) {
            nextHit = findNextHit();
            return nextHit != null;
        }
        return true;
    }

    public int[] nextHit() {
        if (!hasNextHit()) {
            throw new IllegalStateException(
                    "No more hits can be found, use hasNextHit() method before calling nextHit().");
        }
        int[] result = nextHit;
        nextHit = null;
        return result;
    }

    /**
     * Returns all substructure hits of the substructure search. Each entry of the returned list is an {@code int} array
     * with the size of the query molecule, the (i)-th element of the array yields the index of the target molecule's
     * atom that is mapped to the (i)-th query atom. If the {@link #hasNextHit()} returns {@code true} before this
     * method is called, the already found hit is also included in the result list.
     * <p>
     * Successive calls of the {@code findAllHits()} method restart the search.
     * <p>
     * Note that {@link SearchTerminatedException} is thrown on time or iteration limit termination.
     *
     * @return all hits of the currently set substructure search, in order they are found.
     * @see #hasNextHit()
     */
    public List<int[]> findAllHits() {
        // Forces initSearchData, so the search restarts from an empty mapping.
        searchInitialized = false;
        nextHit = null;
        List<int[]> results = new ArrayList<>();
        while (hasNextHit()) {
            results.add(nextHit);
            nextHit = null;
        }
        return results;
    }

    /**
     * Returns false without building target data when the target has fewer atoms or bonds than the
     * query's lower bounds. Query data is built lazily and reused for later targets.
     */
    private boolean initSearch() {
        if (searchInitialized) {
            return true;
        }
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must be set.");
        }
        if (!queryInitialized) {
            query = new SearchQueryData(queryMol, searchOpts, fixedMatching);
            matcher = new Matcher(queryMol, searchOpts);
            queryInitialized = true;
        }
        if (targetMol.getAtomCount() < query.minTargetAtomCount
                || targetMol.getBondCount() < query.minTargetBondCount) {
            return false;
        }
        initSearchData();
        searchInitialized = true;
        return true;
    }

    private void initSearchData() {
        target = new SearchTargetData(targetMol);
        matcher.setTarget(targetMol);
        map = new int[query.atomCount];
        Arrays.fill(map, -1);
        candidatePos = new int[query.atomCount];
        Arrays.fill(candidatePos, -1);
        level = 0;
        if (query.implicitHMatchingRequired) {
            // mapping slots of negative and positive target atom indices are allocated in the same array
            mappingSlotBaseIndex = target.atomCount + 1;
            freeMappingSlots = new int[mappingSlotBaseIndex + target.atomCount];
            Arrays.fill(freeMappingSlots, 1);
            for (int ti = 0; ti < target.atomCount; ti++) {
                freeMappingSlots[mappingSlotBaseIndex - 2 - ti] = targetMol.getAtom(ti).getImplicitHcount();
            }
        } else {
            mappingSlotBaseIndex = 0;
            freeMappingSlots = new int[target.atomCount];
            Arrays.fill(freeMappingSlots, 1);
        }
        // Duplicate tracking starts empty for each search run.
        if (!searchOpts.isOrderSensitiveSearch()) {
            hitAtomSets = new ArrayList<>();
            hitBondSets = new ArrayList<>();
        }
    }

    /**
     * Depth-first search kept in map, candidatePos and level, so a later call resumes after the
     * last returned hit. The counters restart on every call, so the limits apply to each hit
     * lookup.
     */
    private int[] findNextHit() {
        if (!initSearch()) {
            return null;
        }
        // An empty query has exactly one, empty, hit.
        if (query.atomCount == 0) {
            return findNextHitForEmptyQuery();
        }
        long maxIterationCount = iterationCountLimit >= 0 ? iterationCountLimit : Long.MAX_VALUE;
        long maxTime = getMaxTime();
        // check for cancelled process in every 64 iteration
        int iterationCount = 0;
        // The following code uses a loop to simulate the recursive search process.
        while (level >= 0) {
            if (iterationCount++ > maxIterationCount) {
                throw new SearchTerminatedException(
                        String.format("Search process exceeded %d iterations.", iterationCountLimit));
            }
            // Deadline and interrupt are checked once per 64 iterations. isInterrupted() leaves
            // the thread's interrupt flag set.
            if ((iterationCount & 63) == 0) {
                if (maxTime != Long.MAX_VALUE && System.nanoTime() > maxTime) {
                    throw new SearchTerminatedException(String.format("Search process exceeded %dms.", timeLimit));
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new SearchTerminatedException("The tread was interrupted.");
                }
            }
            int targetParent = getTargetParent();
            int currMapping = map[level];
            // Advances through candidates until one passes checkMapping or they are exhausted.
            do {
                currMapping = getNextMapping(currMapping, targetParent);
            } while (currMapping != -1 && !checkMapping(currMapping));
            if (currMapping != -1) {
                map[level] = currMapping;
                if (level < query.atomCount - 1) {
                    // A slot consumed on descending is given back at the backtrack below, so both
                    // steps must stay paired.
                    freeMappingSlots[mappingSlotBaseIndex + currMapping]--;
                    level++;
                } else if (checkCurrentHit()) {
                    return convertCurrentHit();
                }
            } else {
                // Resetting lets enumeration restart when this level is entered again.
                candidatePos[level] = -1;
                map[level] = -1;
                level--;
                if (level >= 0) {
                    // The parent level still holds its mapping, whose slot is released here.
                    freeMappingSlots[mappingSlotBaseIndex + map[level]]++;
                }
            }
        }
        return null;
    }

    /**
     * Returns a System.nanoTime() deadline, or Long.MAX_VALUE as "no deadline" when no limit is
     * set or the sum would overflow. A 500 ms limit gives now + 500,000,000 ns.
     */
    private long getMaxTime() {
        if (timeLimit < 0) {
            return Long.MAX_VALUE;
        }
        long currentTime = System.nanoTime();
        return timeLimit < (Long.MAX_VALUE - currentTime) / 1000000
                ? currentTime + timeLimit * 1000000
                : Long.MAX_VALUE;
    }

    private int[] findNextHitForEmptyQuery() {
        // Here level only records whether the empty hit was already returned.
        if (level == 0) {
            level = 1;
            return new int[0];
        }
        return null;
    }

    /**
     * Uses the first parent only. The other parents are checked in checkMapping, and -1 means
     * every target atom is a candidate.
     */
    private int getTargetParent() {
        return query.parentAtoms[level].length > 0
                ? map[query.parentAtoms[level][0]]
                : -1;
    }

    /**
     * Returns the next target candidate for the current level, or -1 when none are left.
     */
    private int getNextMapping(int currMapping, int targetParent) {
        // A fixed atom offers its fixed target once, when map[level] is still -1, and -1 on the
        // next call.
        if (fixedMatching != null && fixedMatching[query.newToOrig[level]] > -1) {
            return currMapping == -1 ? fixedMatching[query.newToOrig[level]] : -1;
        }
        if (targetParent > -1) {
            candidatePos[level]++;
            if (candidatePos[level] < target.ctab[targetParent].length) {
                return target.ctab[targetParent][candidatePos[level]];
            } else if (query.implicitHMatchingRequired
                    && candidatePos[level] == target.ctab[targetParent].length) {
                // matching implicit H atoms are searched when the real atoms are exhausted
                return -2 - targetParent;
            }
        } else if (currMapping + 1 < target.atomCount) {
            return currMapping + 1;
        }
        return -1;
    }

    /**
     * Checks run in order: free slot, implicit H, degree, atom match, bonds to all earlier-mapped
     * neighbours, then the custom matcher.
     */
    private boolean checkMapping(int currMapping) {
        if (freeMappingSlots[mappingSlotBaseIndex + currMapping] <= 0) {
            return false;
        }
        if (currMapping < -1) {
            // An implicit H candidate is derived from the parent's target atom, so no bond test
            // follows.
            return query.canMatchImplicitH[level];
        }
        MolAtom queryAtom = query.atoms[level];
        MolAtom targetAtom = targetMol.getAtom(currMapping);
        int targetDegree = target.ctab[currMapping].length;
        if (targetDegree < query.minTargetDegree[level]) {
            return false;
        }
        if (!matcher.match(queryAtom, targetAtom)) {
            return false;
        }
        for (int j = 0; j < query.parentAtoms[level].length; j++) {
            int queryParent = query.parentAtoms[level][j];
            int targetParent = map[queryParent];
            int k = 0;
            // Relies on target.ctab[currMapping][k] and targetAtom.getBond(k) describing the same
            // bond.
            for (; k < targetDegree; k++) {
                if (target.ctab[currMapping][k] == targetParent) {
                    break;
                }
            }
            if (k == targetDegree) {
                return false;
            }
            if (!matcher.matchWithoutAtoms(query.parentBonds[level][j], targetAtom.getBond(k))) {
                return false;
            }
        }
        if (customPartialMappingMatcher != null && !customPartialMappingMatcher
                .checkMapping(queryMol, targetMol, convertCurrentHit(), query.newToOrig[level], currMapping)) {
            return false;
        }
        return true;
    }

    /**
     * Hits are duplicates when they cover the same target atoms and bonds. Each query bond is
     * collected once, from its later-ordered end. Every new hit is compared with all stored ones.
     */
    private boolean checkCurrentHit() {
        if (searchOpts.isOrderSensitiveSearch()) {
            return true;
        }
        BitSet atomSet = new BitSet();
        BitSet bondSet = new BitSet();
        for (int qi = 0; qi < query.atomCount; qi++) {
            int ti = map[qi];
            // Implicit H mappings add no target atom.
            if (ti < 0) {
                continue;
            }
            atomSet.set(ti);
            MolAtom ta1 = targetMol.getAtom(ti);
            for (int j = 0; j < query.parentAtoms[qi].length; j++) {
                MolAtom ta2 = targetMol.getAtom(map[query.parentAtoms[qi][j]]);
                bondSet.set(targetMol.indexOf(ta1.getBondTo(ta2)));
            }
        }
        for (int i = 0; i < hitAtomSets.size(); i++) {
            if (atomSet.equals(hitAtomSets.get(i)) && bondSet.equals(hitBondSets.get(i))) {
                return false;
            }
        }
        hitAtomSets.add(atomSet);
        hitBondSets.add(bondSet);
        return true;
    }

    /**
     * Reorders the mapping to original query order. Values below -1 mean an implicit H, so -2 is
     * an implicit hydrogen of target atom 0.
     */
    private int[] convertCurrentHit() {
        int[] result = new int[query.atomCount];
        for (int i = 0; i < query.atomCount; i++) {
            result[i] = map[query.origToNew[i]];
        }
        return result;
    }

    /**
     * Tells whether or not two molecules are duplicates.
     * <p>
     * Two molecule structures are defined as duplicate if they consist of the same number of atoms and bonds of the
     * same types and connectivities. Their atom indexing is irrelevant.
     *
     * @param mol1
     *            Reference to a non-{@code null} molecule object
     * @param mol2
     *            Reference to a non-{@code null} molecule object to compare to the first one
     * @return {@code true} if, and only if, the molecules are the same
     * @throws IllegalArgumentException
     *             if at least one molecule is a {@code RgMolecule} with R-groups, or a reaction
     * @throws NullPointerException
     *             If any of the molecules is {@code null}
     */
    public static boolean areDuplicates(Molecule mol1, Molecule mol2) {
        if ((mol1 instanceof RgMolecule
                && ((RgMolecule)mol1).getRgroupCount() > 0)
                || (mol2 instanceof RgMolecule
                && ((RgMolecule)mol2).getRgroupCount() > 0)) {
            throw new IllegalArgumentException("Markush structures are not supported.");
        }
        if ((mol1.isReaction() || mol2.isReaction())) {
            throw new IllegalArgumentException("Reactions are not supported.");
        }
        // With equal atom and bond counts, a strict substructure hit of mol1 in mol2 means the
        // structures coincide.
        if (mol1.getAtomCount() != mol2.getAtomCount() || mol1.getBondCount() != mol2.getBondCount()) {
            return false;
        }
        SssSearchOptions options =
                new com.beldetia.search.sss.SssSearchOptions.Builder()
                        .chargeMatching(true)
                        .isotopeMatching(true)
                        .radicalMatching(true)
                        .implicitHMatchingEnabled(false)
                        .exactQueryAtomMatching(true)
                        .exactQueryBondMatching(true)
                        .queryPropertyMatching(false)
                        .atomMapMatching(false)
                        .orderSensitive(true)
                        .build();
        Matcher matcher = new Matcher(mol1, mol2, options);
        // Sorted hash codes reject most non-duplicates before the search.
        if (!Arrays.equals(getAtomHashCodes(mol1, matcher), getAtomHashCodes(mol2, matcher))) {
            return false;
        }
        SubstructureSearch sss = new SubstructureSearch(options);
        sss.setMolecules(mol1, mol2);
        return sss.hasNextHit();
    }

    /**
     * Sorting makes the result independent of atom indexing.
     */
    private static int[] getAtomHashCodes(Molecule mol, Matcher matcher) {
        int[] result = new int[mol.getAtomCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = matcher.getHashCode(mol.getAtom(i));
        }
        Arrays.sort(result);
        return result;
    }
}
