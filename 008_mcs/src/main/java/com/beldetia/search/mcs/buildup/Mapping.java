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

/**
 * Class containing several estimates representing the similarity between
 * two molecules with respect to the edge-to-edge graphs of the molecules.
 */
final class Mapping implements Comparable<Mapping> {

    private static final int TOPOLOGICAL_DISTANCE = 4;
    /* infinite distance relative to TOPOLOGICAL_DISTANCE */
    private static final int INF = 1234567;

    /* neighbor score */
    private int dNeighbor;
    /* EC score */
    private int dEc;
    /* topology score */
    private int dTopology;
    /* first molecule considered */
    private final Molecule mol1;
    /* second molecule considered */
    private final Molecule mol2;
    /* algorithm-provided matcher */
    private final Matcher matcher;
    /* algorithm instance */
    private final BuildupMcs mcs;
    /* all the source-source distances in {@link mol1} */
    private final int[][] firstDistanceMatrix;
    /* all the target-target distances in {@link mol2} */
    private final int[][] secondDistanceMatrix;
    /* extended-connectivity scores of all bond pairs */
    private final int[][] ecfpScore;
    /* list of edge-to-edge mappings */
    private final List<MappedPair> pairs;

    /**
     * Creates a new instance of class {@link Mapping} designed to
     * contain the scores for a pair-wise edge-to-edge mapping of molecules.
     *
     * @param qMol normalized query  molecule (use non-aromatic
     * query molecule if matching is done in non-aromatic mode)
     * @param tMol  normalized target molecule
     * @param matcher object encapsulating the matching rules
     * @param mcs the used algorithm instance
     */
    public Mapping(final Molecule qMol, final Molecule tMol, final Matcher matcher, final BuildupMcs mcs){
        this.matcher = matcher;
        this.mol1 = qMol;
        this.mol2 = tMol;
        this.mcs = mcs;
        this.firstDistanceMatrix = BondGraphUtil.getDistanceMatrix(mol1, INF);
        this.secondDistanceMatrix = BondGraphUtil.getDistanceMatrix(mol2, INF);
        this.ecfpScore = calculateEcfpScore(mol1, mol2, matcher);
        this.pairs = new LinkedList<>();
    }

    /**
     * Creates a new instance by copying the fields from an existing instance.
     *
     * @param copy existing instance
     */
    public Mapping(final Mapping copy) {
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
        this.pairs = new LinkedList<>(copy.pairs);
    }

    /**
     * Adds an edge mapping to the mapping. Increases score dimensions.
     * Most scores have to be updated based on an added edge-to-edge
     * mapping.
     *
     * @param newPair (bond index in molecule A, bond index in molecule B)
     */
    public void addPair(final MappedPair newPair) {
        this.dNeighbor += neighborScore(newPair);
        this.dEc += extendedConnectivityScore(newPair);
        this.dTopology += topologyScore(newPair);
        this.pairs.add(newPair);
    }

    /**
     * Checks whether the new bond pair can be added to the previously added pairs.
     *
     * @param newPair MappedPair(bond index in Molecule A, bond index in Molecule B)
     * @return true if the new pair can be added to the mapping, meaning the
     * general criteria for adding the new pair are not violated
     */
    public boolean canAddPair(final MappedPair newPair) {
        for (final MappedPair pair: this.pairs) {
            if (!compatible(newPair, pair)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the new bond pair can be added to the previously added
     * pairs (in case it is incompatible only with one of them it can be
     * swapped with it).
     *
     * @param newPair  MappedPair(bond index in Molecule A, bond index in Molecule B)
     * @return true if the new pair conflicts with exactly one already
     * added pair
     */

    public boolean canSwapPair(MappedPair newPair) {
        int badPairs = 0;
        for (final MappedPair pair: this.pairs) {
            if (!this.compatible(newPair, pair) ||
                (newPair.getFirst() == pair.getFirst() || newPair.getSecond() == pair.getSecond()))  {
                // two mapped pairs cannot map the same edge, cannot contain
                // the same edge twice
                badPairs += 1;
            }
        }
        return badPairs == 1;
    }

    /**
     * Swaps a previously added pair for a new pair. The old pair is the
     * first one the new pair is not compatible with or shares a bond with.
     *
     * @param newPair MappedPair(bond index in Molecule A, bond index in Molecule B)
     */
    public void swapPair(final MappedPair newPair) {
        int oldIdx = 0;
        MappedPair oldPair = newPair;
        for (final MappedPair pair: this.pairs) {
            if (!this.compatible(newPair, pair) ||
                (newPair.getFirst() == pair.getFirst() || newPair.getSecond() == pair.getSecond()))  {
                // two mapped pairs cannot map the same edge, cannot contain
                // the same edge twice
                oldPair = pair;
                break;
            }
            oldIdx++;
        }
        // remove old contributions
        this.dNeighbor -= neighborScore(oldPair);
        this.dEc -= extendedConnectivityScore(oldPair);
        this.dTopology -= topologyScore(oldPair);
        // swap mappings
        this.pairs.set(oldIdx, newPair);

        // add new contributions
        this.dNeighbor += neighborScore(newPair);
        this.dEc += extendedConnectivityScore(newPair);
        this.dTopology += topologyScore(newPair);
    }

    /**
     * Checks whether the new bond pair is compatible with the
     * old pair based on the distance of the bonds in molecules A and B.
     * Bonds adjacent in only one of the molecules are incompatible; bonds
     * adjacent in both are compatible if their atoms match.
     *
     * @param newPair the mapped bond pair to be added
     * @param oldPair a previously added mapped bond pair
     * @return true if the new pair is compatible with the old pair
     */
    private boolean compatible(final MappedPair newPair, final MappedPair oldPair) {
        if (this.firstDistanceMatrix[oldPair.getFirst()][newPair.getFirst()] == 1
            || this.secondDistanceMatrix[oldPair.getSecond()][newPair.getSecond()] == 1) {
            if (this.firstDistanceMatrix[oldPair.getFirst()][newPair.getFirst()] == 1
                && this.secondDistanceMatrix[oldPair.getSecond()][newPair.getSecond()] == 1) {
                MolBond qb1 = this.mol1.getBond(newPair.getFirst());
                MolBond tb1 = this.mol2.getBond(newPair.getSecond());
                MolBond qb2 = this.mol1.getBond(oldPair.getFirst());
                MolBond tb2 = this.mol2.getBond(oldPair.getSecond());
                // find the atom shared by the two adjacent bonds
                MolAtom atom1;
                if ((atom1 = qb1.getAtom1()) != qb2.getAtom1() && atom1 != qb2.getAtom2()) {
                    atom1 = qb1.getAtom2();
                }
                MolAtom atom2;
                if ((atom2 = tb1.getAtom1()) != tb2.getAtom1() && atom2 != tb2.getAtom2()) {
                    atom2 = tb1.getAtom2();
                }

                return  this.matcher.match(atom1, atom2) &&
                        this.matcher.match(qb1.getOtherAtom(atom1), tb1.getOtherAtom(atom2)) &&
                        this.matcher.match(qb2.getOtherAtom(atom1), tb2.getOtherAtom(atom2));
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Checks whether the new bond mapping is compatible with the
     * vector of currently added pairs, in particular whether
     * the resulting MCS will be connected.
     *
     * @param newPair the prospective edge-to-edge mapping
     * @return
     *          true if the newly mapped pair keeps all the mappings connected
     */
    public boolean addRemainsConnected(MappedPair newPair) {
        if (this.pairs.isEmpty()) {
            return true;
        }
        for (final MappedPair pair : this.pairs) {
            if (this.firstDistanceMatrix[pair.getFirst()][newPair.getFirst()] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the {@code newPair} satisfies all topology constraints
     * imposed on bonds of the mapping so far.
     *
     * @param newPair the prospective edge-to-edge mapping to check
     * @param topologyConstraint the maximum allowed difference between the shortest
     * distances of two mapped sets of bonds in the two molecules
     * @return true if {@code newPair} satisfies {@code topologyConstraint}
     */
    public boolean satisfiesTopologyConstraint(MappedPair newPair, int topologyConstraint) {
        for (final MappedPair pair : this.pairs) {
            int d1 = this.firstDistanceMatrix[newPair.getFirst()][pair.getFirst()];
            int d2 = this.secondDistanceMatrix[newPair.getSecond()][pair.getSecond()];
            if (Math.abs(d1 - d2) > topologyConstraint) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the bond mapping of molecule edges contains any of the given edges of
     * the molecules.
     *
     * @param indexInMol1 an edge of molecule A
     * @param indexInMol2 an edge of molecule B
     * @return true if any of the two edges is mapped to another edge on the
     * opposite molecule.
     */
    public boolean contains(int indexInMol1, int indexInMol2) {
        for (final MappedPair pair: this.pairs) {
            if (pair.getFirst() == indexInMol1 || pair.getSecond() == indexInMol2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the bond mapping contains the edges of a mapped pair.
     *
     * @param pair {@link MappedPair} instance that is tested to be contained
     * @return true if either bond of the pair is already mapped
     */
    public boolean contains(MappedPair pair) {
        return contains(pair.getFirst(), pair.getSecond());
    }

    /** CALCULATION OF SCORES */

    /**
     * Calculates neighbor-score, which is defined as the number
     * of neighbors of a bond pair in molecules A and B
     * that cannot be mapped one-to-one.
     *
     * @param newPair  mapped bond pair
     * @return number of neighboring bonds in molecules A and B left unmatched
     */
    private int neighborScore(MappedPair newPair) {
        int result = 0;
        MolBond qb = this.mol1.getBond(newPair.getFirst());
        List<MolBond> queryBonds = BondGraphUtil.getNeighboringBonds(qb);
        MolBond tb = this.mol2.getBond(newPair.getSecond());
        List<MolBond> targetBonds = BondGraphUtil.getNeighboringBonds(tb);

        for (final MolBond tarBond : targetBonds) {
            int pairWith = 0;
            ListIterator<MolBond> iterator = queryBonds.listIterator();
            while (iterator.hasNext() && !this.matcher.match(iterator.next(), tarBond)) {
                pairWith++;
            }
            if (pairWith < queryBonds.size()) {
                queryBonds.remove(pairWith);
            } else {
                result++;
            }
        }
        result += queryBonds.size();
        return result;
    }

    /**
     * Calculates the extended connectivity score for the mapped pair, giving an
     * estimate of the atom-to-atom mapping.
     *
     * @param newPair  mapped bond pair
     * @return extended connectivity score of the mapped bond pair
     */
    private int extendedConnectivityScore(MappedPair newPair) { return ecfpScore[newPair.getFirst()][newPair.getSecond()]; }

    /**
     * Calculates the topology difference between two bond-pair mappings.
     * For each {@code pair} mapped already, the topology difference value is
     *
     * <pre>
     *     x_i = \left \{
     *          |d_{QA}(v_i, v_n)  - d_{TB}(v_j, v_m)| \text{if the smaller of $d(v_i, v_n)$ and $d(v_j, v_m)$ is less than 4}\\
     *          0, \text{otherwise}
     *      \right .
     * </pre>
     *
     *
     * while summation of topological distance differences is the score value:
     *
     * <pre>
     *     x = \sum_i^N x_i
     * </pre>
     *
     * @param newPair the prospective edge-to-edge mapping to check the score for
     * appending it to the mapping
     * @return the topology score
     */
    private double topologyScore(MappedPair newPair) {
        int result = 0;
        int d1, d2, min_d_1_2;
        for (final MappedPair pair: this.pairs) {
            d1 = this.firstDistanceMatrix[pair.getFirst()][newPair.getFirst()];
            d2 = this.secondDistanceMatrix[pair.getSecond()][newPair.getSecond()];
            min_d_1_2 = Math.min(d1, d2);
            if (min_d_1_2 < TOPOLOGICAL_DISTANCE) {
                result = result + Math.abs(d1 - d2);
            }
        }
        return result;
    }

    /**
     * Gets a scoring value which reflects the non-topological measures
     * (neighborhood and extended-connectivity) of the mapping quality.
     *
     * @return the calculated selection score
     */
    public double getSelectionScore() {
        return dNeighbor + dEc;
    }

    /**
     * Outputs an array holding, for each bond index of molecule A, the mapped
     * bond index of molecule B, or -1 if the bond is unmapped.
     */
    public int[] toArray() {
        int[] result = new int[this.mol1.getBondCount()];
        Arrays.fill(result, -1);
        for (final MappedPair pair: this.pairs) {
            result[pair.getFirst()] = pair.getSecond();
        }
        return result;
    }

    /**
     * Scores (3 different dimensions) have to be equal for equality-test to pass.
     *
     * @param other the compared mapping
     * @return true if all three scores are equal
     */
    public boolean equalsByScore(final Mapping other) {
        return this.dNeighbor == other.dNeighbor
            && this.dEc == other.dEc
            && this.dTopology == other.dTopology;
    }

    /** SORTING BY SCORES */

    /**
     * Comparison of Mapping instances with respect to calculated scores.
     * This is imperative for selection of the most optimal mappings in the
     * iterative algorithm for the MCS-search. The smaller the score, the
     * better.
     *
     * @param other a mapping to which this instance is compared
     * @return 0 if this and the other mapping have the same score,  1 if this &gt; other , -1 if this &lt; other
     */
    @Override
    public int compareTo(final Mapping other) {
        if (this.getSelectionScore() > other.getSelectionScore()) {
            return 1;
        } else if (this.getSelectionScore() < other.getSelectionScore()) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof Mapping) {
            return this.compareTo((Mapping) o) == 0;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42; // any arbitrary constant will do
    }

    /**
     * CALCULATE EDGE-TO-EDGE MAPPING SCORES
     */

    /**
     * Calculates the extended-connectivity score for the mapped bonds.
     *
     * @param mol1 molecule being matched (query molecule)
     * @param mol2 reference molecule (target molecule)
     * @param matcher give bond-to-bond matching criteria
     * @return a matrix holding, for each bond pair, the negated number of
     * leading fingerprint iterations on which the two bonds agree
     */
    private int[][] calculateEcfpScore(final Molecule mol1, final Molecule mol2, final Matcher matcher) {
        int queryBonds = mol1.getBondCount();
        int targetBonds = mol2.getBondCount();
        int[][] score = new int[queryBonds][targetBonds];

        int[][] ecfp1 = calculateEcfp(mol1, matcher);
        int[][] ecfp2 = calculateEcfp(mol2, matcher);

        int iters = ecfp1.length > 0 ? ecfp1[0].length : 0;
        for (int i = 0; i < queryBonds; i++) {
            for (int j = 0; j < targetBonds; j++) {
                for (int k = 0; k < iters && ecfp1[i][k] == ecfp2[j][k]; k++) {
                    score[i][j]--;
                }
            }
        }
        return score;
    }

    /**
     * Calculates the extended-connectivity fingerprint for all bonds in a
     * molecule in order to facilitate the comparison of all intramolecular
     * bonds by their connectivities.
     *
     * @param mol molecule for fingerprint
     * @param matcher object containing the matching criteria
     * @return a matrix containing the connectivity fingerprint for all bonds of the molecule
     */
    private int[][] calculateEcfp(final Molecule mol, final Matcher matcher) {
        final int hashFactor = 691;
        final int maxIter = 6;
        int bCount = mol.getBondCount();
        int[][] features = new int[bCount][maxIter + 1];
        for (int i = 0; i < bCount; i++) {
            features[i][0] = matcher.getHashCode(mol.getBond(i));
        }

        for (int iter = 1; iter <= maxIter; iter++) {
            for (int i = 0; i < bCount; i++) {
                MolBond bond = mol.getBond(i);
                features[i][iter] = features[i][iter - 1];
                List<MolBond> neighbors = BondGraphUtil.getNeighboringBonds(bond);
                int[] neighborHashes = new int[neighbors.size()];
                int tmp = 0;
                for (final MolBond nb : neighbors) {
                    neighborHashes[tmp++] = features[mol.indexOf(nb)][iter - 1];
                }
                java.util.Arrays.sort(neighborHashes);
                for (int j = 0; j < neighborHashes.length; j++) {
                    features[i][iter] = features[i][iter] * hashFactor + neighborHashes[j];
                }
            }
        }
        return features;
    }

}
