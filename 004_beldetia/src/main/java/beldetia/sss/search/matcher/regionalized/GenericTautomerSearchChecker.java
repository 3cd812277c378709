/*
 * Receives each matched bond pair through addMatch and returns a boolean verdict.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.matcher.BondPair;

public interface GenericTautomerSearchChecker {
    boolean addMatch(BondPair pair);
}
