// Stand-in for the outside toolkit (not this project's code): a plain graph of vertices and content-carrying edges.
package com.beldetia.graphs;

import java.util.Collection;

public interface SimpleGraph<V, EC> {

    /** A directed edge with its content. */
    interface Edge<V, EC> {
        V getOrigin();

        V getDestination();

        EC getContent();
    }

    Collection<V> getVertices();

    Collection<Edge<V, EC>> getEdges();
}
