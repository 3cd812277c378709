package beldetia.sss.search;

/**
 * Converts between single hits (one target index per query atom) and group hits (a list of
 * target indexes per query atom). An empty group stands for "no atom mapped".
 */
public final class SearchHitConverter {

    /** Hit code of a query atom that has no target atom mapped. */
    static final int NO_ATOM_MAPPED = -2147483643;

    private SearchHitConverter() {
    }

    public static int[] convertToSingleHit(int[][] groupHit) {
        if (groupHit == null) {
            return null;
        }
        int[] hit = new int[groupHit.length];
        for (int i = 0; i < groupHit.length; i++) {
            hit[i] = groupHit[i] == null || groupHit[i].length == 0 ? NO_ATOM_MAPPED : groupHit[i][0];
        }
        return hit;
    }

    public static int[][] convertToGroupHit(int[] hit) {
        if (hit == null) {
            return null;
        }
        int[][] groupHit = new int[hit.length][];
        for (int i = 0; i < hit.length; i++) {
            groupHit[i] = hit[i] == NO_ATOM_MAPPED ? new int[0] : new int[] {hit[i]};
        }
        return groupHit;
    }
}
