package com.beldetia.util.search;

import beldetia.common.util.ArrayTools;
import beldetia.core.calculations.BondClassifier;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Finds ring bonds of a graph and assigns the size of the smallest ring to each of them.
 * The search requires polynomial time so it should be fast even for large molecules as
 * long as the rings are small.
 * <p>
 * If <code>n</code> denotes the number of atoms and <code>m</code> denotes the number of bonds,
 * then a full search (i.e. without a maximal ring size) takes <code>O(nm)</code> steps.
 * To find the smallest ring containing any edge, we perform a breadth-first search from each bond.
 * Thus we have <code>m</code> searches.
 * Each smallest-ring search runs in linear time to <code>n + m</code>.
 * </p>
 * <p>
 * Since most molecular rings are very small, the search will usually finish really fast.
 * If an upper bound for ring sizes is specified, the search is limited to rings of sizes at
 * most this bound.
 * In this case the worst-case time complexity is <code>O(B &#183; m)</code> with <code>B</code>
 * being the upper bound for ring sizes.
 * </p>
 * It also provides an option for selecting only a subset of the bonds.
 *
 */
public final class SmallestRingMembershipFinder {

    /**
     * The selected cyclic bonds and their smallest ring sizes.
     */
    private final int[] smallestRing;

    /**
     * The maximal considered ring size.
     */
    private final int max;

    /**
     * An array of boolean flags specifying which bonds are part of the graph.
     */
    private final boolean[] select;

    /**
     * Initializes the finder with the provided molecule.
     * All bonds will be considered and size will not be limited.
     *
     * @param mol a Molecule
     */
    public SmallestRingMembershipFinder(final Molecule mol) {
        // A simple ring cannot have more atoms than the molecule, so this limit never prunes the
        // search.
        this(mol, mol.getAtomCount());
    }

    /**
     * Initializes the finder with the provided molecule and a limit on smallest ring size.
     * All bonds will be considered.
     * The provided limit may greatly speed up the search if large (hydro-carbon) rings
     * occur in the graph.
     *
     * @param mol a Molecule
     * @param max limit on the largest ring size (should be at least 3)
     */
    public SmallestRingMembershipFinder(final Molecule mol, final int max) {
        // Selects every bond.
        this(mol, max, ArrayTools.createArray(mol.getBondCount(), true));
    }

    /**
     * Initializes the finder with the provided molecule and a limit on smallest ring size.
     * It also takes an array of boolean flags specifying which bonds are part of the graph.
     * In this case unselected bonds will not be part of the search and will be reported as
     * being non-cyclic.
     * Specifying a subset of the bonds may greatly speed up the search if large (hydro-carbon)
     * rings occur in the graph.
     *
     * @param mol a Molecule
     * @param max limit on the largest ring size (should be at least 3)
     * @param selection selection of bonds to consider (by index)
     * @throws IllegalArgumentException if the length of the selection does not match the number
     *                                  of bonds on the molecule
     */
    public SmallestRingMembershipFinder(final Molecule mol, final int max,
                                        final boolean[] selection) {
        this.max = max;
        // The array is kept as given, not copied. isInSelection and isRingBond read it later, so
        // it must stay unchanged.
        this.select = selection;

        if (select.length != mol.getBondCount()) {
            throw new IllegalArgumentException(
                "Given selection array should contain one boolean flag for each bond.");
        }

        // Initialse the array used to store the smallest ring sizes
        final int na = mol.getAtomCount();
        final int nb = mol.getBondCount();
        // A value of 0 means the bond is unselected, acyclic, or in no ring of size at most max.
        smallestRing = new int[nb];

        // 0 = no cycle found for a bond
        if (max < 3) { // Skip search in any case.
            // A ring needs at least 3 atoms, so with max below 3 every bond keeps 0.
            return;
        }

        // Breadth-first search for the rings, restricted by 'max'
        final BondClassifier classifier = new BondClassifier(mol);
        // Sized na because the dist check below enqueues each atom at most once per search.
        final int queue[] = new int[na];
        final int ancestor[] = new int[na];
        // dist must be all zero before each bond's search. 0 marks an undiscovered atom, so real
        // distances start at 1.
        final int dist[] = new int[na];

        // Search from each bond! (not from each atom => slower)
        for (int sb = 0; sb < nb; sb++) {
            // Cycles should be queried for this bond
            if (select[sb]) {
                final MolBond bond = mol.getBond(sb);
                final int sa1 = mol.indexOf(bond.getAtom1());
                final int sa2 = mol.indexOf(bond.getAtom2());

                // Once is enough for this bond to check for rings
                if (classifier.isRingBond(sa1, sa2)) {
                    // Each half of a ring, measured from the two bond ends, is at most max/2 deep.
                    // For max 7, lmax is 3: a 7-ring closes when an atom at depth 3 meets one at
                    // depth 4.
                    int lmax = max / 2;
                    int qfront = 0;
                    int qback = 0;
                    // Both bond ends start at depth 1 and are their own ancestors. This splits the
                    // search into two trees, one grown from each end.
                    dist[sa1] = 1;
                    dist[sa2] = 1;
                    ancestor[sa1] = sa1;
                    ancestor[sa2] = sa2;

                    // Enqueue the initial nodes
                    queue[qback++] = sa1;
                    queue[qback++] = sa2;

                    // Search part
                    while (qfront < qback) {
                        final int t = queue[qfront++];
                        final MolAtom tAtom = mol.getAtom(t);
                        // Found a shorter ring or reached the bound => do not pursue further
                        if (dist[t] > lmax) {
                            break;
                        }
                        // Process children of t, add them to the end of the queue
                        for (int i = 0; i < tAtom.getBondCount(); i++) {
                            // Unselected bonds are not edges of the graph, so no ring through them
                            // is found.
                            if (!select[mol.indexOf(tAtom.getBond(i))]) {
                                continue;
                            }
                            final int t2 = mol.indexOf(tAtom.getLigand(i));
                            // Add t2 to the queue only if not already discovered
                            if (dist[t2] == 0) {
                                queue[qback++] = t2;
                                // Records whether t2 was reached from the sa1 side or the sa2
                                // side.
                                ancestor[t2] = ancestor[t];
                                dist[t2] = dist[t] + 1;
                            } else { // Already discovered => cycle found
                                // Bfs visits a minimal ring completely
                                // One BFS finishes the next ring.
                                // A minimal ring must have every atom discovered
                                // a => (x,aR1) => (x,aR0) => (x,aR2) => (x,a)
                                // a => (x,aR1) => (x,aR0) => (d,aR2) => (x,a)
                                // a => (x,aR1) => (d,aR0) => (x,aR2) => (x,a)
                                // a => (d,aR1) => (d,aR0) => (x,aR2) => (x,a)
                                // => only 3 combinations

                                // Discovered by something different than him.
                                // In some graphs smaller chord cycles might be visited first
                                if (dist[t2] != 1 && dist[t] <= dist[t2]
                                    && ancestor[t] != ancestor[t2]) {
                                    // Example: depths 3 and 3 give a 6-ring, and depths 3 and 4
                                    // give a 7-ring.
                                    final int ringSize = dist[t] + dist[t2];
                                    if (ringSize <= max && (smallestRing[sb] == 0
                                        || smallestRing[sb] > ringSize)) {
                                        smallestRing[sb] = ringSize;
                                        // Shrinking lmax keeps atoms deeper than t from being
                                        // expanded, since any ring found through them could not be
                                        // smaller.
                                        lmax = dist[t];
                                    }
                                }
                            }
                        }
                    }

                    // Clear out distances
                    while (qback > 0) {
                        // Only atoms enqueued in this search are reset, so the cost is
                        // proportional to what was visited. ancestor needs no reset because it is
                        // rewritten whenever dist is set.
                        dist[queue[--qback]] = 0;
                    }
                }
            }
        }
    }

    /**
     * Determine whether the provided bond is represented in the selection.
     *
     * @param index index of a bond on the given molecule
     *
     * @return whether the bond is included in the selection
     * @throws IllegalArgumentException if the index of an invalid bond is given
     */
    public boolean isInSelection(final int index) {
        // smallestRing.length equals the molecule's bond count.
        if (index < 0 || index >= smallestRing.length) {
            throw new IllegalArgumentException("Invalid bond index.");
        }
        return select[index];
    }

    /**
     * Determine whether a bond belongs to any ring (up to a specified maximal ring size).
     *
     * @param index index of a bond on the given molecule
     *
     * @return whether the bond belongs to any ring
     * @throws IllegalArgumentException if the index of an invalid bond  is given or
     *                                  if the bond was not part of the selection
     */
    public boolean isRingBond(final int index) {
        if (index < 0 || index >= smallestRing.length) {
            throw new IllegalArgumentException("Invalid bond index.");
        }
        // An unselected bond throws here rather than returning false.
        if (!select[index]) {
            throw new IllegalArgumentException("Index is not part of the selection.");
        }
        return smallestRing[index] != 0;
    }

    /**
     * Retrieve the size of the smallest ring a provided bond belongs to.
     *
     * @param index index of a bond on the given molecule
     *
     * @return smallest ring size the bond belongs to
     * @throws IllegalArgumentException if the index of an invalid or non-ring bond is given
     */
    public int smallestRingContainingBond(final int index) {
        // isRingBond also throws for an out-of-range or unselected index, before this check is
        // reached.
        if (!isRingBond(index)) {
            throw new IllegalArgumentException(
                "Bond " + index + " is not a member of any ring of size at most " + max + ".");
        }
        return smallestRing[index];
    }

    /**
     * Returns the limit on the ring size from this finder.
     *
     * @return upper bound on size of found rings
     */
    public int maxConsideredRingSize() {
        return max;
    }
}
