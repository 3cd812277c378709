/*
 * Holds a one-to-one mapping from bonds of a first molecule to bonds of a second, stored as index
 * pairs, and keeps running penalty scores that are updated as pairs are added or swapped. The
 * constructor computes bond-graph distance matrices and a per-bond-pair hash-agreement table once.
 * Copies share these tables and duplicate only the pair list, so a search can branch from one
 * mapping. Callers test a candidate with canAddPair, canSwapPair, addRemainsConnected or
 * satisfiesTopologyConstraint before calling addPair or swapPair. Mappings are ordered by the sum
 * of the neighbor and hash scores.
 */
package com.beldetia.search.mcs.buildup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.util.BondGraphUtil;
import com.beldetia.search.sss.Matcher;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

final class Mapping implements Comparable<Mapping> {
    /**
     * Pairs whose bonds are at least this far apart in either molecule add nothing to the topology
     * score.
     */
    private static final int TOPOLOGICAL_DISTANCE = 4;
    private static final int INF = Integer.MAX_VALUE;
    /**
     * Running sums: unmatched neighbour bonds, the negated count of agreeing hash iterations, and
     * distance mismatches with nearby pairs.
     */
    private int dNeighbor;
    private int dEc;
    private int dTopology;
    private final Molecule mol1;
    private final Molecule mol2;
    private final Matcher matcher;
    private final BuildupMcs mcs;
    /**
     * Bond-to-bond distances in the first molecule, indexed by bond index.
     */
    private final int[][] firstDistanceMatrix;
    private final int[][] secondDistanceMatrix;
    /**
     * Entry [i][j] scores bond i of the first molecule against bond j of the second, from 0 down
     * to -7.
     */
    private final int[][] ecfpScore;
    private final List<MappedPair> pairs;

    public Mapping(Molecule qMol, Molecule tMol, Matcher m, BuildupMcs mcs) {
        this.matcher = m;
        this.mol1 = qMol;
        this.mol2 = tMol;
        this.mcs = mcs;
        this.firstDistanceMatrix = BondGraphUtil.getDistanceMatrix(mol1, INF);
        this.secondDistanceMatrix = BondGraphUtil.getDistanceMatrix(mol2, INF);
        this.ecfpScore = calculateEcfpScore(mol1, mol2, matcher);
        this.pairs = new LinkedList<>();
    }

    /**
     * Copy Constructor
     * @param copy parent to copy
     */
    public Mapping(Mapping copy) {
        dNeighbor = copy.dNeighbor;
        dEc = copy.dEc;
        dTopology = copy.dTopology;
        matcher = copy.matcher;
        mol1 = copy.mol1;
        mol2 = copy.mol2;
        mcs = copy.mcs;
        firstDistanceMatrix = copy.firstDistanceMatrix;
        secondDistanceMatrix = copy.secondDistanceMatrix;
        ecfpScore = copy.ecfpScore;
        // Only the pair list is copied, so pairs added to the copy leave the parent unchanged.
        pairs = new LinkedList<>(copy.pairs);
    }

    public void addPair(MappedPair newPair) {
        // Scores are taken before the pair is appended, so topologyScore sums over the earlier
        // pairs only.
        dNeighbor += neighborScore(newPair);
        dEc += extendedConnectivityScore(newPair);
        dTopology += topologyScore(newPair);
        pairs.add(newPair);
    }

    /**
     * Does not test whether either bond is already mapped; contains does that.
     */
    public boolean canAddPair(MappedPair newPair) {
        for (MappedPair pair : pairs) {
            if (!compatible(newPair, pair)) {
                return false;
            }
        }
        return true;
    }

    public boolean canSwapPair(MappedPair newPair) {
        int conflicts = 0;
        for (MappedPair pair : pairs) {
            // A pair conflicts if it is incompatible with the candidate or uses either of its
            // bonds. Exactly one conflict means that replacing that pair leaves all remaining
            // pairs compatible and disjoint.
            if (!compatible(newPair, pair) || newPair.getFirst() == pair.getFirst() || newPair.getSecond() == pair.getSecond()) {
                conflicts++;
            }
        }
        return conflicts == 1;
    }

    public void swapPair(MappedPair newPair) {
        // Meant to follow a true canSwapPair. The first conflicting pair is replaced in place at
        // its index.
        MappedPair oldPair = newPair;
        int index = 0;
        for (MappedPair pair : pairs) {
            if (!compatible(newPair, pair) || newPair.getFirst() == pair.getFirst() || newPair.getSecond() == pair.getSecond()) {
                oldPair = pair;
                break;
            }
            index++;
        }
        // The old pair is scored while it is still listed and the new one after set, so each
        // topology sum runs over the same list that holds that pair.
        this.dNeighbor -= neighborScore(oldPair);
        this.dEc -= extendedConnectivityScore(oldPair);
        this.dTopology -= topologyScore(oldPair);
        pairs.set(index, newPair);
        this.dNeighbor += neighborScore(newPair);
        this.dEc += extendedConnectivityScore(newPair);
        this.dTopology += topologyScore(newPair);
    }

    private boolean compatible(MappedPair newPair, MappedPair oldPair) {
        // Two pairs constrain each other only when their bonds are adjacent in at least one
        // molecule. In that case the bonds must be adjacent in both molecules.
        if (firstDistanceMatrix[oldPair.getFirst()][newPair.getFirst()] == 1
                || secondDistanceMatrix[oldPair.getSecond()][newPair.getSecond()] == 1) {
            if (firstDistanceMatrix[oldPair.getFirst()][newPair.getFirst()] != 1
                    || secondDistanceMatrix[oldPair.getSecond()][newPair.getSecond()] != 1) {
                return false;
            }
            MolBond qb1 = mol1.getBond(newPair.getFirst());
            MolBond tb1 = mol2.getBond(newPair.getSecond());
            MolBond qb2 = mol1.getBond(oldPair.getFirst());
            MolBond tb2 = mol2.getBond(oldPair.getSecond());
            // Picks the atom that qb1 shares with qb2; if getAtom1 is not on qb2, the shared atom
            // is the other end.
            MolAtom atom1 = qb1.getAtom1();
            if (atom1 != qb2.getAtom1() && atom1 != qb2.getAtom2()) {
                atom1 = qb1.getAtom2();
            }
            MolAtom atom2 = tb1.getAtom1();
            if (atom2 != tb2.getAtom1() && atom2 != tb2.getAtom2()) {
                atom2 = tb1.getAtom2();
            }
            // The shared atoms must match, and so must the far atoms of both bond pairs.
            return matcher.match(atom1, atom2) && matcher.match(qb1.getOtherAtom(atom1), tb1.getOtherAtom(atom2))
                    && matcher.match(qb2.getOtherAtom(atom1), tb2.getOtherAtom(atom2));
        }
        return true;
    }

    public boolean addRemainsConnected(MappedPair newPair) {
        if (pairs.isEmpty()) {
            return true;
        }
        for (MappedPair pair : pairs) {
            // Connectivity is judged in the first molecule only: the new bond must touch some
            // mapped bond there.
            if (firstDistanceMatrix[pair.getFirst()][newPair.getFirst()] == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean satisfiesTopologyConstraint(MappedPair newPair, int constraint) {
        for (MappedPair pair : pairs) {
            // E.g. distances 2 and 5 differ by 3, so they fail a constraint of 2.
            if (Math.abs(firstDistanceMatrix[newPair.getFirst()][pair.getFirst()]
                    - secondDistanceMatrix[newPair.getSecond()][pair.getSecond()]) > constraint) {
                return false;
            }
        }
        return true;
    }

    public boolean contains(int indexInMol1, int indexInMol2) {
        for (MappedPair pair : pairs) {
            // True if either bond is already used, not only when this exact pair is present.
            if (pair.getFirst() == indexInMol1 || pair.getSecond() == indexInMol2) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(MappedPair pair) {
        return this.contains(pair.getFirst(), pair.getSecond());
    }

    /**
     * Each neighbour of the second bond is greedily paired with the first matching, still unused
     * neighbour of the first bond. Every neighbour left unpaired on either side adds 1. E.g. 3
     * neighbours against 2, with both of the 2 paired, gives 1.
     */
    private int neighborScore(MappedPair pair) {
        int result = 0;
        MolBond bond1 = mol1.getBond(pair.getFirst());
        List<MolBond> neighboringBonds = BondGraphUtil.getNeighboringBonds(bond1);
        MolBond bond2 = mol2.getBond(pair.getSecond());
        for (MolBond bond : BondGraphUtil.getNeighboringBonds(bond2)) {
            int pairWith = 0;
            // pairWith stops at the index of the first match, or reaches the list size when there
            // is none.
            for (ListIterator<MolBond> it = neighboringBonds.listIterator(); it.hasNext(); pairWith++) {
                if (matcher.match(it.next(), bond)) {
                    break;
                }
            }
            if (pairWith < neighboringBonds.size()) {
                // Removing the matched neighbour keeps it from being paired twice.
                neighboringBonds.remove(pairWith);
            } else {
                result++;
            }
        }
        result += neighboringBonds.size();
        return result;
    }

    private int extendedConnectivityScore(MappedPair pair) {
        return ecfpScore[pair.getFirst()][pair.getSecond()];
    }

    private double topologyScore(MappedPair newPair) {
        int result = 0;
        for (MappedPair pair : pairs) {
            int distInMol1 = firstDistanceMatrix[pair.getFirst()][newPair.getFirst()];
            int distInMol2 = secondDistanceMatrix[pair.getSecond()][newPair.getSecond()];
            // E.g. distances 2 and 5 add 3, while 5 and 7 are skipped.
            if (Math.min(distInMol1, distInMol2) < TOPOLOGICAL_DISTANCE) {
                result += Math.abs(distInMol1 - distInMol2);
            }
        }
        return result;
    }

    public double getSelectionScore() {
        // dTopology is left out, so it affects equalsByScore but not ordering or equals.
        return dNeighbor + dEc;
    }

    public int[] toArray() {
        // Indexed by first-molecule bond; bonds with no pair keep -1.
        int[] result = new int[mol1.getBondCount()];
        Arrays.fill(result, -1);
        for (MappedPair pair : pairs) {
            result[pair.getFirst()] = pair.getSecond();
        }
        return result;
    }

    public boolean equalsByScore(Mapping other) {
        return this.dNeighbor == other.dNeighbor && this.dEc == other.dEc && this.dTopology == other.dTopology;
    }

    @Override
    public int compareTo(Mapping other) {
        if (this.getSelectionScore() > other.getSelectionScore()) {
            return 1;
        } else if (this.getSelectionScore() < other.getSelectionScore()) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Mapping) {
            // Equality follows the selection score alone, so different pair sets with equal sums
            // compare equal.
            return compareTo((Mapping) o) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42; // any arbitrary constant will do
    }

    private int[][] calculateEcfpScore(Molecule mol1, Molecule mol2, Matcher m) {
        int n1 = mol1.getBondCount(), n2 = mol2.getBondCount();
        int[][] score = new int[n1][n2];

        int[][] ecfp1 = calculateEcfp(mol1, m);
        int[][] ecfp2 = calculateEcfp(mol2, m);
        // The row length is taken from the first row; with no bonds in the first molecule, nothing
        // is compared.
        int iters = ecfp1.length > 0 ? ecfp1[0].length : 0;

        // the more leading iterations agree, the lower (better) the score
        for (int i = 0; i < n1; i++) {
            for (int j = 0; j < n2; j++) {
                for (int k = 0; k < iters; k++) {
                    if (ecfp1[i][k] == ecfp2[j][k]) {
                        // E.g. hashes agreeing at iterations 0 and 1 but not at 2 give -2.
                        score[i][j]--;
                    } else {
                        break;
                    }
                }
            }
        }
        return score;
    }

    private int[][] calculateEcfp(Molecule mol, Matcher m) {
        int hashFactor = 691;
        int maxIter = 6;
        int bCount = mol.getBondCount();
        // Column k holds the bond's hash after k neighbourhood expansions.
        int[][] features = new int[bCount][maxIter + 1];
        /* evaluate initial invariants */
        for (int i = 0; i < bCount; i++) {
            features[i][0] = matcher.getHashCode(mol.getBond(i));
        }

        /* in each iteration extend the bond hash with the sorted hashes of the
           neighboring bonds from the previous iteration */
        for (int iter = 1; iter <= maxIter; iter++) {
            for (int i = 0; i < bCount; i++) {
                MolBond b = mol.getBond(i);
                features[i][iter] = features[i][iter - 1];
                List<MolBond> neighbors = BondGraphUtil.getNeighboringBonds(b);
                int[] nh = new int[neighbors.size()];
                int tmp = 0;
                for (MolBond nb : neighbors) {
                    nh[tmp++] = features[mol.indexOf(nb)][iter - 1];
                }
                // Sorting makes the hash independent of neighbour order; int overflow wraps
                // deterministically.
                Arrays.sort(nh);
                for (int j = 0; j < nh.length; j++) {
                    // E.g. a previous hash of 5 with neighbour hashes 3 and 1 gives 5*691+1 =
                    // 3456, then 3456*691+3 = 2388099.
                    features[i][iter] = features[i][iter] * hashFactor + nh[j];
                }
            }
        }
        return features;
    }
}
