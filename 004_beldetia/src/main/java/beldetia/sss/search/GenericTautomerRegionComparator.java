/*
 * Sets up a data S-group comparator with exact name matching for prefix "BEC", checked by the
 * tautomer-region checker for the given isotope matching.
 */
package beldetia.sss.search;

public class GenericTautomerRegionComparator extends DataSgroupComparator {

    GenericTautomerRegionComparator(final int isotopeMatching) {
        setPrefixes("BEC");
        setExactNameMatching(true);
        setChecker(DataSgroupMatchingCheckerFactory.getTautomerRegionChecker(isotopeMatching));
    }
}
