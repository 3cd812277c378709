/*
 * Bounds the MCS size in bonds through atom assignments. Target atoms are split into groups by
 * matching against each group's first atom. Within a group, the query atoms matching that first
 * atom are assigned one-to-one to the group's atoms. Each candidate pair is weighted by
 * matchingScore, a local bound on how many bonds at the query atom can map to bonds at the target
 * atom. solveAssignment finds the largest total weight per group. The group totals are summed,
 * halved because each bond is counted at both its atoms, and capped at the query bond count.
 */
package com.beldetia.search.mcs.upperbound;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The standard method for calculating upper bounds to the size of the Maximum
 * Common Substructure.
 */
public final class StandardUpperBoundCalculator implements
		UpperBoundCalculator {
	/**
	 * Applies the same grouping and min count as the fast calculator, limited to the bonds of two
	 * atoms. Each bond at qAtom adds one to every group whose first bond it matches. Example: a
	 * tAtom with bond groups of sizes 2 and 1, and a qAtom whose three bonds match only the first
	 * group, give min(2,3) + min(1,0) = 2.
	 */
	private int matchingScore(MolAtom qAtom, MolAtom tAtom,
			Matcher matcherQT, Matcher matcherTT) {

		ArrayList<MolBond> bondGroups = new ArrayList<>();
		ArrayList<Integer> bondGroupSizes = new ArrayList<>();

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

		int score = 0;
		for (int k = 0; k != bondGroupCount; k++) {
			score += Math.min(bondGroupSizes.get(k), queryBondGroupSizes[k]);
		}

		score = Math.min(score, qAtom.getBondCount());

		return score;
	}

	/**
	 * Maximum-weight matching of rows (U) to columns (W) by successive shortest augmenting paths
	 * with potentials. Zero weights count as missing edges, so every matched pair has positive
	 * weight, and an empty matrix gives 0. Column count comes from row 0. Example: {{2,1},{2,0}}
	 * yields 3 (row 0 to column 1, row 1 to column 0), not 2.
	 */
	private static int solveAssignment(int[][] weight) {
		int uSize = weight.length;
		if (uSize == 0)
			return 0;
		int wSize = weight[0].length;
		if (wSize == 0)
			return 0;

		int[] uMatchedTo = new int[uSize];
		Arrays.fill(uMatchedTo, -1);
		int[] wMatchedTo = new int[wSize];
		Arrays.fill(wMatchedTo, -1);
		int[] uPotential = new int[uSize];
		Arrays.fill(uPotential, 0);
		int[] wPotential = new int[wSize];

		/*
		 * We basically consider a non-existing edge to have value 0. So, to
		 * guarantee that if we match an edge then it is also a good match for us
		 * we consider the value of W to be the negative of the maximum value in
		 * the weight matrix.
		 */
		int maxWeight = weight[0][0];
		for (int i = 0; i < uSize; i++) {
			for (int j = 0; j < wSize; j++) {
				if (maxWeight < weight[i][j]) {
					maxWeight = weight[i][j];
				}
			}
		}

		// W potentials start at minus the largest weight, so a forward reduced cost uPotential -
		// wPotential - weight starts at maxWeight - weight. That cost is never negative, as
		// Dijkstra needs.
		Arrays.fill(wPotential, -maxWeight);

		int[] uDist = new int[uSize];
		int[] wDist = new int[wSize];
		boolean[] uVisited = new boolean[uSize];
		boolean[] wVisited = new boolean[wSize];
		boolean[] uClosed = new boolean[uSize];
		boolean[] wClosed = new boolean[wSize];
		int[] uParent = new int[uSize];
		int[] wParent = new int[wSize];

		/*
		 * Steps of the Hungarian algorithm
		 */
		for (int iteration = 0; iteration < Math.min(uSize, wSize); iteration++) {
			// Each round adds at most one matched pair, hence the min(uSize, wSize) round limit;
			// the search flags and parents are reset each round.
			Arrays.fill(uVisited, false);
			Arrays.fill(wVisited, false);
			Arrays.fill(uClosed, false);
			Arrays.fill(wClosed, false);
			Arrays.fill(uParent, -1);
			Arrays.fill(wParent, -1);

			// Unmatched rows are the sources, at distance 0. Since each later potential update
			// adds this 0, rows still unmatched keep potential 0.
			for (int i = 0; i < uSize; i++) {
				if (uMatchedTo[i] == -1) {
					uVisited[i] = true;
					uDist[i] = 0;
				}
			}

			/*
			 * Searching for a minimum reduced cost augmenting path using the
			 * Dijkstra algorithm
			 */
			for (int dijkstraIter = 0; dijkstraIter < uSize + wSize; dijkstraIter++) {
				// Takes the closest open node on either side; on a tie the row wins, since a
				// column is taken only when strictly closer.
				int uMinI = -1;
				for (int i = 0; i < uSize; i++) {
					if (uVisited[i] && !uClosed[i]
							&& ((uMinI == -1) || (uDist[i] < uDist[uMinI]))) {
						uMinI = i;
					}
				}

				int wMinI = -1;
				for (int i = 0; i < wSize; i++) {
					if (wVisited[i] && !wClosed[i]
							&& ((wMinI == -1) || (wDist[i] < wDist[wMinI]))) {
						wMinI = i;
					}
				}

				if ((wMinI == -1) && (uMinI == -1)) {
					break;
				}

				if ((wMinI != -1)
						&& ((uMinI == -1) || (uDist[uMinI] > wDist[wMinI]))) {
					int u;
					wClosed[wMinI] = true;

					// Closing a matched column continues the search back along its matching edge
					// to its row, at cost weight - uPotential + wPotential. An unmatched column
					// just becomes a possible path end.
					if (wMatchedTo[wMinI] != -1) {
						u = wMatchedTo[wMinI];

						if (uClosed[u] || (weight[u][wMinI] == 0)) {
							continue;
						}

						int wuDist = weight[u][wMinI] - uPotential[u]
								+ wPotential[wMinI];
						int newDist = wDist[wMinI] + wuDist;
						if ((!uVisited[u]) || (newDist < uDist[u])) {
							uVisited[u] = true;
							uDist[u] = newDist;
							uParent[u] = wMinI;
						}
					}
				} else {
					// Closing a row relaxes forward edges to every open column with positive
					// weight, except its current partner.
					uClosed[uMinI] = true;
					for (int w = 0; w < wSize; w++) {
						if (wClosed[w] || (weight[uMinI][w] == 0)
								|| (uMatchedTo[uMinI] == w)) {
							continue;
						}

						int uwDist = uPotential[uMinI] - wPotential[w]
								- weight[uMinI][w];
						int newDist = uDist[uMinI] + uwDist;
						if ((!wVisited[w]) || (newDist < wDist[w])) {
							wVisited[w] = true;
							wDist[w] = newDist;
							wParent[w] = uMinI;
						}
					}
				}
			}
			/*
			 * Checking for an augmenting path with negative cost and augmenting.
			 */
			int augPathEnd = -1;
			// Path starts have potential 0, so wDist + wPotential equals minus the weight gained
			// by augmenting. If no closed free column gives a negative value, the loop stops. In
			// the {{2,1},{2,0}} example, round two finds -1 and raises the total from 2 to 3.
			int shortest = 0;
			for (int w = 0; w < wSize; w++) {
				if ((wMatchedTo[w] != -1) || !wClosed[w]) {
					continue;
				}
				int length = wDist[w] + wPotential[w];
				if ((augPathEnd == -1) || (length < shortest)) {
					augPathEnd = w;
					shortest = length;
				}
			}
			if ((augPathEnd == -1) || (shortest >= 0)) {
				break;
			}
			// Walks the parents back from the chosen column, putting each forward edge of the path
			// into the matching.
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

			// Adding this round's distances to the potentials sets the reduced costs for the next
			// round's search.
			for (int u = 0; u < uSize; u++) {
				uPotential[u] = uDist[u] + uPotential[u];
			}
			for (int w = 0; w < wSize; w++) {
				wPotential[w] = wDist[w] + wPotential[w];
			}
		}
		/*
		 * Adding up the resulting value.
		 */
		int score = 0;
		for (int u = 0; u < uSize; u++) {
			if (uMatchedTo[u] != -1) {
				score += weight[u][uMatchedTo[u]];
			}
		}
		return score;
	}

	@Override
	public int calculate(Molecule query, Molecule target,
			McsSearchOptions searchOpts) {
		// Creating compatible substructure search options.
		SssSearchOptions sssSearchOptions = McsSearchUtil
				.createCompatibleSssSearchOptions(new McsSearchOptions.Builder(
						searchOpts).customMatching(null).build());

		if (Matcher.hasQueryFeatures(target, sssSearchOptions)) {
			throw new IllegalArgumentException(
					"Target molecule cannot contain query features, unless atom/bond type matching search option is set to false "
							+ "or exact query atom/bond matching search option is set to true");
		}

		Matcher matcherQT = new Matcher(query, target, sssSearchOptions);
		Matcher matcherTT = new Matcher(target, target, sssSearchOptions);

		// Calculating the upper bound.
		ArrayList<ArrayList<MolAtom>> atomGroups = new ArrayList<>();

		// Group membership is tested only against a group's first atom, so the order of target
		// atoms decides which group an atom joins.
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
				ArrayList<MolAtom> newGroup = new ArrayList<>();
				newGroup.add(ta);
				atomGroups.add(newGroup);
			}
		}

		int atomGroupCount = atomGroups.size();
		int[] queryAtomGroupSizes = new int[atomGroupCount];
		Arrays.fill(queryAtomGroupSizes, 0);

		for (int i = 0; i < query.getAtomCount(); i++) {
			MolAtom qa = query.getAtom(i);
			for (int k = 0; k < atomGroupCount; k++) {
				// A query atom counts in every group whose first atom it matches. The fill loop
				// below uses the same test, so the row count fits exactly.
				if (matcherQT.match(qa, atomGroups.get(k).get(0))) {
					queryAtomGroupSizes[k]++;
				}
			}
		}

		int sizeLimit = 0;

		for (int k = 0; k != atomGroupCount; k++) {
			int[][] graph = new int[queryAtomGroupSizes[k]][atomGroups.get(k)
					.size()];
			int currentRow = 0;
			for (int i = 0; i < query.getAtomCount(); i++) {
				MolAtom qa = query.getAtom(i);
				if (matcherQT.match(qa, atomGroups.get(k).get(0))) {
					for (int j = 0; j < atomGroups.get(k).size(); j++) {
						graph[currentRow][j] = matchingScore(qa, atomGroups
								.get(k).get(j), matcherQT, matcherTT);
					}

					currentRow++;

					// Rows are full at this point, so the remaining query atoms cannot add to this
					// group.
					if (currentRow == queryAtomGroupSizes[k]) {
						break;
					}
				}
			}

			// Within a group each query atom is assigned to at most one target atom, but the same
			// query atom may also appear in other groups.
			sizeLimit += solveAssignment(graph);
		}
		// matchingScore counts a bond at both of its end atoms, so the sum is halved; integer
		// division rounds down, for example 7 becomes 3.
		sizeLimit /= 2;
		sizeLimit = Math.min(sizeLimit, query.getBondCount());

		return sizeLimit;
	}
}
