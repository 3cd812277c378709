package com.beldetia.search.mcs;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Result of MCS search provides:
 * <ul>
 * <li> target atom/bond mappings for query atoms/bonds contained by the match,</li>
 * <li> mapping from the target atoms/bonds to the query atom/bond indices,</li>
 * <li> lists of mapped query/target atoms/bonds,</li>
 * <li> atom/bond count and fragment count of the mapping,</li>
 * <li> a stand-alone hit molecule.</li>
 * </ul>
 */
public final class McsSearchResult {
    /**
     * This is the molecule given to the constructor. getAsMolecule and getSimilarity read its
     * atoms and bonds.
     */
    private final Molecule targetMol;
    private final int aCount;
    private final int bCount;
    private final int fCount;
    private final int[] aMap;
    private final int[] bMap;
    private final int[] aRevMap;
    private final int[] bRevMap;


    /**
     * atomMap and bondMap are indexed by query atom and bond, holding a target index or -1. They
     * are cloned, so later changes by the caller do not affect this result. Reverse maps are sized
     * by the target's counts.
     */
    public McsSearchResult(Molecule target, int[] atomMap, int[] bondMap, int fragmentCount) {
        this.targetMol = target;
        this.aMap = atomMap.clone();
        this.bMap = bondMap.clone();
        this.aRevMap = computeReverseMapping(this.aMap, target.getAtomCount());
        this.bRevMap = computeReverseMapping(this.bMap, target.getBondCount());

        aCount = countNonNegativeValues(this.aMap);
        bCount = countNonNegativeValues(this.bMap);
        fCount = fragmentCount;
    }

    private static int[] computeReverseMapping(int[] map, int revMapSize) {
        int[] revMap = new int[revMapSize];
        Arrays.fill(revMap, -1);
        for (int i = 0; i < map.length; i++) {
            // For example, map [3,-1,0] with 4 target atoms gives [2,-1,-1,0]. If two entries
            // share a target index, the higher query index wins.
            if (map[i] > -1) {
                revMap[map[i]] = i;
            }
        }
        return revMap;
    }

    private static int countNonNegativeValues(int[] array) {
        int count = 0;
        for (int value : array) {
            // Any negative value counts as unmapped, matching the -1 convention of the maps.
            if (value >= 0) count++;
        }

        return count;
    }

    /**
     * True if the maximum common substructure has no bonds.
     *
     * @return true if no substructure is found.
     */
    public boolean isEmpty() {
        return bCount == 0;
    }

    /**
     * Atom count of the MCS.
     *
     * @return atom count of the MCS.
     */
    public int getAtomCount() {
        return aCount;
    }

    /**
     * Bond count of the MCS.
     *
     * @return bond count of the MCS.
     */
    public int getBondCount() {
        return bCount;
    }

    /**
     * @return number of fragments by the MCS search.
     */
    public int getFragmentCount() {
        return fCount;
    }

    /**
     * Returns with the clone of atom mapping from query index to target index.
     * For unmapped query atoms -1 is set on the returned map.
     *
     * @return clone of atom mapping, query index to target index.
     */
    public int[] getAtomMapping() {
        return aMap.clone();
    }

    /**
     * Returns with the clone of atom mapping from target index to query index.
     * For unmapped target atoms -1 is set on the returned map.
     *
     * @return clone of atom mapping, target index to query index.
     */
    public int[] getAtomReverseMapping() {
        return aRevMap.clone();
    }

    /**
     * Returns with the clone of bond mapping from query index to target index.
     * For unmapped query bonds -1 is set on the returned map.
     *
     * @return clone of bond mapping, query index to target index.
     */
    public int[] getBondMapping() {
        return bMap.clone();
    }

    /**
     * Returns with the clone of bond mapping from target index to query index.
     * For unmapped target bonds -1 is set on the returned map.
     *
     * @return clone of bond mapping, target index to query index.
     */
    public int[] getBondReverseMapping() {
        return bRevMap.clone();
    }

    /**
     * Returns the query atom indices which are mapped in this MCS.
     *
     * @return subset of query atom mapped in this MCS.
     */
    public List<Integer> getMatchedQueryAtoms() {
        List<Integer> res = new ArrayList<>();
        // Query indices come out ordered by their target index, not in ascending query order.
        for (int i = 0; i < aRevMap.length; i++) {
            if (aRevMap[i] > -1) res.add(aRevMap[i]);
        }

        return res;
    }

    /**
     * Bonds of the query in the MCS.
     *
     * @return list of matched query bond indices.
     */
    public List<Integer> getMatchedQueryBonds() {
        List<Integer> res = new ArrayList<>();
        for (int j = 0; j < bRevMap.length; j++) {
            if (bRevMap[j] > -1) res.add(bRevMap[j]);
        }

        return res;
    }

    /**
     * A subset of target atom indices which are mapped in the MCS.
     *
     * @return atom indices in target contained by the MCS.
     */
    public List<Integer> getMatchedTargetAtoms() {
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < aRevMap.length; i++) {
            if (aRevMap[i] > -1) res.add(i);
        }

        return res;
    }

    /**
     * Bonds of the target in the MCS.
     *
     * @return list of matched target bond indices.
     */
    public List<Integer> getMatchedTargetBonds() {
        List<Integer> res = new ArrayList<>();
        for (int j = 0; j < bRevMap.length; j++) {
            if (bRevMap[j] > -1) res.add(j);
        }

        return res;
    }

    /**
     * Creates a result molecule by removing unmatched bonds and atoms from a
     * clone of the target. Name, comment and properties are cleared.
     *
     * @return the MCS as a molecule.
     */
    public Molecule getAsMolecule() {
        Molecule mol = targetMol.clone();
        int[] atomMap = getAtomReverseMapping();
        int[] bondMap = getBondReverseMapping();

        // Removal runs from the highest index down, so a removal never shifts an index still to be
        // visited. Bonds go before atoms.
        for (int j = bondMap.length - 1; j >= 0; j--) {
            if (bondMap[j] == -1) mol.removeBond(j);
        }
        for (int i = atomMap.length - 1; i >= 0; i--) {
            if (atomMap[i] == -1) mol.removeAtom(i);
        }

        mol.setName("");
        mol.setComment("");
        mol.properties().clear();
        return mol;
    }

    /**
     * Computes a standard MCS similarity value between the query and the target molecules.
     * <p>Similarity is defined as {@code MCS bond count / (query bond count + target bond count - MCS bond count)},
     * or 0 if the denominator is 0.</p>
     *
     * @return the standard similarity coefficient between the query and the target molecules.
     */
    public float getSimilarity() {
        // bMap.length is the query bond count when the map covers every query bond, as combine
        // builds it. For example, 10 query bonds, 12 target bonds and 8 matched give 8/14, about
        // 0.571.
        int union = bMap.length + targetMol.getBondCount() - this.bCount;
        if (union == 0) return 0f;
        return (float) this.bCount / union;
    }

    /**
     * Computes a standard MCS dissimilarity value between the query and the target molecules.
     * <p>Dissimilarity is defined as {@code 1 - getSimilarity()}, so it's a value in [0, 1].
     *
     * @return the standard dissimilarity coefficient between the query and the target molecules.
     */
    public float getDissimilarity() {
        // When the union is 0, similarity is 0, so this returns 1.
        return 1 - getSimilarity();
    }

}
