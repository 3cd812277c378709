/*
 * Builds the list of bonds that one query atom shares with its lower-indexed query neighbours,
 * each paired with the target bond between the target atoms assigned to those ends by idxAlgOnly.
 * Inner indexes on both sides are turned into molecule indexes through getInnerToRearrangedMap,
 * and atoms giving -1 are left out.
 */
package beldetia.sss.search;

import beldetia.sss.search.matcher.BondPair;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStackMapper;

import com.google.common.collect.Lists;

import java.util.List;

class AddedBondPairsCollector {
    private final MolStackMapper queryRearrangeBackMapper;
    private final ReadOnlySearchData querySearchData;
    private final int queryAtomIndex;
    private final ReadOnlySearchData targetSearchData;
    /**
     * Maps a query inner atom index to its assigned target inner index; entries for queryAtomIndex
     * and each lower neighbour are read.
     */
    private final int[] idxAlgOnly;


    public AddedBondPairsCollector(MolStackMapper queryRearrangeBackMapper, ReadOnlySearchData querySearchData,
            int queryAtomIndex, ReadOnlySearchData targetSearchData, int[] idxAlgOnly) {
        this.queryRearrangeBackMapper = queryRearrangeBackMapper;
        this.querySearchData = querySearchData;
        this.queryAtomIndex = queryAtomIndex;
        this.targetSearchData = targetSearchData;
        this.idxAlgOnly = idxAlgOnly;
    }

    /**
     * Collects the bond pairs between the query atom and its lower indexed neighbors, where both ends
     * of the bond are mapped in the query and in the target molecule.
     *
     * @return list of bond pairs
     */
    public List<BondPair> collect() {
        List<BondPair> bondPairs = Lists.newArrayList();

        int qAtomMolIdx = querySearchData.getInnerToRearrangedMap(queryAtomIndex);
        int tAtomMolIdx = targetSearchData.getInnerToRearrangedMap(idxAlgOnly[queryAtomIndex]);
        // Without a molecule index for the atom on either side no bond can be looked up, so the
        // list returns empty.
        if (qAtomMolIdx == -1 || tAtomMolIdx == -1)
            return bondPairs;

        int[] qNeighbors = querySearchData.getNeighbors(queryAtomIndex);
        for (int qNeighbor : qNeighbors) {
            // Each bond is reported once, when its higher-indexed end is processed; with atoms 2
            // and 5 bonded, collecting for 5 adds it and for 2 skips it.
            if (qNeighbor >= queryAtomIndex) continue;
            int qNeighborMolIdx = querySearchData.getInnerToRearrangedMap(qNeighbor);
            int tNeighborMolIdx = targetSearchData.getInnerToRearrangedMap(idxAlgOnly[qNeighbor]);
            if (qNeighborMolIdx == -1 || tNeighborMolIdx == -1)
                continue;

            int qBondIndex = querySearchData.getMolecule().getBondTable().getBondIndex(qAtomMolIdx, qNeighborMolIdx);
            int tBondIndex = targetSearchData.getMolecule().getBondTable().getBondIndex(tAtomMolIdx, tNeighborMolIdx);
            // A query bond whose mapped target atoms are not bonded gives -1 and is skipped.
            if (qBondIndex == -1 || tBondIndex == -1)
                continue;

            // Query atom indexes are mapped back through queryRearrangeBackMapper, while target
            // atom indexes stay as rearranged molecule indexes.
            bondPairs.add(new BondPair(qBondIndex, tBondIndex,
                    queryRearrangeBackMapper.getIndex(qAtomMolIdx), tAtomMolIdx,
                    queryRearrangeBackMapper.getIndex(qNeighborMolIdx), tNeighborMolIdx));
        }

        return bondPairs;
    }
}
