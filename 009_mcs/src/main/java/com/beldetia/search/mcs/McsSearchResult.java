/*
 * Stores one MCS mapping from query to target, with each array slot holding the matched target
 * index or -1. The constructor clones the input maps, derives the target-to-query reverse maps and
 * the matched atom and bond counts, and every array getter returns a copy, so callers cannot alter
 * the stored state. The bond count drives isEmpty and the Tanimoto-style similarity.
 */
package com.beldetia.search.mcs;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.mcs.util.McsSearchUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Representation of the results found by {@link MaxCommonSubstructure}s.
 */
@PublicAPI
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
     * atomMap and bondMap are indexed by query atom and bond; each must have values below the
     * target's atom and bond counts, or the reverse-map fill throws an index error.
     */
    public McsSearchResult(Molecule target, int[] atomMap, int[] bondMap, int fragmentCount) {
        this.targetMol = target;
        this.aMap = atomMap.clone();
        this.bMap = bondMap.clone();
        this.aRevMap = computeReverseMapping(aMap, target.getAtomCount());
        this.bRevMap = computeReverseMapping(bMap, target.getBondCount());
        this.aCount = countNonNegativeValues(aMap);
        this.bCount = countNonNegativeValues(bMap);
        this.fCount = fragmentCount;
    }

    /**
     * Inverts a forward map into a target-sized array; e.g. map {2,-1,0} with size 3 gives
     * {2,-1,0} because query 0 goes to slot 2 and query 2 to slot 0. If two query items map to one
     * target item, the higher query index wins.
     */
    private static int[] computeReverseMapping(int[] map, int revMapSize) {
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
     * Judged by bonds only, so a mapping of lone atoms with no bonds counts as empty.
     */
    public boolean isEmpty() {
        return bCount == 0;
    }

    public int getAtomCount() {
        return aCount;
    }

    public int getBondCount() {
        return bCount;
    }

    public int getFragmentCount() {
        return fCount;
    }

    public int[] getAtomMapping() {
        return aMap.clone();
    }

    public int[] getAtomReverseMapping() {
        return aRevMap.clone();
    }

    public int[] getBondMapping() {
        return bMap.clone();
    }

    public int[] getBondReverseMapping() {
        return bRevMap.clone();
    }

    /**
     * Walks the reverse map, so query indices come in target-index order; with reverse map
     * {2,-1,0} this yields [2, 0], while getMatchedTargetAtoms yields [0, 2].
     */
    public List<Integer> getMatchedQueryAtoms() {
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < aRevMap.length; i++) {
            if (aRevMap[i] > -1) {
                res.add(aRevMap[i]);
            }
        }
        return res;
    }

    public List<Integer> getMatchedQueryBonds() {
        List<Integer> res = new ArrayList<>();
        for (int j = 0; j < bRevMap.length; j++) {
            if (bRevMap[j] > -1) {
                res.add(bRevMap[j]);
            }
        }
        return res;
    }

    public List<Integer> getMatchedTargetAtoms() {
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < aRevMap.length; i++) {
            if (aRevMap[i] > -1) {
                res.add(i);
            }
        }
        return res;
    }

    public List<Integer> getMatchedTargetBonds() {
        List<Integer> res = new ArrayList<>();
        for (int j = 0; j < bRevMap.length; j++) {
            if (bRevMap[j] > -1) {
                res.add(j);
            }
        }
        return res;
    }

    /**
     * The substructure is cut from the target molecule through the reverse maps.
     */
    public Molecule getAsMolecule() {
        return McsSearchUtil.getMatchingSubstructure(targetMol, aRevMap, bRevMap);
    }

    /**
     * Bond-based Tanimoto: common / (query bonds + target bonds - common), with bMap.length
     * serving as the query bond count; e.g. 10 and 12 bonds with 8 common give 8/14 ≈ 0.571. Union
     * is zero only when both molecules have no bonds, and 0 is returned then.
     */
    public float getSimilarity() {
        int union = bMap.length + targetMol.getBondCount() - bCount;
        if (union == 0) {
            return 0;
        }
        return (float) bCount / union;
    }

    public float getDissimilarity() {
        return 1 - getSimilarity();
    }
}
