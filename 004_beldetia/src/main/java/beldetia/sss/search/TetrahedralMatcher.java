/*
 * Filters query-to-target atom candidates in a SearchMap by tetrahedral stereo parity, including
 * enhanced stereo groups. The setters store the query, target and options, and they mark cached
 * per-molecule data as stale when an input or the ignored tautomer mode changes; init rebuilds
 * that data lazily. compareAllAtoms must run first, since it calls init and does an approximate
 * pruning pass in which ODD and EVEN are interchangeable. refine is then called as the search
 * deepens. Once every neighbour of a query atom, or a whole OR/AND group and its neighbourhood, is
 * mapped, refine uses the partial mapping in idxAlgOnly to check exact parity agreement.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.sss.SearchTypeUtils;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.sss.search.stereo.EnhancedStereoGetter;
import beldetia.sss.search.stereo.EnhancedStereoGroup;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.ParityType;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class TetrahedralMatcher implements MoleculeMatcher {

    /**
     * Copied from the search options on every init call. The value 2 adds extra checks and the
     * value 4 sets the enantiomer flag passed to the enhanced stereo helpers.
     */
    private int stereoSearchType;

    /**
     * Per search-internal query atom: whether TautomerUtil counts it as part of the checked region
     * for the current ignored tautomer mode. Atoms outside it get a null parity.
     */
    boolean[] isQAtomInCheckedRegion;

    boolean[] isTAtomInCheckedRegion;

    /**
     * Indexed by search-internal query atom. A null entry means the atom is unmapped in the
     * transformed layer or lies outside the checked region, and it is skipped everywhere. NONE
     * means the atom cannot be a tetrahedral centre.
     */
    private Parity[] qParities;

    private Parity[] tParities;

    private final static Logger LOGGER = Logger.getLogger(TetrahedralMatcher.class.getName());
    private MolStack queryMolStack;
    private MolStack targetMolStack;
    private EnhancedStereoGetter qEnhancedStereoGetter;
    private EnhancedStereoGetter tEnhancedStereoGetter;
    private TetrahedralMatchingProcessor matchingProcessor;

    /**
     * These flags let init reuse the parity arrays and checked regions across calls. They are
     * reset whenever the matching molecule or the ignored tautomer mode changes.
     */
    private boolean isTargetInitialized = false;
    private boolean isQueryInitialized = false;
    private boolean stereoSearchNeeded = false;
    private MolSearchOptions searchOptions;
    private ReadOnlySearchData querySearchData;
    private ReadOnlySearchData targetSearchData;
    private TautomerTransformationMode ignoredTautomerTransformationMode;

    @Override
    public void setTarget(final ReadOnlySearchData targetSearchData, final MolStack targetMolStack) {
        // The target changed, so its cached parities and checked region must be rebuilt on the
        // next init.
        this.isTargetInitialized = false;
        this.targetSearchData = targetSearchData;

        this.targetMolStack = targetMolStack;
    }

    @Override
    public void setQuery(final ReadOnlySearchData querySearchData, final MolStack queryMolStack) {
        this.isQueryInitialized = false;
        this.querySearchData = querySearchData;

        this.queryMolStack = queryMolStack;
    }

    @Override
    public void setSearchOptions(final MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;

        // The mode is null unless tautomer search is 3. For equality searches it is the options'
        // equality mode, and otherwise it is GENERIC. It decides which atoms TautomerUtil places
        // in the checked region.
        TautomerTransformationMode ignoredTautomerTransformationMode = searchOptions.getTautomerSearch() == 3 ?
                (SearchTypeUtils.INSTANCE.isEqualitySearch(searchOptions.getSearchType()) ?
                searchOptions.getTautomerEqualityMode() : TautomerTransformationMode.GENERIC)
                : null;
        // Checked regions and parities depend on this mode, so both sides are invalidated only
        // when it actually changes. Identical options keep the caches.
        if (this.ignoredTautomerTransformationMode != ignoredTautomerTransformationMode) {
            this.isQueryInitialized = false;
            this.isTargetInitialized = false;
            this.ignoredTautomerTransformationMode = ignoredTautomerTransformationMode;
        }
    }

    @Override
    public boolean isSpecialQueryH(final int atomInd, final MolStack molStack) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(final int atomInd, final MolStack molStack) {
        return false;
    }

    /**
     * Query data is built first, so a query without stereo centres avoids all target work. This
     * holds unless stereo search type 2 forces the check anyway. Both parity arrays must exist
     * before the matching processor derives stereo-centre info from them.
     */
    private void init() {
        this.stereoSearchType = this.searchOptions.getStereoSearchType();

        if (!isQueryInitialized) {
            isQAtomInCheckedRegion = TautomerUtil.getCheckedRegion(queryMolStack, ignoredTautomerTransformationMode);
            this.qParities = getParities(queryMolStack, isQAtomInCheckedRegion, querySearchData);
            isQueryInitialized = true;
        }

        stereoSearchNeeded = !hasOnlyNonStereoAtoms(qParities) || stereoSearchType == 2;

        if (!stereoSearchNeeded) {
            return;
        }

        if (!isTargetInitialized) {
            isTAtomInCheckedRegion = TautomerUtil.getCheckedRegion(targetMolStack, ignoredTautomerTransformationMode);
            this.tParities = getParities(targetMolStack, isTAtomInCheckedRegion, targetSearchData);
            isTargetInitialized = true;
        }

        // Rebuilt on every init because it captures the current stereo model, match table and
        // checked regions.
        matchingProcessor = new TetrahedralMatchingProcessor(
                searchOptions.getStereoModel(),
                ParityMatchTable.get(stereoSearchType),
                queryMolStack,
                targetMolStack,
                isQAtomInCheckedRegion,
                isTAtomInCheckedRegion);

        // Enhanced stereo getters are created for both sides when either side carries a label.
        // Otherwise both stay null, and later code treats enhanced mode as requiring both.
        boolean qtHasEnhancedStereoLabel =
                hasEnhancedStereoLabel(queryMolStack, isQAtomInCheckedRegion, isEnantiomerStereoSearchType(), isQueryAbsStereo())
                ||
                hasEnhancedStereoLabel(targetMolStack, isTAtomInCheckedRegion, isEnantiomerStereoSearchType(), isTargetAbsStereo());

        if (qtHasEnhancedStereoLabel) {
            boolean queryStereoCenterInfo[] = matchingProcessor.calcQueryStereoCenterInfo(qParities);
            boolean targetStereoCenterInfo[] = matchingProcessor.calcTargetStereoCenterInfo(tParities);
            qEnhancedStereoGetter = getEnhancedStereoGetter(queryMolStack, isQAtomInCheckedRegion, queryStereoCenterInfo,
                    isEnantiomerStereoSearchType(), isQueryAbsStereo());
            tEnhancedStereoGetter = getEnhancedStereoGetter(targetMolStack, isTAtomInCheckedRegion, targetStereoCenterInfo,
                    isEnantiomerStereoSearchType(), isTargetAbsStereo());
        } else {
            qEnhancedStereoGetter = null;
            tEnhancedStereoGetter = null;
        }

        // The cached arrays are modified in place. Repeating this on later init calls changes
        // nothing further, because entries already set to ODD are skipped.
        if (stereoSearchType == 2) {
            correctSingleGroupParities(qParities, qEnhancedStereoGetter);
        }

        correctSingleGroupParities(tParities, tEnhancedStereoGetter);
    }

    /**
     * Returns true when every entry is NONE or UNSPEC. In that case the query has no defined
     * tetrahedral centre, and init can skip stereo work unless the search type demands it.
     */
    private static boolean hasOnlyNonStereoAtoms(Parity[] qParities) {
        for(Parity p : qParities){
            if(p != Parity.NONE && p != Parity.UNSPEC){
                return false;
            }
        }
        return true;
    }

    /**
     * Any entry that is not ODD or EVEN, including NONE, UNSPEC or null, becomes ODD when its
     * enhanced stereo group has exactly one member. For example, an atom whose group contains only
     * itself is promoted to ODD. With a null getter nothing changes.
     */
    private static void correctSingleGroupParities(final Parity[] parities, final EnhancedStereoGetter tEnhancedStereoGetter) {
        if (tEnhancedStereoGetter == null) {
            return;
        }
        for (int innerIndex = 0; innerIndex < parities.length; innerIndex++) {
            if (parities[innerIndex] == Parity.ODD || parities[innerIndex] == Parity.EVEN) {
                continue;
            }
            EnhancedStereoGroup stereoGroup = tEnhancedStereoGetter.getStereoGroup(innerIndex);
            if (tEnhancedStereoGetter.getStereoGroupMembers(stereoGroup).length == 1) {
                parities[innerIndex] = Parity.ODD;
            }
        }
    }

    private boolean isEnantiomerStereoSearchType() {
        return this.stereoSearchType == 4;
    }

    private boolean isQueryAbsStereo() {
        return this.searchOptions.isQueryAbsoluteStereo();
    }

    private boolean isTargetAbsStereo() {
        return this.searchOptions.isTargetAbsoluteStereo();
    }

    /**
     * Runs init, then clears every still-allowed pair whose parities cannot agree. Here the
     * neighbour mapping is unknown, so the check uses parity groups and canMatchApprox rather than
     * exact parities.
     */
    @Override
    public void compareAllAtoms(final SearchMap map) {
        init();
        if (!stereoSearchNeeded) {
            return;
        }
        // The enhanced table is used only when both getters exist. It adds a second test on the
        // stereo group types of the two atoms.
        final EnhancedStereoMatchTable enhancedStereoMatchTable = qEnhancedStereoGetter != null && tEnhancedStereoGetter != null
                ? EnhancedStereoMatchTable.get(stereoSearchType)
                : null;
        for (int qIndex = 0; qIndex < qParities.length; qIndex++) {
            final Parity qParity = qParities[qIndex];
            if (qParity == null) {
                continue;
            }
            // Computed once per query atom, outside the target loop, since it depends only on the
            // query parity.
            final Parity[] qParityGroup = getParityGroup(qParity);
            for (int tIndex = 0; tIndex < tParities.length; tIndex++) {
                if (!map.getMap(qIndex, tIndex)) {
                    continue;
                }
                final Parity tParity = tParities[tIndex];
                if (tParity == null) {
                    continue;
                }
                final Parity[] tParityGroup = getParityGroup(tParity);
                boolean canMatch = matchingProcessor.canMatchApprox(qIndex, tIndex, qParityGroup, tParityGroup);
                if (canMatch && enhancedStereoMatchTable != null) {
                    canMatch = enhancedStereoMatchTable.isMatching(qEnhancedStereoGetter.getStereoGroup(qIndex).getType(),
                            tEnhancedStereoGetter.getStereoGroup(tIndex).getType());
                }
                if (!canMatch) {
                    map.clearMap(qIndex, tIndex);
                }
            }
        }
    }

    /**
     * Returns the parities the given parity is grouped with.
     * For odd and even parities it is the two element array {ODD, EVEN},
     * otherwise an array holding only the given parity.
     */
    private static Parity[] getParityGroup(final Parity parity) {
        switch (parity) {
            case ODD:
            case EVEN:
                return new Parity[]{Parity.ODD, Parity.EVEN};
            default:
                return new Parity[]{parity};
        }
    }

    /**
     * Returns one entry per search-internal atom, read from the transformed layer after certain
     * query bonds have been replaced. An atom counts as a tetrahedral candidate when explicit
     * bonds plus implicit hydrogens plus lone pairs total four and the search data confirms enough
     * bonds. For example, a carbon with three bonds and one implicit H gives 3+1+0=4, and a
     * neutral nitrogen with three neighbours gives 3+0+1=4. Candidates whose local parity is not
     * tetrahedral get NONE.
     */
    private static Parity[] getParities(final MolStack molStack, final boolean[] isAtomInCheckedRegion, final ReadOnlySearchData searchData) {
        final int count = molStack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL);
        final Parity[] result = new Parity[count];
        MolStackMapper internalToTransformed = molStack.getMapper(MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.TRANSFORMED);

        ChemicalStructure chemStructureOld = molStack.getMol(MolStack.LayerName.TRANSFORMED);

        final Molecule clonedMol = replaceQueryBonds(chemStructureOld);

        final MoleculeGraphWrapper clonedChemStructure = new MoleculeGraphWrapper(clonedMol);
        ChemicalStructure chemStructure = clonedChemStructure;

        for (int internalIndex = 0; internalIndex < count; internalIndex++) {
            int transformedIndex = internalToTransformed.getIndex(internalIndex);

            // Atoms with no transformed counterpart, or outside the checked region, keep a null
            // entry rather than NONE.
            if (transformedIndex < 0 || !isAtomInCheckedRegion[internalIndex]) {
                continue;
            }

            int atno = chemStructure.getAtomicNumber(transformedIndex);
            int lonePairCount = calculateLonePairCount(chemStructure, transformedIndex, atno);
            boolean hasSuitableBonds = (chemStructure.getBondCount(transformedIndex)
                    + chemStructure.getImplicitHCount(transformedIndex)
                    + lonePairCount)
                    == 4
                    && StructureSearchUtils.hasEnoughBondsForStereo(searchData, internalIndex);

            if (!hasSuitableBonds || chemStructure.getLocalParity(transformedIndex).type() != ParityType.TETRAHEDRAL) {
                result[internalIndex] = Parity.NONE;
                continue;
            }

            final MoleculeGraphWrapper moleculeGraphWrapper = new MoleculeGraphWrapper(chemStructure.asMolecule());
            int localParity = moleculeGraphWrapper.getLocalParity(transformedIndex).value().getInt();

            // hasSuitableBonds is always true here, because the false case already continued
            // above.
            result[internalIndex] = Parity.fromParityInfo(localParity, hasSuitableBonds);
        }
        return result;
    }

    /**
     * Formatting the bond list is skipped entirely unless FINER logging is enabled.
     */
    private static void logBonds(final String msg, final Molecule mol) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer(msg);
            LOGGER.finer(mol
                    .bonds()
                    .stream()
                    .map(b -> b.getBondType().toString())
                    .collect(Collectors.toList())
                    .toString()
            );
        }
    }

    /**
     * Returns the input molecule itself when it has no query bond matching type 1. Otherwise it
     * returns a clone in which each such bond is set to type 1, and the valence of both end atoms
     * is rechecked. The structure held by the MolStack is left unchanged.
     */
    private static Molecule replaceQueryBonds(final ChemicalStructure chemStructureOld) {
        final Molecule mol = chemStructureOld.asMolecule();

        if (!mol.bonds().stream().anyMatch(b -> b.getBondType().isQueryBond() && SearchUtil.areMatchingBondTypes(b.getType(), 1))) {
            return mol;
        }

        logBonds("Bondtypes before replacing:", mol);
        final Molecule clonedMol = mol.clone();
        clonedMol.bonds()
                .stream()
                .filter(bond -> bond.getBondType().isQueryBond())
                .filter(bond -> SearchUtil.areMatchingBondTypes(bond.getType(), 1))
                .forEach(bond -> {
                    bond.setType(1);
                    bond.getAtom1().valenceCheck();
                    bond.getAtom2().valenceCheck();
                });

        logBonds("Bondtypes after replacing:", clonedMol);
        return clonedMol;
    }

    /**
     * Returns 1 only for sulfur, phosphorus or non-positive nitrogen with exactly three
     * neighbours, and 0 otherwise. A positively charged nitrogen with three neighbours therefore
     * counts no lone pair and needs an implicit H to reach four.
     */
    protected static int calculateLonePairCount(final ChemicalStructure chemStructure, final int transformedIndex, final int atno) {
        final boolean isPositivelyCharged = chemStructure.getCharge(transformedIndex) > 0;
        return (atno == 16 || atno == 15 ||
                (atno == 7 && !isPositivelyCharged)) //to distinguish amin N (counted lone pair) and N in Pyrrole or amide (not counted)
                        && chemStructure.getNeighbors(transformedIndex).length == 3 ? 1 : 0;
    }

    /**
     * Removes query-target atom pairs whose tetrahedral parities cannot match
     * once the neighbours of the query atom have been mapped.
     */
    @Override
    public void refine(final int depth, final SearchMap map, final int[] idxAlgOnly) {
        if (!stereoSearchNeeded) {
            return;
        }
        final boolean enhancedMode = qEnhancedStereoGetter != null && tEnhancedStereoGetter != null;
        for (int qIndex = 0; qIndex < qParities.length; qIndex++) {
            // In enhanced mode, OR and AND group members are checked together as a group instead
            // of one atom at a time.
            if (enhancedMode) {
                final EnhancedStereoGroup.Type qType = qEnhancedStereoGetter.getStereoGroup(qIndex).getType();
                if (qType == EnhancedStereoGroup.Type.OR  ||  qType == EnhancedStereoGroup.Type.AND) {
                    refineEnhancedGroup(qIndex, depth, map, idxAlgOnly);
                    continue;
                }
            }

            if (qParities[qIndex] == null) {
                continue;
            }
            final int[] qNeighbours = querySearchData.getNeighbors(qIndex);
            // An atom is checked exactly once, at the depth where its highest-index neighbour has
            // just been mapped. For example, with neighbours {2, 5, 7} the check runs at depth 8.
            // An atom without neighbours yields -1, so it is checked at depth 0.
            if (depth - 1 != max(qNeighbours)) {
                continue;
            }
            for (int tIndex = 0; tIndex < tParities.length; tIndex++) {
                if (!map.getMap(qIndex, tIndex) || tParities[tIndex] == null) {
                    continue;
                }
                if (!canMatch(qIndex, tIndex, qNeighbours, false, idxAlgOnly)) {
                    map.clearMap(qIndex, tIndex);
                }
            }
        }
    }

    /**
     * The -1 for an empty array keeps the depth comparison in refine well defined for isolated
     * atoms.
     */
    private int max(final int[] array) {
        return array.length == 0 ? -1 : Ints.max(array);
    }

    /**
     * Target neighbours are taken from the partial mapping, so position i on both sides refers to
     * corresponding ligands. When the two neighbour orderings fall in different parity classes,
     * the target parity is flipped before comparing. With reverse set, the query parity is
     * inverted first, which lets group checks test the mirror image.
     */
    private boolean canMatch(int qIndex, int tIndex, final int[] qNeighbours, boolean reverse, final int[] idxAlgOnly) {
        int[] tNeighbours = new int[qNeighbours.length];
        for (int i = 0; i < qNeighbours.length; i++) {
            tNeighbours[i] = idxAlgOnly[qNeighbours[i]];
        }

        // Unmapped target ligands are appended so the target side has a complete neighbour list to
        // compare.
        tNeighbours = addMissingTargetAtom(tNeighbours, tIndex);

        Parity qParity = qParities[qIndex], tParity = tParities[tIndex];
        if (reverse) {
            qParity = qParity.getOpposite();
        }

        // Orderings are compared only when both parities depend on ligand numbering and both lists
        // hold at most four atoms. A target with more than four neighbours skips the flip.
        if (qParity.isLigandNumberingDependent() && tParity.isLigandNumberingDependent()
                && qNeighbours.length <= 4 && tNeighbours.length <= 4 &&
                !isSameParityClass(qNeighbours, queryMolStack, tNeighbours, targetMolStack)) {
            tParity = tParity.getOpposite();
        }

        return matchingProcessor.getMatching(qIndex, tIndex, qParity, tParity);
    }

    /**
     * Keeps the mapped neighbours first, in query order, and then appends the target's remaining
     * neighbours. For example, mapped [10, 11, 12] with target neighbours {10, 11, 12, 13} becomes
     * [10, 11, 12, 13]. The result may exceed four entries when the target atom has more
     * neighbours.
     */
    private int[] addMissingTargetAtom(final int[] tNeighbours, final int tIndex) {
        if (tNeighbours.length == 4) {
            return tNeighbours;
        }
        final IntVector allNeighbours = new IntVector(targetSearchData.getNeighbors(tIndex));
        final IntVector extendedNeighbours = new IntVector(4);
        for (int tn : tNeighbours) {
            extendedNeighbours.add(tn);
            allNeighbours.removeElement(tn);
        }
        for (int rest : allNeighbours.toArray()) {
            extendedNeighbours.add(rest);
        }
        return extendedNeighbours.toArray();
    }


    /**
     * Acts only for already mapped atoms that are the highest-index member of their group, so each
     * group is handled once per depth. For a group {3, 6} whose neighbourhood reaches up to 8,
     * target-group consistency is checked at depth 7 (index 6) and the joint parity check at depth
     * 9 (index 8).
     */
    private void refineEnhancedGroup(int qIndex, int depth, final SearchMap map, final int[] idxAlgOnly) {
        int currentIndex = depth - 1;
        if (qIndex > currentIndex) {
            return;
        }
        final EnhancedStereoGroup qGroup = qEnhancedStereoGetter.getStereoGroup(qIndex);
        int qGroupIndexes[] = qEnhancedStereoGetter.getStereoGroupMembers(qGroup);

        // Sorting is needed because the last element must be the largest member index.
        Arrays.sort(qGroupIndexes);
        final int maxGroupIndex = qGroupIndexes[qGroupIndexes.length - 1];
        if (qIndex != maxGroupIndex) {
            return;
        }
        if (maxGroupIndex == currentIndex) {
            refineByTargetGroup(currentIndex, qGroupIndexes, map);
        }

        Integer qGroupNeighbourhoodIndexes[] = getQueryNeighbourhood(qGroupIndexes);
        Arrays.sort(qGroupNeighbourhoodIndexes);
        final int maxGroupNeighbourhoodIndex = qGroupNeighbourhoodIndexes[qGroupNeighbourhoodIndexes.length - 1];
        if (maxGroupNeighbourhoodIndex == currentIndex) {
            refineAsGroup(currentIndex, qGroupIndexes, map, idxAlgOnly);
        }
    }

    /**
     * The group matches when every member agrees with its query parity as given, or every member
     * agrees with all query parities inverted. A mix of the two fails and removes the pair for the
     * atom mapped last.
     */
    private void refineAsGroup(final int qIndex, final int[] qIndexes, final SearchMap map, final int[] idxAlgOnly) {
        int tIndex = getTargetIndex(qIndex, map);
        if (!map.getMap(qIndex, tIndex)) {
            return;
        }

        int[] tIndexes = getTargetIndexes(qIndexes, map);
        if (!isMatching(qIndexes, tIndexes, false, idxAlgOnly)
                && !isMatching(qIndexes, tIndexes, true, idxAlgOnly)) {
            map.clearMap(qIndex, tIndex);
        }
    }

    /**
     * Members with a null parity on either side are ignored. The first member that fails ends the
     * check with false.
     */
    private boolean isMatching(final int[] qIndexes, int[] tIndexes, boolean reverse, final int[] idxAlgOnly) {
        for (int i = 0; i < qIndexes.length; i++) {
            int qIndex = qIndexes[i];
            if (qParities[qIndex] == null) {
                continue;
            }

            int tIndex = tIndexes[i];
            if (tParities[tIndex] == null) {
                continue;
            }

            int[] qNeighbours = querySearchData.getNeighbors(qIndex);

            if (!canMatch(qIndex, tIndex, qNeighbours, reverse, idxAlgOnly)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Target atoms whose group type is NONE are ignored. All other mapped members must share one
     * target group, otherwise the pair just mapped is removed. Under stereo search type 2, that
     * target group must also be fully covered by the hit.
     */
    private void refineByTargetGroup(final int qIndex, final int qIndexes[], final SearchMap map) {
        final int tIndex = getTargetIndex(qIndex, map);
        if (!map.getMap(qIndex, tIndex)) {
            return;
        }

        final int tIndexes[] = getTargetIndexes(qIndexes, map);

        assert tIndexes[0] != -1;

        final IntVector tIndexesWithOutNone = removeNONEGroupType(tIndexes);

        if (tIndexesWithOutNone.size() == 0) {
            return;
        }

        final EnhancedStereoGroup tGroup = tEnhancedStereoGetter.getStereoGroup(tIndexesWithOutNone.get(0));
        if (searchOptions.getStereoSearchType() == 2 && !allTargetGroupMembersBelongToHit(tIndexes, tGroup)) {
            map.clearMap(qIndex, tIndex);
            return;
        }

        for (int i = 1; i < tIndexesWithOutNone.size(); i++) {
            assert tIndexesWithOutNone.get(i) != -1;

            final EnhancedStereoGroup tGroupCurrent = tEnhancedStereoGetter.getStereoGroup(tIndexesWithOutNone.get(i));
            if (!tGroupCurrent.equals(tGroup)) {
                map.clearMap(qIndex, tIndex);
                return;
            }
        }
    }

    /**
     * NONE and ABS groups always pass. For other types, every target group member must appear
     * among the targets mapped to the query group.
     */
    private boolean allTargetGroupMembersBelongToHit(int[] tIndexes, EnhancedStereoGroup tGroup) {
        if (tGroup.getType() == EnhancedStereoGroup.Type.NONE || tGroup.getType() == EnhancedStereoGroup.Type.ABS) {
            return true;
        }
        final int stereoGroupMembers[] = tEnhancedStereoGetter.getStereoGroupMembers(tGroup);
        for (final int groupMember : stereoGroupMembers) {
            if (!Ints.contains(tIndexes, groupMember)) {
                return false;
            }
        }
        return true;
    }

    private IntVector removeNONEGroupType(final int[] tIndexes) {
        final IntVector result = new IntVector(tIndexes.length);
        for (int targetIndex : tIndexes) {
            if (tEnhancedStereoGetter.getStereoGroup(targetIndex).getType() != EnhancedStereoGroup.Type.NONE) {
                result.add(targetIndex);
            }
        }
        return result;
    }


    private int[] getTargetIndexes(final int[] qIndexes, final ReadOnlySearchMap map) {
        int tIndexes[] = new int[qIndexes.length];
        for (int i = 0; i < tIndexes.length; i++) {
            tIndexes[i] = getTargetIndex(qIndexes[i], map);
        }
        return tIndexes;
    }

    /**
     * Returns the only target atom the map still allows for qIndex. It returns -1 when none is
     * allowed, and also as soon as a second one is found.
     */
    private int getTargetIndex(final int qIndex, final ReadOnlySearchMap map) {
        final int size = targetMolStack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL);
        int tIndex = -1;
        for (int i = 0; i < size; i++) {
            if (map.getMap(qIndex, i)) {
                if (tIndex != -1) {
                    return -1;
                }
                tIndex = i;
            }
        }
        return tIndex;
    }

    /**
     * Returns the union of the given atoms and all their query neighbours, with duplicates
     * removed. Its largest index marks when the whole neighbourhood is mapped.
     */
    private Integer[] getQueryNeighbourhood(final int[] qIndexes) {
        HashSet<Integer> neighbourhood = new HashSet<>();
        for (final int qIndex : qIndexes) {
            neighbourhood.add(qIndex);
            final int[] neighbours = querySearchData.getNeighbors(qIndex);
            for (final int neighbour : neighbours) {
                neighbourhood.add(neighbour);
            }
        }
        return neighbourhood.toArray(new Integer[neighbourhood.size()]);
    }

    /**
     * Both neighbour lists are translated to transformed-layer indexes first, so the ligand order
     * comparison runs on the molecules that provided the parities.
     */
    private boolean isSameParityClass(final int[] qNeighbours, final MolStack qMolStack, final int[] tNeighbours, final MolStack tMolStack) {
        final int[] q = getTransformedIndexes(qNeighbours, qMolStack, querySearchData);
        final int[] t = getTransformedIndexes(tNeighbours, tMolStack, targetSearchData);
        return MolAtom.isSameParityClass(q[0], q[1], q[2], q[3], t[0], t[1], t[2], t[3]);
    }

    private static int[] getTransformedIndexes(final int[] indexes, final MolStack molStack, final ReadOnlySearchData searchData) {
        assert indexes.length <= 4;
        final MolStackMapper internalToTransformed = molStack.getMapper(MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.TRANSFORMED);
        // Missing, unmapped and plain hydrogen positions stay at Integer.MAX_VALUE, so exactly
        // four values always reach MolAtom.isSameParityClass.
        int[] result = ArrayTools.createArray(4, Integer.MAX_VALUE);
        for (int i = 0; i < indexes.length; i++) {
            int transformedIndex = internalToTransformed.getIndex(indexes[i]);
            if (transformedIndex != -1 && !StructureSearchUtils.isPlainH(searchData, indexes[i])) {
                result[i] = transformedIndex;
            }
        }
        return result;
    }

    private static boolean hasEnhancedStereoLabel(final MolStack molStack,
                                                  final boolean[] isAtomInCheckedRegion,
                                                  final boolean isEnantiomerStereoSearchType,
                                                  final boolean isMolAbsolutStereoOption) {
        return EnhancedStereoDataContainer.hasEnhancedStereoLabel(molStack, isAtomInCheckedRegion, isEnantiomerStereoSearchType, isMolAbsolutStereoOption);
    }

    private static EnhancedStereoGetter getEnhancedStereoGetter(final MolStack molStack,
                                                                final boolean[] isAtomInCheckedRegion,  final boolean[] isStereoCenter,
                                                                final boolean isEnantiomerStereoSearchType,
                                                                final boolean isMolAbsStereo) {
        return new EnhancedStereoDataContainer(molStack, isAtomInCheckedRegion, isStereoCenter, isEnantiomerStereoSearchType, isMolAbsStereo);
    }
}
