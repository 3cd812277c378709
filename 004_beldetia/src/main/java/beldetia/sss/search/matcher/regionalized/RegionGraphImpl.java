/*
 * Stores vertices in a hash set and edges in a list of anonymous edge objects, each holding its
 * content, origin and destination. Vertices are compared with equals, while edge content is found
 * by reference identity. Adding an edge does not add its end points as vertices, and removing a
 * vertex leaves its edges in the list.
 */
package beldetia.sss.search.matcher.regionalized;

import com.beldetia.graphs.SimpleGraph;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Simple implementation of the RegionGraph.
 */
public class RegionGraphImpl<V, EC> implements RegionGraph<V, EC> {

  private final Collection<V> nodes;
  private final Collection<Edge<V, EC>> edges;

  public RegionGraphImpl() {
    this.nodes = Sets.newHashSet();
    this.edges = Lists.newArrayList();
  }

  public boolean isDirected() {
    return false;
  }

  /**
   * Returns a read-only live view, so later additions show through it.
   */
  @Override
  public Collection<V> getVertices() {
    return Collections.unmodifiableCollection(nodes);
  }

  @Override
  public Collection<Edge<V, EC>> getEdges() {
    return Collections.unmodifiableCollection(edges);
  }

  @Override
  public V getOriginOfEdgeHavingContent(EC edgeContent) {
    Edge<V, EC> graphEdge = findGraphEdgeByContent(edgeContent);
    return graphEdge == null ? null : graphEdge.getOrigin();
  }

  @Override
  public V getDestinationOfEdgeHavingContent(EC edgeContent) {
    Edge<V, EC> graphEdge = findGraphEdgeByContent(edgeContent);
    return graphEdge == null ? null : graphEdge.getDestination();
  }

  protected Edge<V, EC> findGraphEdgeByContent(EC edgeContent) {
    for (Edge<V, EC> currentEdge : this.edges) {
      // Uses ==, so an equal but distinct content object is not found; the first edge added with
      // that content wins.
      if (edgeContent == currentEdge.getContent()) {
        return currentEdge;
      }
    }

    return null;
  }

  @Override
  public boolean containsVertex(V vertex) {
    return this.nodes.contains(vertex);
  }

  /**
   * Although isDirected() returns false, only edges stored as origin to destination match; an edge
   * added as (a, b) is not found for (b, a).
   */
  @Override
  public EC getEdgeContentBetween(V origin, V destination) {
    final Iterator<Edge<V, EC>> edgeIterator = edges.iterator();
    while (edgeIterator.hasNext()) {
      final Edge<V, EC> edge = edgeIterator.next();
      if (edge.getOrigin().equals(origin) && edge.getDestination().equals(destination)) {
        return edge.getContent();
      }
    }
    return null;
  }

  @Override
  public Collection<EC> getAllEdgeContentsOf(V vertex) {
    // A hash set, so content shared by several edges touching the vertex appears once.
    final Collection<EC> edgesOf = Sets.newHashSet();
    final Iterator<Edge<V, EC>> edgeIterator = edges.iterator();
    while (edgeIterator.hasNext()) {
      final Edge<V, EC> edge = edgeIterator.next();
      if (edge.getOrigin().equals(vertex) || edge.getDestination().equals(vertex)) {
        edgesOf.add(edge.getContent());
      }
    }
    return Collections.unmodifiableCollection(edgesOf);
  }

  @Override
  public void addVertex(V vertex) {
    this.nodes.add(vertex);
  }

  @Override
  public void removeVertex(V vertex) {
    this.nodes.remove(vertex);
  }

  @Override
  public void addEdge(final EC edgeContent, final V origin, final V destination) {
    this.edges.add(new SimpleGraph.Edge<V, EC>() {
      @Override
      public EC getContent() {
        return edgeContent;
      }

      @Override
      public V getOrigin() {
        return origin;
      }

      @Override
      public V getDestination() {
        return destination;
      }
    });
  }

  @Override
  public void removeEdgeHavingContent(EC edgeContent) {
    for (Edge<V, EC> edge : this.edges) {
      if (edge.getContent() == edgeContent) {
        // Breaking right after the removal stops the for-each loop before it advances over the
        // changed list, which would raise ConcurrentModificationException; only the first edge
        // with that content is removed.
        edges.remove(edge);
        break;
      }
    }
  }
}
