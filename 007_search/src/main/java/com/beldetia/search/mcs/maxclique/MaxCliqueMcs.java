/*
 * Finds a maximum common substructure between the query and target molecules as a maximum clique
 * in a bond product graph. findMCS sets search parameters from the search mode, builds a
 * SparseProductGraph from the matcher, weights its nodes with computePenalties, and runs MaxClique
 * within a size limit and the remaining time. The chosen nodes become a query-to-target bond map,
 * which createSearchResult turns into a consistent atom map. On the way it drops bonds whose end
 * atoms conflict and, outside connected mode, small fragments. restartCountLimit and ecfpLevel are
 * written by findMCS before computePenalties reads them, so penalties are only meaningful inside a
 * search.
 */
package com.beldetia.search.mcs.maxclique;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.TerminationCause;
import com.beldetia.search.sss.simple.Matcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Enhanced Maximum Common Substructure search
 * using product graph clique algorithm.
 */
public final class MaxCliqueMcs extends MaxCommonSubstructure {

    /**
     * Set per search from the search mode (1 for FAST, 1000 for NORMAL); it also scales the
     * penalty unit in computePenalties.
     */
    protected int restartCountLimit;
    /**
     * Deepest fingerprint level compared: half the smaller atom count of the two molecules,
     * rounded down.
     */
    protected int ecfpLevel;
    /**
     * Together with restartCountLimit and ecfpLevel, gives the penalty per shared fingerprint
     * level; findMCS sets it to 0.5.
     */
    protected float ecfpPower;
    /**
     * Wall-clock start of the current findMCS call, so that only the time still left is passed to
     * MaxClique.
     */
    protected long startTime;
    /**
     * Result of the last MaxClique search; null until findMCS has run.
     */
    protected TerminationCause terminationCause;

    @Override
    public TerminationCause getTerminationCause() {
        return terminationCause;
    }
    
    public MaxCliqueMcs(McsSearchOptions searchOpts) {
        super(searchOpts);
    }

    /**
     * Runs one clique search for the matcher's query and target. Any search mode other than FAST
     * or NORMAL raises AssertionError. The settings live in instance fields written here, so
     * concurrent calls on one instance would overwrite each other's values.
     */
    @Override
    protected McsSearchResult findMCS(Matcher matcher) {
        this.startTime = System.currentTimeMillis();
        boolean optimizeMapping = true;
        // These two are fixed for both modes: no full restarts and no delta-based restarts.
        float fullRestartProb = 0;
        boolean deltaBasedRestart = false;

        switch (getSearchMode()) {
            case FAST:
                this.restartCountLimit = 1;
                // FAST makes a single search pass without mapping optimization.
                optimizeMapping = false;
                break;
            case NORMAL:
                this.restartCountLimit = 1_000;
                optimizeMapping = true;
                break;
            default:
                throw new AssertionError("Missing enum value");
        }

        this.ecfpPower = 1f / 2;
        // Example: 12 query atoms and 9 target atoms give 9 / 2 = 4, so levels 0 to 4 are
        // compared.
        this.ecfpLevel = Math.min(queryMol.getAtomCount(), targetMol.getAtomCount()) / 2;
        // The bound from calculateUpperBound is passed to MaxClique as its size limit.
        int sizeLimit = calculateUpperBound();
        ProductGraph graph = new SparseProductGraph(matcher);
        int nodes = graph.getN();
        // Penalties are indexed by node of this graph, so they must come from the same graph that
        // MaxClique receives.
        int[] penalties = computePenalties(matcher, graph);
        MaxClique mc = new MaxClique(graph);
        mc.setConnectedSearch(searchOpts.isConnectedMode());
        mc.setDeltaBasedRestart(deltaBasedRestart);
        mc.setRestartCountLimit(this.restartCountLimit);
        mc.setFullRestartProb(fullRestartProb);
        mc.setMappingOptimization(optimizeMapping);
        if (getTimeLimit() > 0) {
            // Setup time is subtracted first; a budget that is already used up is passed on as 0.
            long remTime = getTimeLimit() - (System.currentTimeMillis() - startTime);
            mc.setTimeLimit(remTime > 0 ? remTime : 0);
        }
        mc.setSizeLimit(sizeLimit);
        mc.setPenalties(penalties);

        terminationCause = mc.search();

        boolean[] clique = mc.getClique();
        mc = null; // explicitly dereference mc to make memory space reclaimable.

        // bondMap[q] holds the target bond paired with query bond q, or -1 if q is unmapped.
        int[] bondMap = new int[queryMol.getBondCount()];
        Arrays.fill(bondMap, -1);
        // Each node flagged in the clique is one (query bond, target bond) pair and is copied into
        // bondMap.
        for (int i = 0; i < nodes; i++) {
            if (clique[i]) {
                bondMap[graph.indexInQuery(i)] = graph.indexInTarget(i);
            }
        }

        return createSearchResult(bondMap, matcher, searchOpts);
    }

    // Computes node penalties for the clique search: the more ECFP levels the
    // end atoms of the mapped bonds share, the lower (more negative) the penalty.
    private int[] computePenalties(Matcher matcher, ProductGraph graph) {
        int nodes = graph.getN();
        int[] penalties = new int[nodes];
      
        final Molecule query = matcher.getQuery();
        final Molecule target = matcher.getTarget();
        final int[][] ecfpIds1 = this.computeECFP(query, ecfpLevel);
        final int[][] ecfpIds2 = this.computeECFP(target, ecfpLevel);
        
        // Example: NORMAL mode with ecfpLevel 4 gives (int)(1000 * 0.5 / 4) = 125. FAST mode gives
        // (int)(1 * 0.5 / 4) = 0, which is raised to 1. With ecfpLevel 0 the float division yields
        // infinity and the cast yields Integer.MAX_VALUE, but every score is then 0.
        final int unitPenalty = Math.max(1, (int) (restartCountLimit * ecfpPower / ecfpLevel));
        for (int node = 0; node < nodes; node++) {
          int i = graph.indexInQuery(node);
          int j = graph.indexInTarget(node);
          MolBond b1 = query.getBond(i);
          MolBond b2 = target.getBond(j);

          // Two orientations are scored: straight (atom1 to atom1) and crossed (atom1 to atom2).
          // An orientation scores only if the matcher accepts both of its atom pairs.
          int score = 0;
          int score1a = 0;
          int score1b = 0;
          int score2a = 0;
          int score2b = 0;
          
          MolAtom u1, v1, u2, v2;   
          
          u1 = b1.getAtom1();
          v1 = b1.getAtom2();
          u2 = b2.getAtom1();
          v2 = b2.getAtom2();
          
          if (matcher.match(u1, u2) && matcher.match(v1, v2)) {
            int ui1 = query.indexOf(u1);
            int vi1 = query.indexOf(v1);
            int ui2 = target.indexOf(u2);
            int vi2 = target.indexOf(v2);
      
            int k;
            // score1a ends as the last level k, counted from 0, at which the two atoms' ids are
            // still equal. Example: equal at levels 0, 1 and 2 but not at 3 gives 2. A mismatch
            // already at level 0 also leaves 0.
            for (k = 0; k <= ecfpLevel && ecfpIds1[ui1][k] == ecfpIds2[ui2][k]; k++) {
              score1a = k;
            }
            for (k = 0; k <= ecfpLevel && ecfpIds1[vi1][k] == ecfpIds2[vi2][k]; k++) {
              score1b = k;
            }
          }
          
          // Same scoring as above with the target bond's atoms swapped.
          u1 = b1.getAtom1();
          v1 = b1.getAtom2();
          u2 = b2.getAtom2();
          v2 = b2.getAtom1();
          
          if (matcher.match(u1, u2) && matcher.match(v1, v2)) {
            int ui1 = query.indexOf(u1);
            int vi1 = query.indexOf(v1);
            int ui2 = target.indexOf(u2);
            int vi2 = target.indexOf(v2);
           
            int k;
            for (k = 0; k <= ecfpLevel && ecfpIds1[ui1][k] == ecfpIds2[ui2][k]; k++) {
              score2a = k;
            }
            for (k = 0; k <= ecfpLevel && ecfpIds1[vi1][k] == ecfpIds2[vi2][k]; k++) {
              score2b = k;
            }
          }

            // An orientation counts only as much as its weaker end, and the better orientation is
            // taken. Example: straight scores 3 and 1, crossed scores 2 and 2, giving max(1, 2) =
            // 2.
            score = Math.max(Math.min(score1a, score1b), Math.min(score2a, score2b));
          
          // Deeper shared neighbourhoods give more negative penalties; for example, score 2 with
          // unit 125 gives -250.
          penalties[node] = -score * unitPenalty;
        }
        
        return penalties;
    }

    // Computes a multi-level bit signature features of the molecule
    // inspired by Extended Connectivity FingerPrint
    private int[][] computeECFP(Molecule mol, int maxIter) {
        // Note, this is not the exact ECFP algorithm, it uses
        // simplified atom data and less robust hashing.
        int hashFactor = 691;
        int aCount = mol.getAtomCount();

        // Feature ids are stored in a matrix, for each iteration level each atom 
        // has an id.
        int[][] features = new int[aCount][maxIter + 1];
        for (int i = 0; i < aCount; i++) {
            // Level 0 is the per-atom hash from getHashCode. Level iter of an atom is built only
            // from level iter - 1 of itself and its neighbours, so the levels must be filled in
            // increasing order.
            features[i][0] = getHashCode(mol.getAtom(i));
        }
        
        // Generate molecular signature hashes, for each iteration level compute 
        // next level for each atom.
        for (int iter = 1; iter <= maxIter; iter++) {
            for (int i = 0; i < aCount; i++) {
                MolAtom a = mol.getAtom(i);
                // One entry per bond of the atom, pairing the bond type with the neighbour's
                // previous-level id.
                LigandData[] ldata = new LigandData[a.getBondCount()];
                if(searchOpts.isBondTypeMatching()) { //eltérő kötéstípusú atomok ne is legyenek azonosak
                    for (int j = 0; j != a.getBondCount(); j++) {
                        MolBond nb = a.getBond(j);
                        MolAtom na = a.getLigand(j);
                        ldata[j] = new LigandData(nb.getType(), features[mol.indexOf(na)][iter - 1]);
                    }
                }
                else {//keressünk matchet eltérő kötéstípusokra is!
                    for (int j = 0; j != a.getBondCount(); j++) {
                        MolAtom na = a.getLigand(j);
                        // The constant 1 in place of the bond type makes the ids the same whatever
                        // the bond types.
                        ldata[j] = new LigandData(1, features[mol.indexOf(na)][iter - 1]);
                    }                    
                }

                // Sorting by bond type, then by id, makes the hash independent of the order in
                // which the atom lists its bonds.
                Arrays.sort(ldata);
                // The hash folds in the neighbour count, the level, the atom's previous id and
                // then each sorted (bond, id) pair. Each step multiplies by 691 before the XOR,
                // and int overflow simply wraps.
                int h = ldata.length;
                h = h * hashFactor ^ iter;
                h = h * hashFactor ^ features[i][iter - 1];
                for (int j = 0; j != ldata.length; j++) {
                    h = h * hashFactor ^ ldata[j].bond;
                    h = h * hashFactor ^ ldata[j].id;
                }

                features[i][iter] = h;
            }
        }

        return features;
    }

    /**
     * Neighbour entry used to sort and hash an atom's surroundings, ordered by bond type, then by
     * id.
     */
    private static class LigandData implements Comparable<LigandData> {

        int bond;
        int id;

        public LigandData(int bond, int id) {
            this.bond = bond;
            this.id = id;
        }

        @Override
        public int compareTo(LigandData other) {
            if (this.bond != other.bond) {
                return this.bond - other.bond;
            }
            if (this.id != other.id) {
                // Ids are compared, not subtracted: they are arbitrary hash values, and their
                // difference can overflow.
                return this.id < other.id ? -1 : 1;
            }
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            // Equal exactly when compareTo reports 0.
            if (o instanceof LigandData) {
                return compareTo((LigandData) o) == 0;
            }
            return false;
        }

        @Override
        public int hashCode() {
            assert (false) : "hashCode not designed";
            return 42;
        }
    }
    

    /**
     * Turns the bond map into atom and bond maps and counts the mapped fragments. bondMap is
     * changed in place: bonds whose end atoms cannot be mapped consistently are set to -1. Outside
     * connected mode, the bonds of small fragments are set to -1 as well.
     */
    private static McsSearchResult createSearchResult(int[] bondMap, Matcher matcher, McsSearchOptions searchOpts) {
        Molecule queryMol = matcher.getQuery();
        Molecule targetMol = matcher.getTarget();

        int bCount1 = queryMol.getBondCount();
        int aCount1 = queryMol.getAtomCount();
        int aCount2 = targetMol.getAtomCount();

        int[] atomMap = new int[aCount1];
        Arrays.fill(atomMap, -1);
        boolean[] targetAtomTaken = new boolean[aCount2];

        List<MolBond> matchedBonds = new ArrayList<MolBond>();

        // First pass: an atom with at least two mapped bonds must map to the target atom that the
        // target images of its first two mapped bonds share.
        for (int i = 0; i < aCount1; i++) {
            MolAtom a = queryMol.getAtom(i);

            matchedBonds.clear();
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (bondMap[queryMol.indexOf(b)] > -1) {
                    matchedBonds.add(b);
                }
            }
            if (matchedBonds.size() >= 2) {
                MolBond b1 = matchedBonds.get(0);
                MolBond b2 = matchedBonds.get(1);
                MolBond tb1 = targetMol.getBond(bondMap[queryMol.indexOf(b1)]);
                MolBond tb2 = targetMol.getBond(bondMap[queryMol.indexOf(b2)]);
                // If tb1's first atom is neither end of tb2, the shared atom is tb1's second atom;
                // otherwise it is the first.
                int ti = 
                        (tb1.getAtom1() != tb2.getAtom1() && tb1.getAtom1() != tb2.getAtom2()) 
                        ? targetMol.indexOf(tb1.getAtom2()) 
                        : targetMol.indexOf(tb1.getAtom1());
                if (!targetAtomTaken[ti]) {
                    atomMap[i] = ti;
                    targetAtomTaken[ti] = true;
                } else {
                    // Two bonds cannot fit to target atom at the same time.
                    int bondToRemove
                            = atomMap[queryMol.indexOf(b1.getOtherAtom(a))] == -1
                                    ? queryMol.indexOf(b1) : queryMol.indexOf(b2);
                    // Drops b1 when its other end atom is still unmapped, otherwise drops b2.
                    bondMap[bondToRemove] = -1;
                }
            }
        }

        // Map the still unmapped end atoms of mapped bonds; drop bonds that conflict.
        for (int j = 0; j < bCount1; j++) {
            if (bondMap[j] != -1) {
                MolBond b = queryMol.getBond(j);
                int u = queryMol.indexOf(b.getAtom1());
                int v = queryMol.indexOf(b.getAtom2());
                if (atomMap[u] == -1 || atomMap[v] == -1) {
                    MolBond tb = targetMol.getBond(bondMap[j]);
                    final int tu = targetMol.indexOf(tb.getAtom1());
                    final int tv = targetMol.indexOf(tb.getAtom2());
                    // With both ends free, the straight orientation is kept when the matcher
                    // accepts both atom pairs; otherwise the crossed one is used unchecked.
                    if (atomMap[u] == -1 && atomMap[v] == -1) {
                        if (matcher.match(b.getAtom1(), tb.getAtom1())
                                && matcher.match(b.getAtom2(), tb.getAtom2())) {
                            atomMap[u] = tu;
                            atomMap[v] = tv;
                        } else {
                            atomMap[u] = tv;
                            atomMap[v] = tu;
                        }
                    } else if (atomMap[v] == -1) {
                        // With one end fixed, the free end takes the other atom of the target
                        // bond. If the fixed end is on neither end of the target bond, the bond is
                        // dropped.
                        if (atomMap[u] == tu) {
                            atomMap[v] = tv;
                        } else if (atomMap[u] == tv) {
                            atomMap[v] = tu;
                        } else {
                            bondMap[j] = -1;
                        }
                    } else
                     if (atomMap[v] == tu) {
                            atomMap[u] = tv;
                        } else if (atomMap[v] == tv) {
                            atomMap[u] = tu;
                        } else {
                            bondMap[j] = -1;
                        }
                 }
            }
        }
        
        int componentCount = 0; // Az éles komponenseket számoljuk meg
        int[] bondComp = new int[bCount1]; 
        // 0 is a valid component id, so unassigned bonds are marked explicitly.
        Arrays.fill(bondComp, -1); // -1: non-computed 
        boolean[] visited = new boolean[aCount1];  // default is false
        int[] queue = new int[aCount1];
        int qfront = 0, qback = 0;
        // Breadth-first search over mapped bonds. Each new component starts from a mapped bond
        // that has no id yet, and every mapped bond reached through shared query atoms gets the
        // same id.
        for (int k = 0; k < bCount1; k++) {
            if (bondMap[k] != -1 && bondComp[k] == -1) {
                qback = qfront = 0; // Reset queue 
                int ai = queryMol.indexOf(queryMol.getBond(k).getAtom1());
                queue[qback++] = ai;
                visited[ai] = true;
                // Observe atoms from mapped regions and assign same bond component
                // to query bonds and atoms connected with those.
                while (qfront < qback) {
                    ai = queue[qfront++];
                    MolAtom a = queryMol.getAtom(ai);
                    for (int j = 0; j < a.getBondCount(); j++) {
                        int bi = queryMol.indexOf(a.getBond(j));
                        if (bondMap[bi] != -1 && bondComp[bi] == -1) {
                            bondComp[bi] = componentCount;
                            int li = queryMol.indexOf(a.getLigand(j));
                            if (!visited[li]) {
                                queue[qback++] = li;
                                visited[li] = true;
                            }
                        }
                    }
                }
                componentCount++;
            }
        }
        
        // compSize[c] counts the mapped bonds in component c.
        int[] compSize = new int[componentCount];
        Arrays.fill(compSize, 0);
        for (int i = 0; i < bondComp.length; i++) {
            if (bondComp[i] > -1) {
                compSize[bondComp[i]] += 1;
            }
        }
        if(!searchOpts.isConnectedMode() && componentCount > 1) {//several fragments and not connected mode:
            //keep the largest fragment and those reaching the minimum fragment size
            int max = 0;
            // Picks the largest component; on a tie the lowest id wins because the test is strict.
            for (int i = 1; i < compSize.length; i++) {
                if(compSize[i] > compSize[max]) {
                    max = i;
                }
            }
            for (int c = 0; c < compSize.length; c++) {
                // componentCount ends as the number of components kept: the largest one plus those
                // with at least the minimum fragment size.
                if(c != max && compSize[c] < searchOpts.getMinFragmentSize()) {
                    componentCount--;
                }
            }
            //unmap the bonds and atoms of the dropped fragments
            for (int j = 0; j < bondMap.length; j++) {
                if(bondMap[j] > -1 && bondComp[j] != max && compSize[bondComp[j]] < searchOpts.getMinFragmentSize()) {
                    bondMap[j] = -1;
                    atomMap[queryMol.indexOf(queryMol.getBond(j).getAtom1())] = -1;
                    atomMap[queryMol.indexOf(queryMol.getBond(j).getAtom2())] = -1;
                }
            }
        }
        
        // atomMap and bondMap are indexed by query atom or bond and hold target indices, or -1
        // where unmapped.
        return new McsSearchResult(targetMol, atomMap, bondMap, componentCount);
    }
}
