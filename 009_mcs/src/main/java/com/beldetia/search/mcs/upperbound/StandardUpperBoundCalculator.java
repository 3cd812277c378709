package com.beldetia.search.mcs.upperbound;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Upper bound based on assigning query atoms to equivalent target atoms.
 * <p>
 * Example:
 * <pre>
 * {@code
 *   Molecule mol1 = MolImporter.importMol("CC");
 *   Molecule mol2 = MolImporter.importMol("C1OCCCC1");
 *   McsSearchOptions mcsOpts = new McsSearchOptions.Builder().atomCompare(AtomCompare.ELEMENT).build();
 *   int ub = new StandardUpperBoundCalculator().calculate(mol1, mol2, mcsOpts);
 * }
 * </pre>
 *
 */
@PublicAPI
public final class StandardUpperBoundCalculator implements UpperBoundCalculator {

    /**
     * Returns the score of the assignment query atom - target atom pair. That means the maximal number of query bonds
     * which can be mapped to target bonds during the search using the given match.
     *
     * @param qAtom The query atom that is assigned to the target atom.
     * @param tAtom The target atom that is assigned to the query atom.
     * @param matcherQT 'Query to Target' matcher
     * @param matcherTT 'Target to target' matcher
     *
     * @return Returns the score of the assignment query atom - target atom pair.
     */
    private int matchingScore(MolAtom qAtom, MolAtom tAtom, Matcher matcherQT, Matcher matcherTT) {
        // Groups of equivalent target bonds
        ArrayList<MolBond> bondGroups = new ArrayList<>();

        // And their sizes
        ArrayList<Integer> bondGroupSizes = new ArrayList<>();

        for (int j = 0; j < tAtom.getBondCount(); ++j) {
            MolBond tb = tAtom.getBond(j);
            boolean found = false;
            for (int k = 0; k != bondGroups.size(); ++k) {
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

        // For each bond equivalence group the number of query bonds
        // that matches one of the bonds of the group
        int[] queryBondGroupSizes = new int[bondGroupCount];

        // Calculate number of query bonds in each bond groups
        for (int i = 0; i < qAtom.getBondCount(); ++i) {
            MolBond qb = qAtom.getBond(i);
            for (int k = 0; k != bondGroupCount; ++k) {
                if (matcherQT.match(qb, bondGroups.get(k))) {
                    queryBondGroupSizes[k]++;
                }
            }
        }

        int score = 0;

        // Uses the same per-group minimum as the fast bound, but only over the bonds at these two
        // atoms.
        for (int k = 0; k != bondGroupCount; ++k) {
            score += Math.min(bondGroupSizes.get(k), queryBondGroupSizes[k]);
        }

        // A query bond matching several groups is counted in each, so the score is capped at the
        // atom's own bond count.
        score = Math.min(score, qAtom.getBondCount());

        return score;
    }

    /**
     * Solves the Assignment Problem using the Hungarian Algorithm.
     * <p>
     * Assignment Problem:
     * <p>
     * Say, there are agents A0,...,AN, jobs J0,...,JN and a weight weight[i][j] for a i-j assignment for each i and j.
     * The task is to assign jobs to agents so that the sum of the assignments' weights is maximal.
     * <p>
     *
     * @param weight The weight matrix of dimension M*N
     * <p>
     * @return Returns the total weight of the found assignment.
     */
    private static int solveAssignment(int[][] weight) {
        final int uSize = weight.length;
        if (uSize == 0) return 0;
        final int wSize = weight[0].length;
        if (wSize == 0) return 0;

        // Partial assignment: uMatchedTo[i] is the index of the element in W that matches i-th element in U,
        // or -1 if it is unmatched.
        // Also wMatchedTo[i] is the index of the element in U that matches i-th element in W,
        // or -1 if it is unmatched.
        final int[] uMatchedTo = new int[uSize];
        Arrays.fill(uMatchedTo, -1);
        final int[] wMatchedTo = new int[wSize];
        Arrays.fill(wMatchedTo, -1);

        final int[] uPotential = new int[uSize];
        Arrays.fill(uPotential, 0);
        final int[] wPotential = new int[wSize];
        // Reading weight[0][0] is safe because both sizes were checked to be non-zero. Rows are
        // assumed to be of equal length.
        int maxWeight = weight[0][0];
        for (int i = 0; i < uSize; ++i) {
            for (int j = 0; j < wSize; ++j) {
                if (maxWeight < weight[i][j]) {
                    maxWeight = weight[i][j];
                }
            }
        }
        Arrays.fill(wPotential, -maxWeight);

        // Distance of the nodes from the current source during the Dijkstra search
        final int[] uDist = new int[uSize];
        final int[] wDist = new int[wSize];

        // Visited nodes during the Dijkstra search
        final boolean[] uVisited = new boolean[uSize];
        final boolean[] wVisited = new boolean[wSize];

        // Closed (final) nodes during the Dijkstra search
        final boolean[] uClosed = new boolean[uSize];
        final boolean[] wClosed = new boolean[wSize];

        // The preceding node of the U and W items on the Dijkstra search path
        final int[] uParent = new int[uSize];
        final int[] wParent = new int[wSize];

        // Increase the assignment by 1 in each iteration.
        for (int iteration = 0; iteration < Math.min(uSize, wSize); ++iteration) {
            Arrays.fill(uVisited, false);
            Arrays.fill(wVisited, false);
            Arrays.fill(uClosed, false);
            Arrays.fill(wClosed, false);
            Arrays.fill(uParent, -1);
            Arrays.fill(wParent, -1);

            // Dijkstra Algorithm (Single-Source-Shortest-Path) from the unmatched U nodes as source(s).
            for (int i = 0; i < uSize; ++i) {
                if (uMatchedTo[i] == -1) {
                    uVisited[i] = true;
                    uDist[i] = 0;
                }
            }
            // Each pass closes one node, so uSize + wSize passes are enough.
            for (int dijkstraIter = 0; dijkstraIter < uSize + wSize; ++dijkstraIter) {
                // Find the next non-closed visited vertex with the shortest distance from the source(s).
                int uMinI = -1;
                for (int i = 0; i < uSize; ++i) {
                    if (uVisited[i] && (!uClosed[i])) {
                        if ((uMinI == -1) || (uDist[i] < uDist[uMinI])) {
                            uMinI = i;
                        }
                    }
                }

                int wMinI = -1;
                for (int i = 0; i < wSize; ++i) {
                    if (wVisited[i] && (!wClosed[i])) {
                        if ((wMinI == -1) || (wDist[i] < wDist[wMinI])) {
                            wMinI = i;
                        }
                    }
                }

                // If there are no other non-closed visited vertices, then quit the search.
                if (wMinI == -1 && uMinI == -1) {
                    break;
                }

                // Close the nearer one of the two candidate nodes.
                if (wMinI != -1 && (uMinI == -1 || uDist[uMinI] > wDist[wMinI])) {
                    // A W node is closed, continue along the matching edge to its current matched neighbor in U
                    // (if exists).
                    wClosed[wMinI] = true;
                    if (wMatchedTo[wMinI] != -1) {
                        final int u = wMatchedTo[wMinI];
                        if ((!uClosed[u]) && (weight[u][wMinI] != 0)) {
                            // Update the distance and predecessor if the node was not visited yet or the new
                            // distance is shorter.
                            final int wuDist = weight[u][wMinI] - uPotential[u] + wPotential[wMinI];
                            final int newDist = wDist[wMinI] + wuDist;
                            if ((!uVisited[u]) || newDist < uDist[u]) {
                                uVisited[u] = true;
                                uDist[u] = newDist;
                                uParent[u] = wMinI;
                            }
                        }
                    }
                } else {
                    // A U node is closed. Try to jump to W neighbors.
                    uClosed[uMinI] = true;
                    for (int w = 0; w < wSize; ++w) {
                        // Zero-weight pairs are never used, since matching them could not raise
                        // the total. The current matched edge is only walked from its W side.
                        if ((!wClosed[w]) && (weight[uMinI][w] != 0) && (uMatchedTo[uMinI] != w)) {
                            // Update the distance and predecessor if the node was not visited yet or the new
                            // distance is shorter.
                            final int uwDist = uPotential[uMinI] - wPotential[w] - weight[uMinI][w];
                            final int newDist = uDist[uMinI] + uwDist;
                            if ((!wVisited[w]) || newDist < wDist[w]) {
                                wVisited[w] = true;
                                wDist[w] = newDist;
                                wParent[w] = uMinI;
                            }
                        }
                    }
                }
            }

            // Choose the free (unmatched) closed W node with the minimal distance.
            int augPathEnd = -1;
            int shortest = 0;
            for (int w = 0; w < wSize; ++w) {
                if (wMatchedTo[w] == -1 && wClosed[w]) {
                    // Adding back the end node's potential gives the path's change in negated
                    // total weight. Only a negative value means that augmenting raises the total.
                    final int length = wDist[w] + wPotential[w];
                    if (augPathEnd == -1 || length < shortest) {
                        augPathEnd = w;
                        shortest = length;
                    }
                }
            }

            // If there is no augmenting path that increases the total weight, then quit.
            if (augPathEnd == -1 || shortest >= 0) {
                break;
            }

            // Invert the augmenting path.
            int wCurrent = augPathEnd;
            int uCurrent = wParent[augPathEnd];
            wMatchedTo[wCurrent] = uCurrent;
            uMatchedTo[uCurrent] = wCurrent;
            // The path ends at an unmatched U source, which has no parent. Re-pairing each step
            // swaps matched and unmatched edges along the path.
            while (uParent[uCurrent] != -1) {
                wCurrent = uParent[uCurrent];
                uCurrent = wParent[wCurrent];
                wMatchedTo[wCurrent] = uCurrent;
                uMatchedTo[uCurrent] = wCurrent;
            }

            // Update the potentials with the distances of this search.
            for (int u = 0; u < uSize; ++u) {
                uPotential[u] = uDist[u] + uPotential[u];
            }

            for (int w = 0; w < wSize; ++w) {
                wPotential[w] = wDist[w] + wPotential[w];
            }
        }

        // Calculate the total weight of the matching.
        int score = 0;
        for (int u = 0; u < uSize; ++u) {
            if (uMatchedTo[u] != -1) {
                score += weight[u][uMatchedTo[u]];
            }
        }
        return score;
    }

    /**
     * The bound counts bonds and is never more than the query's bond count.
     */
    @Override
    public int calculate(Molecule query, Molecule target, McsSearchOptions searchOpts) {
        // Custom matching is removed, so the bound depends only on the standard atom and bond
        // options.
        SssSearchOptions sssSearchOptions = McsSearchUtil.createCompatibleSssSearchOptions(
                new McsSearchOptions.Builder(searchOpts).customMatching(null).build()
        );
        // The target is also matched against itself, so query features in it are rejected before
        // any matcher is built.
        if (Matcher.hasQueryFeatures(target, sssSearchOptions) ) {
            throw new IllegalArgumentException(
                    "Target molecule cannot contain query features, unless exact " +
                            "query atom/bond matching option is used or atom/bond types are ignored."
            );
        }

        // 'Query to Target' matcher
        Matcher matcherQT = new Matcher(query, target, sssSearchOptions);

        // 'Target to Target' matcher
        Matcher matcherTT = new Matcher(target, target, sssSearchOptions);

        // Groups of equivalent target atoms
        ArrayList<ArrayList<MolAtom>> atomGroups = new ArrayList<>();
        for (int j = 0; j < target.getAtomCount(); ++j) {
            MolAtom ta = target.getAtom(j);
            boolean found = false;
            for (int k = 0; k != atomGroups.size(); ++k) {
                // Each target atom is compared only with the first atom of each group, and joins
                // the first group it matches.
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

        // For each atom equivalence group the number of query atoms
        // that matches one of the atoms of the group
        int atomGroupCount = atomGroups.size();
        int[] queryAtomGroupSizes = new int[atomGroupCount];
        Arrays.fill(queryAtomGroupSizes, 0);

        // Calculate number of query atoms in each atom groups
        for (int i = 0; i < query.getAtomCount(); ++i) {
            MolAtom qa = query.getAtom(i);
            // There is no break: a query atom matching several groups is counted in each, and
            // later gets a row in each.
            for (int k = 0; k < atomGroupCount; ++k) {
                if (matcherQT.match(qa, atomGroups.get(k).get(0))) {
                    queryAtomGroupSizes[k]++;
                }
            }
        }

        //
        // For each atom group, the matching query atoms are assigned to the target atoms of the group by a
        // maximum weight bipartite matching. The weight of a query atom - target atom pair is the maximal number
        // of query bonds at the query atom that can be mapped to target bonds at the target atom.
        // Each bond is counted at both of its atoms, so the sum is halved at the end.
        //
        int sizeLimit = 0;

        for (int k = 0; k != atomGroupCount; ++k) {
            // Checked once per group, before that group's matrix is built and solved.
            McsSearchUtil.checkThreadInterrupted();
            // Build bipartite graph between query atom group and target atom group
            int[][] graph = new int[queryAtomGroupSizes[k]][atomGroups.get(k).size()];
            int currentRow = 0;
            for (int i = 0; i < query.getAtomCount(); ++i) {
                MolAtom qa = query.getAtom(i);
                if (matcherQT.match(qa, atomGroups.get(k).get(0))) {
                    for (int j = 0; j < atomGroups.get(k).size(); ++j) {
                        graph[currentRow][j] = matchingScore(qa, atomGroups.get(k).get(j), matcherQT, matcherTT);
                    }

                    currentRow++;

                    // Break the loop if all the matching query atoms of the group are added
                    if (currentRow == queryAtomGroupSizes[k]) {
                        break;
                    }
                }
            }

            sizeLimit += solveAssignment(graph);
        }

        // Each mapped bond was scored at both of its atoms, so the sum is halved, with integer
        // division rounding down. E.g. query C-C against target C-C: each atom scores 1, and the
        // sum 2 gives 1 bond.
        sizeLimit /= 2;
        // Query atoms counted in several groups can push the sum past the query's bond count, so
        // it is capped.
        sizeLimit = Math.min(sizeLimit, query.getBondCount());

        return sizeLimit;
    }

}
