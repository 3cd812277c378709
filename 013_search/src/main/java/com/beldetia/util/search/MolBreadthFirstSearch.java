package com.beldetia.util.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.Optional;

/**
 * A subclass of {@link BreadthFirstSearch} for molecule structures, in which
 * the nodes of the graph are atoms.
 *
 */
public final class MolBreadthFirstSearch extends BreadthFirstSearch {
    /**
     * Atoms are mapped to indices through this graph. The result arrays are sized from its ctab at
     * construction, so an index beyond that size throws IndexOutOfBoundsException.
     */
    private final MoleculeGraph mol;

    /**
     * Initializes the algorithm for the given molecule graph.
     *
     * @param mol a molecule graph.
     */
    public MolBreadthFirstSearch(MoleculeGraph mol) {
        // The index-based base methods are final; these overloads only translate atoms to indices.
        super(mol.getCtab());
        this.mol = mol;
    }

    /**
     * Marks the given atom to be excluded from being traversed. The algorithm will
     * not consider the bonds of this atom.
     *
     * @param excludeAtom the atom to be excluded.
     */
    public void exclude(MolAtom excludeAtom) {
        // Like the index form, the exclusion holds for every later run.
        exclude(mol.indexOf(excludeAtom));
    }

    /**
     * Runs breadth-first search on the graph, starting at the given node. The search
     * only updates the result arrays.
     *
     * @param sourceAtom the start atom of BFS.
     * @see #run(MolAtom, MolAtom)
     */
    public void run(MolAtom sourceAtom) {
        // -1 never equals a node index, so the search runs until the queue empties or the depth
        // limit stops it.
        run(mol.indexOf(sourceAtom), -1);
    }

    /**
     * Runs breadth-first search on the graph, starting at the given atom, until
     * the given target atom is reached. The search updates the result arrays.
     * If the target atom cannot be reached and the depth limit is achieved or all
     * the reachable atoms are already visited, then BFS returns {@code false} and
     * the result arrays cover the traversed atoms, while {@code dist[otherAtom] < 0}
     * for the atoms not visited.
     *
     * @param sourceAtom the start atom of BFS.
     * @param targetAtom the target atom to reach.
     * @return true if the target node has been reached, false otherwise.
     */
    public boolean run(MolAtom sourceAtom, MolAtom targetAtom) {
        // As in run(int, int), the result is true at once when both atoms are the same and not
        // excluded.
        return run(mol.indexOf(sourceAtom), mol.indexOf(targetAtom));
    }

    /**
     * Returns whether the last BFS traversal has reached the given atom. The source
     * atom counts as reached unless it was excluded.
     *
     * @param targetAtom the atom to check.
     * @return true if the atom has been reached, false otherwise.
     */
    public boolean isReached(MolAtom targetAtom) {
        return isReached(mol.indexOf(targetAtom));
    }

    /**
     * Returns the distance of the given atom from the source node in the BFS tree, i.e.
     * the length of the shortest path from the source node.
     *
     * @param targetAtom the atom to check.
     * @return the length of the shortest path to the given target, or an empty value
     * if the node has not been touched during breadth-first traversal.
     * @throws IndexOutOfBoundsException if the target index is invalid.
     */
    public Optional<Integer> getDistance(MolAtom targetAtom) {
        return getDistance(mol.indexOf(targetAtom));
    }

    /**
     * Returns the shortest path from the source node to the given target atom. If the
     * target is not reachable from the source, then this method returns an empty value.
     *
     * @param targetAtom the target atom to reach.
     * @return an array of atom indices, where the first one (element zero) represents the
     * source atom, while the last one represents the target atom. In the worst case the
     * returned array contains all atoms.
     * @throws IndexOutOfBoundsException if the target index is invalid.
     */
    public Optional<int[]> getPath(MolAtom targetAtom) {
        return getPath(mol.indexOf(targetAtom));
    }

}
