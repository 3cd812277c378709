/*
 * Graph interface over SimpleGraph that adds vertex and edge editing, plus lookups in which an
 * edge is identified by its content object.
 */
package beldetia.sss.search.matcher.regionalized;

import com.beldetia.graphs.SimpleGraph;

import java.util.Collection;

public interface RegionGraph<V, EC> extends SimpleGraph<V, EC> {

  boolean containsVertex(V vertex);

  EC getEdgeContentBetween(V origin, V destination);

  Collection<EC> getAllEdgeContentsOf(V vertex);

  void addVertex(V vertex);

  void removeVertex(V vertex);

  void addEdge(final EC edgeContent, final V origin, final V destination);

  void removeEdgeHavingContent(EC edgeContent);

  V getOriginOfEdgeHavingContent(EC edgeContent);

  V getDestinationOfEdgeHavingContent(EC edgeContent);

}
