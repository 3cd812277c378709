package beldetia.sss.search;

import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides some helpful functions for checking data sgroups
 */
public class DataSgroupMatchingUtil {

    /**
     * Returns true if the atom's data sgroups matches with another atom's data
     * sgroups according to the mode given by checker.
     *
     * @param qsg list of data sgroup indices potentially occurring on query
     * atom
     * @param tsg list of data sgroup indices potentially occurring on target
     * atom
     * @param qdg data sgroup list representing the input query
     * @param tdg data sgroup list representing the input target
     * @param checker tells how the datasgroup should match
     * @param queryExistsInTarget indicate that a query sgroup has corresponding
     * target sgroup. If false for a query sgroup of the atom, the atoms do not
     * match.
     * @return true if matching (according to mode)
     */
    public static boolean isMatching(
            List<Integer> qsg, List<Integer> tsg, List<DataSgroup> qdg, List<DataSgroup> tdg, DataSgroupMatchingChecker checker, boolean[] queryExistsInTarget) {
        // If either index list is null, positions run over the whole qdg and tdg lists, and
        // queryExistsInTarget is not read.
        boolean compareWholeLists = qsg == null || tsg == null;
        int qsize = compareWholeLists ? qdg.size() : qsg.size(); //number of query sgroups on atom
        int tsize = compareWholeLists ? tdg.size() : tsg.size(); //number of target sgroups on atom
        ArrayList<Integer> matchedTarget = new ArrayList<Integer>();
        for (int i = 0; i < qsize; ++i) {
            // Fails before any checker call when the field name is absent from the whole target.
            if (!compareWholeLists && queryExistsInTarget[qsg.get(i)] == false) {
                return false;
            }
            boolean match = false;
            // First fit: several query sgroups may match the same target sgroup, so this is not a
            // one-to-one assignment. matchedTarget holds positions within tsg, not sgroup indices.
            for (int j = 0; j < tsize; j++) {
                if (compareWholeLists) {
                    if (checker.isMatching(qdg.get(i), tdg.get(j))) {
                        matchedTarget.add(j);
                        match = true;
                        break;
                    }
                } else {
                    if (checker.isMatching(qdg.get(qsg.get(i)), tdg.get(tsg.get(j)))) {
                        matchedTarget.add(j);
                        match = true;
                        break;
                    }
                }
            }
            if (!match) {
                return false;
            }
        }
        // With General, an atom with no query sgroups always matches.
        if (DataSgroupMatchingCheckerFactory.isMatchingGeneral(checker)) { // target data sgroups need not appear on the query one
            return true;
        }
        // In other modes the check runs both ways: every target sgroup must also be matched by
        // some query sgroup. For example, with query {A} and target {A, B}, General passes, but
        // the other modes fail unless B matches A. Two empty lists always match.
        for (int i = 0; i < tsize; i++) {
            if (!matchedTarget.contains(i)) {
                boolean match = false;
                for (int j = 0; j < qsize; j++) {
                    if (compareWholeLists) {
                        if (checker.isMatching(qdg.get(j), tdg.get(i))) {
                            matchedTarget.add(i);
                            match = true;
                            break;
                        }
                    } else {
                        if (checker.isMatching(qdg.get(qsg.get(j)), tdg.get(tsg.get(i)))) {
                            matchedTarget.add(i);
                            match = true;
                            break;
                        }
                    }
                }
                if (!match) {
                    return false;
                }
            }
        }
        return true;
    }
}
