package com.beldetia.search.mcs;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represent the results of an MCS search.
 * <p>
 * Contains a mapping of atoms and bonds between a query and target structure.
 * Contains multiple ways to access the result, e.g. standard Java
 * {@link List}s of mapped atom/bond indexes and the common substructure as a
 * {@link beldetia.struc.Molecule}.
 */
public final class McsSearchResult {

    private final Molecule targetMol;

    private final int aCount;

    private final int bCount;

    private final int fCount;

    private final int[] aMap;

    private final int[] bMap;

    private final int[] aRevMap;

    private final int[] bRevMap;

    /**
     * Constructor to be used by {@link MaxCommonSubstructure} subclasses.
     *
     * @param target the target structure of the search. By convention,
     *               it is the "second" structure
     * @param atomMap the atom mapping vector
     * @param bondMap the bond mapping vector
     * @param fragmentCount the number of fragments found
     */
    public McsSearchResult(Molecule target, int[] atomMap, int[] bondMap, int fragmentCount) {
        this.targetMol = target;
        // The arrays are cloned so that later changes by the caller cannot alter this result;
        // every getter clones again for the same reason.
        this.aMap = atomMap.clone();
        this.bMap = bondMap.clone();
        // The reverse maps are sized by the target counts, so a forward entry at or above the
        // target atom or bond count throws ArrayIndexOutOfBoundsException here. If two query items
        // name the same target item, the higher query index wins.
        this.aRevMap = computeReverseMapping(this.aMap, target.getAtomCount());
        this.bRevMap = computeReverseMapping(this.bMap, target.getBondCount());
        // The counts come from the forward maps. Any negative entry, not only -1, counts as
        // unmapped here and in the reverse mapping.
        this.aCount = countNonNegativeValues(this.aMap);
        this.bCount = countNonNegativeValues(this.bMap);
        this.fCount = fragmentCount;
    }

    private static int[] computeReverseMapping(int[] map, int revMapSize) {
        // compute reverse mapping
        int[] revMap = new int[revMapSize];
        Arrays.fill(revMap, -1);
        for (int i = 0; i < map.length; i++) {
            if (map[i] > -1) {
                revMap[map[i]] = i;
            }
        }
        return revMap;
    }

    private static int countNonNegativeValues(int[] array) {
        int count = 0;
        for (int a : array) {
            if (a >= 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns whether there is an actual result.
     *
     * @return true iff the search result is empty, i.e. no bonds were mapped
     */
    public boolean isEmpty() {
        // return true iff no bonds mapped
        return 0 == this.bCount;
    }

    /**
     * Returns the number of mapped atoms.
     *
     * @return the number of mapped atoms
     */
    public int getAtomCount() {
        return this.aCount;
    }

    /**
     * Returns the number of mapped bonds.
     *
     * @return the number of mapped bonds
     */
    public int getBondCount() {
        return this.bCount;
    }

    /**
     * Returns the number of disconnected fragments.
     *
     * @return the number of disconnected fragments
     */
    public int getFragmentCount() {
        return this.fCount;
    }

    /**
     * Returns the atom mapping vector between the two molecules.
     * <p>
     * The result map contains target atom indexes at random access query atom
     * indexes, and -1 for unmapped query atoms.
     *
     * @return the atom mapping vector
     */
    public int[] getAtomMapping() {
        return this.aMap.clone();
    }

    /**
     * Returns the atom mapping vector from target to query.
     * <p>
     * The result map contains query atom indexes at random access target atom
     * indexes, and -1 for unmapped target atoms.
     *
     * @return the atom reverse mapping vector
     */
    public int[] getAtomReverseMapping() {
        return this.aRevMap.clone();
    }

    /**
     * Returns the bond mapping vector between the two molecules.
     * <p>
     * The result map contains target bond indexes at random access query bond
     * indexes, and -1 for unmapped query bonds.
     *
     * @return the bond mapping vector
     */
    public int[] getBondMapping() {
        return this.bMap.clone();
    }

    /**
     * Returns the bond mapping vector from target to query.
     * <p>
     * The result map contains query bond indexes at random access target bond
     * indexes, and -1 for unmapped target bonds.
     *
     * @return the bond reverse mapping vector
     */
    public int[] getBondReverseMapping() {
        return this.bRevMap.clone();
    }

    /**
     * Returns the mapped query component.
     * <p>
     * By convention, the query is the "first" structure.
     * <p>
     * This method returns the query atom indexes matched to the target atoms
     * returned by {@link #getMatchedTargetAtoms()}.
     *
     * @return a list of mapped query atom indexes
     * @see #getMatchedQueryBonds()
     * @see #getMatchedTargetAtoms()
     * @see #getMatchedTargetBonds()
     */
    public List<Integer> getMatchedQueryAtoms() {
        // Walking the reverse map in target index order keeps this list aligned, element by
        // element, with getMatchedTargetAtoms(). It is therefore not sorted by query index.
        // Example: the forward map {2, -1, 0} gives the query list [2, 0] and the target list [0,
        // 2].
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < this.aRevMap.length; ++i) {
            if (this.aRevMap[i] > -1) {
                res.add(this.aRevMap[i]);
            }
        }
        return res;
    }

    /**
     * Returns the mapped query component.
     * <p>
     * By convention, the query is the "first" structure.
     * <p>
     * This method returns the query bond indexes matched to the target bonds
     * returned by {@link #getMatchedTargetBonds()}.
     *
     * @return a list of mapped query bond indexes
     * @see #getMatchedQueryAtoms()
     * @see #getMatchedTargetAtoms()
     * @see #getMatchedTargetBonds()
     */
    public List<Integer> getMatchedQueryBonds() {
        // The same ordering rule applies as for atoms: entries follow the target bond index and
        // pair with getMatchedTargetBonds().
        List<Integer> res = new ArrayList<>();
        for (int j = 0; j < this.bRevMap.length; ++j) {
            if (this.bRevMap[j] > -1) {
                res.add(this.bRevMap[j]);
            }
        }
        return res;
    }

    /**
     * Returns the mapped target component.
     * <p>
     * The target is the structure the search was performed on. By convention,
     * it is the "second" structure.
     * <p>
     * This method returns the target atom indexes matched to the query atoms
     * returned by {@link #getMatchedQueryAtoms()}.
     *
     * @return a list of mapped target atom indexes
     * @see #getMatchedQueryAtoms()
     * @see #getMatchedQueryBonds()
     * @see #getMatchedTargetBonds()
     */
    public List<Integer> getMatchedTargetAtoms() {
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < this.aRevMap.length; ++i) {
            if (this.aRevMap[i] > -1) {
                res.add(i);
            }
        }
        return res;
    }

    /**
     * Returns the mapped target component.
     * <p>
     * The target is the structure the search was performed on. By convention,
     * it is the "second" structure.
     * <p>
     * This method returns the target bond indexes matched to the query bonds
     * returned by {@link #getMatchedQueryBonds()}.
     *
     * @return a list of mapped target bond indexes
     * @see #getMatchedQueryAtoms()
     * @see #getMatchedTargetAtoms()
     * @see #getMatchedQueryBonds()
     */
    public List<Integer> getMatchedTargetBonds() {
        List<Integer> res = new ArrayList<>();
        for (int j = 0; j < this.bRevMap.length; ++j) {
            if (this.bRevMap[j] > -1) {
                res.add(j);
            }
        }
        return res;
    }

    /**
     * Returns the MCS found as a {@link beldetia.struc.Molecule}.
     * <p>
     * The result is a copy of the target molecule with all unmapped bonds and
     * atoms removed.
     *
     * @return the MCS found as a {@link beldetia.struc.Molecule}
     */
    public Molecule getAsMolecule() {
        Molecule mcs = targetMol.cloneMolecule();
        int[] atomMap = getAtomReverseMapping(); // Map of target atom ids to query atom ids
        int[] bondMap = getBondReverseMapping(); // Map of target bond ids to query bond ids
        // Bonds are removed before atoms, and both loops run from the highest index down. This way
        // each index still names the same bond or atom of the clone as in the reverse maps, even
        // where a removal renumbers the items after it.
        for (int j = bondMap.length - 1; j >= 0; j--) {
            if (bondMap[j] == -1) {
                mcs.removeBond(j);
            }
        }
        for (int i = atomMap.length - 1; i >= 0; i--) {
            if (atomMap[i] == -1) {
                mcs.removeAtom(i);
            }
        }
        return mcs;
    }

    /**
     * Returns the Tanimoto similarity of the query and the target molecule.
     * <p>
     * The formula used is as follows:
     * <pre>
     *     S = c/(b1 + b2 - c)
     * </pre>
     *
     * Where c is the number of mapped bonds, b1 is the number of bonds in the
     * query structure, b2 is the number of bonds in the target structure.
     * Returns 0 if the denominator is 0.
     *
     * @return the Tanimoto similarity of the query and the target molecule
     */
    public float getSimilarity() {
        // b1 and b2 are the number of bonds
        // u is the number of bonds in the union graph of the target and query
        // molecules
        int u = this.bMap.length + targetMol.getBondCount() - this.bCount;
        // avoid division by zero
        if (0 == u) {
            // u can only be 0 when both structures have no bonds. Since c is at most the query
            // bond count, u is at least the target bond count, and a mapped bond cannot fit the
            // reverse map of a bondless target.
            return 0f;
        }
        // bMap.length is the query bond count, because the forward map has one entry per query
        // bond. Example: 10 query bonds, 12 target bonds and 8 mapped give u = 10 + 12 - 8 = 14
        // and S = 8 / 14, about 0.571.
        return (float)this.bCount / u;
    }

    /**
     * Returns the Tanimoto dissimilarity of the query and the target molecule.
     * <p>
     * This method simply returns 1 - {@link #getSimilarity() }.
     *
     * @return the Tanimoto dissimilarity of the query and the target molecule
     */
    public float getDissimilarity() {
        // With u of 0 the similarity is 0, so two bondless structures score a dissimilarity of 1.
        return 1f - this.getSimilarity();
    }

}
