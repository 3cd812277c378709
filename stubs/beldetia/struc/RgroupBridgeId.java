// Stand-in for the outside toolkit (not this project's code): the ids of two R-groups joined by a bridge.
package beldetia.struc;

public final class RgroupBridgeId {
    private final int id1;
    private final int id2;

    public RgroupBridgeId(int id1, int id2) {
        this.id1 = id1;
        this.id2 = id2;
    }

    public int getRgroupId1() {
        return id1;
    }

    public int getRgroupId2() {
        return id2;
    }
}
