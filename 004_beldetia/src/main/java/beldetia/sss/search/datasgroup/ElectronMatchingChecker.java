/*
 * Matches two data sgroups when the first "e" sits at the same position in both data strings and
 * the text before it is identical; for example, "3e2D1T" and "3e5D0T" match. Data with no "e"
 * never matches.
 */
package beldetia.sss.search.datasgroup;

import beldetia.sss.search.DataSgroupMatchingChecker;
import beldetia.struc.sgroup.DataSgroup;

public class ElectronMatchingChecker implements DataSgroupMatchingChecker {
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMatching(DataSgroup queryGroup, DataSgroup targetGroup) {
        String qdata = queryGroup.getData();
        String tdata = targetGroup.getData();
        int qe = qdata.indexOf("e");
        int te = tdata.indexOf("e");
        if (qe != te) {
            return false;
        }
        if (qe == -1) {
            return false;
        }

        return qdata.substring(0, qe).equals(tdata.substring(0, te));
    }
}
