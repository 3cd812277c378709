/*
 * Pairs a query and a target sgroup only when their types are equal and, if the query index is not
 * -1, the target index is not -1 either.
 */
package beldetia.sss.search.bracket;

import beldetia.struc.Sgroup;

/**
 * Static support methods for Mixture search.
 */
public class MixtureSearchUtil {

    public static boolean areMatching(Sgroup qSg, Sgroup tSg, int qCom, int tCom) {
        boolean matching = qSg.getSgroupType() == tSg.getSgroupType();

        matching &= qCom == -1 || tCom != -1;

        return matching;
    }

}
