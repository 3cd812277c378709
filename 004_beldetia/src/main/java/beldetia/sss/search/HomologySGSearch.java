package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyRingClassifier;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.sss.search.model.DirectedEdge;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Markush search with homology groups (alkyl, aryl, cyclyl, metal...): in the target
 * (MARKUSH_HOMOLOGY_SEARCH_MODE) or, with {@code queryHomologyMode}, in the query. One
 * {@link HomologyMatcher} stands for each homology atom. A homology atom may take several atoms of
 * the other side: those still allowed are the true cells of its column (target homology) or row
 * (query homology) in the search map, which the matchers narrow through
 * {@link #clearMapToHomology(int, int, boolean)} as atoms are added to and removed from the hit.
 */
public class HomologySGSearch extends MarkushSGSearch {

    /** Per-side data of a homology search: the search data, and the ring classification of the
     *  structure the homology groups are matched on (the side without them). */
    public static class HomologySGSearchData {
        private final ReadOnlySearchData searchData;
        private final Molecule matchedSide;
        private HomologyRingClassifier ringClassifier;

        HomologySGSearchData(ReadOnlySearchData searchData, Molecule matchedSide) {
            this.searchData = searchData;
            this.matchedSide = matchedSide;
        }

        public HomologyRingClassifier getHomologyRingClassifier() {
            if (ringClassifier == null) {
                ringClassifier = new HomologyRingClassifier(matchedSide);
                ringClassifier.getRings();    // classifies the ring systems
            }
            return ringClassifier;
        }
    }

    private HomologySGSearchData queryData;
    private HomologySGSearchData targetData;
    private HomologyMatcher[] matchers;
    /** for each atom of the matched side: the homology atom it was added to, or -1 */
    private int[] addedTo;
    /** target atoms of the current hit matched by plain query atoms */
    private BitSet takenByPlainAtoms = new BitSet();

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
            queryData = new HomologySGSearchData(querySearchData, getMatchedMolecule());
        }
        return queryData;
    }

    public HomologySGSearchData getHomologySGSearchTargetData() {
        if (targetData == null || targetData.searchData != targetSearchData) {
            targetData = new HomologySGSearchData(targetSearchData, getMatchedMolecule());
        }
        return targetData;
    }

    /** The side the groups are matched on, as drawn: query ring bonds made "or aromatic" by the
     *  vague bond enumeration (types 6, 7) get back their types of the search input. */
    private Molecule getMatchedMolecule() {
        Molecule mol = getSearchData(!isQueryHomologyMode).getMolecule();
        if (isQueryHomologyMode || !queryMolStack.isLayerDefined(MolStack.LayerName.BASEMOLSEARCH_INPUT)) {
            return mol;
        }
        Molecule input = queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT).asMolecule();
        MolStackMapper toInput = queryMolStack.getMapper(MolStack.LayerName.ATOM_REARRANGED, MolStack.LayerName.BASEMOLSEARCH_INPUT);
        mol = mol.clone();
        for (MolBond b : mol.getBondArray()) {
            int a1 = toInput.getIndex(mol.indexOf(b.getAtom1()));
            int a2 = toInput.getIndex(mol.indexOf(b.getAtom2()));
            MolBond in = (b.getType() == MolBond.SINGLE_OR_AROMATIC || b.getType() == MolBond.DOUBLE_OR_AROMATIC) && a1 >= 0 && a2 >= 0 && Math.max(a1, a2) < input.getAtomCount()
                    ? input.getAtom(a1).getBondTo(input.getAtom(a2)) : null;
            if (in != null) {
                b.setType(in.getType());
            }
        }
        return mol;
    }

    public ReadOnlySearchData getSearchData(boolean isQuery) {
        return isQuery ? querySearchData : targetSearchData;
    }

    @Override
    protected void createHomologyMatchers() {
        queryData = null;
        targetData = null;
        ReadOnlySearchData hgSide = getSearchData(isQueryHomologyMode);
        HomologySGSearchData data = isQueryHomologyMode ? getHomologySGSearchQueryData() : getHomologySGSearchTargetData();
        matchers = new HomologyMatcher[hgSide.getAtomCount()];
        for (int i = 0; i < matchers.length; i++) {
            if (isAtomHomology(i, data)) {
                matchers[i] = HomologyMatcher.createMatcher(hgSide, i, this, isQueryHomologyMode);
            }
        }
        addedTo = new int[getAtomCount(!isQueryHomologyMode)];
        Arrays.fill(addedTo, -1);
    }

    public boolean isAtomHomology(int atom, HomologySGSearchData data) {
        ReadOnlySearchData sd = data.searchData;
        return atom < sd.getAtomCount() && sd.isPseudo(atom) && sd.getAliasStr(atom) != null
                && HomologyGroup.get(sd.getAliasStr(atom).replace(" ", "")) != null;
    }

    private boolean isHg(int atom) {
        return matchers != null && atom >= 0 && atom < matchers.length && matchers[atom] != null;
    }

    public int getCachedHomologyType(int atom, boolean isQuery) {
        return isQuery == isQueryHomologyMode && isHg(atom) ? matchers[atom].getHomologyType() : -1;
    }

    /** @return whether the atom of the other side may (still) be matched on homology atom hg (of side isQuery) */
    public boolean getMapToHomology(int atom, int hg, boolean isQuery) {
        if (isQuery != isQueryHomologyMode || !isHg(hg) || atom < 0 || atom >= getAtomCount(!isQuery)) {
            return false;
        }
        return isQuery ? map.getMap(hg, atom) : map.getMap(atom, hg);
    }

    public void clearMapToHomology(int atom, int hg, boolean isQuery) {
        if (getMapToHomology(atom, hg, isQuery)) {
            if (isQuery) {
                map.clearMap(hg, atom);
            } else {
                map.clearMap(atom, hg);
            }
        }
    }

    /** @return whether the atom (of the side opposite isQuery) is in the current partial hit */
    public boolean isAtomAlreadyMatched(int atom, boolean isQuery) {
        if (!isQuery) {
            return atom < depth;
        }
        for (int q = 0; q < depth; q++) {
            if (idx[q] == atom && !isHg(q)) {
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

    /** Number of ring bonds of an atom of the matched side (the side opposite isQuery). */
    public int countRingBonds(int atom, boolean isQuery, HomologySGSearchData data) {
        ReadOnlySearchData sd = getSearchData(!isQuery);
        int r = atom < sd.getAtomCount() ? sd.getInnerToRearrangedMap(atom) : -1;
        if (r < 0) {
            return 0;
        }
        Molecule mol = sd.getMolecule();
        BitSet ringBonds = mol.getSSSRBondSet();
        MolAtom a = mol.getAtom(r);
        int count = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            count += ringBonds.get(mol.indexOf(b)) ? 1 : 0;
        }
        return count;
    }

    /** Inner index of an atom of the matched side given by its molecule index, or -1. */
    public int getInnerIndexOfMatched(int moleculeIndex) {
        ReadOnlySearchData sd = getSearchData(!isQueryHomologyMode);
        for (int i = 0; i < sd.getAtomCount(); i++) {
            if (sd.getInnerToRearrangedMap(i) == moleculeIndex) {
                return i;
            }
        }
        return -1;
    }

    /** Atom and bond counts say nothing: one homology atom stands for many atoms. */
    @Override
    protected boolean statCheck() {
        return true;
    }

    @Override
    protected boolean compareAtoms(int q, int t) throws SearchException {
        if (isQueryHomologyMode ? isHg(q) : isHg(t)) {
            return isQueryHomologyMode ? matchers[q].isInitialAtom(targetSearchData.getAtno(t), t)
                    : matchers[t].isInitialAtom(querySearchData.getAtno(q), q);
        }
        return super.compareAtoms(q, t);
    }

    @Override
    protected boolean compareHydrogensAndNumberOfHeavyAtomConnections(int q, int t) {
        return (isQueryHomologyMode ? isHg(q) : isHg(t)) || super.compareHydrogensAndNumberOfHeavyAtomConnections(q, t);
    }

    /** Neighbour consistency of a homology cell: a neighbour of the atom stays in the same group or leaves it through one of its bonds. */
    @Override
    protected boolean testNode(int q, int t) throws SearchException {
        if (isQueryHomologyMode && isHg(q)) {
            return false;    // the group's atoms are checked together on the hit
        }
        if (isQueryHomologyMode || !isHg(t)) {
            return super.testNode(q, t);
        }
        DirectedEdge[] tEdges = targetSearchData.getOutgoingEdgesOfAtom(t);
        for (DirectedEdge qe : querySearchData.getOutgoingEdgesOfAtom(q)) {
            boolean ok = map.getMap(qe.to(), t);
            for (int i = 0; !ok && i < tEdges.length; i++) {
                ok = areCompatibleBondsAndMapped(qe, tEdges[i]);
            }
            if (!ok) {
                map.clearMap(q, t);
                return true;
            }
        }
        return false;
    }

    /** A homology atom stays open for the other atoms of its group. */
    @Override
    protected void clearRowColumn(int q, int t) {
        if (isQueryHomologyMode && isHg(q)) {
            map.clearColumnExcept(q, t);
        } else if (!isQueryHomologyMode && isHg(t)) {
            map.clearRowExcept(q, t);
        } else {
            super.clearRowColumn(q, t);
        }
    }

    @Override
    protected void addToHit(int q, int t) {
        super.addToHit(q, t);
        int hg = isQueryHomologyMode ? q : t;
        int other = isQueryHomologyMode ? t : q;
        if (isHg(hg)) {
            HomologyMatcher m = matchers[hg];
            if (m.getNumberOfCriticalParts() > 0 && m.getCritical(other) < 0 && m.getOptional(other) < 0
                    && isAddedToAny(hg)) {
                clearMapToHomology(other, hg, isQueryHomologyMode);    // outside the group's structure: the branch fails
                return;
            }
            m.add(other);
            addedTo[other] = hg;
            return;
        }
        for (int h = 0; matchers != null && h < matchers.length; h++) {
            if (isHg(h) && getMapToHomology(other, h, isQueryHomologyMode)) {
                matchers[h].prohibitMatching(other);
            }
        }
    }

    private boolean isAddedToAny(int hg) {
        for (int a : addedTo) {
            if (a == hg) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void removeFromHit(int q, int t, boolean afterHit) {
        super.removeFromHit(q, t, afterHit);
        int other = isQueryHomologyMode ? t : q;
        if (other >= 0 && other < addedTo.length && addedTo[other] >= 0 && addedTo[other] == (isQueryHomologyMode ? q : t)) {
            matchers[addedTo[other]].removeFromHit(other);
            addedTo[other] = -1;
        }
    }

    @Override
    protected void initHomology() {
        for (HomologyMatcher m : matchers) {
            if (m != null) {
                m.buildUpStructures();
            }
        }
    }

    /** On a full hit: each homology atom's group must pass its matcher's final check and be attached as drawn. */
    @Override
    protected void refineForHomologies() throws SearchException {
        if (depth < querySearchData.getAtomCount() || matchers == null) {
            return;
        }
        for (int hg = 0; hg < matchers.length; hg++) {
            if (isHg(hg) && !isValidGroup(hg)) {
                foundZeroLineInMap = true;
                return;
            }
        }
    }

    private boolean isValidGroup(int hg) {
        boolean[] in = new boolean[getAtomCount(!isQueryHomologyMode)];
        int size = 0;
        for (int a = 0; a < in.length; a++) {
            in[a] = isQueryHomologyMode ? map.getMap(hg, a) && !isMatchedByPlainAtom(a) : idx[a] == hg;
            size += in[a] ? 1 : 0;
        }
        if (size == 0) {
            return !isQueryHomologyMode;
        }
        if (!matchers[hg].finalCheck()) {
            return false;
        }
        // each bond leaving the group goes through its own bond of the homology atom
        int exits = 0;
        for (int a = 0; a < in.length; a++) {
            for (int n : getNeighbours(a, !isQueryHomologyMode)) {
                if (in[a] && !in[n] && (isQueryHomologyMode ? isMatchedByPlainAtom(n) : true)) {
                    exits++;
                }
            }
        }
        return isQueryHomologyMode ? exits >= getBondCount(hg, true) || searchOptionsAlgOnly.getSearchType() == 2
                : exits <= getBondCount(hg, false);
    }

    private boolean isMatchedByPlainAtom(int t) {
        for (int q = 0; q < querySearchData.getAtomCount(); q++) {
            if (idx[q] == t && !isHg(q)) {
                return true;
            }
        }
        return false;
    }

    /** Query homology: target atoms taken by plain query atoms leave the groups. */
    @Override
    protected void clearAmbiguousHits() {
        takenByPlainAtoms = new BitSet();
        for (int q = 0; isQueryHomologyMode && q < querySearchData.getAtomCount(); q++) {
            if (!isHg(q) && idx[q] >= 0) {
                takenByPlainAtoms.set(idx[q]);
            }
        }
    }

    /** Query homology: all target atoms of the group, the first hit first. */
    @Override
    protected int[] getQHomologyHits(int hgInd, int firstHit) {
        if (!isQueryHomologyMode || !isHg(hgInd)) {
            return super.getQHomologyHits(hgInd, firstHit);
        }
        int[] hits = new int[targetSearchData.getAtomCount() + 1];
        int n = 0;
        hits[n++] = firstHit;
        for (int t = map.getNextTrue(hgInd, 0); t != -1 && t < targetSearchData.getAtomCount(); t = map.getNextTrue(hgInd, t + 1)) {
            if (t != firstHit && !takenByPlainAtoms.get(t)) {
                hits[n++] = t;
            }
        }
        return Arrays.copyOf(hits, n);
    }
}
