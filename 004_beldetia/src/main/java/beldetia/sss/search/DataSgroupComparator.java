package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;

import com.beust.jcommander.internal.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Restricts atom matching by the data sgroups on each atom, keeping only those whose field name
 * passes the prefix filter. Per-atom index lists are cached and rebuilt lazily, only for the side
 * (query, target or prefixes) marked dirty.
 */
public class DataSgroupComparator extends MolComparator {

    private boolean dirtyPrefixes = true;
    private boolean dirtyQuery = true;
    private boolean dirtyTarget = true;
    private boolean isComparingNeeded = true;
    private boolean[] foundQuerySgroupInTarget; // decides whether an exact check is needed (query has a not existing sgroup => fail)
    private boolean exactNameMatching = false;
    private DataSgroupMatchingChecker checker = DataSgroupMatchingCheckerFactory.getChecker(0);  //Ignore by default
    //if null, then all prefixes are compared
    private String[] prefixesToCheck = null;
    private List<DataSgroup> qComparedDataSgroups;
    private List<DataSgroup> tComparedDataSgroups;
    private List<List<Integer>> qDataSgroupsForAtoms;
    private List<List<Integer>> tDataSgroupsForAtoms;

    public DataSgroupComparator() {
        super();
    }

    protected void setExactNameMatching(boolean exactNameMatching) {
        this.exactNameMatching = exactNameMatching;
    }

    /**
     * Constructor for the desired DataSgroupMatchingMode (e.g. Ignore; see
     * {@link DataSgroupMatchingCheckerFactory})
     *
     * @param matchMode the desired matching mode
     * @param sgNamePrefixes comma separated list of prefixes. The DataSgroups
     * of a field name starting with any of the prefixes will be taken into
     * account. May be null, if all datasgroups are relevant.
     */
    public DataSgroupComparator(int matchMode, String sgNamePrefixes) {
        super();
        setChecker(matchMode);
        setPrefixes(sgNamePrefixes);
    }

    /**
     * Constructor for the desired DataSgroupMatchingMode (e.g. Ignore; see
     * {@link DataSgroupMatchingCheckerFactory} and exact field name matching.
     *
     * @param matchMode the desired matching mode
     * @param sgNamePrefixes comma separated list of prefixes. The DataSgroups
     * of a field name starting (or exactly matching) with any of the prefixes
     * will be taken into account. May be null, if all datasgroups are relevant.
     * @param exactNameMatching If true, sgNamePrefixes will be considered as
     * exact field names
     */
    public DataSgroupComparator(int matchMode, String sgNamePrefixes, boolean exactNameMatching) {
        super();
        setChecker(matchMode);
        setPrefixes(sgNamePrefixes);
        setExactNameMatching(exactNameMatching);
    }

    /**
     * Constructor for given prefixes. The matching mode will be the Ignore
     * mode.
     *
     * @param sgNamePrefixes comma separated list of prefixes, may be null
     */
    public DataSgroupComparator(String sgNamePrefixes) {
        // The checker is not set here, so it stays Ignore (mode 0), and compareAtoms always
        // returns true until setChecker is called.
        setPrefixes(sgNamePrefixes);
    }

    /**
     * Sets the member checker according to the given parameter
     *
     * @param value the matching mode, see
     * {@link DataSgroupMatchingCheckerFactory#getChecker(int) }
     */
    public void setChecker(int value) {
        DataSgroupMatchingChecker neochecker = DataSgroupMatchingCheckerFactory.getChecker(value);
        setChecker(neochecker);
    }

    protected void setChecker(DataSgroupMatchingChecker checker) {
        this.checker = checker;
    }

    /**
     *
     * Sets the prefixes considered during matching. Prefixes should not contain
     * space characters
     *
     * @param prefixes a comma separated list of prefixes of the exact names of
     * the fields. If null or empty, all the datagroups will be taken into
     * account
     */
    public void setPrefixes(final String prefixes) {
        if (prefixes == null || prefixes.equals("")) {
            prefixesToCheck = null;
        } else {
            // Parts are not trimmed, so "a, b" checks " b" with its leading space. An empty part,
            // as in "a,,b", matches every field name in prefix mode.
            prefixesToCheck = prefixes.split(",");
        }
        dirtyPrefixes = true;
    }

    /**
     * Sets the query and forces the recalculation of the dataSgroups involved
     * during the current matching process
     *
     * @param q query
     */
    @Override
    public void setQuery(Molecule q) {
        // This is an identity check. Passing the same instance again keeps the cached lists, even
        // if its sgroups were changed in between.
        if (q != query) {
            super.setQuery(q);
            dirtyQuery = true;
            isComparingNeeded = true;
        }
    }

    /**
     * Sets the target and forces the recalculation of the dataSgroups involved
     * during the current matching process
     *
     * @param t target
     */
    @Override
    public void setTarget(Molecule t) {
        if (t != target) {
            super.setTarget(t);
            dirtyTarget = true;
            isComparingNeeded = true;
        }
    }

    @Override
    public boolean compareAtoms(int a1, int a2) {
        // This is false once neither side has a relevant data sgroup, and it stays false until a
        // different query or target is set.
        if (!isComparingNeeded) {
            return true;
        }
        // Ignore is tested before initialisation, so Ignore mode never builds the caches.
        if (DataSgroupMatchingCheckerFactory.isMatchingIgnore(checker)) {
            return true;
        }
        if (dirtyPrefixes || dirtyQuery || dirtyTarget) {
            initialiseSgroups();
            dirtyPrefixes = false;
            dirtyQuery = false;
            dirtyTarget = false;
        }

        // An index without an original query atom (negative) is judged by the data sgroups of its
        // original neighbour. The result must be non-negative, or the list lookup below throws.
        int q = getOrigQueryAtom(a1);
        if (q < 0) {
            q = getOrigQueryNeighbour(a1);
        }
        int t = getOrigTargetAtom(a2);
        if (t < 0) {
            t = getOrigTargetNeighbour(a2);
        }

        return DataSgroupMatchingUtil.isMatching(qDataSgroupsForAtoms.get(q),
                tDataSgroupsForAtoms.get(t), qComparedDataSgroups, tComparedDataSgroups, checker, foundQuerySgroupInTarget);
    }

    /**
     * Each side costs sgroups × atoms hasAtom calls. The stored values are positions in the
     * compared list, not sgroup indices of the molecule.
     */
    private void initialiseSgroups() {
        isComparingNeeded = true;
        int qac = query.getAtomCount();
        int tac = target.getAtomCount();
        // Only a side that changed, or every side after a prefix change, is rebuilt; the other
        // side's lists are reused.
        if (dirtyPrefixes || dirtyQuery) {
            qDataSgroupsForAtoms = initArrayArrayList(qac);
            qComparedDataSgroups = collectSgroupsToCompare(query);
            //Indexing to atoms
            for (int i = 0; i < qComparedDataSgroups.size(); i++) {
                for (int j = 0; j < qac; j++) {
                    if (qComparedDataSgroups.get(i).hasAtom(query.getAtom(j))) {
                        qDataSgroupsForAtoms.get(j).add(i);
                    }
                }
            }
        }
        if (dirtyPrefixes || dirtyTarget) {
            tDataSgroupsForAtoms = initArrayArrayList(tac);
            tComparedDataSgroups = collectSgroupsToCompare(target);
            //Indexing target sgroups to atoms
            for (int i = 0; i < tComparedDataSgroups.size(); i++) {
                for (int j = 0; j < tac; j++) {
                    if (tComparedDataSgroups.get(i).hasAtom(target.getAtom(j))) {
                        tDataSgroupsForAtoms.get(j).add(i);
                    }
                }
            }
        }

        // With no relevant data sgroup on either side, all later atom comparisons are skipped.
        if (qComparedDataSgroups.isEmpty() && tComparedDataSgroups.isEmpty()) {
            isComparingNeeded = false;
            return;
        }
        int sgqno = qComparedDataSgroups.size();
        int sgtno = tComparedDataSgroups.size();
        // Rebuilt whenever either side changes. Field names are compared case-insensitively, and a
        // query sgroup whose name never occurs in the target makes its atoms fail at once.
        foundQuerySgroupInTarget = ArrayTools.createArray(sgqno, false);
        for (int i = 0; i < sgqno; i++) {
            for (int j = 0; j < sgtno; j++) {
                if (qComparedDataSgroups.get(i).getFieldName().equalsIgnoreCase(
                        tComparedDataSgroups.get(j).getFieldName())) {
                    foundQuerySgroupInTarget[i] = true;
                    break;
                }
            }
        }
    }

    /**
     * Keeps only DATA sgroups with an accepted field name, in the molecule's sgroup order.
     */
    private List<DataSgroup> collectSgroupsToCompare(Molecule mol) {
        List<DataSgroup> res = new ArrayList<DataSgroup>();
        int sgc = mol.getSgroupCount();
        for (int i = 0; i < sgc; i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getSgroupType() == SgroupType.DATA) {
                if (isPrefixOK(((beldetia.struc.sgroup.DataSgroup) sg).getFieldName())) {
                    res.add((beldetia.struc.sgroup.DataSgroup) sg);
                }
            }
        }
        return res;
    }

    private List<List<Integer>> initArrayArrayList(int n) {
        List<List<Integer>> res = Lists.newArrayList();
        for (int i = 0; i < n; i++) {
            res.add(new ArrayList<Integer>());
        }
        return res;
    }

    /**
     * Comparison ignores case. It uses equality when exactNameMatching is set and startsWith
     * otherwise; a null prefix list accepts every name.
     */
    private boolean isPrefixOK(String fieldName) {
        if (prefixesToCheck == null) {
            return true;
        }
        for (int i = 0; i < prefixesToCheck.length; i++) {
            if (exactNameMatching) {
                if (fieldName.toLowerCase().equals(prefixesToCheck[i].toLowerCase())) {
                    return true;
                }
            } else {
                if (fieldName.toLowerCase().startsWith(prefixesToCheck[i].toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }
}
