/*
 * Records undo actions for changes made to region graphs during matching, and replays them newest
 * first to restore an earlier graph state.
 */
package beldetia.sss.search.matcher;

import beldetia.sss.search.matcher.regionalized.RegionGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RegionMatchingLogger {

    private List<RevertibleRegionMatchingChange> changeList = new ArrayList<RevertibleRegionMatchingChange>();

    public static interface RevertibleRegionMatchingChange {
        public void revert();
    }

    /**
     * The undo for an edge addition removes the edge found by its content.
     */
    public static <V, EC> RevertibleRegionMatchingChange createEdgeAdditionChange(final RegionGraph<V, EC> graph, final EC edgeContent) {
        return new RevertibleRegionMatchingChange() {

            @Override
            public void revert() {
                graph.removeEdgeHavingContent(edgeContent);
            }

        };
    }

    /**
     * Undoing an edge removal first re-adds whichever end vertex is no longer in the graph, then
     * restores the edge with its content between the same two vertices.
     */
    public static <V, EC> RevertibleRegionMatchingChange createEdgeRemovalChange(final RegionGraph<V, EC> graph,
            final EC edgeContent, final V edgeOrigin, final V edgeDestination) {

        return new RevertibleRegionMatchingChange() {

            @Override
            public void revert() {
                if (!graph.containsVertex(edgeOrigin)) {
                    graph.addVertex(edgeOrigin);
                }
                if (!graph.containsVertex(edgeDestination)) {
                    graph.addVertex(edgeDestination);
                }
                graph.addEdge(edgeContent, edgeOrigin, edgeDestination);
            }

        };
    }

    /**
     * Walks the list from its end so later changes are undone before the ones they may build on.
     */
    public void revert() {
        for (ListIterator<RevertibleRegionMatchingChange> iterator = changeList
                .listIterator(changeList.size()); iterator
                .hasPrevious();) {
            iterator.previous().revert();
        }
    }

    public void addChange(RevertibleRegionMatchingChange change) {
        changeList.add(change);
    }

}
