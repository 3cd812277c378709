/*
 * Builds the compatibility graph for a bond-based common substructure search. Each node pairs a
 * query bond with a target bond the matcher accepts, and the constructor records, per node, its
 * non-neighbours and its connected-edge neighbours. Non-edges join nodes that reuse a bond, whose
 * bonds are adjacent in one molecule only, or whose bonds are adjacent in both but with
 * mismatching atoms. Every other pair of nodes counts as an edge, which getAdjacencyMatrix and
 * getEdges rebuild from the non-edge lists on each call. The constructor also stores per-node
 * fragment ids and both molecules' bond distance matrices.
 */
package com.beldetia.search.mcs.maxclique;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.util.BondGraphUtil;
import com.beldetia.search.sss.simple.Matcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Product graph of the bonds of two molecules,
 * stored by its non-edges.
 */
final class SparseProductGraph implements ProductGraph {
    /**
     * Node count: one node per matching (query bond, target bond) pair.
     */
    private final int n;
    /**
     * indexInQuery[node] and indexInTarget[node] give the two bond indices of a node.
     */
    private final int[] indexInQuery;
    private final int[] indexInTarget;

    private final int queryFragCnt;
    private final int targetFragCnt;
    /**
     * Connected fragment id of each node's query bond (queryFrag) or target bond (targetFrag).
     */
    private final int[] queryFrag;
    private final int[] targetFrag;
    /**
     * nEdges[i] lists the nodes not adjacent to node i, i itself included. cEdges[i] lists
     * neighbours whose bonds share a matching atom in both molecules.
     */
    private final int[][] nEdges;
    private final int[][] cEdges;
    
    private final int[][] queryDist;
    private final int[][] targetDist;

    @Override
    public int getN() {
        return n;
    }

    @Override
    public int indexInQuery(int node) {
        // Out-of-range node indices raise IllegalArgumentException rather than an array index
        // error.
        if ((0 <= node && node < n)) {
            return this.indexInQuery[node];
        } else {
            throw new IllegalArgumentException("Node index out of range!");
        }
    }

    @Override
    public int indexInTarget(int node) {
        if ((0 <= node && node < n)) {
            return this.indexInTarget[node];
        } else {
            throw new IllegalArgumentException("Node index out of range!");
        }
    }

    /**
     * Return adjacency matrix. Calculated from nonedge information.
     */
    @Override
    public boolean[][] getAdjacencyMatrix() {
        // Because each node lists itself as a non-edge, the diagonal comes out false.
        boolean[][] adj = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            Arrays.fill(adj[i], true);
            for (int j = 0; j < nEdges[i].length; j++) {
                adj[i][nEdges[i][j]] = false;
            }
        }
        return adj;
    }

    /**
     * Return edge lists. Calculated from nonedge information.
     */
    @Override
    public int[][] getEdges() {
        int[][] edges = new int[n][];
        boolean[] line = new boolean[n];
        for (int i = 0; i < n; i++) {
            // Row length is n minus the row's non-edge count, so the row fills exactly only when
            // its non-edges are distinct.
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
        // The stored array itself is returned, so changes made by a caller alter this graph.
        return nEdges;
    }
    
    @Override
    public int[][] getConnectedEdges() {
        return cEdges;
    }

    public SparseProductGraph(Matcher matcher) {
        Molecule mol1 = matcher.getQuery();
        Molecule mol2 = matcher.getTarget();
    
        int bn1 = mol1.getBondCount();
        int bn2 = mol2.getBondCount();
    
        ArrayList<MPNode> mpNodes = new ArrayList<MPNode>();
        // map[i][j] is the node for query bond i and target bond j, or -1 if the matcher rejects
        // the pair. Nodes are numbered in row-major order.
        int[][] map = new int[bn1][bn2];
    
        for (int i = 0; i < map.length; i++) {
          Arrays.fill(map[i], -1);
        }
        for (int i = 0; i < bn1; i++) {
          for (int j = 0; j < bn2; j++) {
            if (matcher.match(mol1.getBond(i), mol2.getBond(j))) {
              map[i][j] = mpNodes.size();
              mpNodes.add(new MPNode(i, j));
            }
          }
        }
    
        n = mpNodes.size();
    
        indexInQuery = new int[n];
        indexInTarget = new int[n];
        for (int i = 0; i < bn1; i++) {
          for (int j = 0; j < bn2; j++) {
            int node = map[i][j];
            if (node != -1) {
              indexInQuery[node] = i;
              indexInTarget[node] = j;
            }
          }
        }
        
        final int[][] queryBondDist = queryDist = BondGraphUtil.getDistanceMatrix(mol1, -1);
        
        // Assign each node the connected fragment of its query bond.
        int[] queryBondFrag = calculateFragments(queryBondDist);
        // maxOf on an empty array gives Integer.MIN_VALUE, so a molecule without bonds gets 0
        // fragments explicitly.
        queryFragCnt = queryBondFrag.length > 0 ? maxOf(queryBondFrag) + 1 : 0;
        queryFrag = new int[n];
        for (int i = 0; i < n; i++) {
            queryFrag[i] = queryBondFrag[indexInQuery[i]];
        }
        
        final int[][] targetBondDist = targetDist = BondGraphUtil.getDistanceMatrix(mol2, -1);
        
        int[] targetBondFrag = calculateFragments(targetBondDist);
        targetFragCnt = targetBondFrag.length > 0 ? maxOf(targetBondFrag) + 1 : 0;
        targetFrag = new int[n];
        for (int i = 0; i < n; i++) {
            targetFrag[i] = targetBondFrag[indexInTarget[i]];
        }
    
        // common[b][c] is the atom that bonds b and c share, or null; the matrix is symmetric with
        // a null diagonal.
        MolAtom[][] common1 = bondAdjacencyMatrix(mol1);
        MolAtom[][] common2 = bondAdjacencyMatrix(mol2);
    
        nEdges = new int[n][];
        cEdges = new int[n][];
        List<Integer> altRow = new ArrayList<Integer>();
        List<Integer> ceRow = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
          MPNode mpNode = mpNodes.get(i);
          int bi1 = mpNode.bi1;
          int bi2 = mpNode.bi2;
          // A node is its own non-neighbour, so the rebuilt adjacency has no self loops.
          altRow.add(i); 
    
          // Nodes sharing the same query bond or the same target bond
          // are not compatible.
          for (int i1 = 0; i1 < bn1; i1++) {
            // Nodes mapping another query bond onto the same target bond.
            if (i1 != bi1 && map[i1][bi2] != -1) {
              altRow.add(map[i1][bi2]);
            }
          }
          for (int i2 = 0; i2 < bn2; i2++) {
            if (i2 != bi2 && map[bi1][i2] != -1) {
              altRow.add(map[bi1][i2]);
            }
          }
    
          // Bond pairs adjacent in one molecule but not adjacent
          // in the other are not compatible.
          for (int bj1 = 0; bj1 < bn1; bj1++) {
            // Query bonds adjacent to bi1 paired with target bonds not adjacent to bi2. The bj2 !=
            // bi2 test leaves the same-bond pairs to the loops above.
            if (common1[bj1][bi1] != null) {
              for (int bj2 = 0; bj2 < bn2; bj2++) {
                if (bj2 != bi2 && common2[bj2][bi2] == null && map[bj1][bj2] != -1) {
                  altRow.add(map[bj1][bj2]);
                }
              }
            }
          }
          // Mirror case: target bonds adjacent to bi2 paired with query bonds not adjacent to bi1.
          for (int bj2 = 0; bj2 < bn2; bj2++) {
            if (common2[bj2][bi2] != null) {
              for (int bj1 = 0; bj1 < bn1; bj1++) {
                if (bj1 != bi1 && common1[bj1][bi1] == null && map[bj1][bj2] != -1) {
                  altRow.add(map[bj1][bj2]);
                }
              }
            }
          }
    
          // Bond pairs adjacent in both molecules: connected edge if the
          // shared atoms and the other end atoms match, non-edge otherwise.
          int nb2cnt = 0;
          // Collects the target bonds adjacent to bi2. Filling from the end stores them in reverse
          // index order, which only changes the order of entries within the rows.
          for (int bj2 = 0; bj2 < bn2; bj2++) {
            if (common2[bi2][bj2] != null) {
              nb2cnt++;
            }
          }
          int[] nb2s = new int[nb2cnt];
          for (int bj2 = 0; bj2 < bn2; bj2++) {
            if (common2[bi2][bj2] != null) {
              nb2cnt--;
              nb2s[nb2cnt] = bj2;
            }
          }
          for (int bj1 = 0; bj1 < bn1; bj1++) {
            if (common1[bj1][bi1] != null) {
              for (int bjni2 = 0; bjni2 < nb2s.length; bjni2++) {
                int bj2 = nb2s[bjni2];
                if (map[bj1][bj2] != -1) {
                  // Compatible when the shared atoms match and both pairs of far end atoms match.
                  // Example: query bonds a-b and b-c against target bonds x-y and y-z need b~y,
                  // a~x and c~z under the matcher.
                  MolAtom ca1 = common1[bi1][bj1];
                  MolAtom ca2 = common2[bi2][bj2];
                  if (matcher.match(ca1, ca2) && 
                      matcher.match(mol1.getBond(bi1).getOtherAtom(ca1), mol2.getBond(bi2).getOtherAtom(ca2)) &&
                      matcher.match(mol1.getBond(bj1).getOtherAtom(ca1), mol2.getBond(bj2).getOtherAtom(ca2))) {
                    ceRow.add(map[bj1][bj2]);
                  } else {
                    altRow.add(map[bj1][bj2]);
                  }
                }
              }
            }
          }
    
          // Allocate space and save edge and non-edge nodes to the arrays.
          nEdges[i] = new int[altRow.size()];
          int tmp = 0;
          for (Integer elem : altRow) {
            nEdges[i][tmp++] = (int) elem;
          }
          altRow.clear();
          cEdges[i] = new int[ceRow.size()];
          tmp = 0;
          for (Integer elem : ceRow) {
            cEdges[i][tmp++] = (int) elem;
          }
          ceRow.clear();
        }
    }
    
    // For each pair of bonds, the atom they share, or null if they are not adjacent.
    MolAtom[][] bondAdjacencyMatrix(Molecule mol) {
        // Every pair of bonds meeting at an atom is recorded in both directions; an atom with k
        // bonds records k(k-1)/2 pairs.
        int bn = mol.getBondCount();
        MolAtom[][] adj = new MolAtom[bn][bn];
        for (int ai = 0; ai < mol.getAtomCount(); ai++) {
            MolAtom a = mol.getAtom(ai);
            int nbcnt = a.getBondCount();
            for (int i = 0; i < nbcnt; i++) {
                for (int j = i + 1; j < nbcnt; j++) {
                    int bi = mol.indexOf(a.getBond(i));
                    int bj = mol.indexOf(a.getBond(j));
                    adj[bi][bj] = a;
                    adj[bj][bi] = a;
                }
            }
        }
        return adj;
    }
    
    private int maxOf(int[] a) {
        // Returns Integer.MIN_VALUE for an empty array.
        int max = Integer.MIN_VALUE;
        for (int i : a) {
            if (i > max) {
                max = i;
            }
        }
        return max;
    }
    
    /**
     * Gives each bond a fragment id: the first bond i without an id starts a new id, shared by
     * every bond j with a path from i. Example: bonds 0 and 2 connected and bond 1 apart gives {0,
     * 1, 0}.
     */
    private int[] calculateFragments(int[][] dist) {
        int n = dist.length;
        int compCnt = 0;
        int comp[] = new int[n];
        Arrays.fill(comp, -1);
        for (int i = 0; i < n; i++) {
            if (comp[i] == -1) {
                for (int j = 0; j < n; j++) {
                    // dist matrix contains non-existing paths with -1.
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
     * Temporary (query bond, target bond) pair used while numbering the nodes.
     */
    private static final class MPNode {

        private final int bi1;
        private final int bi2;

        MPNode(int b1, int b2) {
            this.bi1 = b1;
            this.bi2 = b2;
        }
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

}
