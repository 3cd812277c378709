/*
 * Finds a common substructure by beam search over bond-to-bond pairs. Each query/target bond pair
 * the matcher accepts becomes a candidate, and the best few partial mappings, ranked by Mapping's
 * selection score (lower is better), grow by one pair per round. When no mapping can grow and
 * fragments are allowed, the search first permits disconnected additions, then tries swapping one
 * existing pair, before stopping. The best mapping is turned into a bond index array for the
 * result.
 */
package com.beldetia.search.mcs.buildup;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.mcs.TerminationCause;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class BuildupMcs extends MaxCommonSubstructure {

    /**
     * Set by each findMCS call; null before the first call.
     */
    private TerminationCause terminationCause;

    /**
     * Negative disables the check; otherwise the largest allowed difference between two mapped
     * bonds' distances in the query and in the target.
     */
    private int topology = -1;

    /**
     * True only outside connected mode; it enables both the connectivity relaxation and the pair
     * swapping.
     */
    private boolean moreFragments;

    public void setTopologyConstraint(int constraint) { topology = constraint; }

    public int getTopologyConstraint() { return topology; }

    /**
     * Standard constructor for creating a buildup-MCS instance.
     *
     * @param searchOpts the search parameters
     */
    public BuildupMcs(final McsSearchOptions searchOpts){
        super(searchOpts);
    }

    @Override
    public McsSearchResult findMCS(final Matcher matcher) {
        // Beam width: FAST keeps only the single best mapping, other modes keep five.
        int kValue = getSearchMode() == SearchMode.FAST ? 1 : 5;
        // The limit is multiplied by 1,000,000 to compare with nanoTime, so it is in milliseconds;
        // a negative limit means no deadline.
        long maxTime = getTimeLimit() >= 0 ? System.nanoTime() + getTimeLimit()*1000000 : Long.MAX_VALUE;
        terminationCause = null;
        moreFragments = !searchOpts.isConnectedMode();
        // extensions must keep the mapping connected at first;
        // in connected mode this is never relaxed
        boolean connected = true;
        int qbc = queryMol.getBondCount();
        int tbc = targetMol.getBondCount();
        // Number of pairs in each mapping of the current beam.
        int depth = 0;
        // make a list of all possible pairwise bond-to-bond mappings
        List<MappedPair> possiblePairs = new LinkedList<>();
        for (int i=0; i<qbc; i++) {
            for (int j=0; j<tbc; j++) {
                if (matcher.match(queryMol.getBond(i), targetMol.getBond(j))) {
                    possiblePairs.add(new MappedPair(i, j));
                }
            }
        }
        LinkedList<Mapping> mappings = new LinkedList<>();
        Mapping templateMapping = new Mapping(queryMol, targetMol, matcher, this);
        // With no matching bond pairs, the empty template remains the only mapping and depth stays
        // 0.
        if (possiblePairs.isEmpty()) {
            mappings.add(templateMapping);
        } else {
            depth++;
            for (MappedPair pair: possiblePairs) {
                // The copy shares the template's distance matrices and fingerprint scores, so
                // these are computed only once per search.
                Mapping newMapping = new Mapping(templateMapping);
                newMapping.addPair(pair);
                mappings.add(newMapping);
            }
        }
        // Ascending order puts the best score first, so removeLast trims the worst.
        Collections.sort(mappings);
        while (mappings.size() > kValue) {
            mappings.removeLast();
        }
        boolean trySwap = false;
        // Keeps the beam from before a swap round so it can be restored if the swapped mappings
        // cannot grow either.
        LinkedList<Mapping> swappedMappings = mappings;
        while (depth < Math.min(qbc, tbc)) {
            // stop when the time limit has been reached
            if (System.nanoTime() >= maxTime) {
                terminationCause = TerminationCause.TIME_LIMIT;
                break;
            }
            // try swapping existing pair with a better one
            if (trySwap) {
                // Each mapping is replaced by all of its one-pair swaps; a mapping with no valid
                // swap drops out.
                swappedMappings = new LinkedList<>(mappings);
                mappings.clear();
                for (Mapping mapping : swappedMappings) {
                    for (MappedPair pair : possiblePairs) {
                        if (mapping.canSwapPair(pair)) {
                            Mapping newMapping = new Mapping(mapping);
                            newMapping.swapPair(pair);
                            mappings.add(newMapping);
                        }
                    }
                }
                Collections.sort(mappings);
                while (mappings.size() > kValue) {
                    mappings.removeLast();
                }
            }
            LinkedList<Mapping> longerMappings = new LinkedList<>();
            for (Mapping mapping : mappings) {
                for (MappedPair pair : possiblePairs) {
                    if (!mapping.contains(pair) && mapping.canAddPair(pair) &&
                            (!connected || mapping.addRemainsConnected(pair)) &&
                            (topology >= 0 ? mapping.satisfiesTopologyConstraint(pair, topology) : true)) {
                        Mapping newMapping = new Mapping(mapping);
                        newMapping.addPair(pair);
                        // Keeps longerMappings sorted and at most kValue long. For example, with
                        // kValue 1 and a kept score of -7, a new candidate scoring -7 is rejected,
                        // so ties keep the earlier mapping.
                        if (longerMappings.size() < kValue ||
                                (newMapping.getSelectionScore() < longerMappings.getLast().getSelectionScore())) {
                            longerMappings.add(newMapping);
                            Collections.sort(longerMappings);
                            if (longerMappings.size() > kValue) {
                                longerMappings.removeLast();
                            }
                        }
                    }
                }
            }
            if (longerMappings.isEmpty()) {
                // no extension found: if fragments are allowed, first relax
                // connectivity, then try swapping pairs
                if (moreFragments) {
                    if (connected) {
                        connected = false;
                    } else  {
                        // disconnected extensions did not work out either,
                        // try swapping pairs
                        if (trySwap) {
                            // mappings holds swapped results that could not grow, so the pre-swap
                            // beam is returned instead.
                            mappings = swappedMappings;
                            break;
                        } else {
                            trySwap = true;
                        }
                    }
                } else {
                    break;
                }
            } else {
                depth++;
                mappings = longerMappings;
                // After a successful round, the relaxations are reset and the next round starts
                // strict again.
                trySwap = false;
                if (moreFragments) {
                    connected = true;
                }
            }
            if (terminationCause != null) { break; }
        }
        if (terminationCause == null) {
            // OPTIMAL means every bond of the smaller molecule got mapped; any earlier stop
            // without a timeout is FINISHED.
            terminationCause = depth == Math.min(qbc, tbc) ?
                TerminationCause.OPTIMAL : TerminationCause.FINISHED;
        }
        // Unmapped query bonds appear as -1 in this array.
        int[] bondMapping = mappings.getFirst().toArray();
        return McsSearchUtil.createConsistentResult(matcher, searchOpts, bondMapping);
    }

    @Override
    public TerminationCause getTerminationCause() { return terminationCause; }

}
