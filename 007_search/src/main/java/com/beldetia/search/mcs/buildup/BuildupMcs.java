package com.beldetia.search.mcs.buildup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.TerminationCause;
import com.beldetia.search.sss.simple.Matcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for buildup maximum common subgraph search.
 * <p>
 * Finds the maximum common subgraph between two molecules by extending bond mappings one bond pair at a time,
 * keeping only the best few partial mappings in every step. Disconnected fragments and a topology constraint
 * are supported.
 */
public class BuildupMcs extends MaxCommonSubstructure {

    private TerminationCause terminationCause;
    private int topology = -1;

    /**
     * Sets the topology constraint. Default is any topology (-1); a negative value disables the constraint.
     *
     * @param t The type of topology
     */
    public void setTopologyConstraint(int t){
        // Only the sign is checked: a negative value skips satisfiesTopologyConstraint in findMCS,
        // and any other value is passed to it.
        topology = t;
    }

    /**
     * Returns the topology constraint set with setTopologyConstraint()
     * <p>
     * Default is -1 (no topology)
     *
     * @see #setTopologyConstraint(int)
     * @return the topology constraint
     */
    public int getTopologyConstraint() {
        return topology;
    }

//################################################################################
    // Fields below are related to Disconnected CORE option

    private boolean moreFragments = true;

    /**
     * Constructor for class BuildupMCS initialized with search options
     *
     * @param searchOpts An instance of the search options class.
     */
    public BuildupMcs(McsSearchOptions searchOpts) {
        super(searchOpts);
    }

    /**
     * Implementation of the buildup maximum common substructure search algorithm.
     * <p>
     * Finds the maximum common subgraph between two molecules using buildup algorithm.<br>
     * The number of mappings kept for further evaluation in every iteration depends on the search mode.
     *
     * @param matcher the matcher used to compare query and target bonds and atoms
     * @return An instance of {@link McsSearchResult}.
     */
    @Override
    public McsSearchResult findMCS(Matcher matcher) {
        // This is a beam search: each round extends the kept mappings by one bond pair, and only
        // the best kValue mappings survive into the next round.
        int kValue;
        // A time limit of -1 means unlimited; any other value is read as milliseconds from now,
        // since it is added to System.currentTimeMillis().
        long maxTime = getTimeLimit() == -1 ? Long.MAX_VALUE : System.currentTimeMillis() + getTimeLimit();
        terminationCause = null;
        // === Constants and initial checks ===
        if (searchOpts.isConnectedMode()) {
            // The flag is only ever cleared, never set back to true, so after one call in
            // connected mode this instance keeps searching single-fragment in later calls too.
            moreFragments = false;
        }
        boolean tryOnlyConnected;
        tryOnlyConnected = moreFragments ? true : searchOpts.isConnectedMode();

        // kValue is the beam width. Any search mode other than FAST and NORMAL throws
        // AssertionError.
        switch (getSearchMode()) {
            case FAST:
                kValue = 1;
                break;
            case NORMAL:
                kValue = 5;
                break;
            default:
                throw new AssertionError("Missing enum value");
        }
        // === Search ===
        int n1 = queryMol.getBondCount(); // Number of bonds in the query molecule
        int n2 = targetMol.getBondCount(); // Number of bonds in the target molecule
        int n = 0; // The number of mapped bond pairs.
        // Create list of all bond pairs that match
        List<MappedPair> possiblePairs = new LinkedList<MappedPair>();

        // find all pairs of mapped bonds
        for (int i = 0; i < n1; i++) {
            for (int j = 0; j < n2; j++) {
                // Every query bond is tested against every target bond, n1 * n2 matcher calls.
                // These pairs are the only candidates used in all later rounds.
                if (matcher.match(queryMol.getBond(i), targetMol.getBond(j))) {
                    possiblePairs.add(new MappedPair(i, j));
                }
            }
        }

        // Order mappings by their score and keep best possibilities
        LinkedList<Mapping> mappings = new LinkedList<Mapping>();
        LinkedList<Mapping> swappedMappings;
        Mapping templateMapping = new Mapping(queryMol, targetMol, matcher, this);

        // With no matching pair the empty template is the only mapping and is returned unchanged.
        // The mappings list is never empty when getFirst() is called.
        if (possiblePairs.isEmpty()) {
            // no bond pair matches, keep the empty mapping
            mappings.add(templateMapping);
        } else {
            // n counts the bond pairs per mapping; every seed holds one pair.
            n++;
            for (MappedPair pair : possiblePairs) {
                Mapping newMapping = new Mapping(templateMapping);
                newMapping.addPair(pair);
                mappings.add(newMapping);
            }
        }
        Collections.sort(mappings);
        // Lists are kept sorted best first, so removeLast() drops the worst.
        while (mappings.size() > kValue) { // For the first CORE iteration this is actually upper bounded by n1*n2.
            mappings.removeLast();
        }

        boolean trySwap = false; // Holds whether swapping is to be tried in this iteration.
        swappedMappings = mappings;
        // Continue building mappings while not every bond of the smaller molecule was used.
        while (n < Math.min(n1, n2)) {
            // The deadline is checked only once per round, so a single round can overrun it.
            if (System.currentTimeMillis() >= maxTime) {
                terminationCause = TerminationCause.TIME_LIMIT;
                break;
            }
            // For every mapping, consider swapping bonds.
            if (trySwap) {
                // Save the current mappings and replace them by their swapped variants.
                swappedMappings = new LinkedList<Mapping>(mappings);
                mappings.clear();

                // Try every swap (all possible new mappings)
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
                // we keep our best kValue mappings
                while (mappings.size() > kValue) {
                    mappings.removeLast();
                }
                // Note: trySwap remains true.
            }

            // Add any new bond.
            LinkedList<Mapping> longerMappings = new LinkedList<Mapping>();
            // find all possible ways to add a new bond-pair
            for (Mapping mapping : mappings) {
                for (MappedPair pair : possiblePairs) {
                    if (!mapping.contains(pair)
                            && mapping.canAddPair(pair)
                            && ((!tryOnlyConnected || mapping.addRemainsConnected(pair)))
                            && ((topology < 0 || mapping.satisfiesTopologyConstraint(pair, topology)))) {

                        Mapping newMapping = new Mapping(mapping);
                        newMapping.addPair(pair);
                        // A candidate enters only while fewer than kValue are kept, or when its
                        // selection score is below that of getLast(), the worst kept one. Lower
                        // scores therefore rank higher.
                        if (longerMappings.size() < kValue || newMapping.getSelectionScore() < longerMappings.getLast().getSelectionScore()) {
                            longerMappings.add(newMapping);
                            Collections.sort(longerMappings);
                            if (longerMappings.size() > kValue) { // TODO-PERFORMANCE should be possible to continue in the above for without adding and removing mappings
                                longerMappings.removeLast();
                            }
                        }
                    }
                }

            }

            // Fallback order when no mapping grows: first connected-only extension fails, then
            // extension allowing new fragments, then swapping followed by extension. If that also
            // fails, the pre-swap mappings become the result. Any successful extension returns to
            // the first stage.
            if (longerMappings.isEmpty()) { // if there are no further partial results to be expanded ...
                if (!moreFragments) { // if multi-fragment option is not enabled return with the final result of connected search
                    break;
                } else {
                    // ==========================================================================================
                    //  Enter this only when the multi-fragment option is enabled
                    // ==========================================================================================
                    if (tryOnlyConnected) { // Multi-fragment case - It was the Only-Connected search
                        tryOnlyConnected = false; // Search has to be carried on the next loop-round without connected search
                    } else { // Multi-fragment case - It was not the Only-Connected search
                        if (trySwap) { // Try-Swap has been taken action
                            mappings = swappedMappings; // Result returns with the previous mapping in order to avoid no-mapped-bond result
                            break;
                        } else { // Previous iteration was before Try-Swap
                            trySwap = true; // Try-Swap will be taken action in the next loop-round
                        }
                    }
                }
            } else { // Normal state. Mapping(s) could be extended
                n++; // Extend size by one.
                mappings = longerMappings; // Pick best entities to extend.
                trySwap = false; // Do not swap in the next loop-round.
                if (moreFragments) { // Enables Try-Connected in the next loop-round in Multi-Fragment operation
                    tryOnlyConnected = true;
                }
            }

            if (terminationCause != null) {
                break;
            }
        }

        if (terminationCause == null) {
            // OPTIMAL means every bond of the smaller molecule was mapped; FINISHED means the
            // search stopped earlier without a timeout.
            terminationCause = n == Math.min(n1, n2) ? TerminationCause.OPTIMAL : TerminationCause.FINISHED;
        }

        // Only the best mapping is post-processed. bondMapping is indexed by query bond and holds
        // target bond indexes or -1.
        int[] bondMapping = mappings.getFirst().toArray();

        // === Post process the result ===
        int componentCount = 0;

        // Form connected components with mapped bonds.
        int[] bondComp = new int[n1];
        Arrays.fill(bondComp, -1);

        // A size of n1 + 1 suffices. The queue is reset per component, and within one component
        // each enqueue after the seed atom labels a bond that was still unlabelled, so at most n1
        // + 1 entries are ever written.
        MolAtom[] queue = new MolAtom[n1 + 1]; // breadth-first queue
        int qfront = 0;
        int qback = 0;

        for (int k = 0; k < n1; k++) {
            // The breadth-first search starts at an endpoint of bond k, so bond k itself is
            // labelled in the first step and is never counted in a second component.
            if (bondMapping[k] != -1 && bondComp[k] == -1) { // new connected component.
                qback = 0;
                qfront = 0;
                queue[qback++] = queryMol.getBond(k).getAtom1();

                // == breadth-first search
                while (qfront < qback) {
                    MolAtom a = queue[qfront++];

                    for (int j = 0; j < a.getBondCount(); j++) {
                        int bi = queryMol.indexOf(a.getBond(j));

                        if (bondMapping[bi] != -1 && bondComp[bi] == -1) {
                            bondComp[bi] = componentCount;
                            queue[qback++] = a.getLigand(j);
                        }
                    }
                }
                componentCount++;
            }
        }

        // main component has the most bonds
        int[] compSize = new int[componentCount];
        Arrays.fill(compSize, 0);
        for (int i = 0; i < bondComp.length; i++) {
            if (bondComp[i] > -1) {
                compSize[bondComp[i]]++;
            }
        }

        // Ties keep the lowest component index, i.e. the component holding the lowest mapped query
        // bond. When nothing is mapped, compSize is empty and max stays 0 without being read.
        int max = 0;
        for (int i = 1; i < compSize.length; i++) {
            if (compSize[i] > compSize[max]) {
                max = i;
            }
        }

        if (searchOpts.isConnectedMode() && componentCount > 1) {
            // * Multiple component result with CONNECTED option ->
            // * The non-main components have to be removed.
            for (int j = 0; j < bondMapping.length; j++) {
                if (bondMapping[j] > -1 && bondComp[j] != max) {
                    bondMapping[j] = -1; // mark unmapped
                }
            }
            componentCount = 1; // main component left
        } else {
            // * Multiple component result with DISCONNECTED option possible ->
            // * Non-main components smaller than minimum size have to be removed.

            // remove small components
            for (int c = 0; c < compSize.length; c++) {
                // The main component is always kept, even below the minimum size. Only the count
                // changes here; the bonds are unmapped in the next loop.
                if (compSize[c] < searchOpts.getMinFragmentSize() && c != max) {
                    componentCount--;
                }
            }

            for (int j = 0; j < bondMapping.length; j++) {
                if (bondMapping[j] > -1 && bondComp[j] != max && compSize[bondComp[j]] < searchOpts.getMinFragmentSize()) {
                    bondMapping[j] = -1; // mark unmapped
                }
            }
        }

        // Compute the atom mapping.
        // Note that swapping is possible if two atoms are bonded to the same neighbor atoms.

        int[] atomMapping = new int[queryMol.getAtomCount()];
        Arrays.fill(atomMapping, -1);

        // Swaps atoms if the atom is mapped to 2 target atom at the same time
        // Holds which atom can currently be swapped with which atom.
        // (Cycles of length > 2 are impossible)
        int[] canBeSwappedWith = new int[atomMapping.length];
        Arrays.fill(canBeSwappedWith, -1);

        // Atom pairs are derived from the mapped bonds in query bond order. When both orientations
        // of a bond match atom-wise, its two query atoms are recorded as swappable. A later bond
        // that needs the other orientation then swaps them instead of being dropped.
        for (int i = 0; i < bondMapping.length; i++) {
            if (bondMapping[i] != -1) {
                int a1 = queryMol.indexOf(queryMol.getBond(i).getAtom1());
                int a2 = queryMol.indexOf(queryMol.getBond(i).getAtom2());
                int ta1 = targetMol.indexOf(targetMol.getBond(bondMapping[i]).getAtom1());
                int ta2 = targetMol.indexOf(targetMol.getBond(bondMapping[i]).getAtom2());

                if (atomMapping[a1] != -1) { // a1 has been mapped...
                    if (atomMapping[a1] == ta1 || atomMapping[a1] == ta2) {
                        // a1 has been mapped correctly
                    } else if (canBeSwappedWith[a1] == -1) {
                        // a1 is mapped to an atom outside the target bond and cannot be swapped,
                        // so this bond pair is dropped from the mapping.
                        int comp = bondComp[i];
                        compSize[comp]--;
                        bondMapping[i] = -1; // going to remove this faulty mapped bond
                        // Because of componentCount > 1, the last remaining fragment is never
                        // removed this way. A removed fragment also loses the atom mappings of all
                        // its mapped bonds.
                        if (compSize[comp] < searchOpts.getMinFragmentSize() && componentCount > 1) {
                            // Following the removal of the last edge of an invalid-sized fragment, the fragment has to be removed from the mapping.
                            // r.e.: invalid-sized: when the fragment is smaller than minimal accepted fragment size (specified in the search options)
                            componentCount--;
                            // Remove all bonds mapped to a fragment from the mapping.

                            for (int j = 0; j < bondMapping.length; j++) {
                                if (bondMapping[j] != -1 && bondComp[j] == comp) {
                                    bondMapping[j] = -1;

                                    MolBond jb = queryMol.getBond(j);
                                    atomMapping[queryMol.indexOf(jb.getAtom1())] = -1;
                                    atomMapping[queryMol.indexOf(jb.getAtom2())] = -1;
                                }
                            }
                        }
                        continue; // next mapped bondpair
                    } else {
                        // In this case canBeSwappedWith[a1] = x, meaning that a1 is mapped in the wrong way, but swapping a1 with x solves it.
                        int tmp = atomMapping[a1]; // Perform the swap of 2 mapped atoms.
                        atomMapping[a1] = atomMapping[canBeSwappedWith[a1]];
                        atomMapping[canBeSwappedWith[a1]] = tmp;
                    }
                    // This is reached also when a1 already lay on this bond. Its orientation is
                    // now fixed either way, so the swap pairing is dissolved for both atoms.
                    if (canBeSwappedWith[a1] != -1) {
                        canBeSwappedWith[canBeSwappedWith[a1]] = -1; // Clear the swap pairing
                        canBeSwappedWith[a1] = -1; // Clear the swap pairing
                    }
                }
                if (atomMapping[a2] != -1) { // a2 has been mapped...
                    if (atomMapping[a2] == ta1 || atomMapping[a2] == ta2) {
                        // a2 has been mapped correctly
                    } else if (canBeSwappedWith[a2] == -1) {
                        // a2 is mapped to an atom outside the target bond and cannot be swapped,
                        // so this bond pair is dropped from the mapping.
                        int comp = bondComp[i];
                        compSize[comp]--;
                        bondMapping[i] = -1; // going to remove this faulty mapped bond
                        if (compSize[comp] < searchOpts.getMinFragmentSize() && componentCount > 1) {
                            // Following the removal of the last edge of an invalid-sized fragment, the fragment has to be removed from the mapping.
                            // r.e.: invalid-sized: when the fragment is smaller than minimal accepted fragment size (specified in the search options)
                            componentCount--;
                            // Remove all bonds mapped to a fragment from the mapping.

                            for (int j = 0; j < bondMapping.length; j++) {
                                if (bondMapping[j] != -1 && bondComp[j] == comp) {
                                    bondMapping[j] = -1;

                                    MolBond jb = queryMol.getBond(j);
                                    atomMapping[queryMol.indexOf(jb.getAtom1())] = -1;
                                    atomMapping[queryMol.indexOf(jb.getAtom2())] = -1;
                                }
                            }
                        }
                        continue; // next mapped bondpair
                    } else {
                        // In this case canBeSwappedWith[a2] = x, meaning that a2 is mapped in the wrong way, but swapping a2 with x solves it.
                        int tmp = atomMapping[a2]; // Perform the swap of 2 mapped atoms.
                        atomMapping[a2] = atomMapping[canBeSwappedWith[a2]];
                        atomMapping[canBeSwappedWith[a2]] = tmp;
                    }
                    // As for a1, the pairing is dissolved whether a2 was already correct or has
                    // just been swapped.
                    if (canBeSwappedWith[a2] != -1) {
                        canBeSwappedWith[canBeSwappedWith[a2]] = -1; // Clear the swap pairing
                        canBeSwappedWith[a2] = -1; // Clear the swap pairing
                    }
                }

                // Map the atoms of the bond.
                if (atomMapping[a1] == -1 && atomMapping[a2] == -1) { // none are mapped
                    // decide if an atom swapping is possible.
                    boolean straightMatch = matcher.match(queryMol.getAtom(a1), targetMol.getAtom(ta1)) && matcher.match(queryMol.getAtom(a2), targetMol.getAtom(ta2));
                    boolean flippedMatch = matcher.match(queryMol.getAtom(a1), targetMol.getAtom(ta2)) && matcher.match(queryMol.getAtom(a2), targetMol.getAtom(ta1));

                    // The straight orientation is preferred. Only when both orientations match is
                    // the pair marked swappable, since a later bond may require the flipped one.
                    if (straightMatch) {
                        // Atom1 (a1) is matched to target atom1 (ta1)
                        atomMapping[a1] = ta1;
                        atomMapping[a2] = ta2;

                        if (flippedMatch) {
                            canBeSwappedWith[a1] = a2;
                            canBeSwappedWith[a2] = a1;
                        }
                    } else {
                        // Atom1 (a1) is matched to target atom2 (ta2)
                        atomMapping[a1] = ta2;
                        atomMapping[a2] = ta1;
                    }
                } else if (atomMapping[a1] == ta1 || atomMapping[a2] == ta2) { // Atom1 and Atom2 keep the straight mapping
                    // One endpoint already fixed in the straight direction decides the orientation
                    // of the whole bond; otherwise the mapped endpoint sits on the opposite target
                    // atom and the bond is mapped reversed.
                    atomMapping[a1] = ta1;
                    atomMapping[a2] = ta2;
                } else { // Mapping is reversed...
                    atomMapping[a1] = ta2;
                    atomMapping[a2] = ta1;
                }
            }
        }

        // componentCount has been reduced for every removed fragment, so it is reported as the
        // fragment count of the result.
        return new McsSearchResult(targetMol, atomMapping, bondMapping, componentCount);
    }

    /**
     * Returns the termination cause of the search.
     *
     * @return the termination cause of the search
     */
    @Override
    public TerminationCause getTerminationCause() {
        return terminationCause;
    }

    /**
     * Returns the hash code of the atom as computed by the superclass.
     *
     * @param atom an atom
     * @return the hash code of the atom
     */
    @Override
    protected int getHashCode(MolAtom atom) {
        return super.getHashCode(atom);
    }

    /**
     * Returns the hash code of the bond as computed by the superclass.
     *
     * @param bond a bond
     * @return the hash code of the bond
     */
    @Override
    protected int getHashCode(MolBond bond) {
        return super.getHashCode(bond);
    }

}
