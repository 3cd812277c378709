/*
 * Rejects full substructure hits on an expanded Markush target when the query's substitution-count
 * property would only be met implicitly. setTarget must run before refine, because refine reads
 * the Supergraph cast there. Only refine does work. On a complete hit it groups the hit target
 * atoms by multicenter S-group together with the supergraph parent and group ids, and keeps only
 * the groups whose atoms are all hit. It clears the last search-map entry when every mapped query
 * atom in such a group is as-drawn but the group's fixed side is neither free to be H nor bonded
 * in the query.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines MoleculeMatcher to filter out matches with expanded Markushes where the S-st
 * property does not match with the query S-prop. A reject order is given if the substitution count S-prop
 * is satisfied in an implicit way.
 */
public class PositionVariationSPropMatcher implements MoleculeMatcher {
    /**
     * Both search data objects are held only so that refine and its helpers can read them.
     * querySearchData is indexed by query atom and targetSearchData by internal target atom.
     */
    private ReadOnlySearchData querySearchData;
    private ReadOnlySearchData targetSearchData;
    private Supergraph supergraph;

    /**
     * Key for grouping hit atoms. The same multicenter S-group counts as a separate group for each
     * distinct parent id and group id pair of the supergraph.
     */
    private class MulticenterWithIds {
        final MulticenterSgroup sgroup;
        final int parentId;
        final int groupId;

        public MulticenterWithIds(final MulticenterSgroup sgroup, final int parentId, final int groupId) {
            this.sgroup = sgroup;
            this.parentId = parentId;
            this.groupId = groupId;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MulticenterWithIds) {
                final MulticenterWithIds other = (MulticenterWithIds) obj;

                // The S-group is compared by identity, so only the same object from the converted
                // Markush matches.
                return (other.sgroup == sgroup) && (other.parentId == parentId) && (other.groupId == groupId);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return sgroup.hashCode() + parentId + groupId;
        }
    }
    
    
    @Override
    public void setTarget(final ReadOnlySearchData targetSearchData, final MolStack targetMolStack) {
        // The target molecule must be a Supergraph, or this cast throws ClassCastException.
        supergraph = ((Supergraph) targetSearchData.getMolecule());
        this.targetSearchData = targetSearchData;
    }

    @Override
    public void setQuery(final ReadOnlySearchData querySearchData, final MolStack queryMolStack) {
        this.querySearchData = querySearchData;
    }

    @Override
    public void setSearchOptions(final MolSearchOptions searchOptions) {
    }

    @Override
    public void compareAllAtoms(final SearchMap map) {
    }

    @Override
    public boolean isSpecialQueryH(final int atomInd, final MolStack molStack) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(final int atomInd, final MolStack molStack) {
        return false;
    }

    @Override
    public void refine(final int depth, final SearchMap map, final int[] idxAlgOnly) {
        if (supergraph.hasExpandedMarkushFeature(true) && querySearchData.hasSubstitutionCountProperty()) {
            // depth equals the query atom count only when every query atom has a target. Partial
            // mappings are left alone.
            if (depth == querySearchData.getAtomCount()) {
                // full hit found
                final int[] hit = idxAlgOnly.clone();
                final Map<MulticenterWithIds, List<Integer>> multicenter2TargetMAtom = getMulticenterTargetMatomMap(supergraph, hit);

                for (final MulticenterWithIds groupWithIds : multicenter2TargetMAtom.keySet()) {
                    final List<Integer> tMatomList = multicenter2TargetMAtom.get(groupWithIds);
                    
                    if (hasSpropAsDrawnOnAll(groupWithIds, tMatomList, hit)
                     && !isSpropSatisfied(supergraph, groupWithIds, tMatomList, hit)) {
                        // Clearing the entry at the last depth drops this complete mapping. The
                        // search then continues with other candidates. One failing group is
                        // enough, so the loop stops here.
                        map.clearMap(depth - 1, hit[depth - 1]);
                        return;
                    }

                }
            }
        }
    }

    /**
     * The fixed side is the Markush atom found as ligand 0 of the multicenter's central atom. The
     * S-prop counts as satisfied if bit 0 of getCanBeHNonH is set for that atom. Otherwise it
     * counts as satisfied if some hit neighbour of a group atom lies on a graph-union walk that
     * passes through the fixed side, and the query has a bond between the two matching query
     * atoms.
     */
    private boolean isSpropSatisfied(final Supergraph supergraph, final MulticenterWithIds groupWithIds, final List<Integer> tMatomList, final int[] hit) {
        final Molecule markush = supergraph.getConvertedMarkush();
        final int fixSideIndex = markush.indexOf(groupWithIds.sgroup.getCentralAtom().getLigand(0));

        if ((MarkushSGSearchUtil.getCanBeHNonH(markush, markush.getAtom(fixSideIndex)) & 1) == 1) {
            return true;
        }
        for (int matom : tMatomList) {
            for (final int neigh : targetSearchData.getNeighbors(matom)) {
                if (ArrayTools.contains(hit, neigh)) {
                    final int neighSgindex = targetSearchData.getInnerToRearrangedMap(neigh);
                    // Only neighbours with a non-negative rearranged index are looked up in the
                    // supergraph.
                    if (neighSgindex >= 0) {
                        final int[] graphUnionWalk = supergraph.getGraphUnionWalk(neighSgindex);

                        if (ArrayTools.contains(graphUnionWalk, fixSideIndex)) {
                            final int qAtom = ArrayTools.indexOf(hit, matom);
                            final int qAtomNeighbour = ArrayTools.indexOf(hit, neigh);

                            if (querySearchData.getEdgeTo(qAtom, qAtomNeighbour) != null) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false as soon as one group atom's query counterpart is neither explicitly as-drawn
     * nor effectively as-drawn. If it returns false, refine keeps the hit.
     */
    private boolean hasSpropAsDrawnOnAll(final MulticenterWithIds groupWithIds, final List<Integer> tMatomList,
                                         final int[] hit) {

        for (int matom : tMatomList) {
            final int qMatom = ArrayTools.indexOf(hit, matom);

            assert qMatom >= 0;

            if (!querySearchData.hasAsDrawnProperty(qMatom)
                    && !isEffectivelySAsDrawn(qMatom, querySearchData.getCanBeHCount(qMatom), querySearchData.getSubstitutionCount(qMatom))) {
                return false;
            }
        }

        return true;
    }

    /**
     * An atom counts as effectively as-drawn when it can carry no implicit H and its substitution
     * count equals its drawn neighbour count. For example, with 2 neighbours and canBeH 0, a count
     * of 2 gives true and a count of 3 gives false.
     */
    boolean isEffectivelySAsDrawn(final int qMatom, final int canBeHCount, final int subsCount) {
        return (canBeHCount == 0) && (subsCount == querySearchData.getNeighbors(qMatom).length);
    }

    private Map<MulticenterWithIds, List<Integer>> getMulticenterTargetMatomMap(final Supergraph supergraph, final int[] hit) {
        final Map<MulticenterWithIds, List<Integer>> multicenter2TargetMatom = new HashMap<MulticenterWithIds, List<Integer>>();

        for (int matom : hit) {
            final int supergraphIndex = targetSearchData.getInnerToRearrangedMap(matom);

            if (supergraphIndex >= 0) {
                final int markushIndex = supergraph.getConvertedAtomIndex(supergraphIndex);

                // Only atoms whose Markush counterpart has a positive position-variation number
                // are grouped.
                if (targetSearchData.getPosVarNum(markushIndex) > 0) {
                    final int parentId = supergraph.getParentID(supergraphIndex);
                    final int groupId = supergraph.getGroup(supergraphIndex);
                    final Molecule markush = supergraph.getConvertedMarkush();

                    // An atom inside several multicenter S-groups is added to the list of each of
                    // them.
                    for (Sgroup sgroup : markush.findAllSgroupContaining(markush.getAtom(markushIndex))) {
                        if (sgroup instanceof MulticenterSgroup) {
                            final MulticenterSgroup msgroup = (MulticenterSgroup) sgroup;
                            final MulticenterWithIds multicenterWithIds = new MulticenterWithIds(msgroup, parentId, groupId);

                            if (!multicenter2TargetMatom.containsKey(multicenterWithIds)) {
                                multicenter2TargetMatom.put(multicenterWithIds, new ArrayList<Integer>());
                            }

                            multicenter2TargetMatom.get(multicenterWithIds).add(matom);
                        }
                    }
                }
            }
        }

        // Iterating over a copy of the keys lets entries be removed from the map without a
        // ConcurrentModificationException.
        final Set<MulticenterWithIds> keySet = new HashSet<MulticenterWithIds>(multicenter2TargetMatom.keySet());

        for (MulticenterWithIds groupWithIds : keySet) {
            // Groups that are only partly covered are dropped. For example, an S-group of 3 atoms
            // with only 2 of them hit is removed.
            if (groupWithIds.sgroup.getAtomCount() > multicenter2TargetMatom.get(groupWithIds).size()) {
                multicenter2TargetMatom.remove(groupWithIds);

            }
        }

        return multicenter2TargetMatom;
    }

}
