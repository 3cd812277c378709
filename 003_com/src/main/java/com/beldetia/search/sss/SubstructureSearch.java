/*
 * Finds mappings of a query molecule's atoms onto a target molecule's atoms by depth-first
 * backtracking, returning one hit per search call. Callers set the query and the target, may add
 * fixed atom pairs and limits, and then pull hits through hasNextHit and nextHit or collect them
 * with findAllHits. Query-side data and the atom matcher are built lazily and reused until the
 * query or the fixed matches change. Target-side arrays are rebuilt whenever the search restarts.
 * The search state is held in fields: the current level, the mapping and neighbour cursor for each
 * level, and the remaining slot counts. Because of this, each search resumes exactly where the
 * previous hit left off.
 */
package com.beldetia.search.sss;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class SubstructureSearch {

    private Molecule queryMol;
    private Molecule targetMol;
    private final SssSearchOptions searchOpts;
    /**
     * Indexed by original query atom index, with -1 for no fixed partner. It is null until
     * setFixedMatch is called, and setQuery and setTarget clear it.
     */
    private int[] fixedMatching;
    /**
     * In milliseconds, with -1 for none. Like the iteration limit, it applies to each findNextHit
     * call separately.
     */
    private long timeLimit = -1;
    private long iterationCountLimit = -1;

    // initialized variables
    private boolean searchInitialized = false;
    private boolean queryInitialized = false;
    /**
     * A hit found by hasNextHit but not yet taken by nextHit. Null means the next check must
     * search.
     */
    private int[] nextHit = null;
    private SearchQueryData query;
    private SearchTargetData target;
    private final CustomPartialMappingMatcher customPartialMappingMatcher;

    private Matcher matcher;
    private int level;
    /**
     * Holds the target atom for each search level, not for each original query index. A value of
     * -1 means unmapped, and a value below -1 stands for an implicit hydrogen of target atom -2 -
     * value.
     */
    private int[] map;
    /**
     * For each level, the last position tried in the target parent's neighbour row.
     */
    private int[] candidatePos;
    /**
     * Remaining uses per slot, read at mappingSlotBaseIndex + mapping. Real target atoms start at
     * 1. With implicit-H matching, the slots below the base hold each target atom's implicit
     * hydrogen count.
     */
    private int[] freeMappingSlots;
    private int mappingSlotBaseIndex;
    /**
     * Parallel lists of the atom and bond sets of reported hits, used only when the search is not
     * order sensitive.
     */
    private List<BitSet> hitAtomSets;
    private List<BitSet> hitBondSets;

    // CONSTRUCTORS

    public SubstructureSearch() {
        this(SssSearchOptions.getDefault());
    }

    public SubstructureSearch(SssSearchOptions searchOpts) {
        this.searchOpts = searchOpts;
        customPartialMappingMatcher = searchOpts.getCustomMatching() != null ?
                searchOpts.getCustomMatching().createPartialMappingMatcher() : null;
    }

    // PUBLIC METHODS

    public void setQuery(Molecule query) {
        Objects.requireNonNull(query);
        queryMol = query;
        resetSearchState(true, true);
    }

    public void setTarget(Molecule target) {
        Objects.requireNonNull(target);
        targetMol = target;
        // Fixed matches hold target atom indices, so they are dropped here, while the prepared
        // query data is kept.
        resetSearchState(false, true);
    }

    public void setMolecules(Molecule query, Molecule target) {
        setQuery(query);
        setTarget(target);
    }

    /**
     * Set a fixed matching between query molecule and target molecule,
     * where query molecule atom at index {@code queryAtomIdx} is matched with
     * target molecule atom at index {@code targetAtomIdx}.
     * 
     * Fixed mapping must be added after setting both the query
     * and target molecules, and only one matching can be fixed at a time.
     * The method needs to be called multiple times to add more than one
     * fixed mapping.
     * 
     * @param queryAtomIdx  query atom index
     * @param targetAtomIdx target atom index 
     */
    public void setFixedMatch(int queryAtomIdx, int targetAtomIdx) {
        if (queryMol == null || targetMol == null)
            throw new IllegalStateException("Query and target molecules must be set before " +
                    "calling this method.");
        if (queryAtomIdx < 0 || queryAtomIdx >= queryMol.getAtomCount())
            throw new IllegalArgumentException("Invalid query atom index: " + queryAtomIdx + ".");
        if (targetAtomIdx < 0 || targetAtomIdx >= targetMol.getAtomCount())
            throw new IllegalArgumentException("Invalid target atom index: " + targetAtomIdx + ".");
        if (fixedMatching == null) {
            fixedMatching = new int[queryMol.getAtomCount()];
            Arrays.fill(fixedMatching, -1);
        }
        fixedMatching[queryAtomIdx] = targetAtomIdx;
        // SearchQueryData takes the fixed matching as input, so the query data is rebuilt while
        // the array itself is kept.
        resetSearchState(true, false);
    }

    public void setTimeLimit(long limit) {
        timeLimit = limit >= 0 ? limit : -1;
    }

    public void setIterationCountLimit(long limit) {
        iterationCountLimit = limit >= 0 ? limit : -1;
    }

    private void resetSearchState(boolean queryReset, boolean fixedMatchingReset) {
        searchInitialized = false;
        nextHit = null;
        if (queryReset)
            queryInitialized = false;
        if (fixedMatchingReset)
            fixedMatching = null;
    }

    public Molecule getQuery() {
        return queryMol;
    }

    public Molecule getTarget() {
        return targetMol;
    }

    public SssSearchOptions getSearchOptions() {
        return searchOpts;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public long getIterationCountLimit() {
        return iterationCountLimit;
    }

    /**
     * Searches only when nothing is cached, so repeated calls without nextHit do not advance the
     * search.
     */
    public boolean hasNextHit() {
        if (nextHit == null) {
            nextHit = findNextHit();
            return nextHit != null;
        }
        return true;
    }

    public int[] nextHit() {
        if (!hasNextHit())
            throw new IllegalStateException("No more hits can be found, use hasNextHit() method before calling " +
                    "nextHit().");
        int[] result = nextHit;
        nextHit = null;
        return result;
    }

    public List<int[]> findAllHits() {
        // Restarts enumeration from the beginning, so hits already taken through nextHit are found
        // again and duplicate tracking starts over.
        searchInitialized = false;
        nextHit = null;
        List<int[]> results = new ArrayList<>();
        while (hasNextHit()) {
            results.add(nextHit);
            nextHit = null;
        }
        return results;
    }

    // PRIVATE METHODS

    private boolean initSearch() {
        if (searchInitialized) {
            return true;
        }
        if (queryMol == null || targetMol == null)
            throw new IllegalStateException("Query and target molecules must be set.");

        // The query data and matcher survive target changes; only setQuery and setFixedMatch force
        // a rebuild.
        if (!queryInitialized) {
            query = new SearchQueryData(queryMol, searchOpts, fixedMatching);
            matcher = new Matcher(queryMol, searchOpts);
            queryInitialized = true;
        }

        // Returning false leaves searchInitialized unset, so this size check repeats on every
        // later call and no hit is reported.
        if (targetMol.getAtomCount() < query.minTargetAtomCount ||
                targetMol.getBondCount() < query.minTargetBondCount)
            return false;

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

        // Example with 3 target atoms: the base is 4 and there are 7 slots. Indices 2, 1 and 0
        // hold the implicit H counts of atoms 0, 1 and 2 (mapping -2 - ti), index 3 matches
        // mapping -1, and indices 4 to 6 are the atoms themselves.
        if (query.implicitHMatchingRequired) {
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

        if (!searchOpts.isOrderSensitiveSearch()) {
            hitAtomSets = new ArrayList<>();
            hitBondSets = new ArrayList<>();
        }
    }

    private int[] findNextHit() {
        if (!initSearch()) {
            return null;
        }

        if (query.atomCount == 0) {
            return findNextHitForEmptyQuery();
        }

        // Because the test is count++ > max, a limit of N allows N + 1 passes. The counter and the
        // deadline restart on every call.
        long maxIterationCount = iterationCountLimit >= 0 ? iterationCountLimit : Long.MAX_VALUE;
        long maxTime = getMaxTime();
        int iterationCount = 0;

        while (level >= 0) {
            if (iterationCount++ > maxIterationCount) {
                throw new SearchTerminatedException(String.format(
                        "Search process exceeded %d iterations.", iterationCountLimit));
            }
            // The clock and the interrupt flag are read only when the count is a multiple of 64.
            if ((iterationCount & 63) == 0) {
                if (maxTime != Long.MAX_VALUE && System.nanoTime() > maxTime) {
                    throw new SearchTerminatedException(String.format(
                            "Search process exceeded %dms.", timeLimit));
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new SearchTerminatedException("The tread was interrupted.");
                }
            }

            int targetParent = getTargetParent();
            int currMapping = map[level];
            // Resumes after the candidate stored in map[level] and skips candidates that fail
            // checkMapping, until one passes or -1 shows that none are left.
            do {
                currMapping = getNextMapping(currMapping, targetParent);
            } while (currMapping != -1 && !checkMapping(currMapping));

            if (currMapping != -1) {
                map[level] = currMapping;
                // Below the last level, the slot is consumed and the search descends. At the last
                // level nothing is consumed and the level stays the same, so the next call resumes
                // with the following candidate here.
                if (level < query.atomCount - 1) {
                    freeMappingSlots[mappingSlotBaseIndex + currMapping]--;
                    level++;
                } else if (checkCurrentHit()) {
                    return convertCurrentHit();
                }
            } else {
                // Backtracks by clearing this level and then returning the slot that the parent
                // level consumed when it descended. Reaching level -1 ends enumeration until a
                // reset.
                candidatePos[level] = -1;
                map[level] = -1;
                level--;
                if (level >= 0) {
                    freeMappingSlots[mappingSlotBaseIndex + map[level]]++;
                }
            }
        }

        return null;
    }

    private long getMaxTime() {
        if (timeLimit < 0)
            return Long.MAX_VALUE;
        long currentTime = System.nanoTime();
        // The comparison keeps currentTime + timeLimit * 1000000 (milliseconds to nanoseconds)
        // from overflowing. A limit that is too large is treated as no deadline.
        return timeLimit < (Long.MAX_VALUE - currentTime) / 1000000 ?
                currentTime + timeLimit * 1000000 : Long.MAX_VALUE;
    }

    private int[] findNextHitForEmptyQuery() {
        // Here level acts as a flag. The first call returns one empty hit and sets level to 1, and
        // later calls return null until a reset.
        if (level == 0) {
            level = 1;
            return new int[0];
        }
        return null;
    }

    private int getTargetParent() {
        // Only the first parent anchors candidate enumeration; checkMapping then verifies the
        // bonds to all parents.
        return query.parentAtoms[level].length > 0 ? map[query.parentAtoms[level][0]] : -1;
    }

    private int getNextMapping(int currMapping, int targetParent) {
        // A query atom with a fixed partner, looked up by original index through newToOrig, gets
        // exactly one candidate and then -1.
        if (fixedMatching != null && fixedMatching[query.newToOrig[level]] > -1) {
            return currMapping == -1 ? fixedMatching[query.newToOrig[level]] : -1;
        }

        // Example: a parent mapped to an atom with neighbours [5, 8] yields 5, then 8, then -2 -
        // parent when implicit-H matching is required, then -1.
        if (targetParent > -1) {
            candidatePos[level]++;
            if (candidatePos[level] < target.ctab[targetParent].length) {
                return target.ctab[targetParent][candidatePos[level]];
            }
            if (query.implicitHMatchingRequired && candidatePos[level] == target.ctab[targetParent].length) {
                return -2 - targetParent;
            }
            return -1;
        } // else

        // Without a parent, every target atom is tried in index order, starting from 0.
        if (currMapping + 1 < target.atomCount) {
            return currMapping + 1;
        } // else

        return -1;
    }

    private boolean checkMapping(int currMapping) {
        // Stops a real atom from being used twice, and limits implicit-H mappings to the parent's
        // hydrogen count.
        if (freeMappingSlots[mappingSlotBaseIndex + currMapping] <= 0) {
            return false;
        }

        if (currMapping < -1) { // implicit hydrogen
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
            // k is then used as the target atom's bond index, so the k-th ctab neighbour is taken
            // to be joined by the k-th bond.
            for (; k < targetDegree && target.ctab[currMapping][k] != targetParent; k++);
            if (k == targetDegree) {
                return false; // parent atom not found
            }
            if (!matcher.matchWithoutAtoms(query.parentBonds[level][j], targetAtom.getBond(k))) {
                return false;
            }
        }

        // map[level] is not yet set to currMapping, so the candidate pair is passed separately
        // alongside the partial hit in original order.
        if (customPartialMappingMatcher != null) {
            if (!customPartialMappingMatcher.checkMapping(queryMol, targetMol, convertCurrentHit(),
                    query.newToOrig[level], currMapping))
                return false;
        }

        return true;
    }

    private boolean checkCurrentHit() {
        if (searchOpts.isOrderSensitiveSearch()) {
            return true;
        }
        // Example: two like atoms a and b joined by a bond, matched onto target bond x-y, give
        // both a->x, b->y and a->y, b->x with equal sets. Only the first of these is reported.
        BitSet atomSet = new BitSet();
        BitSet bondSet = new BitSet();
        for (int qi = 0; qi < query.atomCount; qi++) {
            int ti = map[qi];
            // A query atom mapped to an implicit hydrogen adds neither an atom nor its parent
            // bonds.
            if (ti >= 0) {
                atomSet.set(ti);
                MolAtom ta1 = targetMol.getAtom(ti);
                for (int j = 0; j < query.parentAtoms[qi].length; j++) {
                    MolAtom ta2 = targetMol.getAtom(map[query.parentAtoms[qi][j]]);
                    bondSet.set(targetMol.indexOf(ta1.getBondTo(ta2)));
                }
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
     * Reorders the level-indexed map into original query order. Partial results keep -1 for levels
     * not yet set.
     */
    private int[] convertCurrentHit() {
        int[] result = new int[query.atomCount];
        for (int i = 0; i < query.atomCount; i++)
            result[i] = map[query.origToNew[i]];
        return result;
    }

    /**
     * Equal counts plus one exact hit means every atom and bond is used, so a hit shows that the
     * molecules match one to one under these options.
     */
    public static boolean areDuplicates(Molecule mol1, Molecule mol2) {
        if ((mol1 instanceof RgMolecule && ((RgMolecule)mol1).getRgroupCount() > 0) ||
                (mol2 instanceof RgMolecule && ((RgMolecule)mol2).getRgroupCount() > 0)) {
            throw new IllegalArgumentException("Markush structures are not supported.");
        } else if (mol1.isReaction() || mol2.isReaction()) {
            throw new IllegalArgumentException("Reactions are not supported.");
        } else if (mol1.getAtomCount() != mol2.getAtomCount() || mol1.getBondCount() != mol2.getBondCount()) {
            return false;
        }

        SssSearchOptions options = new SssSearchOptions.Builder()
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

        // The sorted atom hash codes must agree before the backtracking search runs.
        if (!Arrays.equals(getAtomHashCodes(mol1, matcher), getAtomHashCodes(mol2, matcher)))
            return false;

        SubstructureSearch sss = new SubstructureSearch(options);
        sss.setMolecules(mol1, mol2);
        return sss.hasNextHit();
    }

    private static int[] getAtomHashCodes(Molecule mol, Matcher matcher) {
        int[] result = new int[mol.getAtomCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = matcher.getHashCode(mol.getAtom(i));
        }
        Arrays.sort(result);
        return result;
    }

}
