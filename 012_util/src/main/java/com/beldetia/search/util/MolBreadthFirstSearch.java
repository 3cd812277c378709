package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.google.common.base.Optional;

/**
 * Implementation of the breadth first search algorithm (BFS) on a molecule graph.
 * 
 */
public final class MolBreadthFirstSearch extends BreadthFirstSearch {

	private final MoleculeGraph graph;

	/**
	 * Creates and initializes a new instance using the molecule graph.
	 * 
	 * @param graph
	 *            the molecule graph
	 */
	public MolBreadthFirstSearch(MoleculeGraph graph) {
		// Atom arguments are mapped with graph.indexOf, so those indexes must address the rows of
		// getCtab.
		super(graph.getCtab());
		this.graph = graph;
	}

	/**
	 * Excludes the atom from path used by this BFS instance
	 * 
	 * @param atom
	 *            the atom to exclude
	 */
	public void exclude(MolAtom atom) {
		super.exclude(graph.indexOf(atom));
	}

	/**
	 * Performs the search over all the vertices of the graph.
	 * 
	 * @param start
	 *            the source atom
	 */
	public void run(MolAtom start) {
		// -1 never matches a vertex, so the search labels everything reachable from start.
		run(graph.indexOf(start), -1);
	}

	/**
	 * Performs the search between two atoms of the molecule graph.
	 * 
	 * @param start
	 *            the source atom
	 * @param end
	 *            the target atom
	 * @return {@code true} if there is a path between {@code start} and {@code end}
	 */
	public boolean run(MolAtom start, MolAtom end) {
		return super.run(graph.indexOf(start), graph.indexOf(end));
	}

	/**
	 * Checks whether the atom has been reached during the search.
	 * 
	 * @param atom
	 *            the atom to check
	 * @return {@code true} if the atom has been reached, {@code false} otherwise
	 */
	public boolean isReached(MolAtom atom) {
		return super.isReached(graph.indexOf(atom));
	}

	/**
	 * Returns the distance of the target atom from the source atom set in the
	 * {@link #run(MolAtom)} or {@link #run(MolAtom, MolAtom)} method call.
	 * 
	 * @param atom
	 *            the atom to check
	 * @return the distance of the target atom
	 * 
	 * @see #run(MolAtom)
	 * @see #run(MolAtom, MolAtom)
	 */
	public int getDistance(MolAtom atom) {
		// An unreached atom yields -1.
		return super.getDistance(graph.indexOf(atom));
	}

	/**
	 * Returns the path from the source atom to the target atom set by the latest
	 * {@link #run(MolAtom)}, or {@link #run(MolAtom, MolAtom)} method call. The
	 * path is empty if no path exists between the source and target atoms,
	 * otherwise the path always contains the source atom (the first one), the
	 * target atom (the last one) and all the atoms between the two extremities.
	 * 
	 * @param atom
	 *            the target atom
	 * @return the atoms included in the path
	 * 
	 * @see #run(MolAtom)
	 * @see #run(MolAtom, MolAtom)
	 */
	public Optional<int[]> getPath(MolAtom atom) {
		// The path holds atom indexes, not atoms. Map each one back with graph.getAtom.
		return super.getPath(graph.indexOf(atom));
	}

}
