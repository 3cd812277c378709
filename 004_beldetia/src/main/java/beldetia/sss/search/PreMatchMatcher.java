/*
 * Pins chosen query atoms to chosen target atoms, stored as pairs in searcher-input numbering.
 * compareAllAtoms maps each pair into search-internal numbering through the mol stacks set by
 * setQuery and setTarget. It then clears the search map's row and column for the pair, so those
 * atoms can only match each other. The isSpecial*H checks map an atom from the rearranged layer
 * back to input numbering and report whether it takes part in a pair.
 */
package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.searchmap.SearchMap;

import java.util.HashMap;
import java.util.Map;

public class PreMatchMatcher implements MoleculeMatcher {

    /**
     * Keys are query atoms and values are target atoms. A query atom can have only one partner.
     */
    private Map<Integer, Integer> preMatchMapping = new HashMap<>(); //matching atoms with external numbering

    private MolStack queryMolStack;
    private MolStack targetMolStack;

    @Override
    public void setTarget(final ReadOnlySearchData targetSearchData, final MolStack targetMolStack) {
        this.targetMolStack = targetMolStack;
    }

    @Override
    public void setQuery(final ReadOnlySearchData querySearchData, final MolStack queryMolStack) {
        this.queryMolStack = queryMolStack;
    }

    @Override
    public void setSearchOptions(final MolSearchOptions searchOptions) {
    }

    @Override
    public void compareAllAtoms(final SearchMap map) {
        // With no pairs, the method returns before the mol stacks are touched, so they need not be
        // set.
        if (preMatchMapping.keySet().isEmpty()) {
            return;
        }
        final MolStackMapper qMapper = queryMolStack.getMapper(MolStack.LayerName.SEARCHER_INPUT, MolStack.LayerName.SEARCH_INTERNAL);
        final MolStackMapper tMapper = targetMolStack.getMapper(MolStack.LayerName.SEARCHER_INPUT, MolStack.LayerName.SEARCH_INTERNAL);

        for (Integer qExtIdx : preMatchMapping.keySet()) {
            final Integer tExtIdx = preMatchMapping.get(qExtIdx);

            //mapping with internal numbering
            final int qIdx = qMapper.getIndex(qExtIdx);
            final int tIdx = tMapper.getIndex(tExtIdx);

            if (qIdx == -1 || tIdx == -1) { //mapped atom was removed from query or target
                continue;
            }

            // Together these two calls leave the pair (qIdx, tIdx) as the only allowed match for
            // both atoms.
            map.clearRowExcept(qIdx, tIdx);
            map.clearColumnExcept(qIdx, tIdx);
        }
    }

    @Override
    public boolean isSpecialQueryH(final int atomInd, final MolStack molStack) {
        final int mappedInd = molStack.getMapper(MolStack.LayerName.ATOM_REARRANGED, MolStack.LayerName.SEARCHER_INPUT).getIndex(atomInd);
        // The stack passed in is used here, not the stored one, so query and target can be checked
        // with their own stacks.
        return preMatchMapping.keySet().contains(mappedInd);
    }

    @Override
    public boolean isSpecialTargetH(final int atomInd, final MolStack molStack) {
        final int mappedInd = molStack.getMapper(MolStack.LayerName.ATOM_REARRANGED, MolStack.LayerName.SEARCHER_INPUT).getIndex(atomInd);
        // A linear scan over the mapped target atoms.
        return preMatchMapping.values().contains(mappedInd);
    }

    @Override
    public void refine(final int depth, final SearchMap map, final int[] idxAlgOnly) {
    }

    public void addMatch(final int queryAtom, final int targetAtom) {
        // Adding a query atom again replaces its earlier target.
        preMatchMapping.put(queryAtom, targetAtom);
    }

    /**
     * Only the first length entries of each array are read. Each array must hold at least that
     * many.
     */
    public void addMatch(final int[] queryAtoms, final int[] targetAtoms, final int length) {
        for (int i = 0; i < length; i++) {
            addMatch(queryAtoms[i], targetAtoms[i]);
        }
    }

    public void clearMatch() {
        preMatchMapping.clear();
    }

    public int[] getQueryAtoms() {
        // keySet and values of the same HashMap iterate in the same order, so this array lines up
        // by position with getTargetAtoms.
        return toPrimitive(preMatchMapping.keySet().toArray(new Integer[]{}));
    }

    public int[] getTargetAtoms() {
        return toPrimitive(preMatchMapping.values().toArray(new Integer[]{}));
    }

    public int getMatchLength() {
        return preMatchMapping.size();
    }

    private static int[] toPrimitive(final Integer[] array) {
        final int[] result = new int[array.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = array[i];
        }

        return result;
    }

    public boolean empty() {
        return preMatchMapping.size() == 0;
    }
}
