package beldetia.sss.search;

import beldetia.struc.sgroup.DataSgroup;

/**
 * Decides whether a query data S-group matches a target data S-group.
 */
public interface DataSgroupMatchingChecker {

    boolean isMatching(DataSgroup queryGroup, DataSgroup targetGroup);
}
