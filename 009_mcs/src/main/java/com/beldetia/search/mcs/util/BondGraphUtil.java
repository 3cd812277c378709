package com.beldetia.search.mcs.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.util.search.BreadthFirstSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the bond graph of a molecule, where two bonds are adjacent when they share
 * an atom.
 */
public final class BondGraphUtil {

    private BondGraphUtil() { }

    /**
     * Returns the distances of the bonds in the molecule.<br>
     * Distances are 0 (same bond), 1 (neighboring bonds), 2, 3, ..., and `disconnectedBondDistance` if the two bonds are
     * not connected.
     *
     * @param molecule - A {@link Molecule}.
     * @param disconnectedBondDistance - The distance value that is used for disconnected bonds.
     * @return a matrix <code>dist</code>, where <code>dist[i][j]</code> is the distance of bonds <code>i</code> and
     * <code>j</code>.
     */
    public static int[][] getDistanceMatrix(Molecule molecule, int disconnectedBondDistance) {
        int m = molecule.getBondCount();
        // Adjacency list indexed by bond index: row i holds the indices of the bonds that share an
        // atom with bond i.
        int[][] conectionTable = new int[m][];

        for (int i = 0; i < m; i++) {
            List<MolBond> neighbors = getNeighboringBonds(molecule.getBond(i));
            int nNeighbor = neighbors.size();
            conectionTable[i] = new int[nNeighbor];

            for (int j = 0; j < nNeighbor; j++) {
                conectionTable[i][j] = molecule.indexOf(neighbors.get(j));
            }
        }

        int[][] dist = new int[m][m];

        for (int i = 0; i < m; i++) {
            // One search per source bond, so building the matrix costs m searches over the bond
            // graph.
            BreadthFirstSearch bfs = new BreadthFirstSearch(conectionTable);
            bfs.run(i);
            int[] row = dist[i];
            for (int j = 0; j < m; j++) {
                // Bonds that the search from bond i does not reach get disconnectedBondDistance,
                // so that value should be kept apart from real distances 0..m-1.
                row[j] = bfs.getDistance(j).orElse(disconnectedBondDistance);
            }
        }

        return dist;
    }

    /**
     * Calculates the list of neighboring bonds of the given bond.
     */
    public static List<MolBond> getNeighboringBonds(MolBond bond) {
        // Collects every other bond on either end atom. The bond itself is skipped on both ends,
        // so the result is empty for an isolated bond.
        List<MolBond> result = new ArrayList<>();
        for (int i = 0; i < bond.getAtom1().getBondCount(); i++) {
            if (bond.getAtom1().getBond(i) != bond) {
                result.add(bond.getAtom1().getBond(i));
            }
        }
        for (int i = 0; i < bond.getAtom2().getBondCount(); i++) {
            if (bond.getAtom2().getBond(i) != bond) {
                result.add(bond.getAtom2().getBond(i));
            }
        }
        return result;
    }

}
