package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyRingClassifier;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.sss.search.model.DirectedEdge;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Markush search with homology groups (alkyl, aryl, cyclyl, metal...): in the target
 * (MARKUSH_HOMOLOGY_SEARCH_MODE) or, with {@code queryHomologyMode}, in the query. One
 * {@link HomologyMatcher} stands for each homology atom; this class answers their questions about
 * the atoms and bonds of the two sides and keeps, for each homology atom, the atoms of the other side
 * that may still map onto it.
 */
public class HomologySGSearch extends MarkushSGSearch {

    /** Per-side data of a homology search: the search data and its ring classification. */
    public static class HomologySGSearchData {
        private final ReadOnlySearchData searchData;
        private HomologyRingClassifier ringClassifier;

        HomologySGSearchData(ReadOnlySearchData searchData) {
            this.searchData = searchData;
        }

        public HomologyRingClassifier getHomologyRingClassifier() {
            if (ringClassifier == null) {
                ringClassifier = new HomologyRingClassifier(searchData.getMolecule());
            }
            return ringClassifier;
        }
    }

    private HomologySGSearchData queryData;
    private HomologySGSearchData targetData;
    private HomologyMatcher[] matchers;
    /** mapToHomology[hg][atom]: the atom of the other side may still map onto homology atom hg */
    private boolean[][] mapToHomology;

    public HomologySGSearch() {
    }

    public HomologySGSearch(boolean queryHomologyMode) {
        isQueryHomologyMode = queryHomologyMode;
    }

    @Override
    protected boolean hasQuerySideHomology() {
        return isQueryHomologyMode;
    }

    public HomologySGSearchData getHomologySGSearchQueryData() {
        if (queryData == null || queryData.searchData != querySearchData) {
            queryData = new HomologySGSearchData(querySearchData);
        }
        return queryData;
    }

    public HomologySGSearchData getHomologySGSearchTargetData() {
        if (targetData == null || targetData.searchData != targetSearchData) {
            targetData = new HomologySGSearchData(targetSearchData);
        }
        return targetData;
    }

    public ReadOnlySearchData getSearchData(boolean isQuery) {
        return isQuery ? querySearchData : targetSearchData;
    }

    @Override
    protected void createHomologyMatchers() {
        ReadOnlySearchData hgSide = getSearchData(isQueryHomologyMode);
        int n = hgSide.getAtomCount();
        matchers = new HomologyMatcher[n];
        mapToHomology = new boolean[n][];
        for (int i = 0; i < n; i++) {
            if (isAtomHomology(i, isQueryHomologyMode ? getHomologySGSearchQueryData() : getHomologySGSearchTargetData())) {
                mapToHomology[i] = new boolean[getAtomCount(!isQueryHomologyMode)];
                java.util.Arrays.fill(mapToHomology[i], true);
                matchers[i] = HomologyMatcher.createMatcher(hgSide, i, this, isQueryHomologyMode);
            }
        }
    }

    public boolean isAtomHomology(int atom, HomologySGSearchData data) {
        ReadOnlySearchData sd = data.searchData;
        return sd.isPseudo(atom) && sd.getAliasStr(atom) != null
                && HomologyGroup.get(sd.getAliasStr(atom).replace(" ", "")) != null;
    }

    public int getCachedHomologyType(int atom, boolean isQuery) {
        if (matchers == null || isQuery != isQueryHomologyMode || atom >= matchers.length || matchers[atom] == null) {
            return -1;
        }
        return matchers[atom].getHomologyType();
    }

    public boolean getMapToHomology(int atom, int hg, boolean isQuery) {
        return mapToHomology != null && hg < mapToHomology.length && mapToHomology[hg] != null
                && atom < mapToHomology[hg].length && mapToHomology[hg][atom];
    }

    public void clearMapToHomology(int atom, int hg, boolean isQuery) {
        if (getMapToHomology(atom, hg, isQuery)) {
            mapToHomology[hg][atom] = false;
        }
    }

    /** @return whether the atom (of the side opposite the homology groups) is in the current partial hit */
    public boolean isAtomAlreadyMatched(int atom, boolean isQuery) {
        for (int q = 0; q < depth && idx != null; q++) {
            if (isQuery ? idx[q] == atom : q == atom) {
                return true;
            }
        }
        return false;
    }

    /** A hydrogen may stay unmapped: a homology branch may end at it. */
    public boolean canBeNonMapped(int atom) {
        return getSearchData(!isQueryHomologyMode).getAtno(atom) == 1;
    }

    public int getAtomCount(boolean isQuery) {
        return getSearchData(isQuery).getAtomCount();
    }

    public int[] getNeighbours(int atom, boolean isQuery) {
        return getSearchData(isQuery).getNeighbors(atom);
    }

    public int getBondCount(int atom, boolean isQuery) {
        return getSearchData(isQuery).getNeighbors(atom).length;
    }

    /** Bond count in the Markush structure (the graph union: R-group and link bonds included). */
    public int getMarkushBondCount(int atom, boolean isQuery) {
        return getBondCount(atom, isQuery);
    }

    public int getBondType(int atom, int i, boolean isQuery) {
        return getSearchData(isQuery).getOutgoingEdgesOfAtom(atom)[i].getType();
    }

    public int getBTypeBetweenAtomsMatched(int from, int to, boolean isQuery) {
        DirectedEdge e = getSearchData(isQuery).getEdgeTo(from, to);
        return e == null ? -1 : e.getType();
    }

    public int getAtomTypeMatched(int atom, boolean isQuery) {
        return getSearchData(isQuery).getAtno(atom);
    }

    public int getIsotopeMatched(int atom, boolean isQuery) {
        return getSearchData(isQuery).getMassno(atom);
    }

    /** Number of ring bonds of the atom (smallest set of smallest rings of its molecule). */
    public int countRingBonds(int atom, boolean isQuery, HomologySGSearchData data) {
        ReadOnlySearchData sd = data.searchData;
        int r = sd.getInnerToRearrangedMap(atom);
        if (r < 0) {
            return 0;
        }
        Molecule mol = sd.getMolecule();
        java.util.BitSet ringBonds = mol.getSSSRBondSet();
        MolAtom a = mol.getAtom(r);
        int count = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            count += ringBonds.get(mol.indexOf(b)) ? 1 : 0;
        }
        return count;
    }
}
