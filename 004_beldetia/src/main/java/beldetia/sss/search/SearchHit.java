package beldetia.sss.search;

/**
 * One hit of a search: for each query atom the matching target atom (single hit), or the
 * list of target atoms matching it (group hit, e.g. for R-groups and Markush structures).
 */
public class SearchHit {

    private final int[] singleHit;
    private final int[][] groupHit;

    public SearchHit(int[] singleHit) {
        this.singleHit = singleHit;
        this.groupHit = null;
    }

    public SearchHit(int[][] groupHit) {
        this.groupHit = groupHit;
        this.singleHit = null;
    }

    /** @return the hit as one target atom index (or a hit code) per query atom */
    public int[] getSingleHit() {
        return singleHit != null ? singleHit : SearchHitConverter.convertToSingleHit(groupHit);
    }

    /** @return the hit as a list of target atom indexes per query atom */
    public int[][] getGroupHit() {
        return groupHit != null ? groupHit : SearchHitConverter.convertToGroupHit(singleHit);
    }

    @Override
    public String toString() {
        return groupHit != null ? java.util.Arrays.deepToString(groupHit) : java.util.Arrays.toString(singleHit);
    }
}
