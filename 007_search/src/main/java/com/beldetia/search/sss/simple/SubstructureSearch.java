package com.beldetia.search.sss.simple;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * <i>SubstructureSearch</i> is a substructure search engine for identifying
 * occurences of a query Molecule within a target Molecule.<br/>
 * The SubstructureSearch instance should be created using the default constructor or
 * the constructor taking SssSearchOptions.<br/>
 * The query molecule should be specified by calling setQuery() and the target molecule should be
 * specified by calling setTarget().<br/>
 * The next substructure match can be obtained by nextHit() or the list of all substructure
 * matches can be obtained by findAllHits().
 * 
 */
public final class SubstructureSearch {
    private final SssSearchOptions searchOpts;
    
    private Molecule queryMol;
    private Molecule targetMol;    
    /**
     * Indexed by original query atom index; -1 means the atom is not fixed. It is dropped whenever
     * the query or target changes, because its indices would then be stale.
     */
    private int[] fixedMatching;
    
    private boolean searchInitialized = false;
    private boolean queryInitialized = false;
    /**
     * A hit already found by hasNextHit but not yet consumed. This keeps repeated hasNextHit calls
     * from skipping hits.
     */
    private int[] nextHit = null;
    
    private SearchQueryData query;
    private SearchTargetData target;
    private Matcher matcher;
    
    // The mapping array. map[level] is the target atom index (or a negative
    // implicit hydrogen slot) matched to the query atom at the given search level
    private int level;
    /**
     * freeMappingSlots is read at mappingSlotBaseIndex + mapping. Each real target atom has one
     * slot. With implicit hydrogen matching, implicit slot -2 - t sits below the base and holds
     * atom t's implicit hydrogen count.
     */
    private int[] map, candidatePos, freeMappingSlots;
    private int mappingSlotBaseIndex;
    /**
     * Only created for order-insensitive searches, to suppress hits that are permutations of an
     * earlier one.
     */
    private List<BitSet> hitAtomSets;
    private List<BitSet> hitBondSets;

    /**
     * Creates an empty search with default SssSearchOptions
     */
    public SubstructureSearch() {
        this(SssSearchOptions.getDefault());
    }
  
    /**
     * Create empty search with the specified SssSearchOptions
     *
     * @param opts the SssSearchOptions object of the search
     */
    public SubstructureSearch(SssSearchOptions opts) {
        this.searchOpts = opts;
    }
    
    /**
     * Set the query molecule of the search
     *
     * @param queryMol the query Molecule
     */
    public void setQuery(Molecule queryMol) {
        if (queryMol == null) {
            throw new IllegalArgumentException("Query cannot be null.");
        }
        this.queryMol = queryMol;
        // A new query invalidates the prepared query data and any fixed matches sized for the old
        // query.
        resetSearchState(true, true);
    }

    /**
     * Set the target Molecule of the search
     *
     * @param targetMol the target Molecule
     */
    public void setTarget(Molecule targetMol) {
        if (targetMol == null) {
            throw new IllegalArgumentException("Target cannot be null.");
        }
        this.targetMol = targetMol;        
        // Prepared query data is kept. Fixed target indices are dropped because they may not fit
        // the new target.
        resetSearchState(false, true);
    }

    /**
     * Specify fixed match. This will result in a substructure match where the
     * queryAtomIdx-th atom of the query Molecule is matched to
     * targetMolAtomIdx-th atom of the target Molecule.
     *
     * @param queryAtomIdx the index of the fixed query atom
     * @param targetMolAtomIdx the index of the fixed target atom
     */
    public void setFixedMatch(int queryAtomIdx, int targetMolAtomIdx) {
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must be set before calling this function");
        }
        if (queryAtomIdx < 0 || queryAtomIdx >= queryMol.getAtomCount()) {
            throw new IllegalArgumentException("Invalid query atom index: " + queryAtomIdx);
        }
        if (targetMolAtomIdx < 0 || targetMolAtomIdx >= targetMol.getAtomCount()) {
            throw new IllegalArgumentException("Invalid target atom index: " + targetMolAtomIdx);
        }
    
        if (fixedMatching == null) {
            fixedMatching = new int[queryMol.getAtomCount()];
            Arrays.fill(fixedMatching, -1);
        }

        fixedMatching[queryAtomIdx] = targetMolAtomIdx;    
        // Fixed matches are passed to SearchQueryData, so the query data must be rebuilt. Earlier
        // fixed matches are kept.
        resetSearchState(true,false);
    }
    
    /**
     * Resets the search state
     */
    private void resetSearchState(boolean resetQueryInitialization, boolean resetFixedMatching) {
        searchInitialized = false;
        nextHit = null;
        
        if (resetQueryInitialization) {
            queryInitialized = false; 
        }
        if (resetFixedMatching) {
            fixedMatching = null;
        }
    }
    
    /**
     * Get the query Molecule of the search
     *
     * @return the query Molecule of the search
     */
    public Molecule getQuery() {
        return queryMol;
    }
    

    /**
     * Get the target Molecule of the search
     *
     * @return the target Molecule of the search
     */
    public Molecule getTarget() {
        return targetMol;
    }

    /**
     * Gets the search options instance of the created search 
     * @return the search options instance
     */
    public SssSearchOptions getSearchOptions() {
        return searchOpts;
    }
        
    /**
     * Returns true if there is at least one more hit available.
     *
     * @return true if there is at least one more hit available.
     */
    public boolean hasNextHit() {
        if (nextHit == null) {
            nextHit = findNextHit();
            return nextHit != null;
        }
        return true;
    }
    
    /**
     * Perform search iteration step and return with the list of the target
     * Molecule's atom indexes where the query Molecule's atoms matched.
     * The array will contain n values where n stands for the atom count of
     * the query molecule. The array's i-th (0<=i<n) element will be the
     * atom index of the target atom which the i-th query atom matched.
     * If there is no more hit an IllegalStateException is thrown.
     * @return the array of atom indexes of the next match
     */
    public int[] nextHit() {
        if (!hasNextHit()) {
            throw new IllegalStateException("No more hits available, use hasNextHit() function before calling nextHit()");
        }    
        int[] result = nextHit;
        // Cleared so the next hasNextHit advances the search.
        nextHit = null;
        return result;
    }

    /**
     * Search all substructure matches of the query Molecule  in the target
     * Molecule
     *
     * @return List of int arrays in which each integer array contains an array
     * of indexes of the target Molecule's atoms mapping the indexes of the
     * query Molecule's atoms, respectively
     */
    public List<int[]> findAllHits() {
        // Restarts from scratch, so hits already taken through nextHit are returned again.
        // Afterwards the search is exhausted.
        searchInitialized = false;
        nextHit = null;
        List<int[]> hits = new ArrayList<>();
        while (hasNextHit()) {
            hits.add(nextHit);
            nextHit = null;
        }
        return hits;
    }
    
    private boolean initSearch() {
        if (searchInitialized) {
            return true;
        }
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must be set");
        }
        if (!queryInitialized) {
            // Query data is reused across targets until the query or the fixed matches change.
            query = new SearchQueryData(queryMol, searchOpts, fixedMatching);
            queryInitialized = true;
        }
        // Quick rejection of a target that is too small. searchInitialized stays false, so later
        // calls repeat this check and again find no hit.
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
        matcher = new Matcher(queryMol, targetMol, searchOpts);

        // map and candidatePos are indexed by search level, not by original query atom index. -1
        // means nothing is tried yet at that level.
        map = new int[query.atomCount];
        Arrays.fill(map, -1);        
        candidatePos = new int[query.atomCount];
        Arrays.fill(candidatePos, -1);
        level = 0;

        if (query.implicitHMatchingRequired) {
            // slots below the base index hold the implicit hydrogen counts of the target atoms
            mappingSlotBaseIndex = target.atomCount + 1;
            freeMappingSlots = new int[mappingSlotBaseIndex + target.atomCount];
            Arrays.fill(freeMappingSlots, 1);
            for (int ti = 0; ti < target.atomCount; ++ti) {
                freeMappingSlots[mappingSlotBaseIndex - 2 - ti] = targetMol.getAtom(ti).getImplicitHcount();
            }
        } else {
            mappingSlotBaseIndex = 0;
            freeMappingSlots = new int[target.atomCount];
            Arrays.fill(freeMappingSlots, 1);
        }
        
        // Fresh duplicate lists per search run, so hits from an earlier run do not suppress new
        // ones.
        if (!searchOpts.isOrderSensitiveSearch()) {
            hitAtomSets = new ArrayList<>();
            hitBondSets = new ArrayList<>();
        }
    }
    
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
                // Stored before descending. After a hit is returned, level and map stay on the
                // last level, so the next call continues with that level's next candidate.
                map[level] = currMapping;                
                if (level < query.atomCount - 1) {
                    // The last level's mapping is not reserved, because a hit returns at once and
                    // that level is resumed directly. Only reserved levels are released on
                    // backtracking.
                    freeMappingSlots[mappingSlotBaseIndex + currMapping]--;
                    level++;
                } else if (checkCurrentHit()) {
                    return convertCurrentHit();
                }
            } else {
                // step back to the parent level
                candidatePos[level] = -1;
                map[level] = -1;
                level--;
                if (level >= 0) {
                    // Releases the slot reserved when the parent level advanced.
                    freeMappingSlots[mappingSlotBaseIndex + map[level]]++;                    
                }
            }            
        }
        
        return null;
    }
       
    private int[] findNextHitForEmptyQuery() {
        // level serves as a flag here, so the empty hit is returned only once per search run.
        if (level == 0) {
            level = 1;
            return new int[0];
        }
        return null;
    }

    private int getTargetParent() {
        // Only the first parent picks the candidates, which are its target neighbors. The other
        // parents are checked in checkMapping. Parents are earlier levels, so they are already
        // mapped.
        return (query.parentAtoms[level].length > 0) ? map[query.parentAtoms[level][0]] : -1;
    }
    
    private int getNextMapping(int currMapping, int targetParent) {        
        // A fixed query atom is offered its single target once, then is exhausted. The fixed
        // target still has to pass checkMapping.
        if (fixedMatching != null && fixedMatching[query.newToOrig[level]] > -1) {
            return (currMapping == -1) ? fixedMatching[query.newToOrig[level]] : -1;
        }
        
        if (targetParent > -1) {
            // iterating over parentAtom's neighbors
            candidatePos[level]++;
            if (candidatePos[level] < target.ctab[targetParent].length) {
                return target.ctab[targetParent][candidatePos[level]];
            }
            // One extra position past the real neighbors stands for the parent's implicit
            // hydrogens. It is encoded as -2 - parent; for example parent 3 gives -5.
            if (query.implicitHMatchingRequired && candidatePos[level] == target.ctab[targetParent].length) {
                return -2 - targetParent;
            }
            return -1;
        }
        // query atom is disconnected - iterating over all target atoms    
        return (currMapping + 1 < target.atomCount) ?
                currMapping + 1 : -1;     
    }
    
    private boolean checkMapping(final int currMapping) {        
        // Checked first for both kinds of mapping. A real target atom can be used only once. An
        // implicit slot admits at most as many query atoms as the target atom has implicit
        // hydrogens.
        if (freeMappingSlots[mappingSlotBaseIndex + currMapping] <= 0) {
            return false;
        }
        
        if (currMapping < -1) {
            // An implicit hydrogen mapping is checked only against canMatchImplicitH; no atom or
            // bond matching is done.
            return query.canMatchImplicitH[level];
        }
        
        MolAtom queryAtom = query.atoms[level];
        MolAtom targetAtom = targetMol.getAtom(currMapping);
        int targetDegree = target.ctab[currMapping].length;
        
        // checking if target atom has enough neighbors for query atom
        if (targetDegree < query.minTargetDegree[level]) {
            // Cheap pruning before the full atom comparison.
            return false;
        }
        
        // checking if target atom can be matched with query atom
        if (!matcher.match(queryAtom, targetAtom)) {
            return false;
        }
            
        // checking if currently investigated edge matches with the corresponding
        // target edge
        for (int j = 0; j < query.parentAtoms[level].length; j++) {
            int queryParent = query.parentAtoms[level][j];
            int targetParent = map[queryParent];
                        
            int k = 0;
            // Assumes position k in the neighbor row corresponds to targetAtom.getBond(k).
            while (k < targetDegree && target.ctab[currMapping][k] != targetParent) {                    
                ++k;
            }
            if (k == targetDegree) {                        
                return false;
            }
            if (!matcher.matchWithoutAtoms(query.parentBonds[level][j], targetAtom.getBond(k))) {
                return false;
            }
        }
        return true;
    }
    
    private boolean checkCurrentHit() {
        if (searchOpts.isOrderSensitiveSearch()) {
            return true;
        }
        
        // A hit is identified by its target atom and bond sets. Negative (implicit hydrogen)
        // mappings are left out.
        BitSet atomSet = new BitSet();
        BitSet bondSet = new BitSet();
        for (int qi = 0; qi < query.atomCount; ++qi) {
            int ti = map[qi];
            if (ti >= 0) {
                atomSet.set(ti);
                MolAtom ta1 = targetMol.getAtom(ti);
                for (int j = 0; j < query.parentAtoms[qi].length; ++j) {
                    MolAtom ta2 = targetMol.getAtom(map[query.parentAtoms[qi][j]]);
                    bondSet.set(targetMol.indexOf(ta1.getBondTo(ta2)));                    
                }
            }            
        }
        // Linear scan over all earlier hits, so the cost grows with the number of hits.
        for (int i = 0; i < hitAtomSets.size(); ++i) {
            if (atomSet.equals(hitAtomSets.get(i)) && 
                bondSet.equals(hitBondSets.get(i))) {
                return false;
            }
        }
        hitAtomSets.add(atomSet);
        hitBondSets.add(bondSet);

       return true;
    }
    
    private int[] convertCurrentHit() {
        int[] result = new int[query.atomCount];
        for (int i = 0; i < query.atomCount; ++i) {
            // Converts from search-level order back to the caller's query atom order, producing a
            // new array for each hit.
            result[i] = map[query.origToNew[i]];
        }
        return result;
    }
}
