package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.options.semantics.SearchSemantics;

import java.util.Set;

/**
 * Element and query-atom type test of one query atom against one target atom.
 * Query atom kinds (atomic numbers above 118): 128 list, 129 not-list, 130 lone pair, 131 any,
 * 132 hetero, 133 pseudo, 134 R-group, 135 SMARTS, 136 generic, 137 multicenter, 138 attachment.
 */
final class AtomTypeComparator {

    private AtomTypeComparator() {
    }

    static boolean compareAtomTypes(int q, int t, ReadOnlySearchData qd, ReadOnlySearchData td,
                                    MolSearchOptions options, SearchSemantics semantics) {
        int qa = qd.getAtno(q);
        int ta = td.getAtno(t);
        if (options.isExactQueryAtomMatching()) {
            return qa == ta && (qa != 128 && qa != 129 || qd.getAtomList(q).equals(td.getAtomList(t)));
        }
        boolean targetElement = ta > 0 && ta <= 118;
        switch (qa) {
            case 128:
                return targetElement ? qd.getAtomList(q).contains(ta)
                        : ta == 128 && qd.getAtomList(q).containsAll(td.getAtomList(t));
            case 129: {
                Set<Integer> list = qd.getAtomList(q);
                if (ta == 1 && semantics.notListContainsHImplicitly()) {
                    return false;
                }
                return targetElement ? !list.contains(ta) : ta == 129 && td.getAtomList(t).containsAll(list);
            }
            case 131:
                return ta != 1 || semantics.canAnyMatchToSpecialH() && !StructureSearchUtils.isPlainH(td, t);
            case 132:
                return ta == 132 || targetElement && ta != 1 && ta != 6;
            case 130:
                return ta == 130;
            case 133: {
                String qAlias = qd.getAliasStr(q);
                return qAlias == null || qAlias.equalsIgnoreCase(td.getAliasStr(t));
            }
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
                return true;
            default:
                return qa == ta;
        }
    }
}
