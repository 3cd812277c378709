/*
 * Immutable directed bond from one atom index to another, carrying a bond type, a topology, its
 * global edge index, a query string and exact-match flags. Equality and exact matching compare
 * different subsets of these fields.
 */
package beldetia.sss.search.model;

public final class DirectedEdge {

    private final int from;

    private final int to;

    private final int type;

    private final int topology;

    private final int edgeIndex;

    private final String queryString;

    private final int exactMatchflags;

    public DirectedEdge(int edgeIndex, int from, int to, int type, int topology, int exactMatchflags, String queryString) {
        this.from = from;
        this.to = to;
        this.type = type;
        this.topology = topology;
        this.edgeIndex = edgeIndex;
        this.exactMatchflags = exactMatchflags;
        this.queryString = queryString;
    }

    public int to() {
        return to;
    }

    public int from() {
        return from;
    }
    
    /**
     * Equality uses only endpoints, type and topology; the edge index, query string and
     * exact-match flags are ignored, so two edges at different indices can be equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || obj.getClass() != getClass()) return false;

        DirectedEdge that = (DirectedEdge) obj;

        return this.from == that.from
            && this.to == that.to
            && this.type == that.type
            && this.topology == that.topology;
    }

    public int getType() {
        return type;
    }

    public int getTopology() {
        return topology;
    }

    public int getEdgeIndex() {
        return edgeIndex;
    }

    public String getQueryString() {
        return queryString;
    }

    /**
     * Requires the same topology and identical exact-match flags; unlike equals, the endpoints and
     * bond type play no part.
     */
    public boolean exactMatch(DirectedEdge targetBond) {
        if (getTopology() != targetBond.getTopology()) {
            return false;
        }
        if (exactMatchflags != targetBond.exactMatchflags) {
            return false;
        }
        return true;
    }

}
