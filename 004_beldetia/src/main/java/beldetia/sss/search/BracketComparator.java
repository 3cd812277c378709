/*
 * Decides whether query and target atoms may be matched with respect to the mixture and polymer
 * sgroups (brackets) that enclose them, as a MolComparator used in a search. initialize() lazily
 * builds, for each side, per-atom lists of enclosing sgroup indices, and rebuilds them only after
 * setQuery or setTarget receives a different molecule. compareAtoms checks one query–target atom
 * pair level by level and caches each query–target sgroup verdict in sgMap. compareHit checks the
 * newest pair of a partial hit against every earlier pair so that shared and separate brackets
 * stay consistent. An optional PolymerMatcher adds its crossing and hit checks on top.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.bracket.MixtureUtil;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.bracket.MixtureSearchUtil;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BracketComparator extends MolComparator {

    /**
     * May be null; every use is guarded, and then only the bracket-level checks run.
     */
    private final PolymerMatcher polymerMatcher;
    /**
     * For each query atom, the indices of its enclosing sgroups of the needed types, with a
     * child's index before its parent's; built by initSgroupData.
     */
    protected int[][] qSgroupInd = null;
    private boolean isQInitialized = false;
    /**
     * Component number of each query sgroup, indexed by sgroup index; used by mixture matching and
     * by the sibling-order check in compareHit.
     */
    protected int[] qSgCom = null;
    protected int[][] tSgroupInd = null;
    private boolean isTInitialized = false;
    protected int[] tSgCom = null;
    /**
     * Cache of sgroup verdicts with query sgroups as rows and target sgroups as columns: -1 not
     * yet computed, 1 matching, 0 not matching.
     */
    private int[][] sgMap = null;
    private final boolean checkMix;
    private final boolean checkPoly;
    private final int searchType;
    private final boolean coPolymerMatching;
    private final int attMatching;

    /**
     * Sgroup types that enter the per-atom lists: mixture types when checkMix is set, polymer
     * types when checkPoly is set.
     */
    Set<SgroupType> neededTypes = null;

    public BracketComparator(boolean checkMix, boolean checkPoly, int searchType, boolean coPolymerMatching, int attMatching,
            PolymerMatcher polymerMatcher) {
        this.checkMix = checkMix;
        this.checkPoly = checkPoly;
        this.searchType = searchType;
        this.coPolymerMatching = coPolymerMatching;
        this.polymerMatcher = polymerMatcher;
        this.attMatching = attMatching;
    }

    /**
     * Checks the query for mixture and polymer sgroups.
     *
     * @return 1 if the query has no mixture or polymer sgroup, 0 otherwise
     */
    @Override
    public int isUsefulForQuery() {
        if (!MixtureUtil.hasComponentSgroup(query) && !PolymerUtil.hasPolymerSgroup(query)) {
            return 1;
        }
        return 0;
    }

    /**
     * Checks the target for mixture and polymer sgroups.
     *
     * @return 2 if the target has no mixture or polymer sgroup, 0 otherwise
     */
    @Override
    public int isUsefulForTarget() {
        if (!MixtureUtil.hasComponentSgroup(target) && !PolymerUtil.hasPolymerSgroup(target)) {
            return 2;
        }
        return 0;
    }

    @Override
    public void setQuery(Molecule q) {
        // Identity comparison, so passing the same molecule again keeps the cached per-atom data.
        if (q != query) {
            super.setQuery(q);
            this.isQInitialized = false;
        }
    }

    @Override
    public void setTarget(Molecule t) {
        if (t != target) {
            super.setTarget(t);
            this.isTInitialized = false;
        }
    }

    /**
     * Must run before any per-atom lookup, which is why compareAtoms and compareHit call it first.
     * When either side is stale, sgMap is recreated because its size depends on both sgroup
     * counts, so every cached verdict is dropped even if only the target changed.
     */
    final void initialize() {
        if (!this.isQInitialized || !this.isTInitialized) {
            this.neededTypes = new HashSet<SgroupType>();
            if (checkMix) {
                this.neededTypes.addAll(MixtureUtil.getRelevantTypes());
            }
            if (checkPoly) {
                this.neededTypes.addAll(PolymerUtil.getRelevantTypes());
            }
            this.sgMap = new int[this.query.getSgroupCount()][this.target.getSgroupCount()];
            for (int i = 0; i < this.sgMap.length; ++i) {
                this.sgMap[i] = ArrayTools.createArray(this.sgMap[i].length, -1);
            }
        }
        if (!this.isQInitialized) {
            qSgroupInd = initSgroupData(this.query, qSgroupInd, this.neededTypes);
            this.qSgCom = initComponentNum(query, qSgCom);
            this.isQInitialized = true;
        }
        if (!this.isTInitialized) {
            tSgroupInd = initSgroupData(this.target, tSgroupInd, this.neededTypes);
            this.tSgCom = initComponentNum(target, tSgCom);

            this.isTInitialized = true;
        }

    }

    /**
     * Reads each sgroup's component number in index order and returns a new array; the sgCom
     * argument is not read.
     */
    private int[] initComponentNum(Molecule m, int[] sgCom){
        int sgNum = m.getSgroupCount();
        int[] compNum = new int[sgNum];
        for (int i = 0; i < sgNum; i++) {
            Sgroup sg = m.getSgroup(i);
            compNum[i] = MixtureUtil.getComponentNum(sg);
        }
        return compNum;
    }

    /**
     * Initializes the indices of sgroups an atom are covered by.
     *
     * @param m the molecule
     * @param sgInd the index array
     * @param types the types of interest
     * @return the created array
     */
    public static int[][] initSgroupData(Molecule m, int[][] sgInd, Set<SgroupType> types) {
        int sgNum = m.getSgroupCount();
        int aNum = m.getGraphUnion().getAtomCount();
        boolean[] doneSg = new boolean[sgNum];
        IntVector[] tempInd = new IntVector[aNum];
        for (int i = 0; i < aNum; i++) {
            tempInd[i] = new IntVector();
        }
        // doneSg lets each sgroup be processed once, whether it is reached from this loop or
        // earlier as a child during recursion.
        for (int i = 0; i < sgNum; i++) {
            if (doneSg[i]) {
                continue;
            }
            setAtomsSgData(m.getSgroup(i), tempInd, m, doneSg, types);
        }
        // The incoming sgInd array is replaced, not filled.
        sgInd = new int[aNum][];
        for (int i = 0; i < aNum; i++) {
            sgInd[i] = tempInd[i].toArray();
        }
        return sgInd;
    }

    /**
     * Calculates the atoms an sgroups and its children cover.
     *
     * @param sgroup the sgroup itself
     * @param tempInd the atoms indices it covers
     * @param m the molecule
     * @param doneSg has it been calculated
     * @param types types of interest
     */
    private static void setAtomsSgData(Sgroup sgroup, IntVector[] tempInd, Molecule m, boolean[] doneSg, Set<SgroupType> types) {
        // find sgroup index
        int sgInd = -1;
        // Finds the sgroup by identity; a child sgroup that is not in the molecule's own list
        // raises IllegalArgumentException.
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (m.getSgroup(i) == sgroup) {
                sgInd = i;
                break;
            }
        }
        if (sgInd == -1) {
            throw new IllegalArgumentException("Bad sgroup structure.");
        }
        if (doneSg[sgInd]) {
            return;
        }
        // Marked before recursing, so a sgroup reached again through another parent or from the
        // outer loop is skipped.
        doneSg[sgInd] = true;
        // do children first
        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            setAtomsSgData(sgroup.getChildSgroup(i), tempInd, m, doneSg, types);
        }
        // skip sgroup types not of interest
        SgroupType type = sgroup.getSgroupType();
        // The type filter runs after the recursion, so children of a parent whose type is not
        // needed are still recorded. Because children finish first, an atom inside child 4 and its
        // parent 1 gets the list [4, 1], whichever of the two the outer loop reaches first.
        if (!types.contains(type)) {
            return;
        }

        for (int i = 0; i < sgroup.getAtomCount(); i++) {
            MolAtom atom = sgroup.getAtom(i);
            int aInd = m.indexOf(atom);
            tempInd[aInd].add(sgInd);
        }
    }

    /**
     * Query atoms inside more brackets than their target atom fail at once. Otherwise the query
     * list is compared position by position with the start of the target list: for qSgV [3, 5] and
     * tSgV [7, 2, 4] the pairs (3,7) and (5,2) are checked, and the target's extra level 4 is not
     * examined here. A pair with no original atom on either side is accepted.
     */
    @Override
    public boolean compareAtoms(int a1, int a2) {
        this.initialize();
        int oaq1 = getOrigQueryAtomOrNeighbour(a1);
        int oat1 = getOrigTargetAtomOrNeighbour(a2);

        if (oaq1 == -1 || oat1 == -1) {
            return true;
        }
        int[] qSgV = qSgroupInd[oaq1];
        int[] tSgV = tSgroupInd[oat1];
        if (qSgV.length > tSgV.length) {
            return false;
        }
        boolean matching = true;
        int level = 0;
        for (level = 0; level < qSgV.length && matching; level++) {
            int qInd = qSgV[level];
            int tInd = tSgV[level];
            if (sgMap[qInd][tInd] == 1) {
                continue;
            }
            if (this.sgMap[qInd][tInd] == -1) {
                Sgroup qSg = this.query.getSgroup(qInd);
                Sgroup tSg = this.target.getSgroup(tInd);
                // Polymer query sgroups use PolymerMatcher's static check and mixture ones
                // MixtureSearchUtil with both component numbers; for any other query type the cell
                // stays -1, which the line below counts as matching, and it is computed again on
                // the next visit.
                if (PolymerUtil.isPolymerSgroup(qSg)) {
                    this.sgMap[qInd][tInd] = PolymerMatcher.areMatching(qSg, tSg, this.searchType, this.coPolymerMatching) ? 1 : 0;
                } else if (MixtureUtil.isMixForSgroup(qSg)) {
                    this.sgMap[qInd][tInd] = MixtureSearchUtil.areMatching(qSg, tSg, qSgCom[qInd], tSgCom[tInd]) ? 1 : 0;
                }
                // Attached data sgroups can only turn an existing match into a mismatch.
                if(this.sgMap[qInd][tInd] == 1 && !areMatchingAttachedData(qSg, tSg)){
                    this.sgMap[qInd][tInd] = 0;
                }
            }
            matching = this.sgMap[qInd][tInd] == 0 ? false : true;
        }
        if (!matching) {
            // level was incremented past the failing pair, so a failure at position 1 leaves level
            // at 2 and marks the pairs at positions 0 and 1 as non-matching in the cache,
            // including the earlier pair that had matched.
            for (int i = 0; i <= level - 1; i++) {
                sgMap[qSgV[i]][tSgV[i]] = 0;
            }
        }
        // The crossing check runs whatever the bracket result, and its result is combined with
        // AND.
        if (this.polymerMatcher != null) {
            matching &= this.polymerMatcher.compareCrossings(oaq1, oat1);
        }
        return matching;
    }

    /**
     * attMatching 0 turns the check off. Otherwise only the direct DataSgroup children of each
     * sgroup are collected and compared with the checker that the factory returns for this
     * attMatching value.
     */
    private boolean areMatchingAttachedData(Sgroup qSg, Sgroup tSg) {
        if(this.attMatching == 0){
            return true;
        }

        ArrayList<DataSgroup> qList = new ArrayList<DataSgroup>();
        ArrayList<DataSgroup> tList = new ArrayList<DataSgroup>();
        for (int i = 0; i < qSg.getChildSgroupCount(); i++) {
            Sgroup ch = qSg.getChildSgroup(i);
            if(ch instanceof DataSgroup){
                qList.add((DataSgroup) ch);
            }
        }
        for (int i = 0; i < tSg.getChildSgroupCount(); i++) {
            Sgroup ch = tSg.getChildSgroup(i);
            if(ch instanceof DataSgroup){
                tList.add((DataSgroup) ch);
            }
        }
        DataSgroupMatchingChecker checker = DataSgroupMatchingCheckerFactory.getChecker(this.attMatching);
        return DataSgroupMatchingUtil.isMatching(null, null, qList, tList, checker, null);
    }

    private int getOrigTargetAtomOrNeighbour(int a2) {
        int oat1 = getOrigTargetAtom(a2);
        if (oat1 == -1) {
            oat1 = getOrigTargetNeighbour(a2);
        }
        return oat1;
    }

    /**
     * Tries the original query atom first and asks getOrigQueryNeighbour only when that gives -1;
     * -1 from both means there is no original atom.
     */
    private int getOrigQueryAtomOrNeighbour(int a1) {
        int oaq1 = getOrigQueryAtom(a1);
        if (oaq1 == -1) {
            oaq1 = getOrigQueryNeighbour(a1);
        }
        return oaq1;
    }

    public int getSearchIndOfAtom(int a1, boolean isQuery) {
        ReadOnlySearchData searchData = isQuery ? this.querySearchData : this.targetSearchData;
        return searchData.getRearrangedToInnerMap(a1);
    }

    /**
     * internalHit holds, for each query position from 0 to internalHitLength-1, the target index
     * plus one, so the newest pair is query internalHitLength-1 with target internalHit[last]-1.
     * Wherever the newest query atom and an earlier one share an enclosing sgroup, their target
     * atoms must share one at the same depth, and wherever the query sgroups differ the target
     * ones must differ too. When either side of the newest pair has no original atom, the hit is
     * accepted without these checks.
     */
    @Override
    public boolean compareHit(int[] internalHit, int internalHitLength) {
        this.initialize();
        // check if the last 2 neighbouring atoms bracketed levels are matching
        int lqii = internalHitLength - 1;
        int ltii = internalHit[internalHitLength - 1] - 1;
        int lqmi = getOrigQueryAtomOrNeighbour(lqii);
        int ltmi = getOrigTargetAtomOrNeighbour(ltii);
        if (lqmi != -1 && ltmi != -1) {
            int lqbl = qSgroupInd[lqmi].length;
            // level is kept across all earlier atoms: each shared depth found lowers by one the
            // starting j for the atoms checked after it.
            int level = 0;
            for (int i = 0; i < internalHitLength - 1; i++) {
                int cqmi = getOrigQueryAtomOrNeighbour(i);
                int ctii = internalHit[i] - 1;
                int ctmi = getOrigTargetAtomOrNeighbour(ctii);
                if (ctmi != -1 && cqmi != -1) {
                    int cqbl = qSgroupInd[cqmi].length;
                    // check if the bracket levels from top are matching
                    if (!this.checkTargetUpperBrackets(cqmi, lqmi, ctmi, ltmi)) {
                        return false;
                    }
                    // Depths are aligned from the ends of the two lists, which hold the outermost
                    // sgroups: with cqbl 2 and lqbl 3, current depth 1 pairs with last depth 2 and
                    // current depth 0 with last depth 1.
                    for (int j = cqbl - 1 - level; j >= 0; j--) {
                        if (lqbl - cqbl + j < 0) { // if it's out of bracket array
                            continue; // we check the next one
                        }
                        int cQSg = qSgroupInd[cqmi][j];
                        int lastQBracketDepth = lqbl - cqbl + j;
                        int lQSg = qSgroupInd[lqmi][lastQBracketDepth];
                        int cTSg = tSgroupInd[ctmi][j];
                        int lTSg = tSgroupInd[ltmi][lastQBracketDepth];
                        if (cQSg == lQSg) {
                            if (cTSg != lTSg) {
                                return false;
                            }
                            level++;
                        } else {
                            if (cTSg == lTSg) {
                                return false;
                            }
                            // When the next outer entry in both query lists is the same sgroup,
                            // the two component numbers must keep their order in the target: query
                            // 1 < 2 with target 3 > 2 rejects the hit.
                            if (j < cqbl - 1 && lastQBracketDepth < lqbl - 1
                                    && qSgroupInd[cqmi][j + 1] == qSgroupInd[lqmi][lastQBracketDepth + 1]) {
                                int cQCom = this.qSgCom[cQSg];
                                int lQCom = this.qSgCom[lQSg];
                                int cTCom = this.tSgCom[cTSg];
                                int lTCom = this.tSgCom[lTSg];
                                if (cQCom > lQCom && cTCom < lTCom || cQCom < lQCom && cTCom > lTCom) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            if (this.polymerMatcher != null) {
                if (!this.polymerMatcher.checkHit(internalHit, internalHitLength)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares the first target level beyond each query atom's depth. If neither target atom has
     * extra levels the pair passes; if both do, their first extra sgroups must be equal, e.g. with
     * query lengths 1 and 2 and target lengths 2 and 3, tSgroupInd[ctmi][1] must equal
     * tSgroupInd[ltmi][2]; if only one of them has extra levels, the pair fails.
     */
    private boolean checkTargetUpperBrackets(int cqmi, int lqmi, int ctmi, int ltmi) {
        int currLen = qSgroupInd[cqmi].length;
        int lastLen = qSgroupInd[lqmi].length;
        if (tSgroupInd[ctmi].length <= currLen && tSgroupInd[ltmi].length <= lastLen) {
            return true;
        }
        if (tSgroupInd[ctmi].length > currLen && tSgroupInd[ltmi].length > lastLen) {
            return tSgroupInd[ctmi][currLen] == tSgroupInd[ltmi][lastLen];
        }
        return false;
    }

}
