package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStack.LayerName;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;
import beldetia.util.EmptyArrays;

import java.util.Arrays;
import java.util.List;

/**
 * Restricts the search map based on the higher order stereo records of the query and the target.
 */
class HigherOrderStereoMatcher implements MoleculeMatcher {
    /**
     * Number of stereo types. The index constants below equal the getIndex values of
     * HigherOrderStereoType, and the per-type record arrays are indexed by them.
     */
    static final int STEREO_TYPE_LEN = HigherOrderStereoType.values().length;
    /** Index of tetrahedral stereo type.*/
    public static final int TETRAHEDRAL_STEREO_INDEX = 0;
    /** Index of cistrans stereo type.*/
    public static final int CISTRANS_STEREO_INDEX = 1;
    /** Index of axial stereo type.*/
    public static final int AXIAL_STEREO_INDEX = 2;
    /** Index of atropisomeric stereo type.*/
    public static final int ATROP_STEREO_INDEX = 3;
    /** Index of bicyclo stereo type.*/
    public static final int BICYCLO_STEREO_INDEX = 4;
    
    /**
     * Sentinel values returned in place of a real CIP value when the record atoms cannot be mapped
     * uniquely. Callers compare them by identity.
     */
    private enum CipValueProblem implements CIPValue {
        NON_MAPPABLE,
        MULTIPLE_MAPPING;
    }
    
    private SearchOptions searchOptions;
    
    /** 
     * Stereo informations about the query.
     */
    private HigherOrderStereoData queryData;
    /** 
     * Stereo informations about the target.
     */
    private HigherOrderStereoData targetData;
    
    private ReadOnlySearchData querySearchData;
    private MolStack queryMolStack;
    private ReadOnlySearchData targetSearchData;
    private MolStack targetMolStack;
    
    @Override
    public void setSearchOptions(final MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
        // Data is rebuilt whenever the options object differs by identity, even if its settings
        // are equal.
        if (queryMolStack != null && (queryData == null || queryData.getSearchOptions() != searchOptions)) { //TODO is condition check needed?
            queryData = new HigherOrderStereoData(searchOptions, queryMolStack);
        }
        if (targetMolStack != null && (targetData == null || targetData.getSearchOptions() != searchOptions)) { //TODO is condition check needed?
            targetData = new HigherOrderStereoData(searchOptions, targetMolStack);
        }
        
    }

    @Override
    public void setQuery(final ReadOnlySearchData querySearchData, final MolStack queryMolStack) {
        this.queryMolStack = queryMolStack;
        this.querySearchData = querySearchData;
        // Rebuilt only for a different stack instance; passing the same stack again keeps the
        // existing data.
        if (queryData == null || queryData.getMolStack() != queryMolStack) {
            queryData = new HigherOrderStereoData(searchOptions, queryMolStack);
        }
    }

    @Override
    public void setTarget(final ReadOnlySearchData targetSearchData, final MolStack targetMolStack) {
        this.targetMolStack = targetMolStack;
        this.targetSearchData = targetSearchData;
        if (targetData == null || targetData.getMolStack() != targetMolStack) {
            targetData = new HigherOrderStereoData(searchOptions, targetMolStack);
        }
    }

    /**
     * Returns the value with its parity or side reversed. Values other than the two opposite ones
     * are returned unchanged.
     */
    static CIPValue getSwitchedStereoValue(final HigherOrderStereoRecord record) {
        switch (record.getType()) {
        case TETRAHEDRAL:
            switch ((TetrahedralStereoValue) record.value) {
            case ODD:
                return TetrahedralStereoValue.EVEN;
            case EVEN:
                return TetrahedralStereoValue.ODD;
            default:
                return record.value;
            }
        case AXIAL:
            switch ((AxialStereoValue) record.value) {
            case ODD:
                return AxialStereoValue.EVEN;
            case EVEN:
                return AxialStereoValue.ODD;
            default:
                return record.value;
            }
        case ATROP:
            switch ((AtropStereoValue) record.value) {
            case ODD:
                return AtropStereoValue.EVEN;
            case EVEN:
                return AtropStereoValue.ODD;
            default:
                return record.value;
            }
        case CIS_TRANS:
            switch ((CisTransStereoValue) record.value) {
            case CIS:
                return CisTransStereoValue.TRANS;
            case TRANS:
                return CisTransStereoValue.CIS;
            default:
                return record.value;
            }
        case BICYCLO:
            switch ((BicycloStereoValue) record.value) {
            case TOWARDS_HIGHER_BRIDGE:
                return BicycloStereoValue.TOWARDS_LOWER_BRIDGE;
            case TOWARDS_LOWER_BRIDGE:
                return BicycloStereoValue.TOWARDS_HIGHER_BRIDGE;
            default:
                return record.value;
            }
        // With assertions disabled, an unknown type keeps its value.
        default:
            assert false: "Illegal stereo type used: " + record.getType();
            return record.value;
        }
    }

    @Override
    public void compareAllAtoms(final SearchMap map) {
        // Fills the missing other ligands first, because refine later matches ligands against
        // them.
        addInitializedLigands();
        restrictMatchOnStereo(queryData.getInternalStereoRecords(), targetData.getInternalStereoRecords(), false, map);
        // stereo search type 2 restricts the map in the reverse direction too
        if (searchOptions.getStereoSearchType() == 2) {
            // In the reverse pass, target pillars keep mappings only to query atoms that are
            // pillars of a query record of the same type.
            restrictMatchOnStereo(targetData.getInternalStereoRecords(), queryData.getInternalStereoRecords(), true, map);
        }
    }

    /**
     * Fills the missing other ligands of the cis-trans and axial records of the query and the target
     * with pillar neighbours that have no rearranged index.
     */
    private void addInitializedLigands() {
        // Records are changed in place, so a position that has been filled is no longer -1 and is
        // not filled again on later calls.
        boolean[] isQueryV = {true, false};
        for (boolean isQuery: isQueryV) {
            List<HigherOrderStereoRecord>[] stereoRecords = isQuery ? queryData.getInternalStereoRecords() : targetData.getInternalStereoRecords();
            ReadOnlySearchData searchData = isQuery ? querySearchData : targetSearchData;
            int[] checkedStereoTypes = {CISTRANS_STEREO_INDEX, AXIAL_STEREO_INDEX};
            for (int stereoType: checkedStereoTypes) {
                for (HigherOrderStereoRecord record: stereoRecords[stereoType]) {
                    for (int ligandPos = 0; ligandPos < record.ligands.length; ligandPos++) {
                        if (record.otherLigands[ligandPos] == -1) {
                            int pillar = record.pillars[ligandPos];
                            int[] neighbours = searchData.getNeighbors(pillar);
                            for (int neigh: neighbours) {
                                // Any neighbour without a rearranged index qualifies. When several
                                // qualify, the last one in neighbour order is kept; when none
                                // does, the position stays -1.
                                if (searchData.getInnerToRearrangedMap(neigh) == -1) {
                                    record.otherLigands[ligandPos] = neigh;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the mappings of query pillars to target atoms that are not pillars
     * of any target record of the same stereo type.
     * 
     * @param queryStereoRecords stereo records of the query side, by stereo type
     * @param targetStereoRecords stereo records of the target side, by stereo type
     * @param switchRoles whether the query and target indexes of the map are swapped
     * @param map the search map to restrict
     */
    private void restrictMatchOnStereo(final List<HigherOrderStereoRecord>[] queryStereoRecords, final List<HigherOrderStereoRecord>[] targetStereoRecords, final boolean switchRoles, final SearchMap map) {
        // In the reversed pass the map's second index is a query atom, so the array is sized by
        // the query.
        final int targetAtomNum = !switchRoles ? targetSearchData.getAtomCount() : querySearchData.getAtomCount();
        for (int stereoTypeInd = 0; stereoTypeInd < queryStereoRecords.length; stereoTypeInd++) {
            // mark target atoms which are pillars of a stereo record of this type
            final boolean[] hasTargetStereo = new boolean[targetAtomNum];
            // Pillar indexes must be below targetAtomNum.
            for (HigherOrderStereoRecord record: targetStereoRecords[stereoTypeInd]) {
                for (int atom: record.pillars) {
                    hasTargetStereo[atom] = true;
                }
            }
            // A target atom with no record of this type loses every mapping from query pillars of
            // this type. A type with no query records changes nothing.
            for (int targetAtom = 0; targetAtom < targetAtomNum; targetAtom++) {
                if (!hasTargetStereo[targetAtom]) {
                    for (HigherOrderStereoRecord queryRecord: queryStereoRecords[stereoTypeInd]) {
                        for (int queryPillar: queryRecord.pillars) {
                            if (!switchRoles) {
                                map.clearMap(queryPillar, targetAtom);
                            } else {
                                map.clearMap(targetAtom, queryPillar);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Method to refine searchmap
     *
     * @param   depth  depth
     * @param   map    SearchMap to refine
     * @param   idxAlgOnly   indexes
     */
    @Override
    public void refine(final int depth, final SearchMap map, final int[] idxAlgOnly) {
        // A query atom with no records keeps all its mappings. One with records loses its mappings
        // to target atoms that have no records.
        final List<List<HigherOrderStereoRecord>> queryAtomToStereoRecordsTable = queryData.getAtomToStereoRecordsTable(querySearchData);
        final List<List<HigherOrderStereoRecord>> targetAtomToStereoRecordsTable = targetData.getAtomToStereoRecordsTable(targetSearchData);
        // Clears the mappings whose stereo records cannot match
        for (int queryAtom = 0; queryAtom < queryAtomToStereoRecordsTable.size(); queryAtom++) {
            List<HigherOrderStereoRecord> queryStereoRecordsOfAtom = queryAtomToStereoRecordsTable.get(queryAtom);
            for (int targetAtom = 0; targetAtom < targetAtomToStereoRecordsTable.size(); targetAtom++) {
                if (map.getMap(queryAtom, targetAtom)) {
                    List<HigherOrderStereoRecord> targetStereoRecordsOfAtom = targetAtomToStereoRecordsTable.get(targetAtom);
                    // clear the mapping if a query record matches none of the target records
                    for (HigherOrderStereoRecord queryStereoRecord: queryStereoRecordsOfAtom) {
                        boolean queryRecordMatchedToATargetRecord = false;
                        for (HigherOrderStereoRecord targetStereoRecord: targetStereoRecordsOfAtom) {
                            // Every target record is tried with no early exit; a single match is
                            // enough.
                            queryRecordMatchedToATargetRecord |= canStereoRecordsMatch(queryStereoRecord, targetStereoRecord, map);
                        }
                        // One unmatched query record clears the pair, and the pair may be cleared
                        // more than once.
                        if (!queryRecordMatchedToATargetRecord) {
                            map.clearMap(queryAtom, targetAtom);
                        }
                    }
                }
            }
        }
    }

    private boolean canStereoRecordsMatch(final HigherOrderStereoRecord queryStereoRecord, final HigherOrderStereoRecord targetStereoRecord, final SearchMap map) {
        if (queryStereoRecord.getType() != targetStereoRecord.getType()) {
            return false;
        }
        // Bicyclo values are compared directly, switched if other ligands of the target are used.
        if (queryStereoRecord.getType() == HigherOrderStereoType.BICYCLO) {
            // MULTIPLE_MAPPING is accepted because the choice is still open. NON_MAPPABLE falls
            // through to false.
            final CIPValue tVal = getSwitchedStereo(queryStereoRecord, targetStereoRecord, map);
            if (tVal == queryStereoRecord.value || tVal == CipValueProblem.MULTIPLE_MAPPING) {
                return true;
            }
        } else {
            final int[][] mappings = getMappings(queryStereoRecord, targetStereoRecord, map);
            // && binds tighter than ||. An ambiguous result (length 2) is accepted without
            // comparing descriptors, a unique one (length 1) must pass equalsTo, and an empty one
            // fails.
            if (mappings.length == 2 || mappings.length == 1 
                    && queryStereoRecord.descriptor.equalsTo(targetStereoRecord.descriptor, mappings[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * @param qRecord Query HigherorderStereoRecord.
     * @param tRecord Target HigherorderStereoRecord.
     * @param map SearchMap of the track.
     * @return value of tRecord, switched if needed, if the mapping of the pillar and ligand atoms is unique.
     *     Otherwise {@link CipValueProblem#NON_MAPPABLE} or {@link CipValueProblem#MULTIPLE_MAPPING}.
     */
    private CIPValue getSwitchedStereo(final HigherOrderStereoRecord qRecord, final HigherOrderStereoRecord tRecord, final SearchMap map) {
        // Calculate mapping between pillars
        for (int qPillar: qRecord.pillars) {
            // Each query pillar must reach exactly one of the target pillars.
            final IntVector mappings = calculatePossibleMappings(qPillar, tRecord.pillars, map);
            if (mappings.size() != 1) {
                return mappings.size() == 0 ? CipValueProblem.NON_MAPPABLE : CipValueProblem.MULTIPLE_MAPPING;
            }
        }
        
        // Calculate mapping between the center's ligands
        int otherLigandUsageNum = 0;
        for (int qLigand: qRecord.ligands) {
            int mappingPossibilities = 0;
            // A query ligand may land on a target ligand or on a target other ligand, but on
            // exactly one atom in total.
            mappingPossibilities += calculatePossibleMappings(qLigand, tRecord.ligands, map).size();
            final int otherLigandUsageForQLigand = calculatePossibleMappings(qLigand, tRecord.otherLigands, map).size(); 
            mappingPossibilities += otherLigandUsageForQLigand;
            // Summed over all query ligands; isSwitchNeeded decides from the total.
            otherLigandUsageNum += otherLigandUsageForQLigand;
            if (mappingPossibilities != 1) {
                return mappingPossibilities == 0 ? CipValueProblem.NON_MAPPABLE : CipValueProblem.MULTIPLE_MAPPING;
            }
        }
        
        return isSwitchNeeded(otherLigandUsageNum, qRecord) ? getSwitchedStereoValue(tRecord) : tRecord.value;
    }
    
    /**
     *
     * @param qRecord Query HigherorderStereoRecord.
     * @param tRecord Target HigherorderStereoRecord.
     * @param map     SearchMap object representing the current mappings.
     * @return a single mapping at the query input layer if the record atoms map uniquely,
     *     two empty arrays if some atom has more possible mappings, otherwise an empty array.
     */
    private int[][] getMappings(final HigherOrderStereoRecord qRecord, final HigherOrderStereoRecord tRecord, final SearchMap map) {
        // Indexed by query internal atom. -1 marks atoms outside the record.
        final int[] uniqueMapping = new int[map.getQueryAtomCount()];
        Arrays.fill(uniqueMapping, -1);
        // Calculate mapping between pillars
        for (int qPillar: qRecord.pillars) {
            final IntVector mappings = calculatePossibleMappings(qPillar, tRecord.pillars, map);
            if (mappings.size() != 1) {
                // Length 0 means no mapping and length 2 means several. The inner arrays are empty
                // and only the length is read.
                return mappings.size() == 0 ? EmptyArrays.INT2D : new int[2][0];
            }
            uniqueMapping[qPillar] = mappings.get(0);
        }
        
        // Calculate mapping between the center's ligands
        for (int qLigand: qRecord.ligands) {
            final IntVector mappings = calculatePossibleMappings(qLigand, tRecord.ligands, map);
            mappings.addAll(calculatePossibleMappings(qLigand, tRecord.otherLigands, map)); 
            if (mappings.size() != 1) {
                return mappings.size() == 0 ? EmptyArrays.INT2D : new int[2][0];
            }
            uniqueMapping[qLigand] = mappings.get(0);
        }
        
        // Calculate mapping between the center's existing other ligands
        for (int qLigand: qRecord.otherLigands) {
            // Query other ligands are optional, but when present they must map uniquely, the same
            // as ligands.
            if (qLigand != -1) {
                final IntVector mappings = calculatePossibleMappings(qLigand, tRecord.ligands, map);
                mappings.addAll(calculatePossibleMappings(qLigand, tRecord.otherLigands, map)); 
                if (mappings.size() != 1) {
                    return mappings.size() == 0 ? EmptyArrays.INT2D : new int[2][0];
                }
                uniqueMapping[qLigand] = mappings.get(0);
            }
        }

        // In case of axial stereo atom central atom has to be mapped also
        if (qRecord.descriptor instanceof AxialStereoDescriptor && tRecord.descriptor instanceof AxialStereoDescriptor) {
            final AxialStereoDescriptor qAsd = (AxialStereoDescriptor) qRecord.descriptor;
            final AxialStereoDescriptor tAsd = (AxialStereoDescriptor) tRecord.descriptor;
            final int qCentralAtom = queryMolStack.getMapper(LayerName.SEARCHER_INPUT, LayerName.SEARCH_INTERNAL).getIndex(qAsd.getCentralAtomIndex());
            final int tCentralAtom = targetMolStack.getMapper(LayerName.SEARCHER_INPUT, LayerName.SEARCH_INTERNAL).getIndex(tAsd.getCentralAtomIndex());
            // An unmappable central atom rejects the record pair.
            if (!map.getMap(qCentralAtom, tCentralAtom)) {
                return EmptyArrays.INT2D;
            }
            uniqueMapping[qCentralAtom] = tCentralAtom;
        }
        final int newArraySize = queryMolStack.getMolSize(LayerName.SEARCHER_INPUT);
        final int[] mappingAtInputLayer = ArrayTools.createArray(newArraySize, -1);
        final MolStackMapper innerToInputMapper = queryMolStack.getMapper(LayerName.SEARCH_INTERNAL, LayerName.SEARCHER_INPUT);
        // Converts to the query input layer. Internal atoms without an input index are dropped,
        // and target values are given as rearranged indexes.
        for (int qInternal = 0; qInternal < uniqueMapping.length; qInternal++) {
            final int newIndex = innerToInputMapper.getIndex(qInternal);
            if (newIndex != -1) {
                mappingAtInputLayer[newIndex] = targetSearchData.getInnerToRearrangedMap(uniqueMapping[qInternal]);
            }
        }
        
        final int[][] ret = new int[1][];
        ret[0] = mappingAtInputLayer;
        return ret;
    }

    /**
     * Calculates the target atoms the query atom in the first parameter can be mapped to.
     * 
     * @param qAtom Query atom index.
     * @param targetAtoms Array of target atom indexes, -1 entries are skipped.
     * @param map SearchMap object representing the current mappings.
     * @return the mappable target atom indexes, empty if there are none.
     */
    private IntVector calculatePossibleMappings(final int qAtom, final int[] targetAtoms, final SearchMap map) {
        // -1 entries stand for absent other ligands and are skipped.
        final IntVector mappingPossibilities = new IntVector(targetAtoms.length);
        for (int tAtom: targetAtoms) {
            if (tAtom != -1 && map.getMap(qAtom, tAtom)) {
                mappingPossibilities.add(tAtom);
            }
        }
        return mappingPossibilities;
    }

    /**
     * Determines that the target stereo informations should be switched to
     * match query stereo informations.
     * 
     * @param otherLigandUsageNum int; number of query's ligand which is
     *     mapped to target center's virtual other ligand.
     * @param qRecord HigherorderStereoRecord; to determines if different
     *     stereo descriptor values have in bicyclo case different switching
     *     approach.
     * @return <code>true</code> if switching needed to correct disordered ligands.
     */
    private boolean isSwitchNeeded(final int otherLigandUsageNum, final HigherOrderStereoRecord qRecord) {
        // For bicyclo, any use of an other ligand switches the value. For the other types only
        // exactly one use does; two or more leave the value as it is.
        if (qRecord.getType() == HigherOrderStereoType.BICYCLO) {
            // target center bridge ligand values must be switched
            return otherLigandUsageNum > 0;
        } else {
            // Switch values of target if only one ligand of query mapped to the
            // other ligand.
            return otherLigandUsageNum == 1;
        }
    }
    
    @Override
    public boolean isSpecialQueryH(int atomInd, MolStack molStack) {
        // As a side effect, switches the matcher to the given stack and rebuilds the query data if
        // the stack differs. The search data is kept.
        this.setQuery(querySearchData, molStack);
        return this.queryData.isSpecialH(atomInd);
    }
    
    @Override
    public boolean isSpecialTargetH(int atomInd, MolStack molStack) {
        // As a side effect, switches the matcher to the given stack and rebuilds the target data
        // if the stack differs. The search data is kept.
        this.setTarget(targetSearchData, molStack);
        return this.targetData.isSpecialH(atomInd);
    }
}
