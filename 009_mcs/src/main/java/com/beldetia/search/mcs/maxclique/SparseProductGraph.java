/*
 * Builds the product graph of two molecules' bond graphs, with one node for each query/target bond
 * pair that the matcher accepts. Edges are stored sparsely as their complement: each node keeps a
 * list of conflicting nodes, plus a list of connected neighbors whose bonds are adjacent in both
 * molecules with consistently matching atoms. The constructor does all the work, including bond
 * distance matrices and a fragment id for each node's query and target bond. The accessors return
 * the stored arrays, while the edge list and adjacency matrix are rebuilt from the conflict lists
 * on each call.
 */
package com.beldetia.search.mcs.maxclique;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.util.BondGraphUtil;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@linkplain ProductGraph} implementation that stores the edge set efficiently.
 */
final class SparseProductGraph implements ProductGraph {

    private final Molecule query;
    private final Molecule target;

    private final int n;
    private final int[] indexInQuery;
    private final int[] indexInTarget;

    private final int queryFragCnt;
    private final int targetFragCnt;
    private final int[] queryFrag;
    private final int[] targetFrag;

    /**
     * For each node, the nodes it may not share a clique with, including itself; every pair not
     * listed here is an edge.
     */
    private final int[][] nEdges;
    /**
     * For each node, the neighbors whose bonds are adjacent in both molecules with matching shared
     * and far atoms; these pairs are edges and are never listed in nEdges.
     */
    private final int[][] cEdges;

    private final int[][] queryDist;
    private final int[][] targetDist;

    public SparseProductGraph(Matcher matcher) {
        query = matcher.getQuery();
        target = matcher.getTarget();
        int qBondCount = query.getBondCount();
        int tBondCount = target.getBondCount();

        List<MPNode> mpNodes = new ArrayList<>();
        // map[i][j] is the node index of query bond i paired with target bond j, or -1 when the
        // matcher rejects the pair. Nodes are numbered row by row, so every pair of query bond 0
        // comes first.
        int[][] map = new int[qBondCount][tBondCount];
        for (int i = 0; i < map.length; ++i) {
            Arrays.fill(map[i], -1);
        }
        for (int i = 0; i < qBondCount; ++i) {
            McsSearchUtil.checkThreadInterrupted();
            for (int j = 0; j < tBondCount; ++j) {
                if (matcher.match(query.getBond(i), target.getBond(j))) { // incl. atom cond + atom. map. + bond cond.
                    map[i][j] = mpNodes.size();
                    mpNodes.add(new MPNode(i, j));
                }
            }
        }

        n = mpNodes.size();
        indexInQuery = new int[n]; // query bond index
        indexInTarget = new int[n]; // target bond index
        for (int k = 0; k < n; ++k) {
            MPNode node = mpNodes.get(k);
            indexInQuery[k] = node.bi1;
            indexInTarget[k] = node.bi2;
        }

        int extremalDist = Math.max(qBondCount, tBondCount);
        queryDist = BondGraphUtil.getDistanceMatrix(query, extremalDist);
        int[] queryBondFrag = calculateFragments(queryDist);
        // A molecule without bonds gives zero fragments; without this guard maxOf would return
        // Integer.MIN_VALUE, and adding 1 would give a negative count.
        queryFragCnt = queryBondFrag.length > 0 ? maxOf(queryBondFrag) + 1: 0;
        // Fragment id of each node's query bond, indexed by node rather than by bond.
        queryFrag = new int[n];
        for (int i = 0; i < n; ++i) {
            queryFrag[i] = queryBondFrag[indexInQuery[i]];
        }

        targetDist = BondGraphUtil.getDistanceMatrix(target, extremalDist);
        int[] targetBondFrag = calculateFragments(targetDist);
        targetFragCnt = targetBondFrag.length > 0 ? maxOf(targetBondFrag) + 1: 0;
        targetFrag = new int[n];
        for (int i = 0; i < n; ++i) {
            targetFrag[i] = targetBondFrag[indexInTarget[i]];
        }

        // common[a][b] holds the atom shared by bonds a and b, or null when they are not adjacent.
        MolAtom[][] common1 = bondAdjacencyMatrix(query);
        MolAtom[][] common2 = bondAdjacencyMatrix(target);

        nEdges = new int[n][];
        cEdges = new int[n][];
        List<Integer> altRow = new ArrayList<>();
        List<Integer> ceRow = new ArrayList<>();
        for (int i = 0; i < n; ++i) {
            McsSearchUtil.checkThreadInterrupted();
            MPNode mpNode = mpNodes.get(i);
            int bi1 = mpNode.bi1;
            int bi2 = mpNode.bi2;
            // Listing the node itself makes the derived adjacency matrix false on its diagonal and
            // drops the node from its own edge row.
            altRow.add(i);
            // Pairs using the same target bond with another query bond conflict, and the next loop
            // covers the reverse; either would break the one-to-one bond mapping.
            for (int i1 = 0; i1 < qBondCount; ++i1) {
                if (i1 != bi1 && map[i1][bi2] != -1) {
                    altRow.add(map[i1][bi2]);
                }
            }
            for (int i2 = 0; i2 < tBondCount; ++i2) {
                if (i2 != bi2 && map[bi1][i2] != -1) {
                    altRow.add(map[bi1][i2]);
                }
            }
            // Bonds adjacent in the query but not in the target conflict, and the next loop covers
            // the reverse, since the mapping must keep bond adjacency. A non-null common atom
            // already rules out bj1 == bi1 because the diagonal is null.
            for (int bj1 = 0; bj1 < qBondCount; ++bj1) {
                if (common1[bj1][bi1] != null) {
                    for (int bj2 = 0; bj2 < tBondCount; ++bj2) {
                        if (bj2 != bi2 && common2[bj2][bi2] == null && map[bj1][bj2] != -1) {
                            altRow.add(map[bj1][bj2]);
                        }
                    }
                }
            }
            for (int bj2 = 0; bj2 < tBondCount; ++bj2) {
                if (common2[bj2][bi2] != null) {
                    for (int bj1 = 0; bj1 < qBondCount; ++bj1) {
                        if (bj1 != bi1 && common1[bj1][bi1] == null && map[bj1][bj2] != -1) {
                            altRow.add(map[bj1][bj2]);
                        }
                    }
                }
            }
            // The target bonds adjacent to bi2 are counted first to size nb2s, then filled from
            // the end, so nb2s lists them in descending index order.
            int nb2cnt = 0;
            for (int bj2 = 0; bj2 < tBondCount; ++bj2) {
                if (common2[bi2][bj2] != null) {
                    ++nb2cnt;
                }
            }
            int[] nb2s = new int[nb2cnt];
            for (int bj2 = 0; bj2 < tBondCount; ++bj2) {
                if (common2[bi2][bj2] != null) {
                    nb2s[--nb2cnt] = bj2;
                }
            }
            // When the bonds are adjacent in both molecules, the pair is a connected edge only if
            // the shared atoms match and the far atoms of both bonds match under that orientation.
            // If, e.g., the far atom of bj1 does not match the far atom of bj2, the pair is a
            // conflict instead.
            for (int bj1 = 0; bj1 < qBondCount; ++bj1) {
                if (common1[bj1][bi1] != null) {
                    for (int bjni2 = 0; bjni2 < nb2s.length; ++bjni2) {
                        int bj2 = nb2s[bjni2];
                        if (map[bj1][bj2] != -1) {
                            MolAtom ca1 = common1[bi1][bj1];
                            MolAtom ca2 = common2[bi2][bj2];
                            if (matcher.match(ca1, ca2)
                                    && matcher.match(query.getBond(bi1).getOtherAtom(ca1),
                                    target.getBond(bi2).getOtherAtom(ca2))
                                    && matcher.match(query.getBond(bj1).getOtherAtom(ca1),
                                    target.getBond(bj2).getOtherAtom(ca2))) {
                                ceRow.add(map[bj1][bj2]);
                            } else {
                                altRow.add(map[bj1][bj2]);
                            }
                        }
                    }
                }
            }
            // The reused row lists are copied into arrays, then cleared for the next node.
            nEdges[i] = new int[altRow.size()];
            int tmp = 0;
            for (Integer elem : altRow) {
                nEdges[i][tmp++] = elem;
            }
            altRow.clear();
            cEdges[i] = new int[ceRow.size()];
            tmp = 0;
            for (Integer elem : ceRow) {
                cEdges[i][tmp++] = elem;
            }
            ceRow.clear();
        }
    }

    @Override
    public Molecule getQuery() {
        return query;
    }

    @Override
    public Molecule getTarget() {
        return target;
    }

    @Override
    public int getN() {
        return n;
    }

    @Override
    public int indexInQuery(int node) {
        // An out-of-range index throws IllegalArgumentException instead of an array index error.
        if (0 <= node && node < n) {
            return indexInQuery[node];
        }
        throw new IllegalArgumentException("Node index out of range.");
    }

    @Override
    public int indexInTarget(int node) {
        if (0 <= node && node < n) {
            return indexInTarget[node];
        }
        throw new IllegalArgumentException("Node index out of range.");
    }

    @Override
    public boolean[][] getAdjacencyMatrix() {
        // Starts all true and clears each non-edge, so the diagonal ends false; a new n by n
        // matrix is built on every call.
        boolean[][] adj = new boolean[n][n];
        for (int i = 0; i < n; ++i) {
            Arrays.fill(adj[i], true);
            for (int j = 0; j < nEdges[i].length; ++j) {
                adj[i][nEdges[i][j]] = false;
            }
        }
        return adj;
    }

    @Override
    public int[][] getEdges() {
        int[][] edges = new int[n][];
        boolean[] line = new boolean[n];
        for (int i = 0; i < n; i++) {
            // The row length assumes each nEdges row lists distinct nodes; edges come out in
            // ascending order.
            edges[i] = new int[n - nEdges[i].length];
            Arrays.fill(line, true);
            int cnt = 0;
            for (int j = 0; j < nEdges[i].length; j++) {
                line[nEdges[i][j]] = false;
            }
            for (int j = 0; j < n; j++) {
                if (line[j]) {
                    edges[i][cnt++] = j;
                }
            }
        }
        return edges;
    }

    @Override
    public int[][] getNonEdges() {
        // Returns the stored array itself, as the other array accessors below do, so callers must
        // not change it.
        return nEdges;
    }

    @Override
    public int[][] getConnectedEdges() {
        return cEdges;
    }

    @Override
    public int[] getQueryFragments() {
        return queryFrag;
    }

    @Override
    public int[] getTargetFragments() {
        return targetFrag;
    }

    @Override
    public int getQueryFragmentCount() {
        return queryFragCnt;
    }

    @Override
    public int getTargetFragmentCount() {
        return targetFragCnt;
    }

    @Override
    public int[][] getQueryDistanceMatrix() {
        return queryDist;
    }

    @Override
    public int[][] getTargetDistanceMatrix() {
        return targetDist;
    }

    /**
     * Every pair of bonds on an atom is marked with that atom in both directions; the diagonal
     * stays null, so a bond is never adjacent to itself.
     */
    private MolAtom[][] bondAdjacencyMatrix(Molecule mol) {
        int bn = mol.getBondCount();
        MolAtom[][] adj = new MolAtom[bn][bn];
        for (int ai = 0; ai < mol.getAtomCount(); ++ai) {
            MolAtom atom = mol.getAtom(ai);
            int nbcnt = atom.getBondCount();
            for (int i = 0; i < nbcnt; ++i) {
                for (int j = i + 1; j < nbcnt; ++j) {
                    int bi = mol.indexOf(atom.getBond(i));
                    int bj = mol.indexOf(atom.getBond(j));
                    adj[bi][bj] = atom;
                    adj[bj][bi] = atom;
                }
            }
        }
        return adj;
    }

    private int maxOf(int[] values) {
        // Returns Integer.MIN_VALUE for an empty array, which is why the callers check the length
        // first.
        int max = Integer.MIN_VALUE;
        for (int i : values) {
            if (i > max) {
                max = i;
            }
        }
        return max;
    }

    /**
     * Assigns component ids in order of the lowest unassigned bond: bond i claims every unassigned
     * bond j with dist[i][j] != -1. Example: with dist[i][i] not -1, bonds 0 and 2 connected and
     * bond 1 alone give {0, 1, 0}.
     */
    private int[] calculateFragments(int[][] dist) {
        int n = dist.length;
        int compCnt = 0;
        int[] comp = new int[n];
        Arrays.fill(comp, -1);
        for (int i = 0; i < n; i++) {
            if (comp[i] == -1) {
                for (int j = 0; j < n; j++) {
                    if (comp[j] == -1 && dist[i][j] != -1) {
                        comp[j] = compCnt;
                    }
                }
                compCnt++;
            }
        }
        return comp;
    }

    /**
     * One product-graph node: bi1 is the query bond index and bi2 the target bond index.
     */
    private static final class MPNode {
        private final int bi1;
        private final int bi2;

        MPNode(int b1, int b2) {
            bi1 = b1;
            bi2 = b2;
        }
    }

}
