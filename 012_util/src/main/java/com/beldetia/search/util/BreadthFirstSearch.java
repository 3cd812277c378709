package com.beldetia.search.util;

import com.google.common.base.Optional;

import java.util.Arrays;

/**
 * Implementation of the classical breadth first search algorithm (BFS)
 * on a graph represented by an adjacency list.
 *
 */
public class BreadthFirstSearch {

	/**
	 * Row v lists the neighbour indexes of vertex v. The array is kept by reference, so later
	 * changes to it are seen by the next run.
	 */
	private final int[][] adjacency;
	private final int vertexCount;
	/**
	 * Exclusions persist across runs, and nothing here clears them.
	 */
	private final boolean[] excluded;
	private int depthLimit = Integer.MAX_VALUE;

	/* Output parameters */
	private final int[] distances;
	private final int[] parents;

	/**
	 * Creates and initializes a new instance
	 * 
	 * @param adjacency
	 *            the adjacency list of the graph
	 */
	public BreadthFirstSearch(int[][] adjacency) {
		this.adjacency = adjacency;
		this.vertexCount = adjacency.length;

		distances = new int[vertexCount];
		parents = new int[vertexCount];
		excluded = new boolean[vertexCount];
	}

	/**
	 * Excludes the vertex from paths used by this BFS instance
	 * 
	 * @param vertex
	 *            the index of the vertex to exclude
	 */
	public final void exclude(int vertex) {
		excluded[vertex] = true;
	}

	/**
	 * Sets the maximum depth during traversal.
	 * 
	 * @param limit
	 *            the depth limit
	 */
	public final void setDepthLimit(int limit) {
		this.depthLimit = limit;
	}

	/**
	 * Performs the search over all vertices of the graph.
	 * 
	 * @param start
	 *            the index of the source vertex
	 */
	public final void run(int start) {
		run(start, -1);
	}

	/**
	 * Performs the search between two vertices of the graph.
	 * 
	 * @param start
	 *            the index of the source vertex
	 * @param end
	 *            the index of the target vertex
	 * @return {@code true} if there is a path between {@code start} and {@code end}
	 */
	public final boolean run(int start, int end) {
		// Both arrays are reset on every run so no labels leak from a previous run. -1 marks
		// "unreached" in both.
		Arrays.fill(distances, -1);
		Arrays.fill(parents, -1);

		// An excluded source leaves every vertex unreached, including the source.
		if (excluded[start]) {
			return false;
		}
		distances[start] = 0;
		// The source is its own parent, so parents[start] >= 0 marks it visited and it is never
		// enqueued again.
		parents[start] = start;

		if (start == end) {
			return true;
		}

		// A vertex is labelled before it is enqueued and is never labelled twice, so vertexCount
		// slots always suffice.
		int[] queue = new int[vertexCount];
		int tail = 0;
		int head = 0;
		queue[head] = start;

		// tail indexes the last filled slot rather than the next free one, hence <=.
		while (head <= tail) {
			int vertex = queue[head++];
			int distanceTo = distances[vertex];

			// Vertices leave the queue in nondecreasing distance order, so stopping here is final.
			// Vertices at exactly depthLimit are still labelled but never expanded; with limit 2,
			// distance-2 vertices get distances and parents.
			if (distanceTo >= depthLimit) {
				return false;
			}

			int i = 0;
			int[] neigbours = adjacency[vertex];
			int count = neigbours.length;
			while (i < count) {
				int neigbour = neigbours[i++];
				// If the vertex has been visited.
				if (parents[neigbour] >= 0 || excluded[neigbour]) {
					continue;
				}
				distances[neigbour] = distanceTo + 1;
				parents[neigbour] = vertex;
				// The target is detected when it is labelled, not when it is dequeued. With end ==
				// -1 this never matches, and the whole reachable part is labelled.
				if (neigbour == end) {
					return true;
				}
				queue[++tail] = neigbour;
			}
		}
		return false;
	}

	/**
	 * Checks whether the vertex has been reached during the search.
	 * 
	 * @param vertex
	 *            the index of the vertex to check
	 * @return {@code true} if the vertex has been reached,
	 *         {@code false} otherwise.
	 */
	public final boolean isReached(int vertex) {
		return parents[vertex] >= 0;
	}

	/**
	 * Returns the distance of the target vertex from the source vertex
	 * set by the latest {@link #run(int)} method call.
	 * 
	 * @param vertex
	 *            the index of the target vertex
	 * @return the distance of the target vertex
	 */
	public final int getDistance(int vertex) {
		return distances[vertex];
	}

	/**
	 * Returns the path from the source vertex to the target vertex set by the
	 * latest {@link #run(int)} or {@link #run(int, int)} method call. The path is
	 * empty if no path exists between the source and the target vertex, otherwise
	 * the path always contains the source vertex (the first one) and the target
	 * vertex (the last one).
	 * 
	 * @param vertex
	 *            the index of the target vertex
	 * @return the vertices included in the path.
	 * 
	 * @see #run(int)
	 * @see #run(int, int)
	 */
	public final Optional<int[]> getPath(int vertex) {
		if (!isReached(vertex)) {
			return Optional.absent();
		}
		// For distance 2 this gives a path of length 3: [start, parent, vertex].
		int[] path = new int[distances[vertex] + 1];
		int v = vertex;
		for (int i = distances[vertex]; i >= 0; i--) {
			path[i] = v;
			v = parents[v];
		}
		return Optional.of(path);
	}

}
