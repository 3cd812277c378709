package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.stereo.BicycloStereoRecognizer;
import beldetia.core.calculations.stereo.CIPStereoRecognizer;
import beldetia.formats.MolExporter;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains all the information the {@link HigherOrderStereoMatcher} stereo matching algorithm needs to handle Cis-Trans, Axial and syn/anti stereo chemistry.
 */
public class HigherOrderStereoData {
    /** one list of records per stereo type, indexed by the {@link HigherOrderStereoType} index;
     * BICYCLO type stereo records are stored at index 4 */
    private List<HigherOrderStereoRecord>[] stereoOrigIdx = null;
    /**
     * Same layout as stereoOrigIdx, but the atom indexes are mapped to the SEARCH_INTERNAL layer,
     * and records that cannot be mapped are left out.
     */
    private List<HigherOrderStereoRecord>[] stereoInternalIdx = null;

    /** indexes of the H atoms which remained on a ligand position of a stereo record in the query molecule */
    private IntVector hLigands = null;

    /** Table records from internal atom indexes to stereo records in which the atoms in the input are involved. */
    private List<List<HigherOrderStereoRecord>> atomToStereoRecordsTable;

    private final SearchOptions searchOptions;
    private final MolStack molStack;

    private static Logger logger = Logger.getLogger(HigherOrderStereoData.class.getName());

    /* ****************************************************************************************************************/
    /*  Constructors
    /* ****************************************************************************************************************/

    HigherOrderStereoData(SearchOptions searchOptions, MolStack molStack) {
        this.searchOptions = searchOptions;
        this.molStack = molStack;
    }

    /* ****************************************************************************************************************/
    /*  Getters / Setters
    /* ****************************************************************************************************************/

    private List<HigherOrderStereoRecord>[] getOriginalStereoRecords() {
        if (stereoOrigIdx == null) {
            stereoOrigIdx = getStereoIndexes(searchOptions, molStack);
        }
        return stereoOrigIdx;
    }

    /** Calculates the stereo records if they are not calculated already, and converts them to internal atoms indexes. */
    public List<HigherOrderStereoRecord>[] getInternalStereoRecords() {
        if (stereoInternalIdx == null) {
            convert2InternalIndexes();
        }
        return stereoInternalIdx;
    }

    /** This method performs the conversion of the stereo records which contain H on the query
     * molecule on ligand position. The ligands in the new records are non hydrogen atoms.<br/>
     * This function can be invoked only after ligands are selected of HigherOrderStereoRecord objects.<br/>
     * This method is being invoked when calling {@link #isSpecialH(int)}.
     * */
    private IntVector getHLigands() {
        // This runs at most once per instance because it rewrites the original records in place; a
        // second pass would swap the already-swapped ligands back.
        if (hLigands == null) {
            // Uses the searcher input molecule because the original records hold input-layer
            // indexes.
            Molecule mol = molStack.getMol(MolStack.LayerName.SEARCHER_INPUT).asMolecule();
            hLigands = changeToNonHRecords(mol, getOriginalStereoRecords());
        }
        return hLigands;
    }

    /* ****************************************************************************************************************/
    /*  Configure stereo data
    /* ****************************************************************************************************************/

    private static List<HigherOrderStereoRecord>[] getStereoIndexes(SearchOptions searchOptions, MolStack molStack) {
        Molecule inputMol = molStack.getMol(MolStack.LayerName.SEARCHER_INPUT).asMolecule();
        List<HigherOrderStereoRecord>[] result = calculateAlleneAxialRecords(inputMol, searchOptions);
        // When syn/anti stereo is ignored, the BICYCLO list at index 4 stays empty.
        if (!searchOptions.isIgnoreSynAntiStereo()) { // skip the syn/anti calculation when it is ignored
            calculateBicycloRecords(inputMol, searchOptions, result);
        }
        return result;
    }

    /**
     * Appends one BICYCLO record per descriptor to stereoOrigIdx[4], which must already hold a
     * list. The pillar is the map key, the ligands are the high bridge atoms and the otherLigands
     * are the low bridge atoms.
     */
    public static void calculateBicycloRecords(Molecule mol, SearchOptions searchOptions, List<HigherOrderStereoRecord>[] stereoOrigIdx) {
        BicycloStereoRecognizer bicycloStereoRecognizer = new BicycloStereoRecognizer();
        bicycloStereoRecognizer.calculateDescriptors(mol);
        // Stereo model 2 uses the full descriptor set; every other model uses the local
        // descriptors.
        HashMap<Integer,BicycloStereoDescriptor[]> descriptors =
                (searchOptions.getStereoModel() == 2)
                        ? bicycloStereoRecognizer.getDescriptors()
                        : bicycloStereoRecognizer.getLocalDescriptors();
        for (Integer bicycloLigandIndex : descriptors.keySet()) {
            BicycloStereoDescriptor[] bicycloStereoDescriptors = descriptors.get(bicycloLigandIndex);
            for (BicycloStereoDescriptor bicycloStereoDescriptor : bicycloStereoDescriptors) {
                int value = bicycloStereoDescriptor.getStereoValue();
                if (value != 6) {
                    int[] pillars = new int[]{bicycloLigandIndex};
                    int[] ligands = bicycloStereoDescriptor.getHighBridgeAtomIndexes();
                    int[] otherLigands = bicycloStereoDescriptor.getLowBridgeAtomIndexes();
                    stereoOrigIdx[4].add(new HigherOrderStereoRecord(HigherOrderStereoType.BICYCLO, BicycloStereoValue.fromCode(value), pillars, ligands, otherLigands, null));
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("SynAntiRecognizer object: " + bicycloStereoRecognizer.toString());
            logger.fine("Syn-anti stereo centers:" + stereoOrigIdx[4].toString());
        }
    }

    /**
     * This method performs the conversion of the stereo records which contain H on the query
     * molecule on ligand position. The ligands in the new records are non hydrogen atoms.
     *
     * @param mol the molecule in which ligands are searched
     * @param stereoOrigIdx List of HigherOrderStereoRecords
     * @return indexes of the H atoms which could not be replaced by a non hydrogen ligand
     */
    private static IntVector changeToNonHRecords(Molecule mol, List<HigherOrderStereoRecord>[] stereoOrigIdx) {
        IntVector hLigands = new IntVector();
        // Only type indexes 2 to 4 are rewritten; records of lower types keep their ligands as
        // recognized.
        for (int stereoTypeInd = 2; stereoTypeInd <= 4; stereoTypeInd++) {
            List<HigherOrderStereoRecord> stereoDefList = stereoOrigIdx[stereoTypeInd];
            for (HigherOrderStereoRecord record : stereoDefList) {
                for (int ligandInd = 0; ligandInd < record.ligands.length; ligandInd++) {
                    if (mol.getAtom(record.ligands[ligandInd]).getAtno() == 1) { // if an H is on a ligand position
                        // otherLigands[i] holds the alternative neighbour for ligands[i], or -1
                        // when that side had only one ligand, as built in
                        // calculateAlleneAxialRecords.
                        int ligandPair = record.otherLigands[ligandInd];
                        if (ligandPair != -1 && mol.getAtom(ligandPair).getAtno() != 1) { // if there is a pair atom for H which is not H
                            // The H moves to otherLigands and the heavy atom becomes the reference
                            // ligand. Because the reference changes, the stereo value must be
                            // switched too, so a cis record referenced to H becomes trans when
                            // referenced to the other neighbour.
                            record.otherLigands[ligandInd] = record.ligands[ligandInd];
                            record.ligands[ligandInd] = ligandPair;
                            record.value = HigherOrderStereoMatcher.getSwitchedStereoValue(record);
                        } else { // then there in no other atom in this place in the stereo definition
                            // No heavy alternative exists, so the H stays as the reference ligand
                            // and isSpecialH reports it later.
                            hLigands.add(record.ligands[ligandInd]);
                        }
                    }
                    // if we have a syn-anti record and its pillar is H, register the pillar as a special H
                    if (record.getType().getIndex() == 4) {
                        int pillarAtom = record.pillars[0];
                        if (mol.getAtom(pillarAtom).getAtno() == 1) { // if the pillar is an H
                            hLigands.add(pillarAtom);
                        }
                    }
                }
            }
        }
        return hLigands;
    }

    /**
     * To handle invalid stereo definitions during Searcher initialization the recognized stereo descriptors have to be converted
     * to stereo definitions which contain only valid values, and they have no double bond in the pillar-pillar connection.
     *
     * @param mol molecule to be matched
     * @return List of HigherOrderStereoRecords (a list for each stereo type)
     */
    public static List<HigherOrderStereoRecord>[] calculateAlleneAxialRecords(Molecule mol, SearchOptions searchOptions) {
        // The recognizer is skipped only when both options are set. In that case no ATROP records
        // are produced either, since ATROP descriptors come from the same recognizer call.
        boolean ignoreRecognizersStereo = searchOptions.isIgnoreCumuleneOrRingCisTransStereo()
                        && searchOptions.isIgnoreAxialStereo();
        // if the recognized stereo information is not used
        // to calculate stereo data for the HigherOrderStereoMatcher
        final Collection<CIPStereoDescriptorIface> stereoDefs;
        if (ignoreRecognizersStereo) {
            stereoDefs = Collections.emptySet();
        } else {
            final EnumSet<CIPStereoDescriptorIface.CIPType> descriptorTypes =
                    EnumSet.of(CIPStereoDescriptorIface.CIPType.CISTRANS, CIPStereoDescriptorIface.CIPType.AXIAL,
                            CIPStereoDescriptorIface.CIPType.ATROP); // only search: CisTrans, Axial, Atrop
            stereoDefs = CIPStereoRecognizer.calculateCIPStereoDescriptors(mol, descriptorTypes);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Stereo definitions:\n" + stereoDefs.toString());
            try {
                logger.finest("Molecule in mrv:\n" + MolExporter.exportToFormat(mol, "mrv"));
            } catch (IOException e) {
                logger.finest(e.toString());
            }
        }

        // A list is allocated for every type so later code can index any type without null checks,
        // including index 4 in calculateBicycloRecords and indexes 2 to 4 in changeToNonHRecords.
        List<HigherOrderStereoRecord>[] result = new ArrayList[HigherOrderStereoMatcher.STEREO_TYPE_LEN];
        for (int i = 0; i < HigherOrderStereoMatcher.STEREO_TYPE_LEN; i++) {
            result[i] = new ArrayList<HigherOrderStereoRecord>();
        }

        for (CIPStereoDescriptorIface stereoDef : stereoDefs) {
            HigherOrderStereoType type = HigherOrderStereoType.fromCIPType(stereoDef.getType());
            CIPStereoDescriptorIface.CIPValue value = stereoDef.getStereoValue();
            // TOWARDS_EITHER_BRIDGE counts as unknown here, so such values never become records.
            if (isUnknownValue(value) || type == HigherOrderStereoType.TETRAHEDRAL) {
                continue;
            }
            // Exactly two active parts are required. Any other count throws and aborts the whole
            // record calculation, not just this descriptor.
            if (stereoDef.getStereoActiveParts().length != 2) {
                throw new IllegalArgumentException("Not handled number of stereo active part:" + Arrays.toString(stereoDef.getStereoActiveParts()));
            }

            StereoActivePart part1 = stereoDef.getStereoActiveParts()[0];
            StereoActivePart part2 = stereoDef.getStereoActiveParts()[1];
            int[] pillars = new int[]{part1.getStereoActiveAtom(), part2.getStereoActiveAtom()};
            MolBond bondBetweenPillars = mol.getAtom(pillars[0]).getBondTo(mol.getAtom(pillars[1]));

            if ((bondBetweenPillars != null && bondBetweenPillars.getType() == 2) // trans-cycloalkene, 1,1-dimetoxi-ethene ...
                || (type == HigherOrderStereoType.CIS_TRANS && searchOptions.isIgnoreCumuleneOrRingCisTransStereo())
                || (type == HigherOrderStereoType.AXIAL && searchOptions.isIgnoreAxialStereo())
            ) {
                // ignored cis-trans and peripheral double bond
                continue;
            }

            // Cloned so the in-place reordering by switchHLigands works on a private array.
            int[] part1Ligands = part1.getLigands().clone();
            switchHLigands(mol, part1Ligands);
            int[] part2Ligands = part2.getLigands().clone();

            // A side with no ligands has no reference atom for ligands[0] or ligands[1], so no
            // record can be built.
            if (part1Ligands.length == 0 || part2Ligands.length == 0) { // silly input, how could we match
                continue;
            }
            switchHLigands(mol, part2Ligands);
            // ligands[0] comes from part1 and ligands[1] from part2. After switchHLigands, each is
            // a heavy atom whenever its side has one heavy and one H ligand.
            int[] ligands = {part1Ligands[0], part2Ligands[0]};

            // Each side contributes one slot. For example, part1 {a,b} and part2 {c} give
            // otherLigands [b, -1], while part1 {a} and part2 {c,d} give [-1, d].
            IntVector otherLigands = new IntVector(part1Ligands.length + part2Ligands.length - 2);
            otherLigands.addElements(part1Ligands, 1, part1Ligands.length - 1); // skip ligands[0], add the remaining
            if (part1Ligands.length == 1) {
                otherLigands.add(-1); // to add a place for the ligand[0]
            }
            otherLigands.addElements(part2Ligands, 1, part2Ligands.length - 1); // skip ligands[1], add the remaining
			if (part2Ligands.length == 1) {
				otherLigands.add(-1); // to add a place for the ligand[1];
			}
            HigherOrderStereoRecord record = new HigherOrderStereoRecord(type, value, pillars, ligands, otherLigands.toArray(), stereoDef);
            result[type.getIndex()].add(record);
        }
        return result;
    }

    /**
     * True for the UNKNOWN value of each CIP type and for the syn/anti value that points towards
     * either bridge.
     */
    private static boolean isUnknownValue(CIPStereoDescriptorIface.CIPValue value) {
        CIPStereoDescriptorIface.CIPValue[] unknownValues = {CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN,
                CIPStereoDescriptorIface.CIPValue.AxialStereoValue.UNKNOWN,
                CIPStereoDescriptorIface.CIPValue.AtropStereoValue.UNKNOWN, BicycloStereoValue.TOWARDS_EITHER_BRIDGE};
        return ArrayTools.indexOf(unknownValues, value) != -1;
    }

    /**
     * ensures that H is second ligand
     */
    private static void switchHLigands(Molecule mol, int[] part1Ligands) {
        // Only two-ligand sides are reordered, and only when exactly the first ligand is H; H-H or
        // heavy-heavy pairs keep their order.
        if (part1Ligands.length == 2 && mol.getAtom(part1Ligands[0]).getAtno() == 1 && mol.getAtom(part1Ligands[1]).getAtno() != 1) {
            int first = part1Ligands[0];
            part1Ligands[0] = part1Ligands[1];
            part1Ligands[1] = first;
        }
    }

    /**
     * This method calculates the internal indexes of the atoms in the stereo records, and stores them in the stereoInternalIdx array.
     */
    void convert2InternalIndexes() {
        List<HigherOrderStereoRecord>[] originalStereoRecords = getOriginalStereoRecords();
        ArrayList<HigherOrderStereoRecord>[] result = new ArrayList[originalStereoRecords.length];
        //init result
        for (int i = 0; i < result.length; i++) {
            result[i] = new ArrayList<HigherOrderStereoRecord>();
        }
        for (int stereoTypeInd = 0; stereoTypeInd < originalStereoRecords.length; stereoTypeInd++) { // handle different stereo types
            for (HigherOrderStereoRecord record : originalStereoRecords[stereoTypeInd]) {
                // Copied so the original records keep their input-layer indexes for
                // changeToNonHRecords.
                HigherOrderStereoRecord convRecord = new HigherOrderStereoRecord(record);

                int[] convIndexes = getConvertedIndex(convRecord.pillars);
                // A record loses its meaning if any pillar or reference ligand has no internal
                // counterpart, so it is dropped.
                if (hasMinusIndex(convIndexes)) {
                    continue;
                }
                convRecord.pillars = convIndexes;

                convIndexes = getConvertedIndex(convRecord.ligands);
                if (hasMinusIndex(convIndexes)) {
                    continue;
                }
                convRecord.ligands = convIndexes;

                convIndexes = getConvertedIndex(convRecord.otherLigands);
                // For other types, -1 entries in otherLigands are kept as empty places and skipped
                // when building the atom table. For BICYCLO, every bridge atom must map.
                if (stereoTypeInd == 4) {
                    if (hasMinusIndex(convIndexes)) {
                        // bridge atom(s) missing from the internal molecule cannot be matched,
                        // so let us ignore the synanti stereo value ("unknown")
                        continue;
                    }
                }
                convRecord.otherLigands = convIndexes;
                result[stereoTypeInd].add(convRecord);
            }
        }
        stereoInternalIdx = result;
    }

    private static boolean hasMinusIndex(int[] convIndexes) {
        for (int index : convIndexes) {
            // Any negative index counts as unmapped, not only -1.
            if (index < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts origIndexes to internal atom indexes. returned array has the same length as the
     * input array.
     * @param atomIndexes in the molecule of the searcher input.
     * @return indexes. -1 is used instead of the added atoms
     */
    private int[] getConvertedIndex(int[] atomIndexes) {
        // Maps from the searcher input layer to the internal layer; the returned array keeps the
        // input order and length.
        MolStackMapper inputToInnerMapper = molStack.getMapper(
                MolStack.LayerName.SEARCHER_INPUT, MolStack.LayerName.SEARCH_INTERNAL);
        return inputToInnerMapper.getIndexes(atomIndexes);
    }

    /** True if the ligand of a stereo definition is a hydrogen on the original query molecule */
    boolean isSpecialH(int atomInd) {
        // The first call triggers changeToNonHRecords, which rewrites the original records.
        return getHLigands().contains(atomInd);
    }

    /** Gets a table to map internal atom indexes to a list of stereo records the atom is involved in (as ligand, pillar or other ligand).
     * The result array is lazy loaded. Thus it is calculated only when needed (not at initialization) */
    public List<List<HigherOrderStereoRecord>> getAtomToStereoRecordsTable(ReadOnlySearchData searchData) {
        if (atomToStereoRecordsTable == null) {
            // The table is built once, sized by the atom count of the first searchData passed in.
            // Later calls return it unchanged, and every internal index in the records must be
            // below that count.
            atomToStereoRecordsTable = createAtomToStereoRecordTable(getInternalStereoRecords(), searchData.getAtomCount());
        }
        return atomToStereoRecordsTable;
    }

    /**
     * Create table to map atom indexes to a list of stereo records the atom is involved in (as ligand, pillar or other ligand).
     *
     * @param records    array of records. Each element  of the array corresponds to the records of a type.
     * @param atomCount  the number of atoms.
     * @return list of records for each atom
     */
    private List<List<HigherOrderStereoRecord>> createAtomToStereoRecordTable(List<HigherOrderStereoRecord>[] records, int atomCount) {
        List<List<HigherOrderStereoRecord>> result = new ArrayList<List<HigherOrderStereoRecord>>();
        for (int i = 0; i < atomCount; i++) {
            result.add(new ArrayList<HigherOrderStereoRecord>());
        }

        for (int i = 0; i < records.length; i++) {
            List<HigherOrderStereoRecord> stereoRecords = records[i];
            for (HigherOrderStereoRecord stereoRecord : stereoRecords) {
                // An atom listed more than once in a record gets that record more than once in its
                // list.
                int[] allStereoAtoms = Ints.concat(stereoRecord.ligands, stereoRecord.pillars, stereoRecord.otherLigands);
                for (int stereoAtom : allStereoAtoms) {
                    // Skips the -1 places kept in otherLigands.
                    if (stereoAtom != -1) {
                        result.get(stereoAtom).add(stereoRecord);
                    }
                }
            }
        }
        return result;
    }

    /* ****************************************************************************************************************/
    /* getters / setters for matchers
    /* ****************************************************************************************************************/

    public SearchOptions getSearchOptions() {
        return searchOptions;
    }

    public  MolStack getMolStack() {
        return molStack;
    }

}
