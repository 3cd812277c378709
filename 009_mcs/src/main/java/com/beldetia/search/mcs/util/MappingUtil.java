package com.beldetia.search.mcs.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.sss.Matcher;
import com.beldetia.search.util.SmallestRingMembershipFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers that build, grow and prune partial query-to-target mappings, where -1 means
 * unmapped.
 */
public final class MappingUtil {

    private MappingUtil() { }

    /**
     * Expands the bond mapping of a substructure. Given the matching bonds of the substructure this method finds the
     * target atoms for the query bonds between matched and unmatched atoms. In mathematical terms, it returns a
     * subgraph isomorphism that contains the input subgraph isomorphism.
     *
     * @param matcher - A {@link Matcher}.
     * @param atomMap - An int[] array where indices represent atoms of the query molecule in matcher. The value of
     *                  <code>atomMap[i]</code> is the index of the target atom in matcher that is matched to the ith
     *                  atom of the query molecule. It is filled with -1's and modified by this method to represent the
     *                  new mapping, indicating the remaining unmatched atoms in the subgraph isomorphism.
     * @param bondMap - An int[] array where indices represent bonds of the query molecule in matcher. The value of
     *                  <code>bondMap[i]</code> is the index of the target bond in matcher that is matched to the ith
     *                  bond of the query molecule. It is filled and modified by this method to represent the
     *                  new mapping.
     * @return <code>true</code> if a new bond mapping could be found, otherwise the old mapping is not changed.
     */
    public static boolean expandSubstructure(Matcher matcher, int[] atomMap, int[] bondMap) {
        Molecule query = matcher.getQuery();
        Molecule target = matcher.getTarget();
        int qa = query.getAtomCount();
        int ta = target.getAtomCount();
        int qb = query.getBondCount();
        int tb = target.getBondCount();

        if (qa != atomMap.length) {
            throw new IllegalArgumentException("Atom mapping should have length equal to "
                    + "the number of atoms in the query molecule.");
        }
        if (qb != bondMap.length) {
            throw new IllegalArgumentException("Bond mapping should have length equal to "
                    + "the number of bonds in the query molecule.");
        }

        boolean change = false;
        // The inverse maps let the search check in constant time whether a target atom or bond is
        // already used. They assume the mapping is one-to-one: a duplicate target index would
        // overwrite the earlier entry.
        int[] atomRevMap = new int[ta]; // Inverse atomMap, which stores the index of the mapped query atom for a target atom.
        Arrays.fill(atomRevMap, -1);
        for (int i = 0; i < qa; i++) {
            if (atomMap[i] != -1) {
                atomRevMap[atomMap[i]] = i;
            }
        }
        int[] bondRevMap = new int[tb]; // Inverse bondMap, which stores the index of the mapped query bond for a target bond.
        Arrays.fill(bondRevMap, -1);
        for (int i = 0; i < qb; i++) {
            if (bondMap[i] != -1) {
                bondRevMap[bondMap[i]] = i;
            }
        }

        boolean[] closed = new boolean[qa]; // Marks visited atoms.
        // A size of qa is enough because each query atom is queued at most once: either it starts
        // mapped, or it is queued at the moment it changes from -1 to mapped.
        int[] queue = new int[qa];      // Queue for the Breadth-First-Search.
        int qf = 0;   // Head of the queue.
        int qe = 0;   // Endpoint of the queue.

        // Initialize queue with the already mapped atoms:
        for (int i = 0; i < qa; i++) {
            if (atomMap[i] != -1) {
                queue[qe++] = i;
            }
        }

        // Breadth-First-Search for extending the existing match:
        while (qf < qe) {
            int u = queue[qf++];
            // Once u is closed, later atoms skip their bonds to u, because u has already handled
            // those bonds from its own side.
            closed[u] = true;
            MolAtom ua = query.getAtom(u);
            for (int i = 0; i < ua.getBondCount(); i++) {
                MolAtom va = ua.getLigand(i);
                int v = query.indexOf(va);
                MolBond uvb = ua.getBond(i);
                int uv = query.indexOf(uvb);
                if (!closed[v]) {
                    // Both ends are mapped, so only the bond is missing. It can be mapped only if
                    // the two target atoms are bonded and that target bond matches.
                    if (atomMap[v] != -1) {
                        if (bondMap[uv] == -1) {
                            // Extend bond mapping, as there is no match yet for the bond between two mapped atoms.
                            MolBond tuvb = target.getAtom(atomMap[u]).getBondTo(target.getAtom(atomMap[v]));
                            assert tuvb == null || bondRevMap[target.indexOf(tuvb)] == -1;
                            if (tuvb != null && matcher.matchWithoutAtoms(uvb, tuvb)) {
                                int tuv = target.indexOf(tuvb);
                                bondMap[uv] = tuv;
                                bondRevMap[tuv] = uv;
                                change = true;
                            }
                        }
                    } else {
                        // Extend both bond mapping and atom mapping:
                        assert (bondMap[uv] == -1);
                        // Only v is unmapped. The first free neighbour of tu whose atom and bond
                        // both match is taken greedily, with no backtracking, so the neighbour
                        // order of tua decides the result.
                        int tu = atomMap[u];   // The target atom of matcher that is mapped to atom u.
                        MolAtom tua = target.getAtom(tu);
                        for (int j = 0; j < tua.getBondCount(); j++) {
                            MolAtom tva = tua.getLigand(j);
                            int tv = target.indexOf(tva);
                            if (atomRevMap[tv] == -1) { // If target atom is not matched to any query atom then
                                MolBond tuvb = tua.getBond(j);
                                int tuv = target.indexOf(tuvb);
                                assert bondRevMap[tuv] == -1;
                                if (matcher.match(va, tva) && matcher.matchWithoutAtoms(uvb, tuvb)) {
                                    // Match atom v to target atom tv:
                                    atomMap[v] = tv;
                                    atomRevMap[tv] = v;
                                    // Queuing v lets the search continue from the new atom, so the
                                    // match grows transitively from the seed atoms.
                                    queue[qe++] = v;

                                    // Match bond uv to target bond tuv:
                                    bondMap[uv] = tuv;
                                    bondRevMap[tuv] = uv;

                                    change = true;
                                    // One target per query atom; the remaining neighbours of tu
                                    // are not tried.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Entries are only ever added here, so a false return leaves both arrays unchanged.
        return change;
    }

    /**
     * Creates the atom mapping of a substructure based on the bond mapping.
     *
     * @param matcher - A {@link Matcher}.
     * @param bondMap - An int[] array where indices represent bonds of the query molecule in matcher. The value of
     *                  <code>bondMap[i]</code> is the index of the matching target bond in matcher for the ith bond
     *                  of the query molecule, or -1 if not matched.
     * @return The atomMap array where the value of <code>atomMap[i]</code> is the index of the target atom in matcher
     * that is matched to the ith atom of the query molecule, or -1 if not matched.
     */
    public static int[] createAtomMapping(Matcher matcher, int[] bondMap) {
        Molecule queryMol = matcher.getQuery();
        Molecule targetMol = matcher.getTarget();
        int bCount1 = queryMol.getBondCount();
        int aCount1 = queryMol.getAtomCount();
        int aCount2 = targetMol.getAtomCount();

        int[] atomMap = new int[aCount1];
        Arrays.fill(atomMap, -1);
        boolean[] targetAtomTaken = new boolean[aCount2];
        List<MolBond> matchedBonds = new ArrayList<>();

        // Fix atomMap for all atoms that are connected to at least two matched bonds:
        for (int i = 0; i < aCount1; i++) {
            MolAtom a = queryMol.getAtom(i);
            matchedBonds.clear();
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (bondMap[queryMol.indexOf(b)] > -1) {
                    matchedBonds.add(b);
                }
            }
            if (matchedBonds.size() >= 2) {
                MolBond b1 = matchedBonds.get(0);
                MolBond b2 = matchedBonds.get(1);
                MolBond tb1 = targetMol.getBond(bondMap[queryMol.indexOf(b1)]);
                MolBond tb2 = targetMol.getBond(bondMap[queryMol.indexOf(b2)]);
                int ti = (tb1.getAtom1() != tb2.getAtom1() && tb1.getAtom1() != tb2.getAtom2()) ?
                        targetMol.indexOf(tb1.getAtom2()) : targetMol.indexOf(tb1.getAtom1());
                // targetAtomTaken keeps this pass one-to-one. Atoms mapped in the second pass are
                // not recorded in it.
                if (!targetAtomTaken[ti]) { // Check that the target atom is not used by another query atom in the MCS.
                    atomMap[i] = ti; // Map the atom to the common target atom of the first two matched bonds.
                    targetAtomTaken[ti] = true;
                } else {
                    // Remove the matched bond where a query atom can be mapped to the ti target atom.
                    // At this point, it can be only b1 or b2:
                    int bondToRemove = (atomMap[queryMol.indexOf(b1.getOtherAtom(a))] == -1) ?
                            queryMol.indexOf(b1) : queryMol.indexOf(b2);
                    bondMap[bondToRemove] = -1;
                }
            }
        }

        // Map the still unmapped atoms of the matched bonds:
        for (int j = 0; j < bCount1; j++) {
            if (bondMap[j] != -1) {
                MolBond b = queryMol.getBond(j);
                int u = queryMol.indexOf(b.getAtom1());
                int v = queryMol.indexOf(b.getAtom2());
                if (atomMap[u] == -1 || atomMap[v] == -1) {
                    MolBond tb = targetMol.getBond(bondMap[j]);
                    int tu = targetMol.indexOf(tb.getAtom1());
                    int tv = targetMol.indexOf(tb.getAtom2());
                    // The straight orientation is used only if both atom pairs match; otherwise
                    // the ends are swapped without checking the atoms again.
                    if (atomMap[u] == -1 && atomMap[v] == -1) {
                        // Neither end is mapped, choose the orientation by atom matching:
                        if (matcher.match(b.getAtom1(), tb.getAtom1()) && matcher.match(b.getAtom2(), tb.getAtom2())) {
                            atomMap[u] = tu;
                            atomMap[v] = tv;
                        } else {
                            atomMap[u] = tv;
                            atomMap[v] = tu;
                        }
                    } else if (atomMap[v] == -1) {
                        // The unmapped end takes the other end of the target bond. If the mapped
                        // end's target is not on that bond, the bond cannot be kept.
                        if (atomMap[u] == tu) {
                            atomMap[v] = tv;
                        } else if (atomMap[u] == tv) {
                            atomMap[v] = tu;
                        } else {
                            bondMap[j] = -1; // Contradiction, remove this bond.
                        }
                    } else if (atomMap[v] == tu) {
                        atomMap[u] = tv;
                    } else if (atomMap[v] == tv) {
                        atomMap[u] = tu;
                    } else {
                        bondMap[j] = -1; // Contradiction, remove this bond.
                    }
                }
            }
        }
        return atomMap;
    }

    /**
     * Finds the connected components of the matching bonds.
     *
     * @return An array where the value of <code>bondComp[i]</code> is the component number of the ith bond.
     */
    public static int[] findBondFragments(Molecule mol, int[] bondMap) {
        int bCount1 = mol.getBondCount();
        int aCount1 = mol.getAtomCount();

        int componentCount = 0;
        // Unmapped bonds keep -1. Components are numbered from 0 in the order of their lowest bond
        // index.
        int[] bondComp = new int[bCount1];
        Arrays.fill(bondComp, -1);
        // visited is never reset between traversals. A traversal labels every mapped bond on each
        // atom it reaches, so an atom cannot belong to two components.
        boolean[] visited = new boolean[aCount1];
        // Each atom is queued at most once in total, so aCount1 slots are enough across all
        // traversals.
        int[] queue = new int[aCount1];
        int qf = 0;
        int qe = 0;
        for (int k = 0; k < bCount1; k++) {
            if (bondMap[k] != -1 && bondComp[k] == -1) { // Start a new graph traversal:
                qe = 0;
                qf = 0;
                int ai = mol.indexOf(mol.getBond(k).getAtom1());
                queue[qe++] = ai;
                visited[ai] = true;
                while (qf < qe) {
                    ai = queue[qf++];
                    MolAtom a = mol.getAtom(ai);
                    for (int j = 0; j < a.getBondCount(); j++) {
                        int bi = mol.indexOf(a.getBond(j));
                        if (bondMap[bi] != -1 && bondComp[bi] == -1) {
                            // A bond is labelled when it is first seen from either end, and its
                            // other atom is queued only if it has not been reached yet.
                            bondComp[bi] = componentCount;
                            int li = mol.indexOf(a.getLigand(j));
                            if (!visited[li]) {
                                queue[qe++] = li;
                                visited[li] = true;
                            }
                        }
                    }
                }
                componentCount++;
            }
        }
        return bondComp;
    }

    /**
     * Removes the connected components of the bond mapping, except the largest one, that have less bonds than
     * <code>minBondCount</code>.
     */
    public static boolean removeSmallExtraFragments(Matcher matcher, int[] atomMap, int[] bondMap, int minBondCount) {
        Molecule queryMol = matcher.getQuery();
        boolean modified = false;

        int[] bondComp = findBondFragments(queryMol, bondMap);
        // The number of components is the highest label plus one.
        int componentCount = 0;
        for (int i = 0; i < bondComp.length; i++) {
            if (bondComp[i] >= componentCount) {
                componentCount = (bondComp[i] + 1);
            }
        }
        // With zero or one component there is nothing extra to remove.
        if (componentCount < 2) {
            return false;
        }
        int[] compSize = new int[componentCount];
        Arrays.fill(compSize, 0);
        for (int i = 0; i < bondComp.length; i++) {
            if (bondComp[i] > -1) {
                compSize[bondComp[i]]++;
            }
        }
        // Ties keep the component with the lower number, which is the one containing the
        // lowest-indexed bond.
        int max = 0;
        for (int i = 1; i < compSize.length; i++) {
            if (compSize[i] > compSize[max]) {
                max = i;
            }
        }
        for (int c = 0; c < compSize.length; c++) {
            if (c != max && compSize[c] < minBondCount) {
                componentCount--;
            }
        }

        // Remove bonds matching to small components:
        for (int j = 0; j < bondMap.length; j++) {
            // Both end atoms are unmapped as well. Every mapped bond on those atoms lies in the
            // same component, so no other component loses an atom.
            if (bondMap[j] > -1 && bondComp[j] != max && compSize[bondComp[j]] < minBondCount) {
                bondMap[j] = -1;
                atomMap[queryMol.indexOf(queryMol.getBond(j).getAtom1())] = -1;
                atomMap[queryMol.indexOf(queryMol.getBond(j).getAtom2())] = -1;
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Removes those bonds and atoms of the bond mapping that are not connected to the greatest common connected
     * part of the bonds.
     */
    public static boolean removeAllExtraFragments(Matcher matcher, int[] atomMap, int[] bondMap) {
        // No component other than the largest can hold all bondMap.length bonds once there are two
        // or more components. So every component except the largest is removed.
        return removeSmallExtraFragments(matcher, atomMap, bondMap, bondMap.length);
    }

    /**
     * Removes those mapped bonds that are ring bonds in the query, but not in the matched substructure.
     */
    public static boolean removeBrokenRings(Matcher matcher, int[] atomMap, int[] bondMap, int maxRingSize) {
        boolean modified = false;
        Molecule query = matcher.getQuery();

        // The first finder works on the whole query and the second only on the mapped bonds. A
        // bond counted as a ring bond by the first but not by the second is unmapped.
        SmallestRingMembershipFinder querySmallRingFinder = new SmallestRingMembershipFinder(query, maxRingSize);
        boolean[] sub = new boolean[query.getBondCount()];
        for (int i = 0; i < query.getBondCount(); i++) {
            sub[i] = (bondMap[i] != -1);
        }
        SmallestRingMembershipFinder subSmallRingFinder = new SmallestRingMembershipFinder(query, maxRingSize, sub);
        for (int i = 0; i < query.getBondCount(); i++) {
            if (bondMap[i] != -1 && querySmallRingFinder.isRingBond(i)) {
                if (!subSmallRingFinder.isRingBond(i)) {
                    bondMap[i] = -1;
                    modified = true;
                }
            }
        }
        // Only bonds were cleared above, so atoms left with no mapped bond are cleared here. This
        // also clears mapped atoms that had no mapped bond before.
        if (modified) { // Removing isolated atoms:
            for (int i = 0; i < query.getAtomCount(); i++) {
                MolAtom a = query.getAtom(i);
                boolean isolated = true;
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    if (bondMap[query.indexOf(b)] != -1) {
                        isolated = false;
                        break;
                    }
                }
                if (isolated) {
                    atomMap[i] = -1;
                }
            }
        }

        return modified;
    }

    /**
     * Returns the number of connected components of the bonds in the bond mapping.
     */
    public static int countFragments(Molecule mol, int[] bMap) {
        // Returns the highest label plus one, which is 0 when no bond is mapped.
        int[] bondComp = findBondFragments(mol, bMap);
        int fragmentCount = 0;
        for (int i = 0; i < bondComp.length; i++) {
            if (bondComp[i] >= fragmentCount) {
                fragmentCount = (bondComp[i] + 1);
            }
        }
        return fragmentCount;
    }

}
