package com.beldetia.search.mcs.upperbound;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.sss.simple.Matcher;

import java.util.ArrayList;
import java.util.Arrays;

/*
Calculates upper bound for bond mapping count. Uses weighted graph matching algorithm to support polyfunctional matching. 
Total bond mapping count upper bound is the sum of max scores for query atoms, divided by 2, since each bond
is counted at both of its atoms.
*/

public class StandardUpperBoundCalculator implements UpperBoundCalculator {
	
	// Calculates maximum score for query atom in corresponding target group of atoms. Score for (qAtom, tAtom) pair is determined
	// by tracking how many query bonds the bond groups of tAtom could "cover". The score is the sum of covering weights of the bond groups.
	private int matchingScore(MolAtom qAtom, MolAtom tAtom, Matcher matcherQT, Matcher matcherTT) {
		// The same bond grouping as for a whole molecule, but restricted to the bonds of tAtom.
		ArrayList<MolBond> bondGroups = new ArrayList<MolBond>();
		ArrayList<Integer> bondGroupSizes = new ArrayList<Integer>();
		// Iterate through target bonds and find bond groups.
		for (int j = 0; j < tAtom.getBondCount(); j++) {
			MolBond tb = tAtom.getBond(j);
			boolean found = false;
			for (int k = 0; k != bondGroups.size(); k++) {
				if (matcherTT.match(tb, bondGroups.get(k))) {
					found = true;
					bondGroupSizes.set(k, bondGroupSizes.get(k) + 1);
					break;
				}
			}
			if (!found) {
				bondGroups.add(tb);
				bondGroupSizes.add(1);
			}
		}
		
		// Loop through query bonds and determine sizes of query bond groups.
		int bondGroupCount = bondGroupSizes.size();
		int[] queryBondGroupSizes = new int[bondGroupCount];
		for (int i = 0; i < qAtom.getBondCount(); i++) {
			MolBond qb = qAtom.getBond(i);
			for (int k = 0; k != bondGroupCount; k++) {
				if (matcherQT.match(qb, bondGroups.get(k))) {
					queryBondGroupSizes[k]++;
				}
			}
		}
		
		// The score is the sum of minimums of query and target bond group sizes.
		int score = 0;
		for (int k = 0; k != bondGroupCount; k++) {
			score += Math.min(bondGroupSizes.get(k), queryBondGroupSizes[k]);
		}
		
		// A query bond matching several groups is counted once per group, so cap at the atom's own
		// bond count.
		score = Math.min(score, qAtom.getBondCount());
		return score;
	}
	
	// Weighted graph matching algorithm.
	// Input: matrix, which represents the weighted bipartite graph (rows=left nodes, columns=right nodes, values=weights)
	// Output: maximum weighted matching
	private static int solveAssignment(int[][] weight) {
		int uSize = weight.length;
		// An empty matrix on either side yields a matching weight of 0. The column count is read
		// from row 0, so rows must all have the same length.
		if (uSize == 0) {
			return 0;
		}
		int wSize = weight[0].length;
		if (wSize == 0) {
			return 0;
		}
		
		int[] uMatchedTo = new int[uSize];
		Arrays.fill(uMatchedTo, -1);
		int[] wMatchedTo = new int[wSize];
		Arrays.fill(wMatchedTo, -1);
		int[] uPotential = new int[uSize];
		Arrays.fill(uPotential, 0);
		int[] wPotential = new int[wSize];
		int maxWeight = weight[0][0];
		for (int i = 0; i < uSize; i++) {
			for (int j = 0; j < wSize; j++) {
				if (maxWeight < weight[i][j]) {
					maxWeight = weight[i][j];
				}
			}
		}
		// Starting the right potentials at -maxWeight makes every initial reduced cost 0 -
		// (-maxWeight) - weight non-negative, as Dijkstra requires. Example: maxWeight 3 and
		// weight 1 give a reduced cost of 2.
		Arrays.fill(wPotential, -maxWeight);
		
		int[] uDist = new int[uSize];
		int[] wDist = new int[wSize];
		boolean[] uVisited = new boolean[uSize];
		boolean[] wVisited = new boolean[wSize];
		boolean[] uClosed = new boolean[uSize];
		boolean[] wClosed = new boolean[wSize];
		int[] uParent = new int[uSize];
		int[] wParent = new int[wSize];
		
		// Each successful pass adds exactly one matched pair, so there are at most min(uSize,
		// wSize) passes.
		for (int iteration = 0; iteration < Math.min(uSize, wSize); iteration++) {
			Arrays.fill(uVisited, false);
			Arrays.fill(wVisited, false);
			Arrays.fill(uClosed, false);
			Arrays.fill(wClosed, false);
			Arrays.fill(uParent, -1);
			Arrays.fill(wParent, -1);
			
			// Every free left node is a search source at distance 0.
			for (int i = 0; i < uSize; i++) {
				if (uMatchedTo[i] == -1) {
					uVisited[i] = true;
					uDist[i] = 0;
				}
			}
			
			// Find shortest path to a free right node in the corresponding minimax problem using Dijkstra's algorithm
			for (int dijkstraIter = 0; dijkstraIter < uSize + wSize; dijkstraIter++) {
				int uMinI = -1;
				for (int i = 0; i < uSize; i++) {
					if (uVisited[i] && !uClosed[i]) {
						if ((uMinI == -1) || (uDist[i] < uDist[uMinI])) {
							uMinI = i;
						}
					}
				}
				int wMinI = -1;
				for (int i = 0; i < wSize; i++) {
					if (wVisited[i] && !wClosed[i]) {
						if ((wMinI == -1) || (wDist[i] < wDist[wMinI])) {
							wMinI = i;
						}
					}
				}
				
				// Stop when there are no open nodes on either side
				if ((wMinI == -1) && (uMinI == -1)) {
					break;
				}
				
				// On equal distances the left node is closed first, because the comparison is
				// strict.
				if ((wMinI != -1) && ((uMinI == -1) || (uDist[uMinI] > wDist[wMinI]))) {
					wClosed[wMinI] = true;
					
					// Update distances for left side if right node is matched
					if (wMatchedTo[wMinI] != -1) {
						int u = wMatchedTo[wMinI];
						// A right node can only be left through its matched edge. Edges of weight
						// 0 are never used, so zero-score pairs never enter the matching.
						if (!uClosed[u] && (weight[u][wMinI] != 0)) {
							// Distance of left-side (u) neighbouring node [= distance of right-side node + distance of (wMinI - u) edge]
							// Distance of (wMinI - u) edge = weight - (potential of u) + (potential of wMinI)
							// Potentials are used to ensure that Dijkstra works properly.
							int wuDist = weight[u][wMinI] - uPotential[u] + wPotential[wMinI];
							int newDist = wDist[wMinI] + wuDist;
							if (!uVisited[u] || (newDist < uDist[u])) {
								uVisited[u] = true;
								uDist[u] = newDist;
								uParent[u] = wMinI;
							}
						}
					}
				} else {
					uClosed[uMinI] = true;
					
					// Update distances for right side
					for (int w = 0; w < wSize; w++) {
						// Distance of (uMinI - w) edge = (potential of uMinI) - (potential of w) - weight
						if (!wClosed[w] && (weight[uMinI][w] != 0) && (uMatchedTo[uMinI] != w)) {
							int uwDist = uPotential[uMinI] - wPotential[w] - weight[uMinI][w];
							int newDist = uDist[uMinI] + uwDist;
							if (!wVisited[w] || (newDist < wDist[w])) {
								wVisited[w] = true;
								wDist[w] = newDist;
								wParent[w] = uMinI;
							}
						}
					}
				}
			}
			
			// Finding an augmenting path with the lowest cost in the ORIGINAL problem
			int augPathEnd = -1;
			int shortest = 0;
			for (int w = 0; w < wSize; w++) {
				// Only free right nodes with a final (closed) distance can end an augmenting path.
				if ((wMatchedTo[w] == -1) && wClosed[w]) {
					// Free left nodes always restart at distance 0, so their potential stays 0.
					// wDist + wPotential is therefore the path's true cost, where each weight
					// gained counts negatively.
					int length = wDist[w] + wPotential[w];
					if ((augPathEnd == -1) || (length < shortest)) {
						augPathEnd = w;
						shortest = length;
					}
				}
			}
			
			// If there is no augmenting path with negative cost, then we cannot find the remaining couples, which would increase
			// total weight, so we can return the solution
			if ((augPathEnd == -1) || (shortest >= 0)) {
				break;
			}
			
			// Changing edges in the matching along the augmenting path
			int wCurrent = augPathEnd;
			int uCurrent = wParent[augPathEnd];
			wMatchedTo[wCurrent] = uCurrent;
			uMatchedTo[uCurrent] = wCurrent;
			while (uParent[uCurrent] != -1) {
				wCurrent = uParent[uCurrent];
				uCurrent = wParent[wCurrent];
				wMatchedTo[wCurrent] = uCurrent;
				uMatchedTo[uCurrent] = wCurrent;
			}
			
			// Update potentials
			for (int u = 0; u < uSize; u++) {
				uPotential[u] = uDist[u] + uPotential[u];
			}
			for (int w = 0; w < wSize; w++) {
				wPotential[w] = wDist[w] + wPotential[w];
			}	
		}
		
		// The result is the total weight of the matched pairs, not the number of pairs.
		int score = 0;
		for (int u = 0; u < uSize; u++) {
			if (uMatchedTo[u] != -1) {
				score += weight[u][uMatchedTo[u]];
			}
		}
		
		return score;
	}

	@Override
	public int calculate(Molecule query, Molecule target, McsSearchOptions searchOpts) {
		if (Matcher.hasQueryFeatures(target, searchOpts)) {
			throw new IllegalArgumentException("Target molecule cannot contain query features, unless atom/bond type matching search option is set to false or exact query atom/bond matching search option is set to true");
		}
		
		Matcher matcherQT = new Matcher(query, target, searchOpts);
		Matcher matcherTT = new Matcher(target, target, searchOpts);
		
		// Loop through target atoms and determine atom groups
		ArrayList<ArrayList<MolAtom>> atomGroups = new ArrayList<ArrayList<MolAtom>>();
		for (int j = 0; j < target.getAtomCount(); j++) {
			MolAtom ta = target.getAtom(j);
			boolean found = false;
			for (int k = 0; k != atomGroups.size(); k++) {
				if (matcherTT.match(ta, atomGroups.get(k).get(0))) {
					found = true;
					atomGroups.get(k).add(ta);
					break;
				}
			}
			if (!found) {
				ArrayList<MolAtom> newGroup = new ArrayList<MolAtom>();
				newGroup.add(ta);
				atomGroups.add(newGroup);
			}
		}
		
		// Loop through query atoms and determine sizes of query atom groups
		int atomGroupCount = atomGroups.size();
		int[] queryAtomGroupSizes = new int[atomGroupCount];
		Arrays.fill(queryAtomGroupSizes, 0);
		for (int i = 0; i < query.getAtomCount(); i++) {
			MolAtom qa = query.getAtom(i);
			for (int k = 0; k < atomGroupCount; k++) {
				if (matcherQT.match(qa, atomGroups.get(k).get(0))) {
					queryAtomGroupSizes[k]++;
				}
			}
		}
		
		
		int sizeLimit = 0;
		// Loop through atom groups
		for (int k = 0; k != atomGroupCount; k++) {
			// Rows are the query atoms matching group k; columns are the target atoms of that
			// group. A query atom matching several groups gets a row in each graph.
			int[][] graph = new int[queryAtomGroupSizes[k]][atomGroups.get(k).size()];
			int currentRow = 0;
			// Loop through query atoms
			for (int i = 0; i < query.getAtomCount(); i++) {
				MolAtom qa = query.getAtom(i);
				if (matcherQT.match(qa, atomGroups.get(k).get(0))) {
					// Determine matching scores for pairs (qa, ta)
					for (int j = 0; j < atomGroups.get(k).size(); j++) {
						graph[currentRow][j] = matchingScore(qa, atomGroups.get(k).get(j), matcherQT, matcherTT);
					}
					currentRow++;
					// All rows of this group are filled, so the remaining query atoms need not be
					// checked.
					if (currentRow == queryAtomGroupSizes[k]) {
						break;
					}
				}
			}
			sizeLimit += solveAssignment(graph);
		}
		
		// Each mapped bond was scored at both of its atoms. Integer division rounds down, so a sum
		// of 7 gives 3.
		sizeLimit = sizeLimit/2;
		sizeLimit = Math.min(sizeLimit, query.getBondCount());
		return sizeLimit;
	}
	
}
