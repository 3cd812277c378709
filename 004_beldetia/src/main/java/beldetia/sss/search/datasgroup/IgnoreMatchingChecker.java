/*
 * Accepts every pair of data sgroups, whatever their field names, data or operators, so data
 * sgroups never narrow a match.
 */
package beldetia.sss.search.datasgroup;

import beldetia.sss.search.DataSgroupMatchingChecker;
import beldetia.struc.sgroup.DataSgroup;

public class IgnoreMatchingChecker implements DataSgroupMatchingChecker {
    /**
     * Returns <code>true</code> always.
     *
     * @return <code>true</code> always
     */
    @Override
    public boolean isMatching(DataSgroup queryGroup, DataSgroup targetGroup) {
        return true;
    }
}
