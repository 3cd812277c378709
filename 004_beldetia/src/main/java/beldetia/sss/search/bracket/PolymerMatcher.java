package beldetia.sss.search.bracket;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.BracketComparator;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.google.common.primitives.Ints;

import java.util.EnumSet;

public class PolymerMatcher {
    SearchOptions sOpts = null;

    private BracketComparator bComp = null;

    // target Molecule
    private PolymerData targetData = new PolymerData();

    public Molecule getOrigQuery() {
        return queryData.origMolecule;
    }

    public Molecule getOrigTarget() {
        return targetData.origMolecule;
    }

    // query Molecule
    private PolymerData queryData = new PolymerData();

    /**
     * Checks Sgroups type, subtype and connectivity.
     * If copolymer matching is set, a target Sgroup with a polymer parent matches only
     * a query Sgroup with a polymer parent.
     *
     * @param qSg  the query Sgroup
     * @param tSg  the target Sgroup
     * @param searchType the current search type
     * @param isCopolymerMatching whether the parent polymers are checked
     * @return true, if polymer Sgroups are matching
     */
    public static boolean areMatching(Sgroup qSg, Sgroup tSg, int searchType,boolean isCopolymerMatching) {
        boolean matching;
        boolean isDuplicateSearch = searchType == 5;
        matching = compareTypes(qSg, tSg,isDuplicateSearch);
        // A zero query subtype or connectivity acts as a wildcard, except in search type 5, which
        // demands equality.
        matching &= (qSg.getSubType() == 0 && !isDuplicateSearch) || qSg.getSubType() == tSg.getSubType();
        matching &= (qSg.getConnectivity() == 0 && !isDuplicateSearch) || qSg.getConnectivity() == tSg.getConnectivity();
        // Flipping is compared only when the query connectivity is set, or in search type 5.
        matching &= (qSg.getConnectivity() == 0 && !isDuplicateSearch) || (PolymerUtil.getFlipping(qSg) == PolymerUtil.getFlipping(tSg));
        if (isCopolymerMatching) {
        	// A target Sgroup under a polymer parent needs a query Sgroup under a polymer parent;
        	// the reverse is not required.
        	matching &= !isParentPolymer(tSg) || isParentPolymer(qSg);
        }
        matching &= compareSRUs(qSg,tSg);
        
        return matching;
    }
    
    private static boolean compareTypes(Sgroup qSg, Sgroup tSg,boolean isPerfectSearch) {
    	SgroupType qType = qSg.getSgroupType();
    	SgroupType tType = tSg.getSgroupType();
        boolean matching = qType == tType;
        // Any two copolymer types match each other, whatever their variant.
        EnumSet<SgroupType> coPolymers = EnumSet.of(SgroupType.COPOLYMER,SgroupType.COPOLYMER_ALT,SgroupType.COPOLYMER_BLK,SgroupType.COPOLYMER_RAN);
        boolean isQueryCoPolymer = coPolymers.contains(qType);
        boolean isTargetCoPolymer = coPolymers.contains(tType);
        if (isQueryCoPolymer && isTargetCoPolymer) {
        	matching = true;
        }
        // An ANY query also accepts SRU and MONOMER targets, except in search type 5, which is
        // passed in as isPerfectSearch.
        if (qType == SgroupType.ANY && !isPerfectSearch) {
        	matching |= tType == SgroupType.SRU || tType == SgroupType.MONOMER;
        }
        
        return matching;
    }
    
    private static boolean compareSRUs(Sgroup qSg, Sgroup tSg) {
    	boolean matching = true;
        if (qSg instanceof RepeatingUnitSgroup && tSg instanceof RepeatingUnitSgroup) {
        	RepeatingUnitSgroup qRSg = (RepeatingUnitSgroup) qSg;
        	RepeatingUnitSgroup tRSg = (RepeatingUnitSgroup) tSg;
            // Ladder type must agree only when the query connectivity is set.
            matching = (qRSg.getConnectivity() == 0 ||
            		qRSg.containsLadderTypePolymer() == tRSg.containsLadderTypePolymer());
        }
        
        return matching;
    }

    public Molecule transform(boolean transformQuery) {
        PolymerData polymerData = transformQuery?queryData:targetData;
        // The result is cached until setQuery or setTarget calls unInitialize. Without a polymer
        // Sgroup, nothing is cached and the input molecule is returned.
        if (polymerData.isInitialized) return polymerData.molecule;
        Molecule mol = polymerData.molecule;
        if (PolymerUtil.hasPolymerSgroup(mol)) {

            PolymerizationUtil pu = new PolymerizationUtil();
            polymerData.origMolecule = mol;
            // The clone is transformed, so origMolecule stays as it was for index mapping and for
            // getOrigQuery/getOrigTarget.
            polymerData.molecule = mol.clone();

            // setSearchOptions must have been called before transform, since sOpts is read here.
            if (sOpts.areMonomersTransformed()) {
                pu.polymerize(polymerData.molecule);
                //the polymerized molecule is searched instead of the original one
            }
            polymerData.init();
            polymerData.pu = pu;
            polymerData.isInitialized = true;
        }
        return polymerData.molecule;
    }


    /**

     * Checks whether the paramater Sgroup has a parent Sgroup which is a Polymer.
     */
    static boolean isParentPolymer(Sgroup sg) {
        Sgroup parent = sg.getParentSgroup();
        if (parent != null && PolymerUtil.isPolymerSgroup(parent)) return true;
        return false;
    }

    /**
     * set the polymer matching options.
     */
    public void setSearchOptions(SearchOptions searchOptions) {
        sOpts = searchOptions;
        queryData.sOpts = searchOptions;
        targetData.sOpts = searchOptions;
    }

    /**
     * Set the query molecule. Saves the original query and initializes the
     * internal query structure.
     */
    public void setQuery(Molecule molecule) {
        queryData.molecule = molecule;
        queryData.origMolecule = molecule;
        queryData.unInitialize();
    }

    /**
     * Set the target molecule. Saves the original target and initializes the
     * internal target structure.
     */
    public void setTarget(Molecule molecule) {
        targetData.molecule = molecule;
        targetData.origMolecule = molecule;
        targetData.unInitialize();
    }

    /*returns the hit-indexes according to the original query*/
    public int[] restoreHitIndexes(int[] origHit) {
        // When neither side was transformed, the same array object is returned, so the caller's
        // hit and the result are shared.
        if (!queryData.isInitialized && !targetData.isInitialized) {
            return origHit; //nothing is changed during transform. In this case do nothing with the hit.
        }
        // Fill value for every query slot that no hit entry writes. It equals Integer.MIN_VALUE +
        // 3, far below any negated atom index, so the range tests below pass it through unchanged.
        final int starHit = -2147483645;
        // The result is sized for the original query: the monomer map length if monomers were
        // transformed, its atom count otherwise, or the hit length if the query was not
        // transformed.
        final int origQLength = queryData.isInitialized
                ? (sOpts.areMonomersTransformed() ? queryData.pu.getMap(queryData.origMolecule).length
                        : queryData.origMolecule.getAtomCount())
                : origHit.length;
        int[] newHit = ArrayTools.createArray(origQLength, starHit);

        // Identity maps let the loop below treat an untransformed side like a transformed one.
        if (!queryData.isInitialized) {
            queryData.tr2Or = getRangeTill(queryData.molecule.getAtomCount());
        }
        if (!targetData.isInitialized) {
            targetData.tr2Or = getRangeTill(targetData.molecule.getAtomCount());
        }

        for (int i = 0; i < origHit.length; i++) {
            //the reverse order of transformation
            int newQInd = queryData.tr2Or[i];
            // Values below -length cannot be encoded atom indexes, so they are copied as they are.
            if (origHit[i] < -targetData.tr2Or.length) {
                //SearchConstants.STARHIT, NOHIT and SRUENDHIT
                newHit[newQInd] = origHit[i];
            } else {
                //negative values means cross bracket trarget atoms
                int newTInd = origHit[i] >= 0
                        ? targetData.tr2Or[origHit[i]] : -targetData.tr2Or[-origHit[i] - 1] - 1;
                newHit[newQInd] = newTInd;
            }
        }

        // Second stage: maps polymerized indexes back to the unpolymerized molecules, with the
        // same special-value and negative-index rules as above.
        if (sOpts.areMonomersTransformed()) {
            // transforming the indexes according the unpolymerized molecules
            final int origAtomNumQ = queryData.isInitialized ? queryData.pu.getOrigAtomNum() : origQLength;
            final int[] nonPolymerizatedHit = ArrayTools.createArray(origAtomNumQ, starHit);

            final int[] nonPolyQMap = queryData.isInitialized
                    ? queryData.pu.getMap(queryData.origMolecule) : getRangeTill(origQLength);

            final int[] nonPolyTMap = targetData.isInitialized
                    ? targetData.pu.getMap(targetData.origMolecule)
                    : getRangeTill(targetData.origMolecule.getAtomCount());

            for (int i = 0; i < newHit.length; i++) {
                int nonPolQInd = nonPolyQMap[i];
                // Query atoms whose map entry is below -1 get no slot and keep the fill value.
                if (nonPolQInd < -1) {
                    continue; //malformed query.
                }
                //SearchConstants.STARHIT, NOHIT and SRUENDHIT
                int nonPolTInd = -1;
                if (newHit[i] < -nonPolyTMap.length) {
                    nonPolTInd = newHit[i];
                } else {
                    //negative values means cross bracket trarget atoms
                    nonPolTInd = newHit[i] >= 0 ? nonPolyTMap[newHit[i]] : -nonPolyTMap[-newHit[i] - 1] - 1;
                }

                nonPolymerizatedHit[nonPolQInd] = nonPolTInd;
            }
            newHit = nonPolymerizatedHit;
        }

        return newHit;
    }

    private static int[] getRangeTill(int len) {
        int[] tr2Or = new int[len];
        for (int i = 0; i < tr2Or.length; i++) tr2Or[i] = i;
        return tr2Or;
    }

    /**
     * Returns true when the query has no polymer Sgroup. Returns false when only the query has
     * one. Otherwise a query atom may cross no more brackets than its target atom, unless the
     * phase-shift rules decide first.
     */
    public boolean compareCrossings(int qTrMol1, int tTrMol1) {

        if (!queryData.isInitialized) {
            return true; // if there is no polymerSgroup in query no modifications are needed
        }
        if (!targetData.isInitialized) {
            return false; // query is polymer but target is not
        }
        final int qOrMol = queryData.tr2Or[qTrMol1];
        final int tOrMol = targetData.tr2Or[tTrMol1];

        final int[] qCrossedBr = queryData.crossBrack[qOrMol];
        final int[] tCrossedBr = targetData.crossBrack[tOrMol];

        final int[] targetSgV = targetData.sgInd[tOrMol];
        final int[] querySgV = queryData.sgInd[qOrMol];
        if (targetSgV != null && targetSgV.length > 0 && querySgV != null && querySgV.length > 0) {
            Sgroup qSg = queryData.molecule.getSgroup(querySgV[0]);
           if (targetData.isPhaseShiftable(targetSgV[0]) && queryData.isNeighBorderAtom != null
                   && queryData.isNeighBorderAtom[querySgV[0]]) {
               return false;
           } else if (targetData.isPhaseShiftable(targetSgV[0]) && !isParentPolymer(qSg) && sOpts.isPhaseShiftedMatching()
           && (queryData.isPhaseShiftable(querySgV[0]) || qSg.getConnectivity() == 0)) {
               return true;
           }
        }

        // A query atom that crosses no bracket matches any target atom.
        if (qCrossedBr == null) {
            return true;
        }
        if (tCrossedBr == null) {
            return false;
        }
        return qCrossedBr.length <= tCrossedBr.length;
    }

    public boolean compareEndGrExistence(int qTrMol1, int tTrMol1) {
        return true;
    }

    /**
     * Checks whether the found monomer Sgroup hit is appropriate.
     */
    public boolean checkHit(int[] internalHit, int internalHitLength) {
        if (!queryData.isInitialized) {
            return true;
        }
        if (!targetData.isInitialized) {
            return false;
        }
        if (!checkLadderType(internalHit,internalHitLength)) return false;
        if (!checkPhaseShift(internalHit,internalHitLength)) return false;
        return true;
    }

    //TODO Refactor
    private boolean checkLadderType(int[] internalHit, int internalHitLength) {
        // The last query atom matched and its target partner, converted to 0-based.
        int qIndex = internalHitLength - 1;
        int tIndex = internalHit[qIndex] - 1;
        int origQIndex = searchInd2OrigPolimerizatedInd(qIndex, true);
        int origTIndex = searchInd2OrigPolimerizatedInd(tIndex, false);
        if (origQIndex == -1 || origTIndex == -1) return true;
        if (queryData.sgInd[origQIndex] == null || queryData.sgInd[origQIndex].length == 0) return true;
        int qSgIndex = queryData.sgInd[origQIndex][0]; //TODO: Is it needed?
        // This check applies only to Sgroups with exactly four head/tail border entries; all
        // others pass.
        if (queryData.headTailBorder[qSgIndex].size() != 4) {
            //TODO refactor for LADDER_RANDOM etc.
            return true;
        }
        int bordIndLastQ = queryData.borderAtoms[qSgIndex].indexOf(origQIndex);
        if (bordIndLastQ == -1) {
            //normal atom
            return true;
        }
        int headTail = queryData.headTailBorder[qSgIndex].get(bordIndLastQ);
        int bordIndOtherQ = -1;
        // Finds the other query border atom carrying the same head/tail label.
        for (int i = 0; i < queryData.headTailBorder[qSgIndex].size(); i++) {
            if (i == bordIndLastQ) continue;
            if (queryData.headTailBorder[qSgIndex].get(i) == headTail) {
                bordIndOtherQ = i;
                break;
            }
        }
        int origQIndexOther = queryData.borderAtoms[qSgIndex].get(bordIndOtherQ);
        int qIndexOther = bComp.getSearchIndOfAtom(queryData.or2Tr[origQIndexOther], true);
        // The partner query atom is not matched yet, so the decision is left to a later call.
        if (qIndexOther > qIndex) {
            return true;
        }
        int tIndexOther = internalHit[qIndexOther] - 1;
        int origTIndexOther = searchInd2OrigPolimerizatedInd(tIndexOther, false);
        int tSgIndex = targetData.sgInd[origTIndex][0]; //TODO: Is it needed?
        int bordIndT = targetData.borderAtoms[tSgIndex].indexOf(origTIndex);
        int bordIndTOther = targetData.borderAtoms[tSgIndex].indexOf(origTIndexOther);
        // The two target atoms must both be border atoms with equal head/tail labels.
        if (bordIndT == -1 || bordIndTOther == -1) {
            return false;
        }
        return targetData.headTailBorder[tSgIndex].get(bordIndT) == targetData.headTailBorder[tSgIndex].get(bordIndTOther);
    }

    // returns the index of monomerized query/target molecules
    public int searchInd2OrigInd(int index, boolean isQuery) {
        // orig. index
        int transfInd =
                isQuery ? bComp.getOrigQueryAtom(index)
                        : bComp.getOrigTargetAtom(index);
        if (transfInd == -1) {
            return -1;
        }
        return isQuery? queryData.pu.getMap(queryData.origMolecule)[queryData.tr2Or[transfInd]] :
            targetData.pu.getMap(targetData.origMolecule)[targetData.tr2Or[transfInd]];
    }

    // returns the index of polimerizate query/target molecules
    private int searchInd2OrigPolimerizatedInd(int index, boolean isQuery) {
        // orig. index
        int transfInd =
                isQuery ? bComp.getOrigQueryAtom(index)
                        : bComp.getOrigTargetAtom(index);
        if (transfInd == -1) {
            return -1;
        }
        return isQuery? queryData.tr2Or[transfInd] : targetData.tr2Or[transfInd];
    }

    private boolean checkPhaseShift(int[] internalHit, int internalHitLength) {
        if (!checkCyclizationBond(internalHit, internalHitLength)) { return false ; }
        if (queryData.ringNeighBef == null) return true;
        if (targetData.ringNeighBef == null) return false;
        int qIndex = internalHitLength - 1;
        int tIndex = internalHit[qIndex] - 1;
        int origQIndex = searchInd2OrigPolimerizatedInd(qIndex, true);
        int origTIndex = searchInd2OrigPolimerizatedInd(tIndex, false);
        if (origQIndex == -1 || origTIndex == -1) return true;
        // Every ring neighbour of the query atom that is already matched must map to a ring
        // neighbour of the target atom.
        int[] qNeigh = queryData.ringNeighBef[origQIndex];
        int[] tNeigh = targetData.ringNeighBef[origTIndex];

        if (qNeigh == null) return true;
        if (tNeigh == null) return false;
        if (tNeigh.length < qNeigh.length) {
            return false;
        }
        for (int i = 0; i < qNeigh.length; i++) {
            int qOrNeighInd = qNeigh[i];
            int qNeighInd = bComp.getSearchIndOfAtom(queryData.or2Tr[qOrNeighInd], true);
            // Neighbours with a search index at or after qIndex are not matched yet and are
            // skipped.
            if (qNeighInd == -1 || qNeighInd >= qIndex) {
                continue;
            }
            int neighHitInd = internalHit[qNeighInd] - 1;
            int origNeighHitInd = searchInd2OrigPolimerizatedInd(neighHitInd, false);
            if (origNeighHitInd != -1  && !Ints.contains(tNeigh,origNeighHitInd)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects a hit where the target atom's bonded border partner is hit by a query atom that is
     * not bound to this query atom. The exception is when both query atoms cross brackets in a
     * Sgroup that is not phase shiftable.
     */
    private boolean checkCyclizationBond(int[] internalHit, int internalHitLength) {
        //TODO: b. end group-SRU distance > SRU-SRU distance

        final int sti = internalHit[internalHitLength - 1] - 1;
        final int oti = searchInd2OrigPolimerizatedInd(sti, false);
        final int oqi = searchInd2OrigPolimerizatedInd(internalHitLength - 1, true);

        if (oti == -1 || oqi == -1) {
            return true;
        }
        if (targetData.crossBrack == null || targetData.crossBrack[oti] == null
                || targetData.crossBrack[oti].length == 0) {
            return true; //target is not polymer
        }
        if (targetData.sgInd[oti] == null || targetData.sgInd[oti].length == 0) {
            return true; //target is not monomer spec. atom
        }
        if (queryData.sgInd[oqi] == null || queryData.sgInd[oqi].length == 0) {
            return true; //query is not monomer spec.
        }

        int tSg = targetData.sgInd[oti][0];
        if (!targetData.isPhaseShiftable(tSg)) { //TODO: Does it work in substructure search mode too?
            return true; //target border atom is not phase shiftable
        }
        int otni = getConnectedBorderAtom(oti, targetData.borderAtoms[tSg], false);
        if (otni == -1) {
            return true; //no connected border atom found
        }
        int stni = bComp.getSearchIndOfAtom(targetData.or2Tr[otni], false);
        int sqni = -1;
        // Looks for the query search index whose hit is the connected target border atom; running
        // off the end means none was found.
        for (sqni = 0; sqni < internalHitLength; sqni++) {
            if (internalHit[sqni] - 1 == stni) {
                break;
            }
        }
        if (sqni == internalHitLength) {
            return true; //search index is not found.
        }
        int tqi = queryData.or2Tr[oqi];
        int tqni = bComp.getOrigQueryAtom(sqni);
        if (tqni == -1) {
            return true; //no query atom found
        }
        int oqni = queryData.tr2Or[tqni]; //is there oqni? stni(=otni) is the neighbor of oti
        if (queryData.molecule.getAtom(tqi).isBoundTo(queryData.molecule.getAtom(tqni))) {
            return true; //query atoms are bound in default structure
        }
        int qSg = queryData.sgInd[oqi][0];
        if (!queryData.isPhaseShiftable(qSg) && queryData.crossBrack[oqi] != null && queryData.crossBrack[oqni] != null
                && queryData.crossBrack[oqi].length > 0 && queryData.crossBrack[oqni].length > 0) {
            return true; //query atoms are in same chain in default or augmented structure TODO: Refactor condition to a method
        }
        return false;
    }

    private int getConnectedBorderAtom(int oi, IntVector borderAtoms, boolean isQuery) {
        // With two border atoms, the other one is returned without checking any bond.
        if (borderAtoms.size() == 2) {
            return (borderAtoms.get(0) == oi) ? borderAtoms.get(1) : borderAtoms.get(0);
        }
        int[] or2Tr = isQuery ? queryData.or2Tr : targetData.or2Tr;
        Molecule mol = isQuery ? queryData.molecule : targetData.molecule;
        Molecule origMol = isQuery ? queryData.origMolecule : targetData.origMolecule;
        int ti = or2Tr[oi];
        for (int i = 0; i < borderAtoms.size(); i++) {
            int coi = borderAtoms.get(i);
            if (coi == oi) continue;
            int cti = or2Tr[coi];
            // Picks a border atom bonded in the transformed molecule but not in the original, that
            // is, a bond added by the transformation. Returns -1 if there is none.
            if (mol.getAtom(ti).isBoundTo(mol.getAtom(cti)) && !origMol.getAtom(oi).isBoundTo(origMol.getAtom(coi))) {
                return coi;
            }
        }
        return -1;
    }

    // sets the comparator object
    public void setComparator(BracketComparator comp) {
        bComp = comp;
    }

    /**
     * Sets the search options used for fingerprint calculation.
     */
    public void setFingerprintOptions() {
        setFingerprintOptions(false); //The default is the query mode
    }

    /**
     * Sets the search options used for fingerprint calculation.
     * @param isTargetMode - iff true the search options are set in target fingerprint mode
     */
    public void setFingerprintOptions(boolean isTargetMode) {
        final SearchOptions so = new SearchOptions(2);
        so.setPolymerMatching(true);
        // Endgroup matching is enabled only in target mode; monomers are always transformed.
        so.setEndgroupMatching(isTargetMode);
        so.setMonomerTransform(true);
        setSearchOptions(so);
    }

    /** Returns the transformed representation of a polymer Molecule, or the
     * input Molecule if it has no polymer Sgroup.*/
    public static Molecule getGeneralRepresentation(Molecule mol) {
        return getGeneralRepresentation(mol, false);
    }

    //TODO: Move to PolymerUtil
    /** Returns the transformed representation of a polymer Molecule, or the
     * input Molecule if it has no polymer Sgroup.*/
    public static Molecule getGeneralRepresentation(Molecule mol, boolean isTargetMode) {
        if (PolymerUtil.hasPolymerSgroup(mol)) {
            // A clone, not mol itself, is handed to the matcher as the query.
            Molecule transformedMol = mol.clone();
            PolymerMatcher pm = new PolymerMatcher();
            pm.setQuery(transformedMol);
            pm.setFingerprintOptions(isTargetMode);
            return pm.transform(true);
        }
        return mol;
    }

    /** Returns the original-to-transformed indices of atoms of the query molecule*/
    public int[] getQueryOriginalToTransformed() {
        // These getters return the internal arrays, not copies, so changing them changes the
        // matcher's mapping.
        return queryData.or2Tr;
    }

    /** Returns the transformed-to-original indices of atoms of the query molecule*/
    public int[] getQueryTransformedToOriginal() {
        return queryData.tr2Or;
    }

    /** Returns the original-to-transformed indices of atoms of the target molecule*/
    public int[] getTargetOriginalToTransformed() {
        return targetData.or2Tr;
    }

    /** Returns the transformed-to-original indices of atoms of the target molecule*/
    public int[] getTargetTransformedToOriginal() {
        return targetData.tr2Or;
    }


}
