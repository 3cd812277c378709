/*
 * Computes shortest-path distances between bonds of a molecule, treating bonds as graph nodes that
 * are adjacent when they share an atom. getNeighboringBonds supplies each bond's neighbours, and
 * getDistanceMatrix turns them into a table of bond indices and runs one breadth-first search per
 * bond.
 */
package com.beldetia.search.mcs.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.util.BreadthFirstSearch;

import java.util.ArrayList;
import java.util.List;

public final class BondGraphUtil {

    private BondGraphUtil() {}

    /**
     * Returns an m-by-m matrix indexed by bond, counting adjacency steps from bond i to bond j, so
     * two bonds that share an atom are 1 apart.
     */
    public static int[][] getDistanceMatrix(Molecule molecule, int disconnected) {
        int m = molecule.getBondCount();
        
        int[][] conectionTable = new int[m][];
        
        for(int i = 0; i < m; i++) {
            List<MolBond> neighbors = getNeighboringBonds(molecule.getBond(i));
            
            int nNeighbor = neighbors.size();
            conectionTable[i] = new int[nNeighbor]; 
            for(int j = 0; j < nNeighbor; j++) {
                conectionTable[i][j] = molecule.indexOf(neighbors.get(j));
            }
        }
        
        int[][] dist = new int[m][m];
        for(int i = 0; i < m; i++) {
            BreadthFirstSearch bfs = new BreadthFirstSearch(conectionTable);
            bfs.run(i);
            int[] row = dist[i];
            for(int j = 0; j < m; j++) {
                // A negative distance from the search marks an unreachable bond, and it is
                // replaced by the caller's disconnected value.
                int d = bfs.getDistance(j);
                row[j] = d>=0 ? d : disconnected; 
            }
        }
        return dist;
    }
    
    /**
     * Collects the bonds on both atoms except the given bond itself. A second bond joining the
     * same two atoms is added once for each atom, so it appears twice.
     */
    public static List<MolBond> getNeighboringBonds(MolBond bond) {
        List<MolBond> result = new ArrayList<>();
        for(int i=0; i<bond.getAtom1().getBondCount(); i++)
            if(bond.getAtom1().getBond(i) != bond)
                result.add(bond.getAtom1().getBond(i));
        for(int i=0; i<bond.getAtom2().getBondCount(); i++)
            if(bond.getAtom2().getBond(i) != bond)
                result.add(bond.getAtom2().getBond(i));
        return result;
    }

}
