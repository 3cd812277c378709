package beldetia.sss.search.homology;

import beldetia.common.util.IntRange;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyProperties;
import beldetia.enumeration.homology.HomologyPropertyChecker;
import beldetia.enumeration.homology.HomologyPropertyStructureClassifier;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.atomic.ActinideMatcher;
import beldetia.sss.search.homology.atomic.AlkaliMetalMatcher;
import beldetia.sss.search.homology.atomic.AnyAtomMatcher;
import beldetia.sss.search.homology.atomic.LanthanideMatcher;
import beldetia.sss.search.homology.atomic.MetalMatcher;
import beldetia.sss.search.homology.atomic.OtherMetalMatcher;
import beldetia.sss.search.homology.atomic.TransitionMetalMatcher;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.EmptyArrays;

import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Abstract class for Homology matching. Subclasses defines the mapping options
 * for the given homology group. All specific matching information can be
 * defined in it's subclass.
 *
 */
public abstract class HomologyMatcher implements HomologyPropertyStructureClassifier {
    private static final int NOT_FOUND_INDEX = -1;

    private static final Logger logger = Logger.getLogger(HomologyMatcher.class.getName());
    /** Index for the HG part */
    protected int hgIndex = -1;

    protected final HomologySGSearch homologySGSearch;

    protected final boolean isQuery;

    /** if true, a final check is made to grant correctness*/
    protected boolean lazyInit = false;

    protected HomologyProperties homologyProperties = null;

    /**
     * A true entry at [a][b] means group a is covered by the broader group b. Both indexes are
     * HomologyGroup ordinals. areInSubSetRelation reads a single entry and does not follow chains.
     */
    private static boolean[][] compatibilityMap;

    private boolean hasNonApplicableProperties;
    private ReadOnlySearchData searchData;
    private int atomIndex;
    //homology type index
    protected int homologyType;

    /**
     * Each property check decides separately what it tests at each stage. The stage names say
     * where the check is called from.
     */
    enum PropertyCheckingStage {
        ADD,
        EXPANSION,
        PROHIBIT,
        FINAL
    }

    static {
        final int NUMBER_OF_TYPES = HomologyGroup.values().length;
        compatibilityMap = new boolean[NUMBER_OF_TYPES][NUMBER_OF_TYPES];

        //compatibility matrix
        //self matching
        for (int i = 0; i < NUMBER_OF_TYPES; i++) {
            compatibilityMap[i][i] = true;
        }

        // Rows are the narrower group and columns the broader one. For example, every acyclic
        // carbonic group gets a true entry in the CARBON_TREE column.
        for (HomologyGroup g : HomologyGroup.values()) {
            if (g.isAcyclic() && g.isCarbonic()) {
                compatibilityMap[g.ordinal()][HomologyGroup.CARBON_TREE.ordinal()] = true;
            }

            if (g.isFullCyclic()) {
                compatibilityMap[g.ordinal()][HomologyGroup.CYCLYL.ordinal()] = true;
            }

            if (g.isMetallic()) {
                compatibilityMap[g.ordinal()][HomologyGroup.METAL.ordinal()] = true;
                compatibilityMap[g.ordinal()][HomologyGroup.ANY_ATOM.ordinal()] = true;
            }

            // This matches on the enum's toString, so every constant whose name contains "aryl" is
            // covered by ARYL. Renaming a constant or overriding toString changes the matrix.
            if (g.toString().toLowerCase().contains("aryl")) {
                compatibilityMap[g.ordinal()][HomologyGroup.ARYL.ordinal()] = true;
            }
        }

        //"X-rings"
        compatibilityMap[HomologyGroup.HETERO_MONO_ARYL.ordinal()][HomologyGroup.HETERO_ARYL.ordinal()] = true;

        compatibilityMap[HomologyGroup.HETERO_ARYL.ordinal()][HomologyGroup.HETERO_CYCLYL.ordinal()] = true;

        compatibilityMap[HomologyGroup.HETERO_MONO_ALICYCLYL.ordinal()][HomologyGroup.HETERO_ALICYCLYL.ordinal()] = true;

        compatibilityMap[HomologyGroup.HETERO_ALICYCLYL.ordinal()][HomologyGroup.HETERO_CYCLYL.ordinal()] = true;
    }

    protected HomologyMatcher(int hgIdx, HomologySGSearch homologySGSearch, boolean isQuery) {
        hgIndex = hgIdx;
        this.homologySGSearch = homologySGSearch;
        this.isQuery = isQuery;
    }

    protected HomologySGSearch.HomologySGSearchData getHomologySgSearchData() {
        return isQuery ? homologySGSearch.getHomologySGSearchQueryData() : homologySGSearch.getHomologySGSearchTargetData();
    }

    protected HomologySGSearch.HomologySGSearchData getOtherHomologySgSearchData() {
        return isQuery ? homologySGSearch.getHomologySGSearchTargetData() : homologySGSearch.getHomologySGSearchQueryData();
    }

    /**
     * Creates an object that knows the proper mapping otions for the particular
     * HomologyGroup.
     *
     * @param hgIdx the index of the H.G. node in the given structure
     * @param searchObj the HomologySGSearch that the HGMatcher works for
     */
    public static HomologyMatcher createMatcher(final ReadOnlySearchData searchData, final int hgIdx, final HomologySGSearch searchObj, final boolean isQuery) {
        if (hgIdx < 0) {
            throw new IllegalArgumentException("Invalid atom index given on HomologyMatcher creation.");
        }
        // Parsing homology group name
        StringBuffer sb = new StringBuffer();
        sb.append(searchData.getAliasStr(hgIdx));
        // All blanks are removed, so an alias written with spaces resolves to the same group as
        // one written without. The loop walks backwards so that deleting a character does not skip
        // the next one.
        for (int sIndex = sb.length() - 1; sIndex >= 0; sIndex--) {
            if (' ' == sb.charAt(sIndex)) {
                sb.deleteCharAt(sIndex);
            }
        }
        final String pseudoStr = sb.toString();
        HomologyGroup g = HomologyGroup.get(pseudoStr);

        // Returns null for an alias that names no group, and also for a group with no matcher
        // below.
        if (g == null) {
            return null;
        }

        final HomologyMatcher matcher;
        switch (g) {
            case ALKYL:
                matcher = new AlkylMatcher(hgIdx, searchObj, isQuery);
                break;
            case HETERO_SUBSTITUTED_ALKYL:
                matcher = new HeteroSubstitutedAlkyl(hgIdx, searchObj, isQuery);
                break;
            case ARYL:
                matcher = new ArylMatcher(hgIdx, searchObj, isQuery);
                break;
            case CARBO_ARYL:
                matcher = new CarboArylMatcher(hgIdx, searchObj, isQuery);
                break;
            case CARBO_ALICYCLYL:
                matcher = new CarboAlicyclylMatcher(hgIdx, searchObj, isQuery);
                break;
            case ALKENYL:
                matcher = new AlkenylMatcher(hgIdx, searchObj, isQuery);
                break;
            case ALKYNYL:
                matcher = new AlkynylMatcher(hgIdx, searchObj, isQuery);
                break;
            case CARBON_TREE:
                matcher = new CarbonTreeMatcher(hgIdx, searchObj, isQuery);
                break;
            case HETERO_ARYL:
                matcher = new HeteroArylMatcher(hgIdx, searchObj, isQuery);
                break;
            case HETERO_ALICYCLYL:
                matcher = new HeteroAlicyclylMatcher(hgIdx, searchObj, isQuery);
                break;
            case FUSED_HETERO_CYCLYL:
                matcher = new FusedHeteroCyclylMatcher(hgIdx, searchObj, isQuery);
                break;
            case HETERO_MONO_ALICYCLYL:
                matcher = new HeteroMonoAlicyclylMatcher(hgIdx, searchObj, isQuery);
                break;
            case CYCLYL:
                matcher = new CyclylMatcher(hgIdx, searchObj, isQuery);
                break;
            case RING_SEGMENT:
                matcher = new RingSegmentMatcher(hgIdx, searchObj, isQuery);
                break;
            case UNKNOWN:
                matcher = new UnknownMatcher(hgIdx, searchObj, isQuery);
                break;
            case METAL:
                matcher = new MetalMatcher(hgIdx, searchObj, isQuery);
                break;
            case ALKALI_METAL:
                matcher = new AlkaliMetalMatcher(hgIdx, searchObj, isQuery);
                break;
            case OTHER_METAL:
                matcher = new OtherMetalMatcher(hgIdx, searchObj, isQuery);
                break;
            case TRANSITION_METAL:
                matcher = new TransitionMetalMatcher(hgIdx, searchObj, isQuery);
                break;
            case LANTHANIDE:
                matcher = new LanthanideMatcher(hgIdx, searchObj, isQuery);
                break;
            case ACTINIDE:
                matcher = new ActinideMatcher(hgIdx, searchObj, isQuery);
                break;
            case ANY_ATOM:
                matcher = new AnyAtomMatcher(hgIdx, searchObj, isQuery);
                break;
            default:
                matcher = null;
                break;
        }

        //set properties
        if (matcher != null) {
            // With the complete-H.G. option the atom's own property set is used. Otherwise the
            // matcher gets empty properties.
            HomologyProperties prop = searchObj.getSearchOptions().getCompleteHG()
                    ? new HomologyProperties(searchData.getPropertySet(hgIdx))
                    : new HomologyProperties();
            // setAtom must come first, because setProperties reads searchData and atomIndex.
            matcher.setAtom(searchData, hgIdx);
            matcher.setProperties(prop);
        }

        return matcher;
    }

    private void setAtom(final ReadOnlySearchData searchData, final int atomIndex) {
        this.searchData = searchData;
        this.atomIndex = atomIndex;
    }

    /**
     * creates and sets corresponding properties for this HG.
     *
     * @param prop homology properties already created (maybe query or target
     * specific).
     */
    protected void setProperties(final HomologyProperties prop) {
        homologyProperties = prop;
        if (prop.getBranching() != null) {
            // A straight chain on an H.G. with fewer than 3 Markush bonds is checked atom by atom
            // in isInitialAtom. Any other branching value is left for checkBranching.
            if (prop.getBranching() == HomologyProperties.BranchingType.STRAIGHT && homologySGSearch.getMarkushBondCount(hgIndex, isQuery) < 3 && !isFlexibleStraightDef()) {
                initialChainCheck = true;
            } else {
                latterBranchingCheck = true;
            }
        }
        hasNonApplicableProperties = HomologyPropertyChecker.hasNonApplicableProperties(homologyProperties, searchData.getAliasStr(atomIndex));
    }

    public boolean isInitialAtom(final int atomNum, final int atomIdx) {
        // With an initial chain check, a start atom with more than two bonds on the matched side
        // cannot begin a straight chain.
        if ((initialChainCheck && !isFlexibleStraightDef()) && homologySGSearch.getBondCount(atomIdx, !isQuery) > 2) {
            return false;
        }
        if (hasNonApplicableProperties) {
            return false;
        }
        if (!isAtomTypeConsistentWithProperties(atomNum)) {
            return false;
        }
        return true;
    }

    boolean isAtomTypeConsistentWithProperties(final int atomNum) {
        // A constraint whose maximum is 0 forbids that element entirely.
        if (homologyProperties.getAtomTypeConstraint(atomNum) != null && homologyProperties.getAtomTypeConstraint(Integer.valueOf(atomNum)).max() == 0) {
            return false;
        }
        if (!checkHeteroAtomsNotDefinedElsewhereProperty(atomNum)) {
            return false;
        }
        if (!checkAllHeteroAtomsProperty(atomNum)) {
            return false;
        }
        return true;
    }

    /**
     * Atomic numbers 6 and 1 are carbon and hydrogen. Any other element without its own generic
     * constraint is refused when the undefined-hetero count allows at most 0.
     */
    private boolean checkHeteroAtomsNotDefinedElsewhereProperty(final int atomNum) {
        if (isNotCarbonOrHydrogen(atomNum)
                && homologyProperties.getNumberOfUndefinedHeteroAtoms() != null
                && !homologyProperties.getAtomTypesWithGenericConstraint().contains(Integer.valueOf(atomNum))
                && homologyProperties.getNumberOfUndefinedHeteroAtoms().max() == 0) {
            return false;
        }
        return true;
    }

    private boolean checkAllHeteroAtomsProperty(final int atomNum) {
        if (isNotCarbonOrHydrogen(atomNum)) {
            if (homologyProperties.getNumberOfAllHeteroAtoms() != null && homologyProperties.getNumberOfAllHeteroAtoms().max() == 0) {
                return false;
            }
        }
        return true;
    }

    private boolean isNotCarbonOrHydrogen(int atomNum) {
        return atomNum != 6 && atomNum != 1;
    }

    protected boolean initialChainCheck = false;
    protected boolean latterBranchingCheck = false;

    /**
     * Checks if there are any H.G. is present in the given structure. If yes,
     * it can be useful to step through the hg-parts of the query, and try to
     * map these.
     */
    public static boolean containsHomology(Molecule target) {
        return HomologyUtil.containsHomology(target);
    }

    /**
     * finds the critical bond positions for the given H.G., remembering the
     * optional parts
     */
    protected void findCriticals() {
    }

    /**
     * criticalParts stays null until findCriticals or the first lazy add fills it. optionalParts,
     * innerNeighbour and borderAtoms are parallel to it and use the same index.
     * innerNeighbour[i][k] is the parent of optionalParts[i][k], or -c-1 for critical atom c.
     */
    protected int[][] criticalParts = null;
    //marks the atoms to be cleared, if the mapping is not on the H.G.
    protected int[][] optionalParts = null;
    //parent-relation for the given cluster of branches
    protected int[][] innerNeighbour = null;
    //neighbours connected to optional part and outside of the H.G part
    protected int[][] borderAtoms = null;

    /**
     * Finds the optional parts connected to critPoint.i. They are separated
     * formally from critical parts, but in search process they show similar
     * behaviour. They might lead outside of the main core of the H.G., these
     * are collected separately in border-atoms. By default they aren't
     * necessarily connected by ligands as well, but these are also listed in
     * there (by their inside-H.G. atom): this might be important for e.g. a
     * query like 'aryl methyl' and target 'common aryl', since the methyl is
     * lost.
     *
     * It's always optional to have ligands on a optional part, they can be
     * matched with no extra condition. If the query contains an additional
     * branching, that isn't the issue of the HGMatcher, it must be handled in
     * the core part of the search
     *
     * @param i the index of critical point
     */
    protected void expandCritical(int i) {
        // This is a depth-first walk from each neighbour of each critical atom on the matched
        // side. It collects optional atoms together with their parent. branchAtomNum counts the
        // atoms added from the current neighbour so that the branch can be rolled back as a whole.
        IntVector nodes = new IntVector();
        IntVector nodeParents = new IntVector();
        IntVector borderAtomV = new IntVector();
        toProcessExp = new IntVector();
        IntVector toProcessParents = new IntVector();
        for (int c = 0; c < criticalParts[i].length; c++) {
            int critA = criticalParts[i][c];
            // Critical atoms are carried as -c-1, so critical atom 4 becomes -5 and atom 0 becomes
            // -1. A negative parent therefore means "attached directly to the critical part", and
            // -parent-1 recovers the atom index.
            int critAMinus = -critA - 1;
            int[] neighV = homologySGSearch.getNeighbours(critA, !isQuery);
            for (int neighI = 0; neighI < neighV.length; neighI++) {
                int branchAtomNum = 0;
                toProcessExp.clear();
                toProcessParents.clear();
                toProcessExp.add(neighV[neighI]);
                toProcessParents.add(critAMinus); //signing that this is an outward connection
                while (toProcessExp.size() > 0) {
                    int currAtom = toProcessExp.removeLast();
                    int parent = toProcessParents.removeLast();
                    if (isOutWardConnection(parent, currAtom, i)) {
                        // An outward connection normally ends the walk at that point. With
                        // ligandOnOptional the parent becomes a border atom, and it may be an
                        // encoded critical atom. Without it, the whole branch is unmapped and the
                        // encoded critical atom is recorded instead.
                        if (homologySGSearch.canBeNonMapped(currAtom)) //atom is unmappable but branch is cut here. Maybe connects to H.G from other side
                        {
                            continue;
                        }
                        if (ligandOnOptional) //allows to cut a branch that connects the optional part to other branches.
                        {
                            borderAtomV.add(parent);
                        } else {
                            for (int bi = 0; bi < branchAtomNum; bi++) //removing the whole branch
                            {
                                clearHGMap(nodes.removeLast());
                                nodeParents.removeLast();
                            }
                            toProcessExp.clear(); //nothing more to be processed
                            borderAtomV.add(critAMinus);
                        }
                    } else {
                        if (getCritical(currAtom) >= 0) {
                            continue; //already data
                        }
                        // A ring atom already collected has been reached around the ring a second
                        // time and is not added again.
                        if (homologySGSearch.countRingBonds(currAtom, isQuery, getHomologySgSearchData()) > 0 && nodes.contains(currAtom)) {
                            continue;
                        }
                        nodes.add(currAtom);
                        nodeParents.add(parent);
                        branchAtomNum++;
                        int[] neighVCurr = homologySGSearch.getNeighbours(currAtom, !isQuery);
                        for (int neighIc = 0; neighIc < neighVCurr.length; neighIc++) {
                            // The parent is compared both as stored and as decoded, because a
                            // first-level parent is an encoded critical atom.
                            if (neighVCurr[neighIc] == parent || neighVCurr[neighIc] == (-parent - 1)) {
                                continue; //no loops should be allowed
                            }
                            toProcessExp.add(neighVCurr[neighIc]);
                            toProcessParents.add(currAtom);
                        }
                    }
                }
            }
        }
        // Rebuilding resets every slot to an empty array, so optional parts already built for
        // other indexes are emptied as well.
        if (optionalParts == null) {
            assert false;
            createNonCritStructures(); //this case arises from earlier failure.
        }
        optionalParts[i] = nodes.toArray();
        innerNeighbour[i] = nodeParents.toArray();
        borderAtoms[i] = borderAtomV.toArray();
    }

    /**
     * An atom of the same critical part is never outward. Otherwise the walk stops at an atom that
     * is not mappable to this H.G., at a bond that is not an expansion bond, at an atom of another
     * critical part, or at any ring atom.
     */
    protected boolean isOutWardConnection(int parent, int currAtom, int c) {
        int critInd = getCritical(currAtom);
        if (critInd == c) {
            return false;
        }

        boolean res = !isHgMappable(currAtom) || !isExpansionBond(parent, currAtom);
        res = res || (critInd != c && critInd > -1);
        //branching on ring is a forbidden point in optional parts (cyclyl in cyclyl case)
        res = res || (homologySGSearch.countRingBonds(currAtom, isQuery, getHomologySgSearchData()) > 0);
        return res;
    }

    protected boolean isExpansionBond(int parent, int currAtom) {
        // The parent may arrive encoded as -c-1, so it is decoded before the bond lookup. Only
        // bond types 1, 5 and 6 count as expansion bonds.
        parent = parent < 0 ? -parent - 1 : parent;
        int bondType = getBondType(parent, currAtom);
        return !(bondType != 1 && bondType != 6 && bondType != 5);
    }

    protected void clearHGMap(int atom) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Clearing: " + atom + " for hgAtom: " + hgIndex + " on q-side:" + isQuery);
        }
        homologySGSearch.clearMapToHomology(atom, hgIndex, isQuery);
    }

    protected boolean isHgMappable(int currAtom) {
        return homologySGSearch.getMapToHomology(currAtom, hgIndex, isQuery);
    }

    /**
     * Returns the index of the critical part, where atom is in non-optional,
     * critical 'self' part.
     */
    public int getCritical(int atomInd) {
        if (criticalParts == null) {
            return -1;
        }
        for (int i = 0; i < criticalParts.length; i++) {
            if (Ints.contains(criticalParts[i], atomInd)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of optional part, this atom belongs to.
     */
    public int getOptional(int atomInd) {
        if (optionalParts == null) {
            return -1;
        }
        for (int i = 0; i < optionalParts.length; i++) {
            if (Ints.contains(optionalParts[i], atomInd)) {
                return i;
            }
        }
        return -1;
    }

    protected final int[] getAllOptional(int atomInd) {
        final IntVector optV = new IntVector();
        if (optionalParts == null) {
            return optV.toArray();
        }
        for (int i = 0; i < optionalParts.length; i++) {
            if (Ints.contains(optionalParts[i], atomInd)) {
                optV.add(i);
            }
        }
        return optV.toArray();
    }

    private int[] getAllCritical(int atomInd) {
        if (criticalParts == null) {
            return EmptyArrays.INT;
        }
        IntVector critV = new IntVector();
        for (int i = 0; i < criticalParts.length; i++) {
            if (Ints.contains(criticalParts[i], atomInd)) {
                critV.add(i);
            }
        }
        return critV.toArray();
    }

    /**
     * Not only the non-critical structures are built here, but also a final
     * check is made. Thus this initialization shouldn't be run in
     * createMatcherMethod, but on demand.
     */
    public void buildUpStructures() {
        // With lazyInit, only the critical parts are found here, and the rest is built on the
        // first add(). Otherwise the arrays must exist before expandCritical writes into them. The
        // clearing step runs last, so that atoms of later parts are not dropped.
        findCriticals();
        if (!lazyInit) {
            createNonCritStructures();
            if (criticalParts != null) {
                for (int i = 0; i < criticalParts.length; i++) {
                    expandCritical(i);
                }
            }
            clearNonStructAtoms();
        }
    }

    private void clearNonStructAtoms() {
        //remove these atoms from H.G. mapping. These are only on the inside of H.G and
        //only maximal optional points should remain after adding these.
        for (int i = 0; i < homologySGSearch.getAtomCount(!isQuery); i++) //atoms that remain but not recognized anymore
        {
            if (homologySGSearch.getMapToHomology(i, hgIndex, isQuery) && getCritical(i) < 0 && getOptional(i) < 0) //atoms that remain but not recognized anymore
            {
                clearHGMap(i); //atom is on inside-hg (chain) part
            }
        }
    }

    private void createNonCritStructures() {
        if (criticalParts == null) {
            return;
        }
        optionalParts = new int[criticalParts.length][0];
        innerNeighbour = new int[criticalParts.length][0];
        borderAtoms = new int[criticalParts.length][0];
    }

    /**
     * Prepares the matcher for doing backtrace. Since match on H.G. could be
     * arbitrary point, it is not recursive, but distinguishes the critical
     * positions, from which it can start the backtrace. The The given atom can
     * stand as a new critical position, or the 'origin' of a new optional part
     * or actually be added on an optional part. The latter requires that the
     * backtrace leads to the core of the H.G., except if it is specified as
     * ligandOnOptional = true: than trees connected to optional part can be
     * removed.
     */
    public void add(int q) {
        int crit = 0;
        // This is the first add under lazy initialisation. q joins an existing critical part if it
        // is in one. Otherwise it becomes the only critical part, and any earlier structures are
        // replaced.
        if (lazyInit && atomsAdded <= 0) {
            crit = 0; //init for first element
            // getCritical(q) runs only when criticalParts is non-null, and its result is kept in
            // crit.
            if (criticalParts == null || (crit = getCritical(q)) <= -1) //new cycle. THis is the decision point
            {
                criticalParts = new int[1][1];
                criticalParts[0][0] = q;
                createNonCritStructures();
                crit = 0;
            }
            expandCritical(crit); //probe the H.G from this atom
            // If the ligand or expansion-stage checks fail, only q loses its H.G. mapping.
            // atomsAdded is still set to 1.
            if (checkLigands(crit) && checkLazyInitProperties(crit, PropertyCheckingStage.EXPANSION)) //ligands are matching on this, also possibly more. An optional part is always possible.
            {
                clearNonStructAtoms();
            } else {
                clearHGMap(q);
            }
            atomsAdded = 1;
            checkHMatching(q, true);
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest(" Matcher fields:\n Critical:" + Arrays.toString(criticalParts[0]) + "\nOptional:" + Arrays.toString(optionalParts[0]) + "\n");
            }
            return;
        } else {
            atomsAdded++;
        }

        boolean clearDone = false; //means: no crtitcal there, where the matching is set. Is set to be true, if no 'new' structures are found.
        boolean clearDoneForOptional = false; //indicates whether the new backbone part should be created. Required for 'bore-like' braches

        final int[] crits = getAllCritical(q);
        final int[] opts = getAllOptional(q);

        // An atom found in two or more parts cannot be resolved while multiOptional is set.
        if (multiOptional && (crits.length >= 2 || opts.length >= 2)) {
            throw new IllegalArgumentException("multi optional isn't handled yet.");
        }

        if (opts.length > 0) //this is within an optional part. Backtrace needs to be done
        {
            // crit takes the optional part's index. That index is also the index of the critical
            // part it hangs from.
            int[] path = getPathToCrit(opts[0], q);
            crit = opts[0]; //on first fight we just need a representative critical part
            for (int i = 0; i < path.length; i++) {
                // Negative entries are encoded critical atoms. They are not claimed here but are
                // still tested for being matched.
                if (path[i] > -1) {
                    allowOnlyHGMap(path[i]);
                    enforceChainProperty(path, i);
                }
                int pathA = path[i] >= 0 ? path[i] : -path[i] - 1;
                if (homologySGSearch.isAtomAlreadyMatched(pathA, isQuery)) {
                    clearDone = true;
                    if (path[i] > -1) {
                        clearDoneForOptional = true;
                    }
                }
            }
            // Unless the path already meets a matched optional atom, or ligands may sit on
            // optional parts, the branch beyond q is also claimed for this H.G.
            if (!(clearDoneForOptional || ligandOnOptional)) {
                int[] outerBranch = getOuterBranch(crit, q);
                for (int i = 0; i < outerBranch.length; i++) {
                    allowOnlyHGMap(outerBranch[i]);
                }
            }
            //If there is property restriction, check those as well, and if these are not ok, remove the complete optional.
            if (!checkLazyInitProperties(opts[0], PropertyCheckingStage.ADD)) {
                clearCriticalAndOptional(opts[0]);
            }
        } else {
            crit = crits[0];
        }

        if (clearDone) {
            //do nothing ;ust sign in hitcount
        } else {
            // Critical atoms are claimed in order until the first one that is already matched. The
            // atoms after it stay unclaimed.
            for (int cAtom = 0; cAtom < criticalParts[crit].length; cAtom++) {
                allowOnlyHGMap(criticalParts[crit][cAtom]);
                if (homologySGSearch.isAtomAlreadyMatched(criticalParts[crit][cAtom], isQuery)) {
                    clearDone = true;
                    break;
                }
            }
        }
        // A fresh match that found nothing matched commits the H.G. to this critical part. Every
        // other part, with its optional atoms, loses its mapping unless neighbouringCritical is
        // set.
        if (clearDone || neighbouringCritical) {
            // nothing to do, relevant branches are kept
        } else {
            for (int c = 0; c < criticalParts.length; c++) {
                if (c == crit) {
                    continue; //don't delete current critical working point
                }
                clearCriticalAndOptional(c); //discarding other branches, but only if they are also unmatched
            }
        }
    }

    private boolean checkLazyInitProperties(final int critInd, final PropertyCheckingStage propertyCheckingStage) {
        if (!lazyInit) {
            return true;
        }
        final IntVector matchables = getMatchableAtomsVector(critInd);
        // If any matchable atom lies on a homology group of the other side, the properties are not
        // checked here and the part is accepted.
        for (int i = 0; i < matchables.size(); i++) {
            final int atom = matchables.get(i);
            if (homologySGSearch.getCachedHomologyType(atom, !isQuery) != -1) {
                return true;
            }
        }
        // Correction by trimming is tried only for the query side, the search type 2 and the FINAL
        // stage. At every other stage the first failing check is final.
        boolean correctionPossible = isQuery && homologySGSearch.getSearchOptions().getSearchType() == 2 && propertyCheckingStage == PropertyCheckingStage.FINAL;
        boolean violatingProperty = true;
        // Each round removes one terminal atom, meaning one with a single HG-mappable neighbour
        // and a single neighbour on the H.G. or its substituents, and then rechecks. The loop ends
        // when the checks pass or no terminal atom is left. matchables is built once, but cleared
        // atoms are skipped through isHgMappable.
        do {
            violatingProperty = false;
            // Only the first failing check is taken per round, in this order: branching, size, D/T
            // count, text notes.
            if (!checkBranching(critInd, propertyCheckingStage)) {
                violatingProperty = true;
            } else if (!checkSizeProperty(critInd, propertyCheckingStage)) {
                violatingProperty = true;
            } else if (!checkDTCountProperty(critInd, propertyCheckingStage)) {
                violatingProperty = true;
            } else if (!checkingTextNotes(critInd, propertyCheckingStage)) {
                violatingProperty = true;
            }
            if (correctionPossible && violatingProperty) {
                boolean hasRemoved = false;
                for (int i = 0; i < matchables.size(); i++) {
                    int a = matchables.get(i);
                    if (isHgMappable(a)) {
                        if (getHgMappableNeighbours(a).length == 1 && getMappableNeighbours(a).length == 1) {
                            clearHGMap(a);
                            hasRemoved = true;
                            break;
                        }
                    }
                }
                if (!hasRemoved) {
                    correctionPossible = false;
                }
            }
        } while (correctionPossible && violatingProperty);
        return !violatingProperty;
    }

    /**
     * FINAL uses the contains check and EXPANSION the minimum-occurrence check. ADD and PROHIBIT
     * always pass.
     */
    private boolean checkingTextNotes(final int critInd, final PropertyCheckingStage propertyCheckingStage) {
        if (propertyCheckingStage == PropertyCheckingStage.FINAL && !HomologyPropertyChecker.isTextNoteOK(homologyProperties, this, critInd, HomologyPropertyChecker.CONTAINS_CHECKER)) {
            return false;
        }
        if (propertyCheckingStage == PropertyCheckingStage.EXPANSION && !HomologyPropertyChecker.isTextNoteOK(homologyProperties, this, critInd, HomologyPropertyChecker.MIN_OCCURRENCE_CHECKER)) {
            return false;
        }
        return true;
    }

    private boolean checkDTCountProperty(final int critInd, final PropertyCheckingStage propertyCheckingStage) {
        if (homologyProperties.getNumberOfDeuteriums() == null && homologyProperties.getNumberOfTritiums() == null) {
            return true;
        }
        // FINAL calls the D/T check with false. EXPANSION and PROHIBIT call it with true, and ADD
        // does not check D/T at all.
        if (propertyCheckingStage == PropertyCheckingStage.FINAL && !HomologyPropertyChecker.isDTCountOK(homologyProperties, this, critInd, false)) {
            return false;
        }
        if ((propertyCheckingStage == PropertyCheckingStage.EXPANSION || propertyCheckingStage == PropertyCheckingStage.PROHIBIT) && !HomologyPropertyChecker.isDTCountOK(homologyProperties, this, critInd, true)) {
            return false;
        }
        return true;
    }

    private boolean checkBranching(final int critInd, final PropertyCheckingStage propertyCheckingStage) {
        // BRANCHED is checked at every stage, and any other branching value only at FINAL.
        if (latterBranchingCheck
                && (propertyCheckingStage == PropertyCheckingStage.FINAL || homologyProperties.getBranching() == HomologyProperties.BranchingType.BRANCHED)
                && !HomologyPropertyChecker.isBranchingOK(homologyProperties, this, critInd)) {
            return false;
        }
        return true;
    }

    private boolean checkSizeProperty(final int critInd, final PropertyCheckingStage propertyCheckingStage) {
        if (homologyProperties.getNumberOfCarbonAtoms() == null) {
            return true;
        }
        final IntVector matchables = getMatchableAtomsVector(critInd);
        final IntRange requiredRange = homologyProperties.getNumberOfCarbonAtoms();
        // This counts every matchable atom, not only carbons. For example, a minimum of 3 carbons
        // with 2 matchable atoms fails.
        if (requiredRange.min() > matchables.size()) {
            //min is larger than whatever remained to be matchable
            return false;
        }
        if (propertyCheckingStage == PropertyCheckingStage.FINAL && !HomologyPropertyChecker.isSizeOK(homologyProperties, this, critInd)) {
            return false;
        }
        if (propertyCheckingStage == PropertyCheckingStage.EXPANSION) {
            clearAtomsBasedOnSizePropertyAtExpansionStage(critInd, matchables, requiredRange);
        }
        if (propertyCheckingStage == PropertyCheckingStage.ADD) {
            // At ADD only carbons that are already matched are counted. With a maximum of 4, five
            // matched carbons fail.
            int alreadyMatched = 0;
            for (int i = 0; i < matchables.size(); i++) {
                int m = matchables.get(i);
                if (homologySGSearch.isAtomAlreadyMatched(m, isQuery) && getAtNoOfAtom(m) == 6) {
                    alreadyMatched++;
                }
            }
            if (alreadyMatched > requiredRange.max()) {
                return false;
            }
        }
        return true;
    }

    protected void clearAtomsBasedOnSizePropertyAtExpansionStage(final int critInd, IntVector matchables, IntRange requiredRange) {
        //remove all atoms longer than maxNum, in order to keep the branching structure valid
        int maxNum = requiredRange.max();
        // The path length includes the atom and the encoded critical atom. With a maximum of 3,
        // the path [m, p, -c-1] is kept, and an atom one step further out is unmapped.
        for (int i = 0; i < matchables.size(); i++) {
            int m = matchables.get(i);
            int[] path = getPathToCrit(critInd, m);
            if (path.length > maxNum) {
                clearHGMap(m);
            }
        }
    }

    public int[] getMatchableAtoms(final int critInd) {
        return getMatchableAtomsVector(critInd).toArray();
    }

    private IntVector getMatchableAtomsVector(final int critInd) {
        // Critical atoms come first, then optional ones. Only atoms still mapped to this H.G. are
        // included.
        IntVector matchables = new IntVector();
        for (int a : criticalParts[critInd]) {
            if (isHgMappable(a)) {
                matchables.add(a);
            }
        }
        for (int a : optionalParts[critInd]) {
            if (isHgMappable(a)) {
                matchables.add(a);
            }
        }
        return matchables;
    }

    public int getQuantityOfAtomType(int critInd, int type) {
        IntVector matchables = getMatchableAtomsVector(critInd);
        int num = 0;
        for (int i = 0; i < matchables.size(); i++) {
            int m = matchables.get(i);
            if (homologySGSearch.getAtomTypeMatched(m, !isQuery) == type) {
                num++;
            }
        }
        return num;
    }

    public int getQuantityOfBonds(int strIndex, int type) {
        int num = 0;
        IntVector matchables = getMatchableAtomsVector(strIndex);
        for (int i = 0; i < matchables.size(); i++) {
            int m = matchables.get(i);
            int[] neigh = getHgMappableNeighbours(m);
            for (int n : neigh) {
                // A bond between two listed atoms is counted once, from its lower-indexed end.
                if (n > m) {
                    int btype = getBondType(n, m);
                    if (btype == type) {
                        num++;
                    }
                }
            }
        }
        num += HomologyConversionUtil.getAdditionalBondsFromAromatic(strIndex, type, this);
        return num;
    }

    public int getAtNoOfAtom(int m) {
        return homologySGSearch.getAtomTypeMatched(m, !isQuery);
    }

    public int getIsotopeOfAtom(int m) {
        return homologySGSearch.getIsotopeMatched(m, !isQuery);
    }

    /**
     * This is the work stack of expandCritical. It is replaced on every call.
     */
    protected IntVector toProcessExp = null;

    /**
     * The given atom is matched on the given critical part. With a straight
     * branching property, the HG-mappable neighbours of the atom that are not
     * on the path are prohibited. This doesn't hold for the first and last
     * atom of the path.
     *
     * @param path
     * @param atomOnThePath the i'th index of the path
     */
    private void enforceChainProperty(int[] path, int atomOnThePath) {
        //bore-like structure prevents branching property enforcements for the whole chain
        for (int atom : path) {
            // A path through an atom that is mapped onto an H.G. of the other side disables the
            // chain enforcement for the whole path.
            int mAtomIndex = atom < 0 ? -atom - 1 : atom;
            if (homologySGSearch.getCachedHomologyType(mAtomIndex, !isQuery) != -1) {
                return;
            }
        }

        //check if chain-properties do not allow matching here.
        if (latterBranchingCheck) {
            if (homologyProperties.getBranching() == HomologyProperties.BranchingType.STRAIGHT) {
                // The first entry (the added atom) and the last entry (the critical connection)
                // are not restricted.
                if (atomOnThePath <= 0 || atomOnThePath >= path.length - 1) {
                    return;
                }
                int atomInd = path[atomOnThePath];
                // The next entry may be the encoded critical atom, so it is decoded. The previous
                // entry is never encoded.
                int innerNeigh = path[atomOnThePath + 1] < 0 ? -path[atomOnThePath + 1] - 1 : path[atomOnThePath + 1];
                int outerNeigh = path[atomOnThePath - 1];
                int[] neighBours = getHgMappableNeighbours(atomInd);
                // Every other HG-mappable neighbour is prohibited, which keeps the chain
                // unbranched at this atom.
                for (int n : neighBours) {
                    if (n == innerNeigh || n == outerNeigh) {
                        continue;
                    }
                    prohibitMatching(n);
                }
            }
        }
    }

    /**
     * Here a new atom is examined entering a branch. It is checked whether it
     * is compatible with current state, clearing attempts are possible.
     *
     * @return true if no change occured in matched status
     */
    boolean checkHMatching(int q, boolean enforceMatching) {
        boolean retVal = true;
        // Atomic number 1 is hydrogen. It must have exactly one bond, to an atom mappable on this
        // H.G., or it loses its mapping. Other elements always pass.
        if (homologySGSearch.getAtomTypeMatched(q, !isQuery) == 1) {
            //just bond-number check for backtrace of H. No enforcing bond type.
            if (homologySGSearch.getBondCount(q, !isQuery) != 1) {
                clearHGMap(q);
                return false;
            }
            int neigh = homologySGSearch.getNeighbours(q, !isQuery)[0];
            if (!isHgMappable(neigh)) {
                clearHGMap(q);
                return false;
            }
            if (enforceMatching) {
                allowOnlyHGMap(neigh);
            }
        }
        return retVal;
    }

    /**
     * Checks whether the given atom is already mapped on a homology group of
     * the other side that is compatible with this one.
     *
     * @param i atom index in the host molecule that already mapped
     */
    boolean isMatchingOnSameHg(int i) {
        int otherHomologyTypeIndex = homologySGSearch.getCachedHomologyType(i, !isQuery);
        if (otherHomologyTypeIndex == -1) {
            return false;
        }

        HomologyTranslationOption homologyBroadTranslation = homologySGSearch.getSearchOptions().getHomologyBroadTranslation();
        HomologyTranslationOption homologyNarrowTranslation = homologySGSearch.getSearchOptions().getHomologyNarrowTranslation();
        // The roles are swapped by side, so the matching check always receives the target type
        // first.
        int targetType = isQuery ? otherHomologyTypeIndex : getHomologyType();
        int queryType = isQuery ? getHomologyType() : otherHomologyTypeIndex;
        return areHomologyTypeIndexesMatching(homologyBroadTranslation, homologyNarrowTranslation, targetType, queryType);
    }

    void clearCriticalAndOptional(int c) {
        for (int cAtom = 0; cAtom < criticalParts[c].length; cAtom++) {
            clearHGMap(criticalParts[c][cAtom]);
        }
        for (int oAtom = 0; oAtom < optionalParts[c].length; oAtom++) {
            clearHGMap(optionalParts[c][oAtom]);
        }
    }

    /**
     * Clears the mapping of the atom to every homology group except this one.
     */
    protected void allowOnlyHGMap(int atomMatchingOnHG) {
        //avoid to remove, if already in homology: this can happen e.g. if a homology is matched as an optional
        //part thorough onto a homology's substituent
        if (homologySGSearch.isAtomHomology(atomMatchingOnHG, getOtherHomologySgSearchData())) {
            return;
        }
        for (int t = 0; t < hgIndex; t++) {
            homologySGSearch.clearMapToHomology(atomMatchingOnHG, t, isQuery);
        }

        for (int t = hgIndex + 1, atomCount = homologySGSearch.getAtomCount(isQuery); t < atomCount; t++) {
            homologySGSearch.clearMapToHomology(atomMatchingOnHG, t, isQuery);
        }
    }

    /**
     * The actual number of ligands is checked here. Since no initial structures
     * are added, there can be cases when not all ligands are possible for
     * mapping.
     */
    private boolean checkLigands(int e) {
        // ligandNum is the bond count of the H.G. node on its own side. On the target side, having
        // at least as many ligands as border atoms is enough. On the query side without ligands on
        // optional parts, more ligands than border atoms cannot all attach.
        int ligandNum = homologySGSearch.getBondCount(hgIndex, isQuery);
        if (ligandNum >= borderAtoms[e].length && !isQuery) {
            return true;
        }
        if (ligandNum > borderAtoms[e].length && isQuery && !ligandOnOptional) {
            return false;
        }
        int[][] pathToC = new int[borderAtoms[e].length][];
        for (int b = 0; b < borderAtoms[e].length; b++) {
            pathToC[b] = getPathToCrit(e, borderAtoms[e][b]);
        }
        int branchNum = 0;
        // This counts distinct branches. A border atom with a path of length 1 counts as its own
        // branch; encoded critical entries always have length 1. Border atoms whose paths share
        // the second-to-last entry, the optional atom bonded to the critical part, count once. The
        // decrement and the increment cancel each other.
        for (int b = 0; b < pathToC.length; b++) {
            if (pathToC[b].length == 1) {
                branchNum++;
                continue;
            }
            for (int b2 = 0; b2 < b; b2++) {
                int bLen = pathToC[b].length;
                int b2Len = pathToC[b2].length;
                if (b2Len == 1) {
                    continue;
                }
                if (pathToC[b2][b2Len - 2] == pathToC[b][bLen - 2]) {
                    branchNum--;
                    break;
                }
            }
            branchNum++;
        }
        if (branchNum > ligandNum && !isQuery) {
            return false;
        }
        return true;
    }

    /**
     * The atom, if matched would present an not allowed mapping on the whole
     * H.G. Thus the parts, more certainly the atom where it is found must be
     * cleared.
     */
    public void prohibitMatching(int q) {
        // Before any structure exists, only q is unmapped.
        if (criticalParts == null) //is in critical part already, currently no check for branching is conducted here
        {
            clearHGMap(q);
            return;
        } //Clearing branches only if there are later neighbours of the atom additionally in this critical-branch only it depends also on ligandOnoptional flag
        int[] crits = getAllCritical(q);
        int[] opts = getAllOptional(q);
        if (multiOptional && (crits.length >= 2 || opts.length >= 2)) {
            throw new IllegalArgumentException("Not defined for multioptional.!");
        }
        // An atom in a critical part takes its whole part, including the optional atoms, with it.
        if (crits.length > 0) {
            for (int k = 0; k < crits.length; k++) {
                clearCriticalAndOptional(crits[k]);
            }
            return;
        }
        if (opts.length > 0) {
            // The outer branch is q and every mapped atom reached outward from it.
            int[] outerBranch = getOuterBranch(opts[0], q);
            for (int i = 0; i < outerBranch.length; i++) {
                clearHGMap(outerBranch[i]); //clears the whole branch
            }
            if (!ligandOnOptional) //clears the branches of the ligand
            {
                int[] pathToCrit = getPathToCrit(opts[0], q);
                // Without ligands on optional parts, the recursion restarts from the optional atom
                // bonded to the critical part. Its path has length 2, so the recursion stops
                // there.
                if (pathToCrit.length > 2) {
                    prohibitMatching(pathToCrit[pathToCrit.length - 2]); //if LigandOnOptional isn't set, last position is the critical connection: we should also start from inside the last optional (second last position )
                }
            }
            if (!checkLazyInitProperties(opts[0], PropertyCheckingStage.PROHIBIT)) {
                clearCriticalAndOptional(opts[0]);
            }
        }
    }

    /**
     * If an atom is not part of a matching, we'll only remove the only mapping
     * that point to q. Backtrace structures will be cleared in lazyInit in
     * order to combine every possibilities first.
     */
    public void removeFromHit(int q) {
        atomsAdded--;
        // When the counter reaches 0 under lazyInit, the next add takes the first-add path and
        // rebuilds everything.
        if (atomsAdded == 0 && lazyInit) {
            clearStructures(); //structures will be recreated next after new atom is added
        }
    }

    protected void clearStructures() {
        criticalParts = null;
        optionalParts = null;
        innerNeighbour = null;
        borderAtoms = null;
        return;
    }

    /**
     * This is Homology matcher-specific mapping between two atoms of the
     * matched molecule. In order to avoid mapping on potential other
     * homologies, this is not considered here.
     */
    public int[] getHgMappableNeighbours(int a) {
        int[] neigh = homologySGSearch.getNeighbours(a, !isQuery);
        IntVector mappables = new IntVector();
        for (int n : neigh) {
            if (isHgMappable(n)) {
                mappables.add(n);
            }
        }
        return mappables.toArray();
    }

    /**
     * Simply getting neighbours of the Mmatched structure.
     */
    public int[] getNeighbours(int a) {
        return homologySGSearch.getNeighbours(a, !isQuery);
    }

    /**
     * Unlike getHgMappableNeighbours, this also counts neighbours that are mapped onto the H.G.
     * node's own substituents.
     */
    private int[] getMappableNeighbours(int a) {
        int[] hgNeigh = homologySGSearch.getNeighbours(hgIndex, isQuery);
        int[] neigh = homologySGSearch.getNeighbours(a, !isQuery);
        IntVector mappables = new IntVector();

        for (int n : neigh) {
            boolean found = false;
            for (int hgN : hgNeigh) {
                if (homologySGSearch.getMapToHomology(n, hgN, isQuery)) {
                    mappables.add(n);
                    found = true;
                    break;
                }
            }
            if (!found && isHgMappable(n)) {
                mappables.add(n);
            }
        }
        return mappables.toArray();
    }

    protected int getBondType(int fro, int to) {
        return homologySGSearch.getBTypeBetweenAtomsMatched(fro, to, !isQuery);
    }

    /**
     * Returns the path (reverse format) to the critical, from the given point.
     * The structure's integrity is assumed thus this isn't checked
     *
     * @param crit the index of critical part
     * @param atom the current atom we'd like to find path to crit
     */
    protected int[] getPathToCrit(int crit, int atom) {
        // The path starts at atom and follows innerNeighbour until it reaches a negative, encoded
        // critical atom, which is kept as the last entry. For a chain from critical atom 4 through
        // 7 to 9, getPathToCrit(c, 9) gives [9, 7, -5]. An atom outside optionalParts[crit],
        // including an encoded critical atom, gives a path of length 1.
        IntVector pathV = new IntVector();
        pathV.add(atom);
        while (atom > -1) //backtrace to next critical
        {
            int ind = Ints.indexOf(optionalParts[crit], atom);
            if (ind > -1) {
                atom = innerNeighbour[crit][ind];
                pathV.add(atom);
            } else {
                atom = -1;
            }
        }
        return pathV.toArray();
    }

    /**
     * In order to decide whether the outer ligands should also be removed after
     * the atom, a list is created here of the ligand structure of the optional
     * part, starting from q.
     *
     * @param q starter atom, it might not be already on this optional branch
     */
    private int[] getOuterBranch(int crit, int q) {
        IntVector branch = new IntVector();
        IntVector toProcess = new IntVector();
        toProcess.add(q);
        // Only neighbours whose inner neighbour is the current atom and that are still mapped to
        // this H.G. are followed. q itself is always included.
        while (toProcess.size() > 0) {
            int currAtom = toProcess.removeLast();
            branch.add(currAtom);
            int[] neighV = homologySGSearch.getNeighbours(currAtom, !isQuery);
            for (int i = 0; i < neighV.length; i++) {
                if (getInnerNeighbor(crit, neighV[i]) == currAtom && homologySGSearch.getMapToHomology(neighV[i], hgIndex, isQuery)) {
                    toProcess.add(neighV[i]);
                }
            }
        }
        return branch.toArray();
    }

    /**
     * Returns the inner neighbour of q in the given optional part, or
     * Integer.MIN_VALUE if q isn't in it.
     */
    private int getInnerNeighbor(int crit, int q) {
        int ind = Ints.indexOf(optionalParts[crit], q);
        if (ind == -1) {
            // Integer.MIN_VALUE never equals an atom index, so the caller's parent test fails.
            return Integer.MIN_VALUE; //critical atom
        }
        int parent = innerNeighbour[crit][ind];
        return parent;
    }

    /**
     * The given array is stored as it is, appended after the existing parts.
     */
    protected void addNewCritical(int[] ringAtoms) {
        if (criticalParts == null) {
            criticalParts = new int[1][];
            criticalParts[0] = ringAtoms;
        } else {
            int[][] tmp = new int[criticalParts.length + 1][];
            for (int i = 0; i < criticalParts.length; i++) {
                tmp[i] = criticalParts[i];
            }
            tmp[tmp.length - 1] = ringAtoms;
            criticalParts = tmp;
        }
    }

    /**
     * It determines wheter an atom is on a bond of aromatic type.
     *
     * @param checkQuery if it is true (if atom is in a query to be checked),
     * query bond types also are defined as aromatic
     */
    boolean hasAromaticBond(int atomIdx, final boolean checkQuery) {
        int bondNum = homologySGSearch.getBondCount(atomIdx, !isQuery);
        boolean hasAromatic = false;
        for (int i = 0; i < bondNum; i++) {
            int btyp = homologySGSearch.getBondType(atomIdx, i, !isQuery);
            // Type 4 always counts. With checkQuery, types 6, 7 and 0 count as well.
            if (btyp == 4 || (checkQuery && (btyp == 6 || btyp == 7 || btyp == 0))) {
                hasAromatic = true;
            }
        }
        return hasAromatic;
    }

    boolean hasDoubleBond(int atomIdx, boolean isQuery) {
        int bondNum = homologySGSearch.getBondCount(atomIdx, isQuery);
        for (int i = 0; i < bondNum; i++) {
            if (homologySGSearch.getBondType(atomIdx, i, isQuery) == 2) {
                return true;
            }
        }
        return false;
    }

    boolean hasTripleBond(int atomIdx, boolean isQuery) {
        int bondNum = homologySGSearch.getBondCount(atomIdx, isQuery);
        for (int i = 0; i < bondNum; i++) {
            if (homologySGSearch.getBondType(atomIdx, i, isQuery) == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * When a complete H.G. is needed to be matched.
     */
    public void setCompleteHG(boolean completeStr) {
        // init() runs only when the value actually changes.
        if (completeStr != completeHG) {
            completeHG = completeStr;
            init();
        }
    }

    protected void init() {
    }

    protected boolean completeHG = true;

    public boolean getCompleteHG() {
        return completeHG;
    }

    /**
     * When set, an atom lying in two or more critical or optional parts makes add and
     * prohibitMatching throw.
     */
    protected boolean multiOptional = true;

    /**
     * This decides whether the walk may cut a branch at an outward connection, or must drop the
     * whole branch back to the critical part.
     */
    protected boolean ligandOnOptional = true;
    protected boolean neighbouringCritical = false; //multiOptional plus lazy switch

    /**
     * This is the number of add calls minus removeFromHit calls. At 0 or below under lazyInit, the
     * next add starts over.
     */
    protected int atomsAdded = 0;

    /**
     * Returns the number of critical parts of the elaborated H.G.
     */
    public int getNumberOfCriticalParts() {
        return criticalParts == null ? 0 : criticalParts.length;
    }

    public int getCriticalAtom(int critInd, int atomInd) {
        if (criticalParts != null && criticalParts.length > critInd && criticalParts[critInd].length > atomInd) {
            return criticalParts[critInd][atomInd];
        }
        return -1;
    }

    /**
     * Returns the border atoms of the given critical part and their external
     * neighbours, or null if the critical part isn't mapped.
     */
    public int[][] getPossibleBorderAtoms(int critInd) {
        // Returns null when the part does not exist or its first critical atom is no longer
        // mapped.
        if (criticalParts == null || criticalParts.length <= critInd || criticalParts[critInd].length == 0 || !isHgMappable(criticalParts[critInd][0])) {
            return null;
        }
        int[] candidates;
        // With ligands on optional parts, the first critical atom and all optional atoms are
        // candidates. Otherwise only the recorded border atoms are, and they may be encoded, which
        // is handled below.
        if (ligandOnOptional) {
            candidates = new int[optionalParts[critInd].length + 1];
            candidates[0] = criticalParts[critInd][0]; //the complete side-units need to be considered for border
            System.arraycopy(optionalParts[critInd], 0, candidates, 1, candidates.length - 1);
        } else {
            candidates = new int[borderAtoms[critInd].length];
            System.arraycopy(borderAtoms[critInd], 0, candidates, 0, candidates.length);
        }
        IntVector borderV = new IntVector();
        IntVector externalV = new IntVector();
        if (!ligandOnOptional) {
            // An optional atom bonded to the critical part that has lost its mapping makes the
            // critical atom a border atom, with that optional atom as the external neighbour.
            for (int i = 0; i < innerNeighbour[critInd].length; i++) {
                if (innerNeighbour[critInd][i] < 0 && !isHgMappable(optionalParts[critInd][i])) { //critical atom isn't mapped yet, takes the position of the optional position
                    borderV.add(-innerNeighbour[critInd][i] - 1);
                    externalV.add(optionalParts[critInd][i]);
                }
            }
        }
        Arrays.sort(candidates);
        int prevBorderAtom = -1;
        for (int i = 0; i < candidates.length; i++) {
            int currA = candidates[i];
            currA = currA < 0 ? -currA - 1 : currA;
            int[] neighB = homologySGSearch.getNeighbours(currA, !isQuery);
            if (currA == prevBorderAtom || !isHgMappable(currA)) {
                continue; //handling to-be-matched atom with mulitple
            }
            for (int j = 0; j < neighB.length; j++) {
                if (!isHgMappable(neighB[j])) {
                    borderV.add(currA);
                    externalV.add(neighB[j]);
                }
            }
            prevBorderAtom = currA;
        }
        // ret[0] and ret[1] are parallel. A border atom appears once for each external neighbour
        // it has.
        int[][] ret = new int[2][];
        ret[0] = borderV.toArray();
        ret[1] = externalV.toArray();
        return ret;
    }

    public boolean hasLigandOnOptional() {
        return ligandOnOptional;
    }

    /**
     * Extra checks are done here for some properties (size), on the first
     * mapped critical part.
     *
     * @return true, if OK
     */
    public boolean finalCheck() {
        // Only the first critical part whose first atom is still mapped is checked. With none
        // mapped, the result is true.
        if (criticalParts == null) {
            return true;
        }
        for (int i = 0; i < criticalParts.length; i++) {
            if (!isHgMappable(criticalParts[i][0])) {
                continue;
            }
            return checkLazyInitProperties(i, PropertyCheckingStage.FINAL);
        }
        return true;
    }

    public int[] getAttachAtoms(int strIndex) {
        // The part must be mapped. Otherwise getPossibleBorderAtoms returns null and indexing it
        // throws.
        return getPossibleBorderAtoms(strIndex)[0];
    }

    public static final boolean isAcceptedCarbonicAtomType(final int atomNum) {
        if (atomNum != 6 && atomNum != 1 && atomNum != 131) {
            return false;
        }
        return true;
    }

    public static final boolean isAcceptedHeteroAtomType(final int atomNum) {
        // Carbon and hydrogen also pass this test. Only alkali metals and noble gases are refused.
        return !PeriodicSystem.isAlkaliMetal(atomNum) && !PeriodicSystem.isNobleGas(atomNum);
    }

    private static final boolean flexibleStraightDef = true;

    /**
     * By this broad translation HG's are translated on the target side when the
     * query contains an HG subset of the HG query:
     * alkyl-HG_query vs.hetero-subst-alkyl-HG-target. With narrow second
     * homology on query is tested if it is a subSet of the HG on the target:
     * phenyl-HG-query vs. phenyls-HG-Target The method also runs translation if
     * the narrow translation setting is set to 'all'
     *
     * @return true if homology index of the target and query matchers or one is
     * the child of another
     */
    public static boolean isHomologyOnHomologyMatching(final HomologyMatcher targetMatcher, final HomologyMatcher queryMatcher, final HomologyTranslationOption homologyBroadTranslation, final HomologyTranslationOption homologyNarrowTranslation) {

        int targetType = targetMatcher.homologyType;
        int queryType = queryMatcher.homologyType;
        return areHomologyTypeIndexesMatching(homologyBroadTranslation, homologyNarrowTranslation, targetType, queryType);
    }

    public static boolean areHomologyTypeIndexesMatching(final HomologyTranslationOption homologyBroadTranslation, final HomologyTranslationOption homologyNarrowTranslation, int targetType, int queryType) {
        if (targetType == queryType) {
            return true;
        }

        // Broad translation lets the target's group cover the query's group. Narrow translation
        // below is the reverse. Both index compatibilityMap, so the types must be valid
        // HomologyGroup ordinals.
        if ((homologyBroadTranslation == HomologyTranslationOption.ALL) && areInSubSetRelation(queryType, targetType)) {
            return true;
        }

        if ((homologyNarrowTranslation == HomologyTranslationOption.ALL) && areInSubSetRelation(targetType, queryType)) {
            return true;
        }

        return false;
    }

    /**
     * @return true if general is in subSet relation to special
     */
    private static boolean areInSubSetRelation(int general, int special) {
        return compatibilityMap[general][special];
    }

    public final int getHomologyType() {
        return homologyType;
    }

    static boolean isFlexibleStraightDef() {
        return true;
    }
}
