/*
 * Matches two data sgroups only when field names, data and query operators are all equal, ignoring
 * case. A null or empty operator counts as "=". Null query data matches only null target data.
 */
package beldetia.sss.search.datasgroup;

import beldetia.sss.search.DataSgroupMatchingChecker;
import beldetia.struc.sgroup.DataSgroup;

public class ExactMatchingChecker implements DataSgroupMatchingChecker {
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMatching(DataSgroup queryGroup, DataSgroup targetGroup) {
        if (!queryGroup.getFieldName().equalsIgnoreCase(targetGroup.getFieldName())) {
            return false;
        }
        String qdata = queryGroup.getData(), tdata = targetGroup.getData();
        String qop = queryGroup.getQueryOp(), top = targetGroup.getQueryOp();
        qop = ((qop == null) || qop.equals("")) ? "=" : qop;
        top = ((top == null) || top.equals("")) ? "=" : top;
        return (qdata == null ? tdata == null : tdata != null
                && qdata.equalsIgnoreCase(tdata))
                && qop.equalsIgnoreCase(top);

    }
}
