/*
 * Holds a growing bond-to-bond mapping between two molecules as a list of index pairs (a bond in
 * mol1, a bond in mol2). It keeps three running scores: neighbor mismatch, extended-connectivity
 * agreement and distance disagreement. addPair and swapPair update these scores incrementally
 * rather than recomputing them. Bond distance matrices and the per-bond-pair connectivity score
 * table are built once in the constructor, and copies share them. Callers are expected to test
 * canAddPair or canSwapPair before mutating, and mappings are ordered by getSelectionScore.
 */
package com.beldetia.search.mcs.buildup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.util.BondGraphUtil;
import com.beldetia.search.sss.simple.Matcher;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

class Mapping implements Comparable<Mapping> {

    /**
     * topologyScore ignores pairs whose smaller distance is 4 or more, so only nearby bonds add
     * distance disagreement.
     */
    private static final int TOPOLOGICAL_DISTANCE = 4;
    /**
     * Running totals kept in step with pairs; dTopology is not part of getSelectionScore but is
     * compared in equalsByScore.
     */
    private int dNeighbor;
    private int dEc;
    private int dTopology;

    private final Molecule mol1;
    private final Molecule mol2;

    private final Matcher matcher;
    private final BuildupMcs mcs;

    /**
     * Bond-to-bond distances indexed by bond index; a distance of 1 is treated throughout as the
     * two bonds being adjacent.
     */
    private final int[][] firstDistanceMatrix;
    private final int[][] secondDistanceMatrix;
    /**
     * ecfpScore[i][j] is minus the number of leading fingerprint iterations on which bond i of
     * mol1 and bond j of mol2 agree.
     */
    private final int[][] ecfpScore;

    private final List<MappedPair> pairs;

    public Mapping(Molecule qMol, Molecule tMol, Matcher m, BuildupMcs mcs) {
        this.matcher = m;
        this.mol1 = qMol;
        this.mol2 = tMol;
        this.mcs = mcs;

        final int INF = 1234567;
        this.firstDistanceMatrix = BondGraphUtil.getDistanceMatrix(mol1, INF);
        this.secondDistanceMatrix = BondGraphUtil.getDistanceMatrix(mol2, INF);
        this.ecfpScore = calculateEcfpScore(mol1, mol2, matcher);

        pairs = new LinkedList<MappedPair>();
    }

    /**
     * The matrices are read-only after construction, so they are shared; only the pair list is
     * copied, letting the copy grow independently.
     */
    public Mapping(Mapping copy) {
        this.dNeighbor = copy.dNeighbor;
        this.dEc = copy.dEc;
        this.dTopology = copy.dTopology;

        this.matcher = copy.matcher;
        this.mol1 = copy.mol1;
        this.mol2 = copy.mol2;
        this.mcs = copy.mcs;

        this.firstDistanceMatrix = copy.firstDistanceMatrix;
        this.secondDistanceMatrix = copy.secondDistanceMatrix;
        this.ecfpScore = copy.ecfpScore;

        this.pairs = new LinkedList<MappedPair>(copy.pairs);
    }

    /**
     * Scores are taken before the add, so topologyScore compares the new pair only with the pairs
     * already present. No compatibility check is made here; callers must use canAddPair first.
     */
    public void addPair(MappedPair newPair) {
        dNeighbor += neighborScore(newPair);
        dEc += extendedConnectivityScore(newPair);
        dTopology += topologyScore(newPair);

        pairs.add(newPair);
    }

    public boolean canAddPair(MappedPair newPair) {
        for (MappedPair pair : pairs) {
            if (!compatible(newPair, pair)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when exactly one present pair conflicts, either by incompatibility or by reusing one of
     * the same bonds; swapPair then replaces that single pair.
     */
    public boolean canSwapPair(MappedPair newPair) {
        int conflicts = 0;
        for (MappedPair pair : pairs) {
            if (!compatible(newPair, pair)
                    || ((newPair.getFirst() == pair.getFirst())
                    || (newPair.getSecond() == pair.getSecond()))) {
                conflicts++;
            }
        }
        return conflicts == 1;
    }

    /**
     * Precondition: canSwapPair returned true, so the loop finds a conflicting pair and index
     * points at it.
     */
    public void swapPair(MappedPair newPair) {
        MappedPair oldPair = newPair;
        int index = 0;
        for (MappedPair pair : pairs) {
            if (!compatible(newPair, pair)
                    || ((newPair.getFirst() == pair.getFirst())
                    || (newPair.getSecond() == pair.getSecond()))) {
                oldPair = pair;
                break;
            }
            index++;
        }

        //delete old pair
        dNeighbor -= neighborScore(oldPair);
        dEc -= extendedConnectivityScore(oldPair);
        dTopology -= topologyScore(oldPair);

        pairs.set(index, newPair);

        //add new pair  
        dNeighbor += neighborScore(newPair);
        dEc += extendedConnectivityScore(newPair);
        dTopology += topologyScore(newPair);
    }

    /**
     * Two pairs are compatible when adjacency agrees in both molecules: non-adjacent in both
     * passes outright, adjacent in only one fails, and adjacent in both passes only if the shared
     * atoms match. A pair reusing the same bond has distance 0 and lands in the first branch,
     * which is why canSwapPair tests shared bonds separately.
     */
    private boolean compatible(MappedPair newPair, MappedPair oldPair) {
        if ((firstDistanceMatrix[oldPair.getFirst()][newPair.getFirst()] != 1)
                && (secondDistanceMatrix[oldPair.getSecond()][newPair.getSecond()] != 1)) {
            return true;
        }

        if ((firstDistanceMatrix[oldPair.getFirst()][newPair.getFirst()] == 1)
                && (secondDistanceMatrix[oldPair.getSecond()][newPair.getSecond()] == 1)) {
            // Picks the atom of the new bond that also belongs to the old bond, i.e. the atom the
            // two adjacent bonds share.
            MolAtom atom1 = mol1.getBond(newPair.getFirst()).getAtom1();
            if (atom1 != mol1.getBond(oldPair.getFirst()).getAtom1()
                    && atom1 != mol1.getBond(oldPair.getFirst()).getAtom2()) {
                atom1 = mol1.getBond(newPair.getFirst()).getAtom2();
            }

            MolAtom atom2 = mol2.getBond(newPair.getSecond()).getAtom1();
            if (atom2 != mol2.getBond(oldPair.getSecond()).getAtom1()
                    && atom2 != mol2.getBond(oldPair.getSecond()).getAtom2()) {
                atom2 = mol2.getBond(newPair.getSecond()).getAtom2();
            }
            return matcher.match(atom1, atom2);
        }

        return false;
    }

    /**
     * Connectivity is judged in mol1 only: the new bond must be adjacent to some mapped mol1 bond.
     */
    public boolean addRemainsConnected(MappedPair newPair) {
        if (pairs.isEmpty()) {
            return true;
        }
        for (MappedPair pair : pairs) {
            if ((firstDistanceMatrix[pair.getFirst()][newPair.getFirst()] == 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * E.g. bonds 2 apart in mol1 but 5 apart in mol2 differ by 3, which fails a constraint of 2.
     */
    public boolean satisfiesTopologyConstraint(MappedPair newPair, int constraint) {
        for (MappedPair pair : pairs) {
            if (Math.abs(firstDistanceMatrix[newPair.getFirst()][pair.getFirst()]
                    - secondDistanceMatrix[newPair.getSecond()][pair.getSecond()])
                    > constraint) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches if either index is already used, not just the exact pair, so it detects bonds that
     * are no longer free.
     */
    public boolean contains(int indexInMol1, int indexInMol2) {
        for (MappedPair pair : pairs) {
            if (pair.getFirst() == indexInMol1
                    || pair.getSecond() == indexInMol2) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(MappedPair pair) {
        return contains(pair.getFirst(), pair.getSecond());
    }

    /**
     * Greedily pairs each neighbor of bond2 with the first matching, still-unused neighbor of
     * bond1 and counts what stays unpaired on both sides. E.g. 3 neighbors in mol1, 2 in mol2, one
     * match: 1 unpaired mol2 neighbor plus 2 leftover mol1 neighbors gives 3.
     */
    private int neighborScore(MappedPair pair) {
        int result = 0;

        MolBond bond1 = mol1.getBond(pair.getFirst());
        List<MolBond> neighboringBonds = BondGraphUtil.getNeighboringBonds(bond1);
        MolBond bond2 = mol2.getBond(pair.getSecond());

        //compare neighboring bond atoms
        for (MolBond bond : BondGraphUtil.getNeighboringBonds(bond2)) {
            int pairWith = 0;
            for (ListIterator<MolBond> it = neighboringBonds.listIterator(); it.hasNext();) {
                if (!matcher.match((it.next()), bond)) {
                    pairWith++;
                } else {
                    break;
                }
            }

            // pairWith is an int, so this removes by position, taking the matched neighbor out of
            // further pairing.
            if (pairWith < neighboringBonds.size()) {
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
            // E.g. distances 2 and 6 add 4; distances 5 and 7 add nothing because the smaller is
            // not under 4.
            if (Math.min(distInMol1, distInMol2) < TOPOLOGICAL_DISTANCE) {
                result += Math.abs(distInMol1 - distInMol2);
            }
        }
        return result;
    }

    /**
     * Both terms drop as local similarity grows (fewer neighbor mismatches, more negative
     * connectivity score), so smaller values mean better agreement.
     */
    public double getSelectionScore() {
        return dNeighbor + dEc;
    }

    /**
     * Indexed by mol1 bond; -1 marks bonds with no partner in mol2.
     */
    public int[] toArray() {
        int[] result = new int[mol1.getBondCount()];
        Arrays.fill(result, -1);

        for (MappedPair pair : pairs) {
            result[pair.getFirst()] = pair.getSecond();
        }
        return result;
    }

    /**
     * Unlike compareTo and equals, this also requires equal topology totals.
     */
    public boolean equalsByScore(Mapping other) {
        return dNeighbor == other.dNeighbor
                && dEc == other.dEc
                && dTopology == other.dTopology;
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

    /**
     * Equality is by selection score alone, so distinct pair lists with equal scores are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Mapping) {
            return this.compareTo((Mapping) o) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42;
    }

    /**
     * For each bond pair, walks the iterations from 0 and stops at the first differing label. E.g.
     * agreement at iterations 0 to 2 and a difference at 3 gives -3; full agreement over 7 labels
     * gives -7.
     */
    private int[][] calculateEcfpScore(Molecule mol1, Molecule mol2, Matcher m) {
        int n1 = mol1.getBondCount();
        int n2 = mol2.getBondCount();
        int[][] score = new int[n1][n2];

        int[][] ecfp1 = calculateEcfp(mol1, m);
        int[][] ecfp2 = calculateEcfp(mol2, m);

        // Avoids indexing row 0 when mol1 has no bonds.
        int iters = ecfp1.length > 0 ? ecfp1[0].length : 0;

        for (int i = 0; i < n1; i++) {
            for (int j = 0; j < n2; j++) {
                for (int k = 0; k < iters; k++) {
                    if (ecfp1[i][k] == ecfp2[j][k]) {
                        score[i][j] = score[i][j] - 1;
                    } else {
                        break;
                    }
                }
            }
        }
        return score;
    }

    /**
     * Calculates extended connectivity fingerprint for each bond in compound.
     * The labels of each iteration are kept.
     */
    private int[][] calculateEcfp(Molecule mol, Matcher m) {
        final int hashFactor = 691;
        final int maxIter = 6;
        final int bCount = mol.getBondCount();

        int[][] features = new int[bCount][maxIter + 1];

        // Get invariants from the MCS bond hash codes
        for (int i = 0; i < bCount; i++) {
            // Iteration 0 labels come from the search object's bond hash, so both molecules use
            // the same invariant.
            features[i][0] = mcs.getHashCode(mol.getBond(i));
        }

        for (int iter = 1; iter <= maxIter; iter++) {

            for (int i = 0; i < bCount; i++) {

                MolBond b = mol.getBond(i);
                features[i][iter] = features[i][iter - 1]; // copy from previous iteration
                List<MolBond> neighbors = BondGraphUtil.getNeighboringBonds(b);

                int[] nh = new int[neighbors.size()];

                int tmp = 0;
                for (MolBond nb : neighbors) {
                    // Reads only column iter-1, so labels updated earlier in this iteration do not
                    // affect other bonds.
                    nh[tmp++] = features[mol.indexOf(nb)][iter - 1];
                }

                // Sorting makes the new label independent of the order in which neighbors are
                // listed.
                Arrays.sort(nh);

                for (int j = 0; j < nh.length; j++) {
                    // Folds the sorted neighbor labels into the bond's label with multiplier 691;
                    // int overflow wraps the same way for both molecules, so equal inputs still
                    // give equal labels.
                    features[i][iter] = (features[i][iter] * hashFactor) + nh[j];
                }
            }
        }

        return features;
    }

}
