/*
 * Computes shortest-path distances between the bonds of a molecule, where two bonds count as
 * adjacent when they share an atom. The getNeighboringBonds method supplies those adjacencies. The
 * getDistanceMatrix method turns them into index lists and runs a breadth-first search from every
 * bond. Pairs that cannot reach each other keep the caller's disconnected value.
 */
package com.beldetia.search.mcs.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BondGraphUtil {
	
	// Build adjacency lists of bond graph and determine distances between bonds.
	// Memory complexity: O(M^2), M = number of bonds
	public static int[][] getDistanceMatrix(Molecule molecule, int disconnected) {
		int n = molecule.getBondCount();
		
		int[][] edges = new int[n][];
		for (int i = 0; i < n; i++) {
			List<MolBond> neighbors = getNeighboringBonds(molecule.getBond(i));
			int nNeighbor = neighbors.size();
			edges[i] = new int[nNeighbor];
			for (int j = 0; j < nNeighbor; j++) {
				// Neighbors are stored as bond indices so that the search below can address dist
				// rows and visited flags directly.
				edges[i][j] = molecule.indexOf(neighbors.get(j));
			}			
		}

		
		int[][] dist = new int[n][n];
		for (int[] row: dist) {
			// Every entry starts as disconnected, and only bonds that the search reaches from a
			// row's source bond are overwritten.
			Arrays.fill(row, disconnected);
		}
		
		// BFS from each bond
		boolean[] visited = new boolean[n]; // Visited status
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>(); // Queue for the BFS algorithm
		for (int i = 0; i < n; i++) {
			// The visited flags are reset for each source bond, while the queue is already empty
			// at this point because the previous search drained it.
			Arrays.fill(visited, false);
			int[] row = dist[i];
			visited[i] = true;
			row[i] = 0;
			queue.add(i);
			while (!queue.isEmpty()) {
				int u = queue.poll();
				for (int v: edges[u]) {
					if (!visited[v]) {
						visited[v] = true;
						// The search fills the matrix layer by layer, so the first visit to a bond
						// gives its fewest shared-atom steps. For example, bonds a-b and c-d
						// joined by b-c get a distance of 2.
						row[v] = row[u]+1;
						queue.add(v);
					}
				}
			}
		}
		
		return dist;
	}
	
	public static List<MolBond> getNeighboringBonds(MolBond bond) {
		List<MolBond> result = new ArrayList<MolBond>();
		for (int i = 0; i < bond.getAtom1().getBondCount(); i++) {
			// The bond is compared by reference, which skips the bond itself at both of its atoms.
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
