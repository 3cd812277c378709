package com.beldetia.search.mcs.buildup;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Solves the {@link MaxCommonSubstructure} problem
 * by iteratively building a population of increasingly larger common subgraphs, extending
 * each candidate by one matching bond pair in each step. {@link BuildupMcs}
 * carries out the search on the bond level (so computing matches of the bond-dual graphs).
 * The result is heuristic, it is not guaranteed to be the maximal common substructure.
 */
@PublicAPI
public final class BuildupMcs extends MaxCommonSubstructure {

    /**
     * Negative means no topological distance constraint, and that is the default.
     */
    private int topology = -1;
    private boolean moreFragments;

    /**
     * Tolerance for differences between matching topological distances
     * @param t tolerance for distances, negative value means no constraint
     */
    public void setTopologyConstraint(int t) {
        this.topology = t;
    }

    /**
     * Returns the topological distance tolerance
     * @return negative: no constraint, 1: off-by-one difference allowed
     */
    public int getTopologyConstraint() {
        return topology;
    }

    /**
     * Creates new {@link BuildupMcs} problem instance with specified {@code searchOpts}
     * @param searchOpts custom search parameters
     */
    public BuildupMcs(McsSearchOptions searchOpts) {
        super(searchOpts);
    }

    @Override
    public McsSearchResult findMcs(Matcher matcher) {
        // Beam width: how many best partial mappings survive each step, 1 in FAST mode and 5
        // otherwise.
        int kValue;
        if (getSearchMode() == SearchMode.FAST) {
            kValue = 1;
        } else {
            kValue = 5;
        }

        // Absolute deadline in System.nanoTime() units, compared against System.nanoTime() on
        // every iteration.
        long maxTime = getMaxTime();
        moreFragments = !searchOpts.isConnectedMode();
        // Extensions must touch an already mapped bond while this is true; it goes false only as a
        // fallback when moreFragments is set.
        boolean connected = true;

        int n1 = queryMol.getBondCount(), n2 = targetMol.getBondCount();
        int n = 0;

        // Every individually matching bond pair; each later step only combines pairs from this
        // list.
        List<MappedPair> possiblePairs = new LinkedList<>();
        for (int i = 0; i < n1; i++) {
            for (int j = 0; j < n2; j++) {
                if (matcher.match(queryMol.getBond(i), targetMol.getBond(j))) {
                    possiblePairs.add(new MappedPair(i, j));
                }
            }
        }

        LinkedList<Mapping> mappings = new LinkedList<>();
        Mapping templateMapping = new Mapping(queryMol, targetMol, matcher, this);
        // With no matching pairs an empty mapping is kept, so mappings.getFirst() at the end
        // always has an element.
        if (possiblePairs.isEmpty()) {
            mappings.add(templateMapping);
        } else {
            // n counts the pairs in each mapping, and every mapping here has exactly one.
            n++;
            for (MappedPair pair : possiblePairs) {
                Mapping newMapping = new Mapping(templateMapping);
                newMapping.addPair(pair);
                mappings.add(newMapping);
            }
        }

        // Keeping only the kValue best mappings (we are starting with one single-pair mapping per possible pair)
        Collections.sort(mappings);
        // Ascending sort puts the lowest, best selection score first, so removeLast drops the
        // worst.
        while (mappings.size() > kValue) {
            mappings.removeLast();
        }

        // In the first stage of the algorithm we are discovering the most promising highly connected subgraphs for both molecules
        boolean trySwap = false;
        // swappedMappings is needed for the swapping logic, it stores the partial solutions which we will use during swapping
        LinkedList<Mapping> swappedMappings = mappings;
        // A mapping is one-to-one on bonds, so it cannot grow beyond min(n1, n2) pairs.
        while (n < Math.min(n1, n2) && System.nanoTime() < maxTime) {
            // checking thread after each iteration
            McsSearchUtil.checkThreadInterrupted();
            // we are increasing the size of the mapping with one pair candidate at each loop, which was already stored in mapping

            // we will try a swapping if needed, we are storing the n size mappings in mappings
            if (trySwap) {
                // saving the partial solutions in swappedMappings
                swappedMappings = new LinkedList<>(mappings);
                // The pre-swap mappings stay in swappedMappings, so they can be restored if no
                // swap leads to a longer mapping.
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
                // keeping the best swaps
                Collections.sort(mappings);
                while (mappings.size() > kValue) {
                    mappings.removeLast();
                }
            }

            LinkedList<Mapping> longerMappings = new LinkedList<>();
            for (Mapping mapping : mappings) {
                for (MappedPair pair : possiblePairs) {
                    if (!mapping.contains(pair) && mapping.canAddPair(pair)
                            && (!connected || mapping.addRemainsConnected(pair))
                            && (topology < 0 || mapping.satisfiesTopologyConstraint(pair, topology))) {
                        Mapping newMapping = new Mapping(mapping);
                        newMapping.addPair(pair);
                        // Only builds that beat the current worst enter once the list is full; the
                        // list is re-sorted after each insert, so getLast() is always the worst.
                        if (longerMappings.size() < kValue || newMapping.getSelectionScore() < longerMappings.getLast().getSelectionScore()) {
                            longerMappings.add(newMapping);
                            // keeping only kValue best mappings
                            Collections.sort(longerMappings);
                            if (longerMappings.size() > kValue) {
                                longerMappings.removeLast();
                            }
                        }
                    }
                }
            }
            // there are possible ways of increasing the size of the solutions
            if (!longerMappings.isEmpty()) {
                n++;
                // a longer mapping was found, so swapping is not needed anymore
                trySwap = false;
                mappings = longerMappings;
                // After a successful extension, connected growth is preferred again.
                if (moreFragments) {
                    connected = true;
                }
                continue;
            }

            // there are no possible further mapping extension
            // checking the run mode from the searchOpts
            if (!moreFragments) {
                // connected mode: only a single fragment is allowed
                break;
            } else if (connected) {
                // switching to disconnected mapping
                connected = false;
            } else if (trySwap) {
                // swapping did not help, going back to swappedMappings
                mappings = swappedMappings;
                // The fallbacks run in a fixed order: connected, then disconnected, then one swap
                // round, then stop.
                break;
            } else {
                trySwap = true;
            }
        }

        // Every assignment to mappings is sorted and non-empty here, so the first element is the
        // best.
        Mapping bestMapping = mappings.getFirst();
        int[] bondMapping = bestMapping.toArray();
        return McsSearchUtil.createFeasibleResult(matcher, searchOpts, bondMapping);
    }

    private long getMaxTime() {
        long currentTime = System.nanoTime();
        // Converts timeLimit from ms to ns, e.g. 2000 ms becomes now + 2,000,000,000; a negative
        // or overflowing limit means no deadline.
        return timeLimit >= 0 && timeLimit < (Long.MAX_VALUE - currentTime) / 1000000 ? currentTime + timeLimit * 1000000 : Long.MAX_VALUE;
    }
}
