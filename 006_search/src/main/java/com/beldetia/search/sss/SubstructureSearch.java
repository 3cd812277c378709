package com.beldetia.search.sss;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Represents a substructure search between two molecules, where one molecule
 * is the query and one is the target. After construction the {@code
 * hasNextHit()} and {@code nextHit()} functions can be used to iterate over all
 * hits.
 *
 * <p>If the query or target molecule changes, the search is reset to use the
 * new molecules. New hits can be searched for by calling {@code hasNextHit()}
 * and {@code nextHit()} again.
 *
 * <p>{@code findAllHits()} restarts the search and returns all hits:
 * <pre>
 * for (int[] hit : sss.findAllHits()) { ... }
 * </pre>
 *
 * <p>If one is interested only in the first hit, {@code nextHit()} can be
 * called directly:
 * <pre>
 * sss.setMolecules(mol1, mol2);
 * int[] hit = sss.nextHit();
 * </pre>
 *
 * <p>Note: if the order sensitive search option is {@code false}, hits
 * covering the same target atoms and bonds are reported only once.
 *
 * @see SssSearchOptions
 */

/*
 * Terminology:
 *   query/target  graph to search [mol.getCtab(), parentAtoms, parentBonds]
 *   level         depth of the search path
 *   slots         mapping targets for query atoms
 *   mapping       map[q] = t, then q is mapped onto t
 */
public final class SubstructureSearch {

    /**
     * Returns {@code true} if the molecules are the same.
     */
    public static boolean areDuplicates(Molecule mol1, Molecule mol2) {
        // Differing counts rule out duplicates before any matcher is built.
        if (mol1.getAtomCount() != mol2.getAtomCount()
            || mol1.getBondCount() != mol2.getBondCount())
        {
            return false;
        }

        // Every property is compared, implicit hydrogens cannot stand in for atoms, and order
        // sensitivity skips the dedup bookkeeping, so the first hit decides.
        SssSearchOptions.Builder optionsBuilder = new SssSearchOptions.Builder();
        optionsBuilder.chargeMatching(true);
        optionsBuilder.isotopeMatching(true);
        optionsBuilder.radicalMatching(true);
        optionsBuilder.implicitHMatchingEnabled(false);
        optionsBuilder.exactQueryAtomMatching(true);
        optionsBuilder.exactQueryBondMatching(true);
        optionsBuilder.queryPropertyMatching(false);
        optionsBuilder.atomPropertyMatching(true);
        optionsBuilder.atomMapMatching(false);
        optionsBuilder.orderSensitive(true);
        SssSearchOptions options = optionsBuilder.build();
        Matcher matcher = new Matcher(mol1, mol2, options);

        // The sorted per-atom hash codes must agree as multisets. This rejects most non-duplicates
        // more cheaply than a search.
        if (!Arrays.equals(getAtomHashCodes(mol1, matcher),
            getAtomHashCodes(mol2, matcher)))
        {
            return false;
        }

        // With equal atom and bond counts and no implicit H, a hit maps atoms one-to-one and each
        // query bond onto a distinct target bond. So a single hit means the molecules are the
        // same.
        SubstructureSearch sss = new SubstructureSearch(options);
        sss.setMolecules(mol1, mol2);
        return sss.hasNextHit();
    }

    private static int[] getAtomHashCodes(Molecule mol, Matcher matcher) {
        int[] result = new int[mol.getAtomCount()];
        for (int i=0; i<result.length; ++i) {
            result[i] = matcher.getHashCode(mol.getAtom(i));
        }
        Arrays.sort(result);
        return result;
    }

    private Molecule queryMol;
    private Molecule targetMol;
    private final SssSearchOptions searchOpts;

    /**
     * Indexed by original query atom index, with -1 meaning not fixed. Null while no fixed match
     * is set.
     */
    private int[] fixedMatching;

    // Initialization ---------------------------------------------------------

    private boolean searchInitialized = false;
    private boolean queryInitialized = false;
    /**
     * A hit found by hasNextHit but not yet handed out by nextHit.
     */
    private int[] nextHit = null;

    // Search data ------------------------------------------------------------

    private SearchQueryData query;
    private SearchTargetData target;
    private Matcher matcher;

    private int level;
    /**
     * Indexed by search-order position (level), not by original query index.
     */
    private int[] map;
    /**
     * Position in the anchor's ctab row last tried at each level; -1 before the first try.
     */
    private int[] candidatePos;

    /*
     * Free mapping slot counters. Each target atom can be mapped by a single
     * query atom, while the implicit hydrogens of a target atom can be mapped
     * by as many query atoms as its implicit H count. Implicit H slots are
     * negative indices (-2-tIndex). Indices are converted to array positions
     * by adding mappingSlotBaseIndex to them.
     */
    private int[] freeMappingSlots;
    /**
     * Example with 3 target atoms and implicit H: base 4 and array length 7. Atom 0 sits at
     * position 4, the implicit H of atom 0 (index -2) at 2, and that of atom 2 (index -4) at 0.
     * Position 3 (index -1) is never used.
     */
    private int mappingSlotBaseIndex;

    private List<BitSet> hitAtomSets;
    private List<BitSet> hitBondSets;

    /**
     * Creates a substructure searcher with the default options.
     */
    public SubstructureSearch() {
        this(SssSearchOptions.getDefault());
    }

    /**
     * Creates a substructure searcher with the specified options.
     */
    public SubstructureSearch(SssSearchOptions searchOpts) {
        this.searchOpts = searchOpts;
    }

    // Molecule and atom mapping data -----------------------------------------

    /**
     * Sets the query molecule.
     */
    public void setQuery(Molecule query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null.");
        }
        this.queryMol = query;
        // Query data and fixed matching refer to the old query's atoms, so both are dropped.
        resetSearchState(/* resetQuery */ true, /* resetFixedMatching */ true);
    }

    /**
     * Sets the target molecule.
     */
    public void setTarget(Molecule target) {
        if (target == null) {
            throw new IllegalArgumentException("Target cannot be null.");
        }
        this.targetMol = target;
        // Query data is kept; only target-dependent state is rebuilt.
        resetSearchState(/* resetQuery */ false, /* resetFixedMatching */ true);
    }

    /**
     * Sets the query and target molecules.
     */
    public void setMolecules(Molecule query, Molecule target) {
        setQuery(query);
        setTarget(target);
    }

    /**
     * Set a fixed matching between the atom with index {@code queryAtomIdx} of
     * the query molecule and the atom with index {@code targetAtomIdx} of the
     * target molecule.
     *
     * <p>All found hits will contain the fixed matching. Multiple fixed
     * matchings are allowed.
     * <p>After calling this function all previous hits are discarded and the
     * search is reset to contain the new fixed matching.
     *
     * @param queryAtomIdx index of the query atom
     * @param targetAtomIdx index of the target atom
     * @throws IllegalArgumentException if {@code queryAtomIdx} and/or {@code
     *   targetAtomIdx} is out of bounds
     * @throws IllegalStateException if query and target molecules were not set
     */
    public void setFixedMatch(int queryAtomIdx, int targetAtomIdx) {
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must "
                + "be set before calling this function");
        }
        if (queryAtomIdx < 0 || queryAtomIdx >= queryMol.getAtomCount()) {
            throw new IllegalArgumentException("Invalid query atom index: "
                + queryAtomIdx);
        }
        if (targetAtomIdx < 0 || targetAtomIdx >= targetMol.getAtomCount()) {
            throw new IllegalArgumentException("Invalid target atom index: "
                + targetAtomIdx);
        }

        if (fixedMatching == null) {
            // Created on first use; setQuery and setTarget set it back to null.
            fixedMatching = new int[queryMol.getAtomCount()];
            Arrays.fill(fixedMatching, -1);
        }
        fixedMatching[queryAtomIdx] = targetAtomIdx;
        // The search order depends on the fixed matching, so query data must be rebuilt.
        resetSearchState(/* resetQuery */ true, /* resetFixedMatching */ false);
    }

    private void resetSearchState(boolean resetQuery,
        boolean resetFixedMatching)
    {
        searchInitialized = false;
        nextHit = null;

        if (resetQuery) {
            queryInitialized = false;
        }
        if (resetFixedMatching) {
            fixedMatching = null;
        }
    }

    // Getters ----------------------------------------------------------------

    /**
     * Returns the query molecule.
     */
    public Molecule getQuery() {
        return queryMol;
    }

    /**
     * Returns the target molecule.
     */
    public Molecule getTarget() {
        return targetMol;
    }

    /**
     * Returns the search options.
     */
    public SssSearchOptions getSearchOptions() {
        return searchOpts;
    }

    // Search -----------------------------------------------------------------

    /**
     * Returns {@code true} if there is at least one more hit.
     */
    public boolean hasNextHit() {
        // Caching the found hit keeps repeated hasNextHit calls from skipping hits.
        if (nextHit == null) {
            nextHit = findNextHit();
            return nextHit != null;
        }
        return true;
    }

    /**
     * Returns the mapping between the i<sup>th</sup> query atom and the {@code
     * rt[i]}<sup>th</sup> target atom, where {@code rt} is what this function
     * returns. The length of the returned array will always be equal to the
     * atom count of the query molecule. Which hits are returned depends
     * on the {@link SssSearchOptions#isOrderSensitiveSearch()} option.
     *
     * <p>In the case of empty queries (query molecule without atoms) the
     * returned mapping represents an empty mapping and the returned array is
     * an array with length 0.
     *
     * @throws IllegalStateException if {@code hasNextHit()} returns {@code
     *   false} at the time of the call
     */
    public int[] nextHit() {
        if (!hasNextHit()) {
            throw new IllegalStateException("No more hits available, use "
                + "hasNextHit() function before calling nextHit()");
        }
        int[] result = nextHit;
        nextHit = null;
        return result;
    }

    /**
     * Returns the list of all hits. The search is restarted, so hits already
     * returned by {@code nextHit()} are returned again by this function.
     *
     * <p>After the call the search is in the same state as if {@code
     * hasNextHit()} returned {@code false}.
     */
    public List<int[]> findAllHits() {
        searchInitialized = false;
        nextHit = null;
        List<int[]> results = new ArrayList<int[]>();
        while (hasNextHit()) {
            // Reads the cached field directly, avoiding a second hasNextHit inside nextHit.
            results.add(nextHit);
            nextHit = null;
        }
        return results;
    }

    private boolean initSearch() {
        if (searchInitialized) {
            return true;
        }

        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must "
                + "be set");
        }

        if (!queryInitialized) {
            // Rebuilt only when invalidated, so successive targets reuse one query ordering.
            query = new SearchQueryData(queryMol, searchOpts, fixedMatching);
            queryInitialized = true;
        }
        // Target too small: searchInitialized stays false, so every later call repeats this cheap
        // check and finds no hit.
        if (targetMol.getAtomCount() < query.minTargetAtomCount
            || targetMol.getBondCount() < query.minTargetBondCount)
        {
            return false;
        }

        initSearchData();
        searchInitialized = true;
        return true;
    }

    private void initSearchData() {
        target = new SearchTargetData(targetMol);
        matcher = new Matcher(queryMol, targetMol, searchOpts);

        map = new int[query.atomCount];
        Arrays.fill(map, -1);
        candidatePos = new int[query.atomCount];
        Arrays.fill(candidatePos, -1);
        level = 0;

        int ti;
        if (query.implicitHMatchingRequired) {
            mappingSlotBaseIndex = target.atomCount + 1;
            freeMappingSlots = new int[mappingSlotBaseIndex + target.atomCount];
            // Each real target atom can take at most one query atom.
            Arrays.fill(freeMappingSlots, 1);
            for (ti=0; ti<target.atomCount; ++ti) {
                // Position of index -2-ti; it holds ti's implicit H count.
                freeMappingSlots[mappingSlotBaseIndex-2-ti] =
                    targetMol.getAtom(ti).getImplicitHcount();
            }
        } else {
            mappingSlotBaseIndex = 0;
            freeMappingSlots = new int[target.atomCount];
            Arrays.fill(freeMappingSlots, 1);
        }

        if (!searchOpts.isOrderSensitiveSearch()) {
            hitAtomSets = new ArrayList<BitSet>();
            hitBondSets = new ArrayList<BitSet>();
        }
    }

    /**
     * Resumable iterative depth-first search. map, level, candidatePos and freeMappingSlots
     * persist between calls, so the next call continues after the last hit.
     */
    private int[] findNextHit() {
        if (!initSearch()) {
            return null;
        }

        // An empty query yields exactly one empty hit.
        if (query.atomCount == 0) {
            return findNextHitForEmptyQuery();
        }

        while (level >= 0) {
            int targetParent = getTargetParent();
            int currMapping = map[level];
            do {
                currMapping = getNextMapping(currMapping, targetParent);
            } while (currMapping != -1 && !checkMapping(currMapping));

            if (currMapping != -1) {
                map[level] = currMapping;
                if (level < query.atomCount - 1) {
                    // A slot is taken only when descending, so the last level never holds one.
                    // After a hit, the next call simply tries the next candidate at the same
                    // level.
                    --freeMappingSlots[mappingSlotBaseIndex + currMapping];
                    ++level;
                } else if (checkCurrentHit()) {
                    return convertCurrentHit();
                }
            } else {
                // Reset so this level starts over when it is reached again.
                candidatePos[level] = -1;
                map[level] = -1;
                --level;
                if (level >= 0) {
                    // Releases the slot of the parent level's mapping, which is about to be
                    // replaced.
                    ++freeMappingSlots[mappingSlotBaseIndex + map[level]];
                }
            }
        }
        return null;
    }

    private int[] findNextHitForEmptyQuery() {
        // level doubles as a flag here: 0 before the empty hit, 1 after it.
        if (level == 0) {
            level = 1;
            return new int[0];
        }
        return null;
    }

    /**
     * The anchor is the target atom mapped to the first earlier neighbour. Atoms without one get
     * -1 and try every target atom.
     */
    private int getTargetParent() {
        return query.parentAtoms[level].length > 0
            ? map[query.parentAtoms[level][0]]
            : -1;
    }

    private int getNextMapping(int currMapping, int targetParent) {
        // A fixed atom gets exactly one candidate, whatever the anchor is. checkMapping still
        // verifies its bonds to earlier neighbours.
        if (fixedMatching != null && fixedMatching[query.newToOrig[level]] > -1) {
            return currMapping == -1
                ? fixedMatching[query.newToOrig[level]]
                : -1;
        }

        if (targetParent > -1) {
            ++candidatePos[level];
            if (candidatePos[level] < target.ctab[targetParent].length) {
                return target.ctab[targetParent][candidatePos[level]];
            }
            // After all real neighbours comes one extra candidate: the anchor's implicit
            // hydrogens. Atoms without an anchor never get it.
            if (query.implicitHMatchingRequired
                && candidatePos[level] == target.ctab[targetParent].length)
            {
                return -2 - targetParent;
            }
            return -1;
        }
        if (currMapping + 1 < target.atomCount) {
            return currMapping + 1;
        }
        return -1;
    }

    private boolean checkMapping(int currMapping) {
        // The slot check comes first because it also covers implicit H indices, which the later
        // checks cannot handle.
        if (freeMappingSlots[mappingSlotBaseIndex + currMapping] <= 0) {
            return false;
        }
        if (currMapping < -1) {
            // No bond check is needed: such an atom has one bond, and it goes to its anchor.
            // Implicit H indices only arise when implicitHMatchingRequired, so the array is
            // non-null.
            return query.canMatchImplicitH[level];
        }

        MolAtom queryAtom = query.atoms[level];
        MolAtom targetAtom = targetMol.getAtom(currMapping);
        int targetDegree = target.ctab[currMapping].length;
        // Cheap degree pruning before the matcher call.
        if (targetDegree < query.minTargetDegree[level]) {
            return false;
        }
        if (!matcher.match(queryAtom, targetAtom)) {
            return false;
        }

        for (int j=0; j<query.parentAtoms[level].length; ++j) {
            int queryParent = query.parentAtoms[level][j];
            int targetParent = map[queryParent];

            // k is the mapped neighbour's position in this atom's row, which is also its bond
            // index. A parent mapped to an implicit H is negative, is never found, and fails here.
            int k = 0;
            while (k < targetDegree && target.ctab[currMapping][k] != targetParent) {
                ++k;
            }
            if (k == targetDegree) {
                return false;
            }

            if (!matcher.matchWithoutAtoms(query.parentBonds[level][j],
                                           targetAtom.getBond(k)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * In order-insensitive mode, a hit covering the same target atoms and bonds as an earlier one
     * is rejected. Implicit H mappings add no atoms or bonds. Each check scans all earlier hits.
     */
    private boolean checkCurrentHit() {
        if (searchOpts.isOrderSensitiveSearch()) {
            return true;
        }

        BitSet atomSet = new BitSet();
        BitSet bondSet = new BitSet();
        for (int qi=0; qi<query.atomCount; ++qi) {
            int ti = map[qi];
            if (ti >= 0) {
                atomSet.set(ti);
                MolAtom ta1 = targetMol.getAtom(ti);
                for (int j=0; j<query.parentAtoms[qi].length; ++j) {
                    MolAtom ta2 = targetMol.getAtom(map[query.parentAtoms[qi][j]]);
                    bondSet.set(targetMol.indexOf(ta1.getBondTo(ta2)));
                }
            }
        }
        for (int i=0; i<hitAtomSets.size(); ++i) {
            if (atomSet.equals(hitAtomSets.get(i))
                && bondSet.equals(hitBondSets.get(i)))
            {
                return false;
            }
        }
        hitAtomSets.add(atomSet);
        hitBondSets.add(bondSet);
        return true;
    }

    /**
     * The result is indexed by original query atom. An entry -2-t means an implicit H of target
     * atom t.
     */
    private int[] convertCurrentHit() {
        int[] result = new int[query.atomCount];
        for (int i=0; i<query.atomCount; ++i) {
            result[i] = map[query.origToNew[i]];
        }
        return result;
    }

}
