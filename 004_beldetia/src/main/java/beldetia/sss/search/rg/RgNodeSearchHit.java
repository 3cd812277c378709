/*
 * Joins a member's base search hit to per-connection index arrays in the target. The fields are
 * package-visible and can be changed, and rgMember starts as null. DUMMY_HIT is one shared
 * instance with an empty group hit and two connections, and RgNode finds it by identity.
 */
package beldetia.sss.search.rg;

import beldetia.common.util.ArrayTools;
import beldetia.sss.search.SearchHit;
import beldetia.util.EmptyArrays;

/* package */ class RgNodeSearchHit {
    static final int DUMMY_HIT_CONNECTION_COUNT = 2;
    static final RgNodeSearchHit DUMMY_HIT = new RgNodeSearchHit(
            new SearchHit(EmptyArrays.INT2D),
            DUMMY_HIT_CONNECTION_COUNT

    );

    SearchHit searchHit;
    RgMember rgMember;
    int[] innerAtomIndexesInTarget;
    int[] outerAtomIndexesInTarget;
    int[] connectingBondIndexesInTarget;

    RgNodeSearchHit(SearchHit memberBaseHit, int connectionCount) {
        searchHit = memberBaseHit;
        // The inner and outer arrays start filled with -2147483645 and the bond array with -1, one
        // slot per connection, until real target indexes are written.
        innerAtomIndexesInTarget = ArrayTools.createArray(connectionCount, -2147483645);
        outerAtomIndexesInTarget = ArrayTools.createArray(connectionCount, -2147483645);
        connectingBondIndexesInTarget = ArrayTools.createArray(connectionCount, -1);
    }

}
