/*
 * Runs substructure search against Markush targets by first turning them into a Supergraph, so the
 * generic matcher inherited from StructureSearch works on supergraph atoms while this class adds
 * the Markush-specific checks. findFirst0 builds the target supergraph, and the query supergraph
 * when query-side homology is handled, before delegating. initMolecule then enriches the search
 * data with union neighbor sets, graph-union walks, attachment counts, possibly-H ligand counts
 * and position-variation counts. During matching, the per-atom property checks derive low/high
 * ranges from the graph union and cache them in arrays that clearArrays resets whenever query,
 * target or search setup changes. addToHit and removeFromHit keep counts per supergraph parent so
 * atoms of sibling groups are pruned from the map, and isValidHitInner and restoreHitIndexes
 * filter and convert finished hits.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.common.util.Pair;
import beldetia.common.util.TernaryBoolean;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.markush.MarkushCheckerUtil;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.SearchTypeUtils;
import beldetia.sss.search.model.AtomInitResult;
import beldetia.sss.search.model.DirectedEdge;
import beldetia.sss.search.model.MarkushTargetQueryPropertiesBuilder;
import beldetia.sss.search.model.QueryProperties;
import beldetia.sss.search.model.QueryPropertiesBuilder;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.model.WriteOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushAromaticityHandlingOption;
import beldetia.sss.util.IntArrayIntSet;
import beldetia.struc.MolAtom;
import beldetia.struc.MolAtomUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.EmptyArrays;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.transformers.Aromatizer;
import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.util.search.ShortestPath;
import com.beldetia.search.util.rgmol.RgMolRingClassifier;
import com.beldetia.search.util.rgmol.RgMolRingClassifierFactory;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class MarkushSGSearch extends StructureSearch implements SmartsAtomTreeParserTreeConstants, Licensable {

    /**
     * Property key put on a Markush atom while checkValence enumerates, so that the copy of that
     * atom can be recognised inside each enumerated molecule.
     */
    private static final String VALENCE_KEY = "__VALENCE";

    private static final Logger LOGGER = Logger.getLogger(MarkushSGSearch.class.getName());

    /**
     * Markush form of the target: the converted Markush of a Supergraph found on the stack, or the
     * raw molecule, which createTargetSupergraphIfNeeded later converts and replaces with the
     * converted form.
     */
    protected Molecule targetMarkushDiagram = null;
    
    /**
     * Markush form of the query; it becomes a supergraph only when hasQuerySideHomology returns
     * true, otherwise findFirst0 hands it back to queryMol as a plain molecule.
     */
    protected Molecule queryMarkushDiagram = null;
    
    /**
     * targetSg is always the Supergraph cast of targetMol after createTargetSupergraphIfNeeded;
     * querySg stays null unless query-side homology is handled.
     */
    Supergraph targetSg = null;
    Supergraph querySg = null;
    
    /**
     * Graph unions of the Markush diagrams; the walks, neighbor entries and getConvertedAtomIndex
     * results used throughout this class index into these.
     */
    MoleculeGraph targetUnion = null;
    MoleculeGraph queryUnion = null;
    
    /**
     * Enumerator factory used only by checkValence, which enumerates the surroundings of an atom
     * whose target valence is ambiguous.
     */
    private final MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory(2080);
    
    /**
     * Number of current hit atoms lying under each supergraph parent ID; recreated in findFirst0
     * and updated by addToHit and removeFromHit.
     */
    private Map<Integer, Integer> currentHitParentsGrCounts = null;
            
    /**
     * Attachment count of each query molecule atom, filled in initSearch and read through the
     * query's rearranged index.
     */
    private int[] queryAtomAttachNo = null;

    /**
     * Glove array of the last hit as built from getQHomologyHits, still in inner target indexes,
     * kept by restoreRearranged2DHits.
     */
    int[][] lastIdxAt2DHit;
    
    /**
     * When true, the property checks below hand over to the superclass instead of computing
     * Markush ranges, and query hydrogens are initialised like target hydrogens.
     */
    boolean isQueryHomologyMode = false;
    
    /**
     * Smallest set of smallest rings of the target graph union as arrays of union atom indexes,
     * shared by the ring count and smallest ring size checks.
     */
    int[][] rings = null;
    /**
     * Per union atom, the number of rings in rings that contain it.
     */
    int[] markushRings = null;
    /**
     * Per inner target atom, extra rings found through R-group attachments; -1 means not yet
     * computed.
     */
    int[] mringCount = null;
    
    /**
     * ShortestPath objects per molecule graph (R-group members and the diagram), built on first
     * need and reused for all atoms.
     */
    Map<MoleculeGraph, ShortestPath> molSPaths;

    /**
     * Per inner target atom, the smallest ring size found; -1 means not yet computed.
     */
    int[] ringSize = null;
    /**
     * Per union atom, the size of the smallest SSSR ring containing it, or 0 when it is in no
     * ring.
     */
    int[] markushRingSize = null;

    /**
     * Per inner target atom: -1 not computed, otherwise the largest unsaturated value of its
     * bonds, with 1 taking precedence; filled by isUnsaturatedAtom and read by
     * isValidHitInnerUProperty.
     */
    int[] unsaturated;
    /**
     * Copy of targetUnion with all bonds single, used for implicit hydrogen counts; callers
     * overwrite the atomic number of the atom they inspect, so its atoms do not keep their
     * original values.
     */
    MoleculeGraph unionCopy;
    int[] explConnectionLow;
    int[] explConnectionHigh;

    /**
     * -1 entries mark target atoms whose range is not yet computed; both arrays are allocated on
     * first use in isConnectionOK.
     */
    int[] connectionLow;// low and high: contains the limits for connection count for markushatoms relative to queryatoms
                        // TARGET ONLY
    int[] connectionHigh;

    /**
     * -1 entries mark uncomputed atoms; both arrays are allocated on first use in isHydrogenOK.
     */
    int[] hydrogenLow;// contains the limits for hydrogen count for markushatoms relative to queryatoms
                      // TARGET ONLY
    int[] hydrogenHigh;

    /**
     * Ring membership classifier for Markush bonds, created together with mringBondCount, whose
     * entries are per inner target atom ring bond counts with -1 for uncomputed.
     */
    RgMolRingClassifier bondClassifier;
    int[] mringBondCount;
    
    
    /**
     * Inner target atoms of user-defined homology definitions that reach at least two atoms;
     * computed once per clearArrays cycle by checkUserDefinedCompleteness.
     */
    private IntVector largerUserDefinitions;


    MarkushSGSearch() {
        super();
        // The factory needs a license environment before checkValence can create enumerators from
        // it.
        factory.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
    }

    /**
     * Stores the Markush form of the new target: a Supergraph already on the stack stays as
     * targetMol with its converted Markush kept alongside, while any other molecule is kept only
     * as targetMarkushDiagram and targetMol is cleared so that the next search builds the
     * supergraph. The cached property arrays describe the previous target and are dropped.
     */
    @Override
	protected void reallySetTargetMolStack(MolStack targetMolStack) {
        final Molecule mol = targetMolStack.peekMol().asMolecule();
        // With no molecule, the three target fields are reset; since null is not a Supergraph, the
        // else branch below still runs as well.
        if (mol == null) {
            targetMol = null;
            targetMarkushDiagram = null;
            targetSg = null;            
        }        
        if (mol instanceof Supergraph) {
            targetMarkushDiagram = ((Supergraph)mol).getConvertedMarkush();
            super.reallySetTargetMolStack(targetMolStack);
        } else {
            targetMarkushDiagram = mol; 
            super.reallySetTargetMolStack(targetMolStack);
            // The superclass sets targetMol from the stack; clearing it afterwards makes
            // createTargetSupergraphIfNeeded build a fresh supergraph at the next search.
            targetMol = null;
        }
        clearArrays();
    }

    @Override
    protected boolean isMarkushSearch() {
        return true;
    }
    
    /**
     * Both supergraphs must exist before super.findFirst0 runs, because search data initialisation
     * and all checks here read targetSg and the graph unions.
     */
    @Override
	protected SearchHit findFirst0() throws SearchException {
        // A new map for every search; addToHit and removeFromHit dereference it without a null
        // check.
        currentHitParentsGrCounts = new HashMap<Integer, Integer>();
        if (hasQuerySideHomology()) {
            createQuerySupergraphIfNeeded();
        } else {
            if (queryMarkushDiagram != null) {
                // The pending query Markush is used directly as the query molecule and cleared, so
                // later calls do not swap it in again.
                queryMol = queryMarkushDiagram;
                queryMarkushDiagram = null;
            }            
            querySg = null;
        }
        createTargetSupergraphIfNeeded();
        return super.findFirst0();
    }

    /** Whether the homology in query side (of markush search) is handled by this module.
     */
    protected boolean hasQuerySideHomology() {
        // Returning true makes findFirst0 build a query supergraph and makes isMultivalent use the
        // query graph union for query atoms.
        return false;
    }

    
    /**
     * Logs, for each inner atom index, its converted Markush index, or the negative rearranged
     * index when the atom has no supergraph counterpart; for example an entry "3-7" means inner
     * atom 3 stands for Markush atom 7.
     */
    private void logSGMarkushMap(final ReadOnlySearchData readOnlySearchData) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Supergraph -> markush index map, 0-based:\n");
        for (int i = 0; i < readOnlySearchData.getAtomCount(); i++) {
            sb.append(i);
            sb.append("-");
            final int rearrangedIndex = readOnlySearchData.getInnerToRearrangedMap(i);
            if (rearrangedIndex > -1) {
                sb.append(targetSg.getConvertedAtomIndex(rearrangedIndex));
            } else {
                sb.append(rearrangedIndex);
            }
            sb.append("  ");
        }
        LOGGER.fine(sb.toString());
    }

    /**
     * Builds the target supergraph only when none exists yet but a Markush diagram does; an
     * existing Supergraph targetMol is reused. In both cases targetMol must end up as a Supergraph
     * and targetMarkushDiagram must be non-null, since both are dereferenced at the end.
     */
    private void createTargetSupergraphIfNeeded() throws SearchException {
        if (targetMol == null && targetMarkushDiagram != null) {
            // Unsearchable Markush structures are rejected before any conversion work.
            if (!MarkushCheckerUtil.isSearchable(targetMarkushDiagram)) {
                throw new SearchException("Target is not searchable.");
            }
            try {
                targetMol = new Supergraph();
                // R-group attachments are converted in place on the diagram before setMolecule;
                // the second argument passes the Markush-enabled search option.
                MolImportUtil.convertRgroupAttachments(targetMarkushDiagram);
                ((Supergraph)targetMol).setMolecule(targetMarkushDiagram, searchOptionsAlgOnly.isMarkushEnabled());
                // The diagram is replaced by the supergraph's converted Markush, so later
                // getConvertedAtomIndex results refer to the molecule held here.
                targetMarkushDiagram = ((Supergraph)targetMol).getConvertedMarkush();
            } catch (SupergraphException e) {
                throw new SearchException("Error during supergraph creation:" + e, e);
            }
        }
        targetSg = (Supergraph)targetMol;
        // Layers are added to the target stack on every search, not only when the supergraph is
        // created.
        targetSg.addSupergraphLayers(targetMolStack);
        targetUnion = targetMarkushDiagram.getGraphUnion();
    }



    /**
     * Same lazy construction as for the target, but the input format is copied first and
     * setMolecule is always called with false.
     */
    private void createQuerySupergraphIfNeeded() throws SearchException {
        if (queryMol == null && queryMarkushDiagram != null) {
            try {
                queryMol = new Supergraph();
                queryMol.setInputFormat(queryMarkushDiagram.getInputFormat());
                MolImportUtil.convertRgroupAttachments(queryMarkushDiagram);
                ((Supergraph)queryMol).setMolecule(queryMarkushDiagram, false);
                queryMarkushDiagram = ((Supergraph)queryMol).getConvertedMarkush();
            } catch (SupergraphException e) {
                throw new SearchException("Error during supergraph creation:" + e, e);
            }
        }
        querySg = (Supergraph)queryMol;
        querySg.addSupergraphLayers(queryMolStack);
        queryUnion = queryMarkushDiagram.getGraphUnion();
    }

    /**
     * Adds no condition of its own: the result equals the superclass result.
     */
    @Override
    protected boolean isCompatibleIdx(final int index) {
        if (!super.isCompatibleIdx(index)) {
            return false;
        }
        return true;
    }

    @Override
    protected SearchHit restoreHitIndexes(final SearchHit actHit) {
        // Markush atoms are already rearranged.
        // Rearranged Markush indexes need to be restored

        return restoreRearranged2DHits(actHit);
    }
    
    
    /**
     * Converts this "glove array" format of hits, in which every indicates concurrent hits
     * to a list of hits, in which every indicates a seperate (orthogonal) set of hits.
     * 2-step conversion. 
     * Sample input (Glove array):
     * [match of query atom#0  matches of query atom#1 matches of query atom#2]
     * [set of hits in target] [0]  [1,2,4]         [in general, the hits surround the 
     * [0]                     [3,4]  [1,3]          index in lastIdxAt2DHit]
     * [13]                    [1,2]     [2,3]  
     * Output:
     * [] 0 1 13  <- one match (Markush indexes)
     * [] 0 3 4
     * [] 0 4 2
     * [] 0 2 1 etc. (notation for this function: '2 2-dimensional hit': {0;1;2} {0,1,13} {0,3,4} {0;4,2} {0,2,1})
     */
    private SearchHit restoreRearranged2DHits(final SearchHit searchHit) {
        // Resets the superclass's ambiguous hit state before a new 2D hit is built.
        clearAmbiguousHits();
        final int[] actHit = searchHit.getSingleHit();
        int[][] hit2D = new int[actHit.length][];

        // Each query position is expanded into all target atoms it may stand for; the default
        // getQHomologyHits gives exactly one, so each row then has length 1.
        for (int i = 0; i < actHit.length; i++) {
            hit2D[i] = getQHomologyHits(i, actHit[i]);
        }

        // Kept before any index conversion, so lastIdxAt2DHit stays in inner target indexes.
        lastIdxAt2DHit = hit2D;
        // Converts rows of alternatives into columns, each column being one complete assignment of
        // target atoms to query atoms.
        List<int[]> columnVList = MarkushSGSearchUtil.gloveArray2ColumnList(hit2D);

        for (int i = 0; i < columnVList.size(); i++) {
            int[] column = columnVList.get(i);
            // Inner indexes are first mapped to rearranged ones and then restored again; the two
            // steps run in this order for every column.
            int[] rearr = restoreSingleHitIndexes(column);
            rearr = restoreRearrangedSingleHitIndexes(rearr);
            columnVList.set(i, rearr);
        }
        hit2D = MarkushSGSearchUtil.columnListToGloveArray(columnVList);

        // Only for hit index type 0 are the rows converted further to original Markush indexes,
        // implicit H hits dropped and R-group parent atoms appended; other types return the
        // restored supergraph indexes.
        if (searchOptionsAlgOnly.getHitIndexType() == 0) {
        for (int i = 0; i < hit2D.length; i++) {
            // The supergraph indexes are cloned first because the row is overwritten with Markush
            // indexes, while getRgParents still needs the supergraph ones.
            final int[] temp = hit2D[i].clone();
            hit2D[i] = MarkushSGSearchUtil.sgIndexesToOrigMarkushIndexes(targetSg, hit2D[i]);
            hit2D[i] = MarkushSGSearchUtil.eliminateImplHHits(hit2D[i]);
            hit2D[i] = getRgParents(hit2D[i], temp);
            }
        }
        
        return new SearchHit(hit2D);
    }
    
    /**
     * Extends the output indexes of the search with the R-group parent atoms 
     * if the target is converted back from supergraph representation.
     * Called only in 'atom indexes' mode.
     * @param markushIndV
     * @param sgIndV just the same hits, but in supergraph indexes
     */
    private int[] getRgParents(final int[] markushIndV, final int[] sgIndV) {
        // For an RgMolecule target, walks each hit atom's supergraph ancestor chain and appends
        // the original index of each ancestor that is an R-group atom, once; ancestors without an
        // original index are R-group bridges passed to handledConvertedBridge. Other targets and
        // empty hits come back unchanged.
        if (targetMarkushDiagram instanceof RgMolecule && markushIndV.length > 0) {
            
            IntVector rgParentIndexes = new IntVector();
            rgParentIndexes.addAll(markushIndV);

            for (int i = 0; i < sgIndV.length; i++) {
                // Entries outside both the positive range and the negative encoding range are
                // skipped.
                if (sgIndV[i] < -targetSg.getAtomCount() || sgIndV[i] >= targetSg.getAtomCount()) { 
                    continue;
                }
                    
                
                // A negative supergraph entry -k-1 stands for atom k; for example -4 gives atom 3.
                final int sgInd = sgIndV[i] < 0 ? -sgIndV[i] - 1 : sgIndV[i];
                int currAtomId = targetSg.getID(sgInd);
                
                // The ancestor step happens inside the loop condition, so each continue below
                // moves on to the next ancestor, and the loop ends at the root where the parent ID
                // is -1.
                while ((currAtomId = targetSg.getParentIDByID(currAtomId)) != -1) {
                    final int atomIndex = targetSg.getConvertedAtomIndexByID(currAtomId);
                    if (atomIndex == -1) {
                        continue;
                    }
                    
                    final MolAtom atom = targetMarkushDiagram.getAtom(atomIndex);
                    if (atom.getAtno() != MolAtom.RGROUP) {
                        continue;
                    }
                    final int origAtomIndex = targetSg.getOrigAtomIndexByConvertedIndex(atomIndex);
                    if (origAtomIndex >= 0) {
                        if (!rgParentIndexes.contains(origAtomIndex)) {
                            rgParentIndexes.add(origAtomIndex); 
                        }
                    } else { // rbond
                        handledConvertedBridge(atom, rgParentIndexes);
                    }
                }
            }
            return rgParentIndexes.toArray();
        } else {
            return markushIndV;
        }
    }

    
    /**
     * For an R-group atom created from a bridge, collects the original indexes of the R-group
     * atoms in the last member of its R-group, and adds them all only when none of them is already
     * present, so one bridge contributes its set once.
     */
    private void handledConvertedBridge(final MolAtom atom, final IntVector rgParentIndexes) {
        if (!Supergraph.isConvertedRgroupBridge(atom)) {
            return;
        }
        RgMolecule convMarkush = (RgMolecule)targetMarkushDiagram;
        final int rgroupIndex = convMarkush.findRgroupIndex(atom.getRgroup());
        Molecule member = convMarkush.getRgroupMember(rgroupIndex, convMarkush.getRgroupMemberCount(rgroupIndex) - 1);
        IntVector bridgedRGroupIdexes = new IntVector();
        for (MolAtom memberAtom : member.getAtomArray()) {
            if (memberAtom.getAtno() == MolAtom.RGROUP) {
                final int index = convMarkush.indexOf(memberAtom);
                bridgedRGroupIdexes.add(targetSg.getOrigAtomIndexByConvertedIndex(index));
            }
        }
        if (!containsAny(rgParentIndexes, bridgedRGroupIdexes)) {
            rgParentIndexes.addAll(bridgedRGroupIdexes);
        }
    }

    /**
     * True when any element of the first vector occurs in the second; each test scans the second
     * vector.
     */
    private static boolean containsAny(final IntVector vector, final IntVector vector2) {
        for (int j = 0; j < vector.size(); j++) {
            if (vector2.contains(vector.get(j))) return true;
        }
        return false;
    }
    
    
    /**
     * Creates a (linearized) 2-dimensional hitset by restoring all simple query atom hits (for that particular atom of the HG)
     * This must be overridden if there is homology in the query. (The returned array must not be empty.)
     */
    protected int[] getQHomologyHits(final int hgInd, final int firstHit) {
        // for simple atoms in query; don't search for other alternatives of the query
        int[] ret = new int[1];
        // A one-element array makes restoreRearranged2DHits produce exactly one column for the
        // hit.
        ret[0] = firstHit;
        return ret;   // return array with only the first hit
    }

    
    /*
     * Selects the hydrogen init modes. For targets with expanded Markush features the target
     * hydrogens are initialized explicitly, as they can be attached to different markush atoms.
     */
    @Override
    protected HydrogenInitModes selectInitMode(final boolean isAllHydrogensNeeded) {
        // A supergraph target without expanded Markush features keeps the superclass choice.
        // Otherwise target hydrogens are initialised explicitly, and query hydrogens too only in
        // homology mode or when the implicit H matching option is 2; any other case uses special
        // hydrogens only on the query side.
        if (targetMol instanceof Supergraph && !((Supergraph) targetMol).hasExpandedMarkushFeature(true)) {
            return super.selectInitMode(isAllHydrogensNeeded);
        }
        final HydrogenInitMode tm = HydrogenInitMode.INITMODE_EXPLICIT;
        final HydrogenInitMode qm = (isQueryHomologyMode || searchOptionsAlgOnly.getImplicitHMatching() == 2)
                ? tm : HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY;
        return new HydrogenInitModes(qm, tm);
    }

    /**
     * Always passes, so no pre-check rejects a target before matching.
     */
    @Override
    protected boolean preCheck() {
        return true;
    }

    /**
     * Stores in the search options the stereo model that SearchUtil selects with its flag set to
     * true.
     */
    @Override
    protected void selectStereoModel() {
        getSearchOptions().setStereoModel(SearchUtil.selectStereoModel(getSearchOptions(), true));
        return;
    }

    
    /** 
     * Returns true if the given atom indices can be matched at the same time.
     */
    @Override
    protected boolean areCompatibleAtoms(final int i, final int j) {
        // A negative map value means the inner atom has no supergraph counterpart.
        final int iMol = targetSearchData.getInnerToRearrangedMap(i);    // compensate for rearrangement
        final int jMol = targetSearchData.getInnerToRearrangedMap(j);
        if (iMol >= 0 && jMol >= 0) {
            return targetSg.isCompatible(iMol, jMol);
        } else {
            // atoms without supergraph counterpart are always compatible
            return true;
        }
    }

    /** Tells whether such a target atom (with id) may be map onto
     * the actual query atom and at the same time consistent with
     * all other query atoms previously set in this particular solution.
     */
    @Override
    protected boolean isCompatibleWithTheRest(final int dep, final int internalTargetAtomIndex, final int newAtom) {
        // The first dep query positions already have targets, found through ind among the
        // neighbors of internalTargetAtomIndex; each must be supergraph-compatible with newAtom,
        // and the first conflict rejects it.
        final int[] neighbors = targetSearchData.getNeighbors(internalTargetAtomIndex);
        for (int i = 0; i < dep; i++) {
            final int oldAtom = neighbors[ind[i]];
            if (!areCompatibleAtoms(oldAtom, newAtom)) {
                return false;
                }
            }
        return true;
    }

    
    /**
     * Check if the hit (in SG space) is valid. If not, dismiss solution fully.
     * Possible causes would be hit-related behaviour which is not supported in the SG representation
     * <ul><li>in full matching, a compatible target atom is not part of the hit
     * </li><li>atom is single H defition but not part of hit
     * </li><li>query valence, ambiguous aromaticity or query property mismatch
     * </li></ul>
     */
    @Override
    protected boolean isValidHitInner(final SearchHit searchHit) throws SearchException { 
        // The hit holds, per query atom, an inner target atom index; the checks run from
        // structural completeness to property checks, and the first failure rejects the hit.
        final int[] hit = searchHit.getSingleHit();

        //full match only
        if (searchOptionsAlgOnly.getSearchType() == 4) {
            // Computed once per hit, since every target atom checked below must also be compatible
            // with these atoms.
            final int[] singleHDefMatomIndexes = getSingleHDefMatomIndexes(hit);
            //for fragments, check if part of query is not in hit
            //for bonds, cut bond, check if other part is not in hit
            //matomIndexes are currently rearranged
            List<Integer> repUnitBridgesAmongIndices = targetSg.getRepUnitBridgesAmongIndices(targetSearchData, hit);
            // A target atom counts as missing when it is not hydrogen, is not matched, is not
            // covered by a repeating-unit bridge of the hit, and is compatible with every hit atom
            // and every single-H definition atom; such an atom could occur together with the hit,
            // so a full match would be incomplete.
            for (int i = 0; i < targetSearchData.getAtomCount(); i++) {
                final int matomIndex = targetSearchData.getInnerToRearrangedMap(i);
                if (matomIndex >= 0) {
                    if (targetSearchData.getAtno(i) != MolAtom.HYDROGEN &&
                        getMatchingQuery(hit, i) == -1 &&
                        isPossiblyMissingRepUnitPart(matomIndex, repUnitBridgesAmongIndices) &&
                        isCompatibleWithAll(matomIndex, hit) && 
                        isCompatibleWithAll(matomIndex, singleHDefMatomIndexes)) {
                        // matomIndex is a compatible but missing atom
                        if (searchOptionsAlgOnly.verbose) {
                            System.err.println("FULL: Atom " + matomIndex + " should be in hit, but is missing.\n"
                                               + "  So rejecting hit(inner repr.):" + Arrays.toString(hit));
                        }
                        return false;
                    }                    
                }
            }
        }

        // Runs on inner indexes, before they are restored to supergraph indexes below.
        if (!isValidUserDefHgHit(hit)) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("isValidUserDefHgHit() fails");
            }
            return false;
        }
        
        
        // The valence and aromaticity checks below work on supergraph indexes.
        final int[] restoredHit = restoreSingleHitIndexes(hit);
        // needCheckingValence is the cheap filter; checkValence enumerates the target and runs
        // only when some matched atom has ambiguous valence.
        if (needCheckingValence(restoredHit) && !checkValence(restoredHit)) {
            return false;    // Hit fails due to explicit query valence 
        }
        
        if (!isQueryHomologyMode) {    // properties will not be included in HG hit condition
            if (needCheckingAmbigArom()) {
                // When ambiguous aromaticity must be checked, that result alone decides the hit
                // and the U, X and H property checks below are not reached.
                return checkAmbigAromaticityByEnumeration(restoredHit);
            }
            
            if (querySearchData.hasUnsaturatedFlag() && !isValidHitInnerUProperty(hit)) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("isValidHitInnerUProperty fails");
                }
                return false;
            }
            
            if (querySearchData.getQueryProperties().containsConnectionCount() && !isValidHitInnerXProperty(hit)) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("isValidHitInnerXProperty fails");
                }
                return false;
            }
            
            if (querySearchData.getQueryProperties().containsHydrogenCount() && !isValidHitInnerHProperty(hit)) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("isValidHitInnerHProperty fails");
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Checks, whether there might exist an enumerated Markush structure containing the given repUnitBridges but not containing the atom.
     * Used in FULL matching mode, to determine whether all query atoms are mapped
     * and all target atoms are exactly matched including Repeating Unit information.
     */
    private boolean isPossiblyMissingRepUnitPart(final int origAtomIdx, final List<Integer> repUnitBridgesAmongIndices) {
        // True when none of the repeating-unit inner indices attached to the atom is among the
        // bridges found in the hit, i.e. the atom may be absent from an enumerated structure that
        // contains those bridges. The list returned for the atom is narrowed in place by
        // retainAll.
        final MolAtom atom = targetSearchData.getAtom(origAtomIdx);
        final List<Integer> repUnitInnerIndices = Supergraph.getRepUnitInnerIndices(atom);
        repUnitInnerIndices.retainAll(repUnitBridgesAmongIndices);
        return repUnitInnerIndices.isEmpty();
    }


    /**
     * For each query atom with a hydrogen count, builds the range [low, high] of hydrogens its
     * target atom can carry: start from the implicit H count of the single-bonded union copy,
     * count explicit query H neighbors, subtract the usage of bonds matched to query bonds, then
     * of union bonds to neighbors outside the hit, then of multicenter bonds. Relation 61 needs
     * the query value inside the range, relation 62 only at most high.
     */
    private boolean isValidHitInnerHProperty(final int[] hit) {
        Molecule markush = (Molecule)targetMarkushDiagram;
        if (unionCopy == null) {
            unionCopy = getUnionCopy();
        }
        for (int subAtomIndex = 0; subAtomIndex < querySearchData.getAtomCount(); subAtomIndex++) {
            final int subHydrogen = querySearchData.getQueryProperties().getHydrogenCount(subAtomIndex);
            if (subHydrogen == -1) {
                continue;    // not set
            }
            final int targetAtomIndex = hit[subAtomIndex];

            int unionIndex = targetSg.getConvertedAtomIndex(targetSearchData.getInnerToRearrangedMap(targetAtomIndex));
            // unionCopy is shared, so the atom's atomic number is overwritten here on each call
            // before its implicit H count is read.
            MolAtom unionAtom = unionCopy.getAtom(unionIndex);
            if (HomologyUtil.isHomology(unionAtom.getAliasstr())) {
                continue;    // unknown
            }
            unionAtom.setAtno(targetSearchData.getAtno(targetAtomIndex));

            int low = unionAtom.getImplicitHcount();
            int high = low;
            
            // Neighbor entries are union indexes plus one, possibly negated; the set starts with
            // all of them and keeps only those not reached through query bonds.
            HashSet<Integer> neighbor = new HashSet<Integer>();
            for (int l: targetSearchData.getNeighbor(targetAtomIndex).toArray()) {
                neighbor.add(l);
            }
            for (int neighborIndex = 0; neighborIndex < querySearchData.getAtomCount(); neighborIndex++) {
                final DirectedEdge queryEdge = querySearchData.getEdgeTo(subAtomIndex, neighborIndex);
                if (queryEdge != null) {
                    // An explicit hydrogen neighbor in the query adds one to both bounds.
                    if (querySearchData.getAtno(neighborIndex) == MolAtom.HYDROGEN) {
                        low++;
                        high++;
                    }
                    // Every atom on the matched neighbor's walk is removed in either sign, so only
                    // union neighbors outside the hit remain afterwards.
                    int[] walk = targetSearchData.getWalk(hit[neighborIndex]);
                    for (int i = 0; i < walk.length; i++) {
                        if (!neighbor.remove(walk[i] + 1))
                            neighbor.remove(-walk[i] - 1);
                    }
                    // Index 0 acts as the lower and index 1 as the upper bond usage; the target
                    // range is narrowed to its overlap with the query range, for example query
                    // [1,2] and target [1,1] give [1,1], and low then drops by the upper value and
                    // high by the lower value.
                    final int[] subHighLow = MarkushSGSearchUtil.getConnectionUsageValues(queryEdge.getType());
                    
                    final DirectedEdge edge = targetSearchData.getEdgeTo(targetAtomIndex, hit[neighborIndex]);
                    // Without a target edge the query range is used as is.
                    final int[] highLow = (edge == null) ? subHighLow : MarkushSGSearchUtil.getConnectionUsageValues(edge.getType());

                    if (subHighLow[0] > highLow[0]) {
                        highLow[0] = subHighLow[0];
                    }
                    if (subHighLow[1] < highLow[1]) {
                        highLow[1] = subHighLow[1];
                    }

                    low -= highLow[1];
                    high -= highLow[0];
                }
            }
            // Remaining neighbors are checked against each walk atom from the deepest up; each
            // bond found subtracts its usage, a ligand that may be H raises high by one, and one
            // that can only be H raises low as well.
            if (neighbor.size() > 0) {
                int[] walk = targetSearchData.getWalk(targetAtomIndex);
                for (int walkIndex = walk.length - 1; walkIndex >= 0; walkIndex--) {
                    unionAtom = targetUnion.getAtom(walk[walkIndex]);
                    for (int ligandIndex: neighbor) {
                        ligandIndex = Math.abs(ligandIndex) - 1;
                        MolAtom ligand = targetUnion.getAtom(ligandIndex);
                        MolBond bond = unionAtom.getBondTo(ligand);
                        if (bond != null) {
                            int[] highLow = MarkushSGSearchUtil.getConnectionUsageValues(bond.getType());
                            low -= highLow[1];
                            high -= highLow[0];
                            if (targetSearchData.canBeH(ligandIndex)) {
                                high++;
                                if (!targetSearchData.canBeNonH(ligandIndex)) {
                                    low++;
                                }
                            }
                        }
                    }
                }
            }
            
            
            // An atom inside a multicenter sgroup loses the central bond's usage plus one from
            // both bounds; a ligand of the central atom that may be H adds back as above.
            Sgroup[] sgroups = markush.findAllSgroupContaining(markush.getAtom(unionIndex));
            for (Sgroup sgroup : sgroups) {
                if ((sgroup instanceof MulticenterSgroup)) {
                    MulticenterSgroup mgroup = (MulticenterSgroup)sgroup;
                    int[] highLow = MarkushSGSearchUtil.getConnectionUsageValues(mgroup.getCentralAtom().getBond(0).getType());
                    low -= highLow[1] + 1;
                    high -= highLow[0] + 1;
                    int ligandIndex = markush.indexOf(mgroup.getCentralAtom().getLigand(0));
                    if (targetSearchData.canBeH(ligandIndex)) {
                        high++;
                        if (!targetSearchData.canBeNonH(ligandIndex)) {
                            low++;
                        }
                    }
                }
            }
            
            final int hydrogenGreaterRelation = querySearchData.getQueryProperties().getHydrogenGreaterRelation(subAtomIndex);
            if ((hydrogenGreaterRelation == 61 && (subHydrogen < low || subHydrogen > high)) ||
                (hydrogenGreaterRelation == 62 && subHydrogen > high)) {
                return false;
            }            
        }
        return true;
    }

    /**
     * Like isValidHitInnerHProperty but for the connection count: the range starts at implicit H
     * plus bond count of the single-bonded union atom, bonds in use are subtracted, multicenter
     * bonds subtract only their usage, and the query value must lie inside [low, high].
     */
    private boolean isValidHitInnerXProperty(final int[] hit) {
        // Repeats the caller's test so the method also returns early when called on its own.
        if (!querySearchData.getQueryProperties().containsConnectionCount()) {
            return true;
        }
        Molecule markush = (Molecule)targetMarkushDiagram;
        if (unionCopy == null) {
            unionCopy = getUnionCopy();
        }
        for (int subAtomIndex = 0; subAtomIndex < querySearchData.getAtomCount(); subAtomIndex++) {
            final int subConnection = querySearchData.getQueryProperties().getConnectionCount(subAtomIndex);
            if (subConnection == -1) {
                continue;    // not set
            }

            final int targetAtomIndex = hit[subAtomIndex];

            int targetRearrangedIndex = targetSearchData.getInnerToRearrangedMap(targetAtomIndex);
            int unionIndex = targetSg.getConvertedAtomIndex(targetRearrangedIndex);
            MolAtom unionAtom = unionCopy.getAtom(unionIndex);
            if (HomologyUtil.isHomology(unionAtom.getAliasstr())) {
                continue;    // unknown!
            }

            
            // Here the atomic number comes from the supergraph atom, and the shared copy keeps it
            // afterwards.
            unionAtom.setAtno(targetSg.getAtom(targetRearrangedIndex).getAtno());

            // Every bond in the copy is single, so bond count plus implicit H gives the starting
            // connection total before bond usages are taken off.
            int low = unionAtom.getImplicitHcount() + unionAtom.getBondCount();
            int high = low;
            
            HashSet<Integer> neighbor = new HashSet<Integer>();
            for (int l: targetSearchData.getNeighbor(targetAtomIndex).toArray()) {
                neighbor.add(l);
            }
            for (int ligandIndex = 0; ligandIndex < querySearchData.getAtomCount(); ligandIndex++) {
                final DirectedEdge queryEdge = querySearchData.getEdgeTo(subAtomIndex, ligandIndex);
                if (queryEdge != null) {
                    int[] walk = targetSearchData.getWalk(hit[ligandIndex]);
                    for (int i = 0; i < walk.length; i++) {
                        if (!neighbor.remove(walk[i] + 1))
                            neighbor.remove(-walk[i] - 1);
                    }
                    final int[] subHighLow = MarkushSGSearchUtil.getConnectionUsageValues(queryEdge.getType());
                    
                    final DirectedEdge targetEdge = targetSearchData.getEdgeTo(targetAtomIndex, hit[ligandIndex]);
                    final int[] highLow = (targetEdge == null) ? subHighLow : MarkushSGSearchUtil.getConnectionUsageValues(targetEdge.getType());

                    if (subHighLow[0] > highLow[0]) {
                        highLow[0] = subHighLow[0];
                    }
                    if (subHighLow[1] < highLow[1]) {
                        highLow[1] = subHighLow[1];
                    }

                    low -= highLow[1];
                    high -= highLow[0];
                }
            }
            // Union bonds to neighbors not reached through the hit reduce both bounds by their
            // usage.
            if (neighbor.size() > 0) {
                int[] walk = targetSearchData.getWalk(targetAtomIndex);
                for (int walkIndex = walk.length - 1; walkIndex >= 0; walkIndex--) {
                    unionAtom = targetUnion.getAtom(walk[walkIndex]);
                    for (int ligandIndex: neighbor) {
                        ligandIndex = Math.abs(ligandIndex) - 1;
                        MolAtom ligand = targetUnion.getAtom(ligandIndex);
                        MolBond bond = unionAtom.getBondTo(ligand);
                        if (bond != null) {
                            int[] highLow = MarkushSGSearchUtil.getConnectionUsageValues(unionAtom.getBondTo(ligand).getType());
                            low -= highLow[1];
                            high -= highLow[0];
                        }
                    }
                }
            }
            
            
            Sgroup[] sgroups = markush.findAllSgroupContaining(markush.getAtom(unionIndex));
            for (Sgroup sgroup : sgroups) {
                if ((sgroup instanceof MulticenterSgroup)) {
                    MulticenterSgroup mgroup = (MulticenterSgroup)sgroup;
                    int[] highLow = MarkushSGSearchUtil.getConnectionUsageValues(mgroup.getCentralAtom().getBond(0).getType());
                    low -= highLow[1];
                    high -= highLow[0];
                    int ligandIndex = markush.indexOf(mgroup.getCentralAtom().getLigand(0));
                    if (targetSearchData.canBeH(ligandIndex)) {
                        high++;
                        if (!targetSearchData.canBeNonH(ligandIndex)) {
                            low++;
                        }
                    }
                }
            }
            
            // Both bounds apply here, unlike the hydrogen check with its relation code.
            if (subConnection < low || subConnection > high) {
                return false;
            }            
        }
        return true;
    }

    /**
     * For each query atom whose u value is 1 and whose target atom is cached with unsaturated
     * value 2, requires some unsaturated bond: a query bond with unsaturated value 1 is enough,
     * value 2 needs a non-zero target edge, and failing both, target bonds to neighbors outside
     * the hit are tried. The unsaturated array is expected to have been filled by
     * isUnsaturatedAtom during matching.
     */
    private boolean isValidHitInnerUProperty(final int[] hit) {
        for (int subAtomIndex = 0; subAtomIndex < querySearchData.getMolecule().getAtomCount(); subAtomIndex++) {
            final int targetAtomIndex = hit[subAtomIndex];
            if (querySearchData.getQPropAsInt(subAtomIndex, "u") != 1 || 
                unsaturated[targetAtomIndex] != 2) {
                continue;
                }
            HashSet<Integer> neighbor = new HashSet<Integer>();
            for (int l: targetSearchData.getNeighbor(targetAtomIndex).toArray()) {
                neighbor.add(l);
            }
            boolean us = false;
            // The loop stops as soon as one bond has shown unsaturation.
            for (int ligandIndex = 0; ligandIndex < querySearchData.getAtomCount() && !us; ligandIndex++) {
                final DirectedEdge queryEdge = querySearchData.getEdgeTo(subAtomIndex, ligandIndex);
                if (queryEdge != null) {
                    int[] walk = targetSearchData.getWalk(hit[ligandIndex]);
                    for (int i = 0; i < walk.length; i++) {
                        if (!neighbor.remove(walk[i] + 1))
                            neighbor.remove(-walk[i] - 1);
                    }
                    int uV = MarkushSGSearchUtil.getUnsaturatedValue(queryEdge.getType());
                    if (uV == 1) {//everything unsaturated should match
                        us = true;
                    } else if (uV == 2) {
                        final DirectedEdge targetEdge = targetSearchData.getEdgeTo(targetAtomIndex, hit[ligandIndex]);
                        if (targetEdge != null && MarkushSGSearchUtil.getUnsaturatedValue(targetEdge.getType()) != 0) {
                            us = true;
                        }
                    }
                }
            }
            if (!us && neighbor.size() > 0) {
                final int[] targetNeighbors = targetSearchData.getNeighbors(targetAtomIndex);
                MolAtom tatom = targetSg.getAtom(targetSearchData.getInnerToRearrangedMap(targetAtomIndex));
                for (int targetNeighbor : targetNeighbors) {
                    int[] walk = targetSearchData.getWalk(targetNeighbor);
                    if (walk == null || walk.length == 0) {
                        continue;
                    }
                    int walkIndex = 0;
                    // Finds the first atom on the target neighbor's walk that is still among the
                    // remaining union neighbors.
                    while (walkIndex < walk.length && !neighbor.contains(walk[walkIndex] + 1)) {
                        walkIndex++;
                    }
                    if (walkIndex >= walk.length || !neighbor.contains(walk[walkIndex] + 1)) {
                        continue;	    // has no bond to neighbor atom
                        }
                    MolAtom tligand = targetSg.getAtom(targetSearchData.getInnerToRearrangedMap(targetNeighbor));
                    // The bond is read between the two supergraph atoms, not from the union.
                    MolBond tbond = tatom.getBondTo(tligand);
                    if (tbond != null) {
                        if (MarkushSGSearchUtil.getUnsaturatedValue(tbond.getType()) != 0) {
                            us = true;
                            break;
                        }
                        
                    }
                }
            }
                        
            if (!us) {
                return false;
            }
        }
        return true;
    }


    /**
     * alkyl and substituted-Rgroup-attached Hs are not present bidirectionally in the target's matching matrix.
     * Here, they are found (and such indexes are returned) for further checking if they are not in the hit (but compatible).
     * (hit is given for better performance)
     * @param hit
     */
    int[] getSingleHDefMatomIndexes(final int[] hit) {
        // Gathers Markush indexes of the hydrogen atoms of single-H R-group members, taking atom 0
        // when its atomic number is 1 and atom 1 otherwise, then returns the inner target atoms
        // standing for them that are not in the hit and are compatible with every hit atom. A
        // target that is not an RgMolecule gives an empty array.
        if (!(targetMarkushDiagram instanceof RgMolecule)) {
            return EmptyArrays.INT;
        }
        RgMolecule rgm = (RgMolecule)targetMarkushDiagram;
        IntVector markushSingleHDefAtoms = new IntVector();
        for (int i = 0, n = rgm.getRgroupCount(); i < n; i++) {
            for (int j = 0, m = rgm.getRgroupMemberCount(i); j < m; j++) {
                if (MarkushSGSearchUtil.isSingleHDefinition(rgm.getRgroupMember(i, j))) {
                    Molecule def = rgm.getRgroupMember(i, j);
                    MolAtom hAtom = (def.getAtom(0).getAtno() == 1) ? def.getAtom(0) : def.getAtom(1);
                    int markushAtomIndex = targetMarkushDiagram.indexOf(hAtom);
                    markushSingleHDefAtoms.add(markushAtomIndex);
                }
            }
        }
        IntVector singleHDefMatomIndexes = new IntVector();
        for (int matomInd = 0; matomInd < targetSearchData.getAtomCount(); matomInd++) {
            // Atoms without a supergraph counterpart cannot stand for a Markush hydrogen and are
            // skipped.
            if (targetSearchData.getInnerToRearrangedMap(matomInd) >= 0) {
                int sgIndex = targetSearchData.getInnerToRearrangedMap(matomInd);
                int markushIndex = targetSg.getConvertedAtomIndex(sgIndex);
                if (markushSingleHDefAtoms.contains(markushIndex) 
                        && !Ints.contains(hit, matomInd) 
                        && isCompatibleWithAll(sgIndex, hit)) {
                    singleHDefMatomIndexes.add(matomInd);
                }
            }
        }
        return singleHDefMatomIndexes.toArray();
    }


    /**
     * The completeness pruning runs only when the superclass refine returns false, because of the
     * short-circuit ||; the result is true when either step returns true.
     */
    @Override
    protected boolean refine() throws SearchException {
        boolean res = super.refine();
        return res || checkUserDefinedCompleteness();
    }

    /**
     * For each atom of a larger user definition that still has a parent and is mappable, takes its
     * definition and looks at members whose union-walk parent lies on the atom's own walk; when
     * one of them can no longer be mapped by any query atom, the map entries of every member whose
     * walk contains that parent are cleared. Returns whether any column was cleared; without the
     * complete HG option nothing is done.
     */
    private boolean checkUserDefinedCompleteness() {
        if (!searchOptionsAlgOnly.getCompleteHG()) {
            return false;
        }
        if (largerUserDefinitions == null) {
            largerUserDefinitions = getAtomsInLargerUserDefintions(); 
        }
        if (largerUserDefinitions.size() == 0) {
            return false;
        }
        // Atoms already handled as members of an earlier definition are skipped.
        boolean[] checked = ArrayTools.createArray(targetSearchData.getAtomCount(), false);
        boolean clearedSomeCol = false; 
        for (int definitionInd = 0; definitionInd < largerUserDefinitions.size(); definitionInd++) {
            int atomIndex = largerUserDefinitions.get(definitionInd);
            int parent;
            if ((!checked[atomIndex]) &&
                (parent = getUserDefParent(atomIndex)) != -1 && isMappable(atomIndex)) {
                final int[] reachables = getUserDefHomDefinition(atomIndex, parent);
                final int[] walk = getGraphUnionWalk(atomIndex);
                int parentOfNonMappable = -1;
                for (int rInd : reachables) {
                    int[] walkRInd = getGraphUnionWalk(rInd);
                    // The parent in the union walk is the second-to-last element; a walk of length
                    // one or zero has none and is not considered.
                    int parentRInd = walkRInd.length > 1 ? walkRInd[walkRInd.length - 2] : -1;
                    if (walkRInd.length > 1 && Ints.contains(walk, parentRInd)) {
                        checked[rInd] = true;
                        if (!isMappable(rInd)) {
                            parentOfNonMappable = parentRInd;
                            if (LOGGER.isLoggable(Level.FINEST)) {
                                LOGGER.finest("Non mappable: " + rInd);
                            }
                            break;
                        }
                    }
                }
                if (parentOfNonMappable != -1) {
                    for (int rInd : reachables) {
                        if (Ints.contains(getGraphUnionWalk(rInd), parentOfNonMappable)) {
                            for (int c = 0; c < querySearchData.getAtomCount(); c++) {
                                // Clears the whole target column, so no query atom can map to this
                                // member any more.
                                map.clearMap(c, rInd);
                            }
                            checked[rInd] = true;
                            clearedSomeCol = true;
                            if (LOGGER.isLoggable(Level.FINEST)) {
                                LOGGER.finest("Clearing map for: " + rInd);
                            }
                        }
                    }
                }
            }
        }
        return clearedSomeCol;
    }


    /**
     * True when some query atom may still map to target atom i in the current map.
     */
    boolean isMappable(int i) {
        for (int q = 0; q < querySearchData.getAtomCount(); q++) {
            if (map.getMap(q, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the members of every user definition that reaches at least two atoms from a
     * mappable atom; the checked flags make each definition contribute once. Mappability is read
     * from the map state at the time of the call.
     */
    private IntVector getAtomsInLargerUserDefintions() {
        IntVector definitions = new IntVector();
        boolean[] checked = ArrayTools.createArray(targetSearchData.getAtomCount(), false);
        for (int i = 0; i < targetSearchData.getAtomCount(); i++) {
            int parent;
            if ((!checked[i]) &&
                (parent = getUserDefParent(i)) != -1 && isMappable(i)) {
                final int[] reachables = getUserDefHomDefinition(i, parent);
                if (reachables.length >= 2) {
                    for (int rInd : reachables) {
                        checked[rInd] = true;
                        definitions.add(rInd);
                    }
                }
            }
        }
        return definitions;
    }


    /**
     * Atoms without a supergraph counterpart have an empty walk.
     */
    private int[] getGraphUnionWalk(final int i) {
        final int sgInd = targetSearchData.getInnerToRearrangedMap(i);
        if (sgInd == -1) {
            return EmptyArrays.INT;
        }
        return targetSg.getGraphUnionWalk(sgInd);
    }

    /*
     * helper metods for User Definition support
     */


    protected boolean isValidUserDefHgHit(final int[] hit) {
        // With the complete HG option, rejects a hit when an atom of a user-defined definition is
        // compatible with all hit atoms sharing that definition's parent but is not one of them.
        if (!searchOptionsAlgOnly.getCompleteHG()) {
            return true;
        }
        // A working copy of the hit, shrunk as definitions are checked.
        final IntVector hitsToCheck = new IntVector(hit);
        for (int i = 0; i < hitsToCheck.size(); i++) {
            int t = hitsToCheck.get(i);
            int parent; 
            if ((parent = getUserDefParent(t)) != -1) {
                // Only hit atoms with the same parent take part in the compatibility test.
                final int[] reachables = getUserDefHomDefinition(t, parent);
                IntVector hitsWithHGparentV = new IntVector();
                //now just relevant hits are filtered
                for (int h = 0, n = hitsToCheck.size(); h < n; h++) {
                    int p = getUserDefParent(hitsToCheck.get(h));
                    if (p == parent) {
                        hitsWithHGparentV.add(hitsToCheck.get(h));
                    }
                }
                final int[] hitsWithHGparent = hitsWithHGparentV.toArray();
                for (int reachAtom: reachables) {
                    int reachAtomSg = targetSearchData.getInnerToRearrangedMap(reachAtom);
                    if (reachAtomSg < 0) {
                        continue;
                    }
                    if (isCompatibleWithAll(reachAtomSg, hitsWithHGparent) && !hitsWithHGparentV.contains(reachAtom)) {
                        return false;
                    }
                }
                // remove every occurrence of the checked definition, then keep t at its position
                for (int r: reachables) {
                    while (hitsToCheck.removeElement(r)) {
                    }
                }
                hitsToCheck.add(i, t);
            }
        }
        return true;
    }


    /**
     * t must have parent
     */
    private int[] getUserDefHomDefinition(final int t, final int parent) {
        // Breadth-first search from t over target neighbors that share the parent and are
        // compatible with t; the result starts with t, and the contains check keeps each atom
        // once.
        final IntVector reachables = new IntVector();
        reachables.add(t);
        int nextReach = 0;
        while (reachables.size() > nextReach) {
            final int curr = reachables.get(nextReach++);
            final int[] neigh = targetSearchData.getNeighbors(curr);
            for (int n : neigh) {
                int p = getUserDefParent(n);
                if (p == parent && areCompatibleAtoms(t, n) && !reachables.contains(n)) {
                    reachables.add(n);
                }
            }
        }
        return reachables.toArray();
    }


    /**
     * Returns the user defined homology parent ID of the target atom, or -1.
     */
    protected int getUserDefParent(final int t) {
        // Atoms without a supergraph counterpart have no parent and give -1.
        final int tSg = targetSearchData.getInnerToRearrangedMap(t);
        if (tSg < 0) {
            return -1;
        } else {
            return targetSg.getUserDefParentID(tSg);
        }
    }


    /**
     * Adds no fragment condition.
     */
    protected boolean isValidFullFragmentHit(final int[] hit) {
        return true;

    }

    /**
     * The query atom mapped to target atom i is its first position in the hit; -1 means unmatched.
     */
    protected int getMatchingQuery(final int[] hit, final int i) {
        return ArrayTools.indexOf(hit, i);  // query id or -1
    }


    /**
     * True only when some matched query atom with a valence restriction has a target whose minimal
     * valence is marked -2 (ambiguous).
     */
    private boolean needCheckingValence(final int[] restoredHit) {
        if (!querySearchData.getQueryProperties().containsValence()) {
            return false;
        }

        final QueryProperties queryProperties = querySearchData.getQueryProperties();
        for (int i = 0; i < querySearchData.getAtomCount(); i++) {
            if (queryProperties.getValenceMin(i) >= 0 && restoredHit[i] >= 0) {
                if (hasAmbiguousValence(restoredHit[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ambiguous aromatic atoms need extra checking except under ALL_MATCH_AMBIG.
     */
    private boolean needCheckingAmbigArom() {
        return targetSearchData.hasAmbigArom() &&
                searchOptionsAlgOnly.getMarkushAromHandling() != MarkushAromaticityHandlingOption.ALL_MATCH_AMBIG;
    }

    /**
     * Only KEKULE_MATCH_AMBIG keeps the superclass decision; every other handling needs
     * aromaticity so that getTargetAromaticity can flag ambiguous atoms.
     */
    @Override
    protected boolean isAromaticityNeededInTarget(final InitializationIndicator combinedInitializationIndicator) {
        if (searchOptionsAlgOnly.getMarkushAromHandling() == MarkushAromaticityHandlingOption.KEKULE_MATCH_AMBIG) {
            return super.isAromaticityNeededInTarget(combinedInitializationIndicator);
        } else {
            //always need to to find ambig arom in markush
            return true;
        }
    }

    /** Checks the query valence restrictions against the target enumerated along the hit.
     * */
    private boolean checkValence(final int[] restoredHit) throws SearchException {
        // The hit is copied because createEnumeratedTarget receives the array and works with it
        // alongside the target, so the copy keeps the caller's hit untouched.
        final int[] enHit = Arrays.copyOf(restoredHit, restoredHit.length);
        Molecule enTarget = MarkushSGSearchUtil.createEnumeratedTarget(targetSg, enHit);
        final QueryProperties queryProperties = querySearchData.getQueryProperties();
        for (int i = 0; i < querySearchData.getAtomCount(); i++) {
            int queryValenceMin = queryProperties.getValenceMin(i);
            if (queryValenceMin >= 0) {//valance set
                int queryValenceMax = queryProperties.getValenceMax(i);
                int match = enHit[i];
                if (match >= 0) {
                    int targetValenceMin = MarkushSGSearchUtil.getValenceMin(enTarget, match); 
                    if (targetValenceMin == -2) {
                        // Ambiguous target valence: check it by enumeration.
                        assert enTarget instanceof Supergraph;
                        if (!checkValence((Supergraph)enTarget, match, queryValenceMin, queryValenceMax)) {
                            return false;
                        }
                    } else {
                        int targetValenceMax = MarkushSGSearchUtil.getValenceMax(enTarget, match);
                        // Query and target valence ranges only need to overlap, for example query
                        // [3,3] and target [2,4] pass while query [5,5] fails.
                        if (queryValenceMin > targetValenceMax || targetValenceMin > queryValenceMax) {
                            return false;
                        }
                    }
                } else if (MarkushSGSearchUtil.isImplHMatch(enTarget, match)) {
                    //IMPL_H_MATCH
                    if (queryValenceMin > 1 || queryValenceMax < 1) {
                        return false;
                    }
                }

            }
        }
        return true;
    }    

    /** Check given atom of supergraph (Markush) for query valence, assuming that the valence of atom is unknown or set to a minimal value.
     * Enumerate the reached fragment of Markush and exactly check valence range.
     * */
    private boolean checkValence(final Supergraph supergraph, final int index, final int queryValenceMin, final int queryValenceMax) throws SearchException {
        // Enumerates only the part of the Markush around the atom: the atom, its bond-list
        // ligands, and the ligands and central atoms of multicenter sgroups it belongs to (except
        // coordination bonds). The atom is tagged with VALENCE_KEY so its copy is found in each
        // enumerated molecule; the result is true at the first molecule where that copy's valence
        // range overlaps the query range, false when none does.
        Molecule markush = supergraph.getConvertedMarkush();
        final int markushAtomIndex = supergraph.getConvertedAtomIndex(index);        
        MolAtom markushAtom = markush.getAtom(markushAtomIndex);
        final int bondCount = markushAtom.getBondCount();
        IntVector markushEnumIndexes = new IntVector();
        markushEnumIndexes.add(markushAtomIndex);
        for (int i = 0; i < bondCount; i++) {
            if (ExpansionUtilHelper.isBondList(markushAtom.getBond(i))) {
                markushEnumIndexes.add(markush.indexOf(markushAtom.getLigand(i)));
            }
        }
        MulticenterSgroup[] multicenters = ExpansionUtil.getMulticenterSgroups(markush, markushAtom);
        for (MulticenterSgroup multicenter : multicenters) {
            MolAtom central = multicenter.getCentralAtom();
            final int count = central.getBondCount();
            for (int i = 0; i < count; i++) {
                if (central.getBond(i).getType() != MolBond.COORDINATION) {
                    markushEnumIndexes.add(markush.indexOf(central.getLigand(i)));
                    markushEnumIndexes.add(markush.indexOf(central));
                }
            }
        }
        // The tag value is the query minimum, asserted again when read back from each enumerated
        // copy.
        markushAtom.putProperty(MarkushSGSearch.VALENCE_KEY, queryValenceMin);
        try {
            MolEnumerator enumerator = factory.createEnumerator(markush, markushEnumIndexes.toArray());
            while (enumerator.hasMoreElements()) {
                Molecule next = enumerator.nextElement();
                final int atomCount = next.getAtomCount();
                for (int i = 0; i < atomCount; i++) {
                    MolAtom atom = next.getAtom(i);
                    Integer v = (Integer)atom.getProperty(VALENCE_KEY);
                    if (v != null) {
                        assert (int)v == queryValenceMin;
                        int targetValenceMin = MolAtomUtil.getValenceMin(atom);
                        int targetValenceMax = MolAtomUtil.getValenceMax(atom);
                        if (queryValenceMin <= targetValenceMax && targetValenceMin <= queryValenceMax) {
                            markushAtom.removeProperty(VALENCE_KEY);
                            return true;
                        }
                        // Only the first tagged atom of each enumerated molecule is checked before
                        // moving to the next molecule.
                        break;
                    }
                }            
            }        
            return false;
        } finally {
            // The tag is removed on every exit path, including exceptions.
            markushAtom.removeProperty(VALENCE_KEY);
        }
    }

    /**
     * Accepts without enumeration when no hit atom is ambiguous aromatic or no hit atom has a
     * supergraph parent. Otherwise the target is enumerated along the hit and a separate search
     * with ALL_MATCH_AMBIG, stereo search type 1 and the remaining time budget decides whether the
     * query really matches with the hit atoms fixed.
     */
    private boolean checkAmbigAromaticityByEnumeration(final int[] restoredHit) throws SearchException {
        isHitArrayNeeded = true;
        if (!isHitOverlappingWithAmbig(restoredHit)) {
            return true;
        }

        if (!isEnumUseful(restoredHit)) {
            return true;
        }

        if (LOGGER.isLoggable(Level.FINER)) {
            logDisplayedHit(restoredHit);
        }

        final int[] enHit = Arrays.copyOf(restoredHit, restoredHit.length);
        Molecule enTarget = MarkushSGSearchUtil.createEnumeratedTarget(targetSg, enHit);

        Molecule msQuery = getQuery();
        MolSearchOptions hitSearcherOptions = new MolSearchOptions(2);
        searchOptionsAlgOnly.clonecopy(hitSearcherOptions);
        hitSearcherOptions.setMarkushAromHandling(MarkushAromaticityHandlingOption.ALL_MATCH_AMBIG);
        hitSearcherOptions.setStereoSearchType(1);

        int timeoutLimit = searchOptionsAlgOnly.getTimeoutLimitMilliseconds();
        // checkedCast throws when the elapsed milliseconds do not fit an int; for example a limit
        // of 10000 and 9500 elapsed leave 500, and once elapsed exceeds the limit the nested
        // search gets 0.
        int elapsedTime = Ints.checkedCast(System.currentTimeMillis() - startTime);
        hitSearcherOptions.setTimeoutLimitMilliseconds(Math.max(0, timeoutLimit - elapsedTime));

        BaseMolSearch ms = new BaseMolSearch(Aromatizer.fromMethod(AromatizationMethod.GENERAL), hitSearcherOptions);
        ms.setQuery(msQuery);
        ms.setTarget(enTarget);

        if (LOGGER.isLoggable(Level.FINER)) {
            MarkushSGSearchUtil.logCheckByEnumeration("Ambig arom checking by enumeration:", msQuery, enTarget);
        }


        // Unmatched query positions, marked by negative entries, are left free in the nested
        // search.
        for (int i = 0; i < enHit.length; i++) {
            if (enHit[i] >= 0) {
                ms.addMatch(i, enHit[i]);
            }
        }

        if (searchOptionsAlgOnly.verbose) {
            System.err.println("Checking ambiguous aromatic solution.");
        }

        final boolean res = ms.isMatching();
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Ambig arom checking result: " + res);
        }
        return res;
    }

    /**
     * Logs the restored hit with its union indexes and, at FINEST, the whole target Markush in MRV
     * format; an IOException during export is only logged.
     */
    private void logDisplayedHit(int[] restoredHit) {
        int[] unionHits = new int[restoredHit.length];
        for (int i = 0; i < restoredHit.length; i++) {
            unionHits[i] = getUnionIndex(targetSearchData, restoredHit[i], false);
        }
        LOGGER.finer("Ambig arom checking, Hits: " + Arrays.toString(restoredHit) + "\n"
                + "\t" + "Hits, union indexes: " + Arrays.toString(unionHits));
        if (LOGGER.isLoggable(Level.FINEST)) {
            try {
                LOGGER.finest("Colored markush: \n" + MolExporter.exportToFormat(targetMarkushDiagram, "mrv"));
            } catch (IOException e) {
                LOGGER.warning("Could not write colored Markush in MRV format.");
                LOGGER.throwing("MarkushSGSearch", "checkAmbigAromaticityByEnumeration", e);
            }
        }

    }

    /**
     * Negative entries are unmatched positions and are skipped.
     */
    private boolean isHitOverlappingWithAmbig(final int[] sgHitAtoms) {
        for (int i : sgHitAtoms) {
            if (i >= 0 && targetSg.isAmbiguousAromaticAtom(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enumeration can only change something when a hit atom hangs below a supergraph parent.
     */
    private boolean isEnumUseful(final int[] sgHitAtoms) {
        for (int i = 0; i < sgHitAtoms.length; i++) {
            int sgHitAtom = sgHitAtoms[i];
            if ((sgHitAtom >= 0) && (targetSg.getParentID(sgHitAtom) != -1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param hit in Supergraph space (what can many Markush atoms represent at the same time)
     */
    boolean isCompatibleWithAll(final int i, final int[] hit) {
        // i is a supergraph index, while hit holds inner indexes, which are mapped first; hit
        // atoms without a counterpart are ignored, and an empty hit gives true.
        for (int j = 0; j < hit.length; j++) {
            int origAtomIdx = targetSearchData.getInnerToRearrangedMap(hit[j]);
            if (origAtomIdx >= 0
                    && !targetSg.isCompatible(i, origAtomIdx)) {    // compensate for rearrangement
                return false;
            }
        }
        return true;
    }

    /**
     * Outside homology mode, compares the query atom's attachment count with the target range
     * [attachments - possibly-H ligands, attachments + position variations] in equality searches,
     * or only with its upper end otherwise; for example 3 attachments, 1 possible H and 2 position
     * variations accept 2 to 5.
     */
    @Override
    protected boolean compareHydrogensAndNumberOfHeavyAtomConnections(final int queryAtom, final int targetAtom) {
        if (isQueryHomologyMode) {
            return super.compareHydrogensAndNumberOfHeavyAtomConnections(queryAtom, targetAtom);
        }
        int qaIndex = querySearchData.getInnerToRearrangedMap(queryAtom);
        // Query atoms without a rearranged index are not checked.
        if (qaIndex == -1) {
            return true;
        }
        int qAttachments = queryAtomAttachNo[qaIndex];
        if (targetSearchData.getInnerToRearrangedMap(targetAtom) < 0
                //unknown. query atom is 'Markush query atom' (ex. any mrsh atom query) - but it is not
                //a markush atom and not mapped to the query search data. Check is irrelevant here.
                ) {
            return true;
        }
        final int tMarkushIdx = targetSg.getConvertedAtomIndex(targetSearchData.getInnerToRearrangedMap(targetAtom));
        final int tAttachments = targetSearchData.getNumAtomAttach(targetAtom);
        final int tPossibleHLigand = targetSearchData.getNumOfPossiblyHLigands(targetAtom);
        final int posVarNum = targetSearchData.getPosVarNum(tMarkushIdx);
        if (SearchTypeUtils.INSTANCE.isEqualitySearch(searchOptionsAlgOnly.getSearchType())) {
            if (qAttachments < tAttachments - tPossibleHLigand
                    || qAttachments > tAttachments + posVarNum) {
                return false;
            }
        } else {
            if (qAttachments > tAttachments + posVarNum) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without exact query atom matching: a pseudo target against a non-pseudo query uses exact
     * pseudo matching when required, else the special pseudo index compatibility; target atomic
     * number 131 accepts any query atom and 132 needs a hetero query atom. All other cases use the
     * superclass rule.
     */
    @Override
    protected boolean compareAtomTypes(final int queryAtom, final int targetAtom) 
            throws SearchException {
        final int targetAtno = targetSearchData.getAtno(targetAtom);
        if (!optIsExactQueryAtomMatching) {
            if (targetSearchData.isPseudo(targetAtom) && !querySearchData.isPseudo(queryAtom)) {
                String tAlias = targetSearchData.getAliasStr(targetAtom).toUpperCase();
                if (StructureSearchUtils.isExactPseudoMatchingNeeded(searchOptionsAlgOnly, tAlias)) {
                    return super.compareAtomTypes(queryAtom, targetAtom);
                } 
                //if target is *, the same as if target is pseudo with special index.
                int tPseudoIdx = ExpansionUtilHelper.getSpecialPseudoIndex(tAlias);
                int qAtomType = querySearchData.getAtno(queryAtom);
                return StructureSearchUtils.areCompatiblePseudoAndSpecific(tPseudoIdx, qAtomType);
            } else if (targetAtno == 131) {
                return true;
            } else if (targetAtno == 132) {
                // do not use getAtno() if query is homology!!
                return AtomTypeClassifier.isHetero(querySearchData.getMolecule().getAtom(queryAtom)).isTrue();
            }
    }
    return super.compareAtomTypes(queryAtom, targetAtom);
    }


    /**
     * A graph union containing a Markush query atom skips the statistics comparison, since the
     * exact atom numbers are then unknown.
     */
    @Override
    protected boolean statCheck() {
        //union->isDraw markush queryAtom=> we don't know the exact query atom no.
        if (targetUnion != null && ExpansionUtilHelper.containsMarkushQueryAtom(targetUnion)) {
            return true;
        }

        AtomBondStat targetStat = new AtomBondStat(targetMol, searchOptionsAlgOnly);
        AtomBondStat queryStat = new AtomBondStat(queryMol, searchOptionsAlgOnly);

        // Mode 3 is passed to AtomBondStat.compare as is.
        return AtomBondStat.compare(queryStat, targetStat, searchOptionsAlgOnly, 3);
    }

    /**
     * Pseudo atoms with the same standard homology name match before any superclass rule is tried.
     */
    @Override
    protected boolean isPseudoMatching(final int queryAtom, final int targetAtom) {
        if (areMatchingHomologyPseudoAtoms(queryAtom, targetAtom)) {
            return true;
        }
        return super.isPseudoMatching(queryAtom, targetAtom);
    }    

    /**
     * Same homology name shortcut for special pseudo matching.
     */
    @Override
    protected boolean isSpecialPseudoMatching(final int queryAtom, final int targetAtom) 
            throws SearchException {
        if (areMatchingHomologyPseudoAtoms(queryAtom, targetAtom)) {
            return true;
        }
        return super.isSpecialPseudoMatching(queryAtom, targetAtom);
    }

    /**Pseudo atoms having the same standard homology name match.**/
    private boolean areMatchingHomologyPseudoAtoms(final int queryAtom, final int targetAtom) {
        // Both atoms must be pseudo; the aliases are compared only after normalising to standard
        // homology names.
        if (querySearchData.isPseudo(queryAtom) && targetSearchData.isPseudo(targetAtom)) {
            String standardQName = HomologyUtil.getStandardHomologyName(querySearchData.getAliasStr(queryAtom));
            String standardTName = HomologyUtil.getStandardHomologyName(targetSearchData.getAliasStr(targetAtom));
            if (standardQName.equals(standardTName)) {
                return true;
            }
        }
        return false;    
    }    


    /**
     * Outside homology mode, -1 marks the count as unknown, which isSubstitutionCountOK then
     * handles with Markush ranges.
     */
    @Override
    protected int getSubstitutionCount(final ReadOnlySearchData searchData, final int atomIndex) throws SearchException {
        if (isQueryHomologyMode) {
            return super.getSubstitutionCount(searchData, atomIndex);
        }
        return -1;
    }


    /**
     * The superclass decides in homology mode or when a target count is known. Otherwise missing
     * query counts in inexact mode and homology targets pass, and in inexact mode the target count
     * is the attachment count widened to [count - possibly-H ligands, count + position
     * variations], which must overlap the query value or, for as-drawn query atoms, the query
     * range [count - can-be-H, count].
     */
    @Override
    protected boolean isSubstitutionCountOK(final int queryAtomIndex, final int targetAtomIndex, final int targetSubstCount) {
        if (isQueryHomologyMode
                || targetSubstCount > -1
                || (targetSearchData.hasSubstitutionCountProperty() 
                        && targetSearchData.getSubstitutionCount(targetAtomIndex) != -1)) {
            return super.isSubstitutionCountOK(queryAtomIndex, targetAtomIndex, targetSubstCount);
        }
        if (!optIsExactQueryAtomMatching 
                && (!querySearchData.hasSubstitutionCountProperty()
                        || querySearchData.getSubstitutionCount(queryAtomIndex) == -1)) {
            return true;   
        }
        if (HomologyUtil.isHomology(targetSg.getAtom(targetSearchData.getInnerToRearrangedMap(targetAtomIndex)).getAliasstr())) {
            return true;   
        }
        int tSubstCount = -1;
        if (optIsExactQueryAtomMatching) {
            int qSubstCount = -1;
            if (querySearchData.hasSubstitutionCountProperty()) {
                qSubstCount = querySearchData.getSubstitutionCount(queryAtomIndex);
            }
            if (qSubstCount != -1 && qSubstCount != tSubstCount) {
                return false;
            }
            return true;
        } else {
            if (!querySearchData.hasSubstitutionCountProperty() || querySearchData.getSubstitutionCount(queryAtomIndex) == -1) {
                //unknown query substitution count
                return true;
            } else {
                if (HomologyUtil.isHomology(targetSg.getAtom(targetSearchData.getInnerToRearrangedMap(targetAtomIndex)).getAliasstr())) {
                    return true;//target q not known.
                }
                tSubstCount = (targetAtomIndex != -1) ? targetSearchData.getNumAtomAttach(targetAtomIndex) : tSubstCount;
                int tMarkushIdx = getUnionIndex(targetSearchData, targetAtomIndex, false);
                if (querySearchData.hasAsDrawnProperty(queryAtomIndex)) {
                    int qSubst = querySearchData.getSubstitutionCount(queryAtomIndex);
                    int qCanBeH = querySearchData.getCanBeHCount(queryAtomIndex);
                    // For example query 3 with 1 possible H gives [2,3], and target 4 with 2
                    // possibly-H ligands and no position variation gives [2,4]; they overlap, so
                    // the atom passes.
                    return haveIntersection(qSubst - qCanBeH, qSubst,
                            tSubstCount - targetSearchData.getNumOfPossiblyHLigands(targetAtomIndex),
                            tSubstCount + targetSearchData.getPosVarNum(tMarkushIdx));
                } else {
                    int qSubst = querySearchData.getSubstitutionCount(queryAtomIndex);
                    if (qSubst == 6) {
                        // substitution count 6 matches six or more substituents
                        return tSubstCount >= 6;
                    }
                    return haveIntersection(qSubst, qSubst,
                            tSubstCount - targetSearchData.getNumOfPossiblyHLigands(targetAtomIndex),
                            tSubstCount + targetSearchData.getPosVarNum(tMarkushIdx));
                }
            }
        }
    }

    /**
     * Closed intervals overlap when the larger start does not exceed the smaller end; for example
     * [2,4] and [4,6] give 4 <= 4, true.
     */
    static private boolean haveIntersection(final int qMin, final int qMax, final int tMin, final int tMax) {
        return Math.max(qMin, tMin) <= Math.min(qMax, tMax);
    }

    /**
     * Cache the 'connection num' values for a markush atom, not to have to recalculate them for every time
     */
    @Override
    protected boolean isConnectionOK(final int queryAtom, final int targetAtom) {
        // Outside homology mode the connection range of each target atom is computed once and
        // cached: bond count plus implicit H of the single-bonded union copy after a valence
        // check, minus the usage of each union bond and of multicenter central bonds; the query
        // count must lie within it.
        if (isQueryHomologyMode) {
            return super.isConnectionOK(queryAtom, targetAtom);
        }
        if (querySearchData.getQueryProperties().getConnectionCount(queryAtom) == -1) {
            return true;
        }

        if (HomologyUtil.isHomology(targetSg.getAtom(targetSearchData.getInnerToRearrangedMap(targetAtom)).getAliasstr())) {
            return true;
        }


        // The two arrays are allocated together, so checking one is enough.
        if (connectionLow == null) {
            connectionLow = ArrayTools.createArray(targetSearchData.getAtomCount(), -1);
            connectionHigh = ArrayTools.createArray(targetSearchData.getAtomCount(), -1);
        }
        if (unionCopy == null) {
            unionCopy = getUnionCopy();
        }

        // original target atom calculated automatically:
        if (connectionLow[targetAtom] == -1) {
            int unionIndex = targetSg.getConvertedAtomIndex(targetSearchData.getInnerToRearrangedMap(targetAtom));
            MolAtom unionAtom = unionCopy.getAtom(unionIndex);
            if (HomologyUtil.isHomology(unionAtom.getAliasstr())) {
                // Homology union atoms return without caching, so they take this path again on
                // each call.
                return true;
            }
            unionAtom.setAtno(targetSg.getAtom(targetSearchData.getInnerToRearrangedMap(targetAtom)).getAtno());
            unionAtom.valenceCheck();
            connectionLow[targetAtom] = unionAtom.getBondCount() + unionAtom.getImplicitHcount();
            connectionHigh[targetAtom] = connectionLow[targetAtom];

            unionAtom = targetUnion.getAtom(unionIndex);
            int bondCount = unionAtom.getBondCount();
            for (int bondIndex = 0; bondIndex < bondCount; bondIndex++) {
                // Each union bond lowers the lower bound by its upper usage and the upper bound by
                // its lower usage.
                int[] highLow = MarkushSGSearchUtil.getConnectionUsageValues(unionAtom.getBond(bondIndex).getType());
                connectionLow[targetAtom] -= highLow[1];
                connectionHigh[targetAtom] -= highLow[0];
            }
            
            Sgroup[] sgroups = targetMarkushDiagram.findAllSgroupContaining(targetMarkushDiagram.getAtom(unionIndex));
            for (Sgroup sgroup : sgroups) {
                if ((sgroup instanceof MulticenterSgroup)) {
                    MulticenterSgroup mgroup = (MulticenterSgroup)sgroup;
                    int[] highLow = MarkushSGSearchUtil.getConnectionUsageValues(mgroup.getCentralAtom().getBond(0).getType());
                    connectionLow[targetAtom] -= highLow[1];
                    connectionHigh[targetAtom] -= highLow[0];
                }
            }
        }

        return ((connectionLow[targetAtom] <= querySearchData.getQueryProperties().getConnectionCount(queryAtom)) &&
                (querySearchData.getQueryProperties().getConnectionCount(queryAtom) <= connectionHigh[targetAtom]));
    }

    /**
     * Same caching scheme as isConnectionOK for hydrogen counts, with possibly-H neighbors
     * widening the range and multicenter bonds taking one extra from both bounds.
     */
    @Override
    protected boolean isHydrogenOK(final int queryAtom, final int targetAtom) {
        if (isQueryHomologyMode) {
            return super.isHydrogenOK(queryAtom, targetAtom);
        }
        if (querySearchData.getQueryProperties().getHydrogenCount(queryAtom) == -1) {
            return true;
        }

        if (HomologyUtil.isHomology(targetSg.getAtom(targetSearchData.getInnerToRearrangedMap(targetAtom)).getAliasstr())) {
            return true;
        }


        if (hydrogenLow == null) {
            hydrogenLow = ArrayTools.createArray(targetSearchData.getAtomCount(), -1);
            hydrogenHigh = ArrayTools.createArray(targetSearchData.getAtomCount(), -1);
        }
        if (unionCopy == null) {
            unionCopy = getUnionCopy();
        }

        // original target atom calculated automatically:
        if (hydrogenLow[targetAtom] == -1) {
            int unionIndex = targetSg.getConvertedAtomIndex(targetSearchData.getInnerToRearrangedMap(targetAtom));
            MolAtom unionAtom = unionCopy.getAtom(unionIndex);
            unionAtom.setAtno(targetSg.getAtom(targetSearchData.getInnerToRearrangedMap(targetAtom)).getAtno());
            unionAtom.valenceCheck();
            hydrogenLow[targetAtom] = unionAtom.getImplicitHcount();
            hydrogenHigh[targetAtom] = hydrogenLow[targetAtom];

            unionAtom = targetUnion.getAtom(unionIndex);
            int bondCount = unionAtom.getBondCount();
            for (int bondIndex = 0; bondIndex < bondCount; bondIndex++) {
                int[] highLow = MarkushSGSearchUtil.getConnectionUsageValues(unionAtom.getBond(bondIndex).getType());
                hydrogenLow[targetAtom] -= highLow[1];
                hydrogenHigh[targetAtom] -= highLow[0];
            }
            // Neighbor entries are union indexes plus one, possibly negated; a neighbor that may
            // be H raises the upper bound, and one that can only be H raises the lower bound too.
            for (int neighbor: targetSearchData.getNeighbor(targetAtom).toArray()) {
                neighbor = Math.abs(neighbor) - 1;
                if (targetSearchData.canBeH(neighbor)) {
                    hydrogenHigh[targetAtom]++;
                    if (!targetSearchData.canBeNonH(neighbor)) {
                        hydrogenLow[targetAtom]++;
                    }
                }
            }
            
            Sgroup[] sgroups = targetMarkushDiagram.findAllSgroupContaining(targetMarkushDiagram.getAtom(unionIndex));
            for (Sgroup sgroup : sgroups) {
                if ((sgroup instanceof MulticenterSgroup)) {
                    MulticenterSgroup mgroup = (MulticenterSgroup)sgroup;
                    int[] highLow = MarkushSGSearchUtil.getConnectionUsageValues(mgroup.getCentralAtom().getBond(0).getType());
                    hydrogenLow[targetAtom] -= highLow[1] + 1;
                    hydrogenHigh[targetAtom] -= highLow[0] + 1;
                    // The central atom's ligand is taken by its Markush index and converted to an
                    // inner index before canBeH is read.
                    int ligandIndex = targetSearchData.getRearrangedToInnerMap(targetMarkushDiagram.indexOf(mgroup.getCentralAtom().getLigand(0)));
                    if (targetSearchData.canBeH(ligandIndex)) {
                        hydrogenHigh[targetAtom]++;
                        if (!targetSearchData.canBeNonH(ligandIndex)) {
                            hydrogenLow[targetAtom]++;
                        }
                    }
                }
            }
        }

        final int queryHydrogenCount = querySearchData.getQueryProperties().getHydrogenCount(queryAtom);
        final int hydrogenGreaterRelation = querySearchData.getQueryProperties().getHydrogenGreaterRelation(queryAtom);
        // Relation 61 needs the value within both bounds and relation 62 only up to the upper
        // bound; any other relation code fails.
        return (hydrogenGreaterRelation == 61 && 
                        queryHydrogenCount >= hydrogenLow[targetAtom] && queryHydrogenCount <= hydrogenHigh[targetAtom]) ||
               (hydrogenGreaterRelation == 62 && queryHydrogenCount <= hydrogenHigh[targetAtom]);
    }



    /**
     * Outside homology mode, counts once per target atom how many bonds to its union neighbors the
     * classifier reports as definitely ring bonds (TernaryBoolean.TRUE); unknown membership is not
     * counted.
     */
    @Override
    protected boolean isRingBondCountOk(final int queryAtom, final int targetAtom) {
        if (isQueryHomologyMode) {
            return super.isRingBondCountOk(queryAtom, targetAtom);
        }
        if (querySearchData.getQueryProperties().getRingBondCount(queryAtom) == -1) {
            return true;
        }
        final int targetRearrangedIndex = targetSearchData.getInnerToRearrangedMap(targetAtom);

        if (HomologyUtil.isHomology(targetSg.getAtom(targetRearrangedIndex).getAliasstr())) {
            return true;
        }

        if (mringBondCount == null) {
            mringBondCount = ArrayTools.createArray(targetSearchData.getAtomCount(), -1);
            bondClassifier = RgMolRingClassifierFactory.createClassifierAndClassify(targetMarkushDiagram);
        }

        if (mringBondCount[targetAtom] == -1) {
            mringBondCount[targetAtom] = 0;
            int unionIndex = targetSg.getConvertedAtomIndex(targetRearrangedIndex);
            for (int ligand: targetSearchData.getNeighbor(targetAtom).toArray()) {
                if (bondClassifier.getRingMembershipOfBond(unionIndex, Math.abs(ligand) - 1, targetSearchData.getWalk(targetAtom)) == TernaryBoolean.TRUE) {
                    mringBondCount[targetAtom]++;
                }
            }
        }
        
        int rbQ = querySearchData.getQueryProperties().getRingBondCount(queryAtom);
        int rbT = mringBondCount[targetAtom];
        
        // Query values of 1000 and above ask for an exact count, for example 1002 needs exactly 2
        // ring bonds.
        if (rbQ >= 1000) {
            rbQ -= 1000;
            return rbQ == rbT;
        }
        // Otherwise values above 4 are capped, and 4 accepts four or more; for example 7 becomes 4
        // and matches a target count of 5.
        if (rbQ > 4) {
            rbQ = 4;
        }
        return (rbQ == 4 && rbT >= 4) || (rbQ == rbT);
        
    }


    /**
     * Outside homology mode, the ring count is the number of SSSR rings of the union atom plus
     * extra rings formed through R-group attachments, found by walking up the atom's union walk;
     * the query count must equal this sum.
     */
    @Override
    protected boolean isRingCountOk(final int queryAtom, final int targetAtom) {
        if (isQueryHomologyMode) {
            return super.isRingCountOk(queryAtom, targetAtom);
        }
        QueryProperties queryProperties = querySearchData.getQueryProperties();
        if (queryProperties.getRingCount(queryAtom) == -1) {
            return true; 
        }

        if (HomologyUtil.isHomology(targetSg.getAtom(targetSearchData.getInnerToRearrangedMap(targetAtom)).getAliasstr())) {
            return true;
        }

        if (mringCount == null) {
            mringCount = ArrayTools.createArray(targetSearchData.getAtomCount(), -1);
            // Built once from the SSSR, shared by all later calls until clearArrays.
            markushRings = ArrayTools.createArray(targetUnion.getAtomCount(), 0);
            
            if (rings == null) {
                rings = MarkushSGSearchUtil.getSSR(targetUnion, searchOptionsAlgOnly); 
            }
            for (int ringIndex = 0; ringIndex < rings.length; ringIndex++) {
                for (int memberIndex = 0; memberIndex < rings[ringIndex].length; memberIndex++) {
                    markushRings[rings[ringIndex][memberIndex]]++;
                }
            }
            molSPaths = new HashMap<>();
        }

        if (mringCount[targetAtom] == -1) {
            mringCount[targetAtom] = 0;
            int[] walk = targetSearchData.getWalk(targetAtom);

            boolean onShortestPath = true;
            // Starts at the direct parent in the walk and climbs only while the R-group atom found
            // lies on a shortest path between two attachment atoms of its own graph.
            for (int walkIndex = walk.length - 2; walkIndex >= 0 && onShortestPath; walkIndex--) {
                onShortestPath = false;
                //first case - rgroups linked by bond
                MolAtom parentAtom = targetMarkushDiagram.getAtom(walk[walkIndex]);
                if (parentAtom.getAtno() == MolAtom.RGROUP) {
                    MoleculeGraph mg = parentAtom.getParent();
                    ShortestPath sp;
                    if (molSPaths.containsKey(mg)) {
                        sp = molSPaths.get(mg);
                    } else {
                        sp = new ShortestPath(mg);
                        molSPaths.put(mg, sp);
                    }
                    MolAtom[] matoms = mg.getAtomArray();
                    for (int i = 0; i < matoms.length; i++) {
                        // Atoms with atomic number 138 are the ones paired here; every pair is
                        // tried.
                        if (matoms[i].getAtno() == 138) {
                            for (int j = i + 1; j < matoms.length; j++) {
                                if (matoms[j].getAtno() == 138) {
                                    int[] path = sp.getPath(i, j).orElse(EmptyArrays.INT);
                                    for (int pathIndex = path.length, k = 0; k < pathIndex; k++) {
                                        if (mg.getAtom(path[k]) == parentAtom) {
                                            onShortestPath = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    MolAtom atom = targetMarkushDiagram.getAtom(walk[walkIndex + 1]);
                    mg = atom.getParent();
                    matoms = mg.getAtomArray();
                    if (molSPaths.containsKey(mg)) {
                        sp = molSPaths.get(mg);
                    } else {
                        sp = new ShortestPath(mg);
                        molSPaths.put(mg, sp);
                    }
                    //second case - r atoms inside rings
                    for (int ringIndex = 0; ringIndex < rings.length; ringIndex++) {
                        if (Ints.contains(rings[ringIndex], walk[walkIndex])) {
                            MolAtom[] atoms = parentAtom.getLigands();
                            for (int i = 0; i < atoms.length; i++) {
                                for (int j = i + 1; j < atoms.length; j++) {
                                    if (Ints.contains(rings[ringIndex], targetMarkushDiagram.indexOf(atoms[i])) &&
                                        Ints.contains(rings[ringIndex], targetMarkushDiagram.indexOf(atoms[j]))) {
                                        int att1 = parentAtom.getLigandOrder(atoms[i]);
                                        int att2 = parentAtom.getLigandOrder(atoms[j]);
                                        int ma1 = 0, ma2 = 0;
                                        for (MolAtom a : matoms) {
                                            if (a.getAtno() == 138) {
                                                if (a.getRgroupAttachmentPointOrder() == att1) {
                                                    ma1 = mg.indexOf(a);
                                                }
                                                if (a.getRgroupAttachmentPointOrder() == att2) {
                                                    ma2 = mg.indexOf(a);
                                                }
                                            }
                                        }
                                        int[] path = sp.getPath(ma1, ma2).orElse(EmptyArrays.INT);
                                        for (int pathIndex = path.length, k = 0; k < pathIndex; k++) {
                                            if (mg.getAtom(path[k]) == atom) {
                                                mringCount[targetAtom]++;
                                            }
                                        }
                                        
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return queryProperties.getRingCount(queryAtom) == mringCount[targetAtom] + markushRings[targetSg.getConvertedAtomIndex(targetSearchData.getInnerToRearrangedMap(targetAtom))];
    }
    

    /**
     * Outside homology mode, computes once per target atom the smallest ring size from the SSSR,
     * then lets rings that pass through R-group atoms on its walk replace it with a smaller size,
     * and requires exact equality with the query value.
     */
    @Override
    protected boolean isSmallestRingSizeOk(final int queryAtom, final int targetAtom) {
        if (isQueryHomologyMode) {
            return super.isSmallestRingSizeOk(queryAtom, targetAtom);
        }
        if (querySearchData.getQueryProperties().getSmallestRingSize(queryAtom) == -1) {
            return true;
        }
        
        if (HomologyUtil.isHomology(targetSg.getAtom(targetSearchData.getInnerToRearrangedMap(targetAtom)).getAliasstr())) {
            return true;
        }

        if (ringSize == null) {
            ringSize = ArrayTools.createArray(targetSearchData.getAtomCount(), -1);
            if (rings == null) {
                rings = MarkushSGSearchUtil.getSSR(targetUnion, searchOptionsAlgOnly); 
            }
            markushRingSize = ArrayTools.createArray(targetUnion.getAtomCount(), 0);
            for (int ringIndex = 0; ringIndex < rings.length; ringIndex++) {
                for (int memberIndex = 0; memberIndex < rings[ringIndex].length; memberIndex++) {
                    // Each union atom keeps the size of the smallest ring it belongs to; 0 means
                    // none yet.
                    if (markushRingSize[rings[ringIndex][memberIndex]] == 0 || markushRingSize[rings[ringIndex][memberIndex]] > rings[ringIndex].length) {
                        markushRingSize[rings[ringIndex][memberIndex]] = rings[ringIndex].length;
                    }
                }
            }
            
            molSPaths = new HashMap<>();
        }

        if (ringSize[targetAtom] == -1) {
            int[] walk = targetSearchData.getWalk(targetAtom);
            // The start value comes from the atom's own union atom, the last element of its walk,
            // and is 0 when it is in no ring.
            ringSize[targetAtom] = markushRingSize[walk[walk.length - 1]];
            boolean onShortestPath = true;
            // act and prev carry, per index pair, path lengths accumulated over the levels climbed
            // so far.
            int[][] act = new int[10][10];
            for (int walkIndex = walk.length - 2; walkIndex >= 0 && onShortestPath; walkIndex--) {
                int[][] prev = act;
                act = new int[10][10];
                onShortestPath = false;

                MolAtom parentAtom = targetMarkushDiagram.getAtom(walk[walkIndex]);
                if (parentAtom.getAtno() == MolAtom.RGROUP) {
                    MoleculeGraph mg = parentAtom.getParent();
                    ShortestPath sp;
                    if (molSPaths.containsKey(mg)) {
                        sp = molSPaths.get(mg);
                    } else {
                        sp = new ShortestPath(mg);
                        molSPaths.put(mg, sp);
                    }
                    MolAtom[] matoms = mg.getAtomArray();
                    int pathLength = 0;
                    for (int i = 0; i < matoms.length; i++) {
                        if (matoms[i].getAtno() == 138) {
                            for (int j = i + 1; j < matoms.length; j++) {
                                if (matoms[j].getAtno() == 138) {
                                    int[] path = sp.getPath(i, j).orElse(EmptyArrays.INT);
                                    pathLength = path.length;
                                    for (int pathIndex = pathLength, k = 0; k < pathIndex; k++) {
                                        if (mg.getAtom(path[k]) == parentAtom) {
                                            act[i][j] = prev[i][j] + pathLength - 2; 
                                            act[j][i] = prev[j][i] + pathLength - 2;
                                            onShortestPath = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    MolAtom atom = targetMarkushDiagram.getAtom(walk[walkIndex + 1]);
                    mg = atom.getParent();
                    matoms = mg.getAtomArray();
                    if (molSPaths.containsKey(mg)) {
                        sp = molSPaths.get(mg);
                    } else {
                        sp = new ShortestPath(mg);
                        molSPaths.put(mg, sp);
                    }
                    for (int ringIndex = 0; ringIndex < rings.length; ringIndex++) {
                        if (Ints.contains(rings[ringIndex], walk[walkIndex])) {
                            MolAtom[] atoms = parentAtom.getLigands();
                            for (int i = 0; i < atoms.length; i++) {
                                for (int j = i + 1; j < atoms.length; j++) {
                                    if (Ints.contains(rings[ringIndex], targetMarkushDiagram.indexOf(atoms[i])) &&
                                        Ints.contains(rings[ringIndex], targetMarkushDiagram.indexOf(atoms[j]))) {
                                        int att1 = parentAtom.getLigandOrder(atoms[i]);
                                        int att2 = parentAtom.getLigandOrder(atoms[j]);
                                        int ma1 = 0, ma2 = 0;
                                        for (MolAtom a : matoms) {
                                            if (a.getAtno() == 138) {
                                                if (a.getRgroupAttachmentPointOrder() == att1) {
                                                    ma1 = mg.indexOf(a);
                                                }
                                                if (a.getRgroupAttachmentPointOrder() == att2) {
                                                    ma2 = mg.indexOf(a);
                                                }
                                            }
                                        }
                                        int[] path = sp.getPath(ma1, ma2).orElse(EmptyArrays.INT);
                                        pathLength = path.length;
                                        for (int pathIndex = pathLength, k = 0; k < pathIndex; k++) {
                                            if (mg.getAtom(path[k]) == atom) {
                                                // For example a 6-membered ring, no accumulated
                                                // length and a 4-atom path give 6 - 1 + 0 + 4 - 2 =
                                                // 7; the smaller of this and the current value is
                                                // kept, with 0 treated as unset.
                                                int size = rings[ringIndex].length - 1 + act[att1][att2] + pathLength - 2;
                                                if (ringSize[targetAtom] == 0 || ringSize[targetAtom] > size) {
                                                    ringSize[targetAtom] = size;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        return querySearchData.getQueryProperties().getSmallestRingSize(queryAtom) == ringSize[targetAtom];
    }

    /**
     * Single bonds everywhere make the implicit H and connection calculations count each bond
     * once, before bond usages are subtracted separately.
     */
    private MoleculeGraph getUnionCopy() {
        MoleculeGraph unionCopy = new MoleculeGraph();
        targetUnion.clonecopy(unionCopy);
        final MolBond[] bonds = unionCopy.getBondArray();
        for (MolBond bond : bonds) {
            bond.setType(MolBond.SINGLE);
        }
        return unionCopy;
    }



    /**
     * Count the attachment point number of an original Markush atoms including the bridges. 
     */
    private static int getAtomAttachNo2(final ReadOnlySearchData readOnlySearchData, final int matomIndex, final boolean isQuery, final Supergraph sg, final MoleculeGraph union) {
        // Starts from the bond count for queries or the union neighbor count for targets, minus
        // the supergraph's false heavy atoms, minus one per neighbor with atomic number 130;
        // neighbor entries encode union indexes as plus or minus (index + 1).
        final MolAtom atom = sg.getAtom(matomIndex);
        int attNo = isQuery ? atom.getBondCount() : readOnlySearchData.getNeighbor(matomIndex).size();
        attNo -= sg.getFalseHeavyAtomCount(atom);        // variable or alkyl H needs compensation

        MolAtom ligand = null;
        int[] neighborAtoms = readOnlySearchData.getNeighbor(matomIndex).toArray();
        for (int i: neighborAtoms) {
            Integer neighborIndex = i;
            neighborIndex = Math.abs(neighborIndex);
            
            ligand = union.getAtom(neighborIndex - 1);
            final int atno = ligand.getAtno();
            if (atno == 130) {
                attNo--;
            }
        }
        return attNo;
    }

    /**
     * Calculates and returns fragment index for every atom using simple BFS.
     */
    @Override 
    protected int[] getFragIds(final ReadOnlySearchData searchData, final Molecule molecule) {
        // Labels connected components 1, 2, ... by breadth-first search over the search data
        // neighbors; for example atoms 0-1 bonded and atom 2 alone give [1, 1, 2] before
        // rearranging.
        int[] innerFragIds = new int[searchData.getAtomCount()];

        int compIndex = 0;
        for (int matomIndex = 0; matomIndex < searchData.getAtomCount(); matomIndex++) {
            if (innerFragIds[matomIndex] == 0) {
                ++compIndex;
                innerFragIds[matomIndex] = compIndex;
                LinkedList<Integer> q = new LinkedList<Integer>();
                q.add(matomIndex);
                while (!q.isEmpty()) {
                    int mIndex = q.remove();
                    final int[] targetNeighbors = searchData.getNeighbors(mIndex);
                    for (int currentNeighborIndex : targetNeighbors) {
                        if (innerFragIds[currentNeighborIndex] == 0) {
                            innerFragIds[currentNeighborIndex] = compIndex;
                            q.add(currentNeighborIndex);
                        }
                    }
                }
            }
        }
        // Positions with no inner atom behind them get -1.
        return rearrange(innerFragIds, -1, searchData); 
    }


    /**
     * Maps the inner-indexed values to rearranged indexes; unmapped positions get missingValue.
     */
    private static int[] rearrange(final int[] fragIds, final int missingValue, final ReadOnlySearchData searchData) {
        // The output is sized by the rearranged mapper, and inner atoms without a rearranged index
        // are dropped.
        int[] rearranged = new int[searchData.getRearrangedToInnerMapperSize()];
        Arrays.fill(rearranged, missingValue);
        for (int i = 0; i < fragIds.length; i++) {
            if (searchData.getInnerToRearrangedMap(i) != -1) {
                rearranged[searchData.getInnerToRearrangedMap(i)] = fragIds[i];
            }
        }
        return rearranged;
    }

    /**
     * Set up the indexes of atoms making chiral bond (and also the parity) using the
     * actual hit. (Currently for t-atoms only)
     * chneib indexes (temp. results of the recursive algorithm which calculates the parity of a
     * tetrahedral structure) are target's (matching) index representatives (aka HG ids).
     * They have to be converted to graph union indexes.
     * Uses the actually stored array idx[].
     */
    @Override
    protected boolean setChiralNeighbors(final int i) {
        // The chiral neighbors found by the superclass are supergraph atoms; each is replaced by
        // the first atom of its union walk that is bonded to the chiral union atom. An atom with
        // no union counterpart is accepted unchanged, and a neighbor with no such bonded atom
        // raises a RuntimeException.
        final int chAtomIdx = idx[i];

        final int unionIdx = getUnionIndex(targetSearchData, chAtomIdx, false);
        if (unionIdx < 0) {
            return true;
        }
        MolAtom origChAtom = targetUnion.getAtom(unionIdx);
        boolean success;
        boolean implH = false;
        int nSet = 0;
        try {
            success = super.setChiralNeighboursFromMolecule(i);
        } catch (ParityCannotBeEvaluatedYetException e) {
            // implicit H neighbour: the number of set neighbours is in the message
            nSet = Integer.parseInt(e.getMessage());
            implH = true;
            success = true;
        }
        if (!success) {
            return false;
        }
        for (int j = 0; j < (implH ? 3 : 4); j++) {
            // Integer.MAX_VALUE marks an unused neighbor slot.
            if (targetChneib[j] == Integer.MAX_VALUE) {
                continue;
            }
            int[] origAtoms = targetSg.getGraphUnionWalk(targetChneib[j]);

            boolean assigned = false;
            for (int k = 0; k < origAtoms.length; k++) {
                int origIdx = origAtoms[k];
                MolAtom ma = targetUnion.getAtom(origIdx);
                if (ma.isBoundTo(origChAtom)) {
                    targetChneib[j] = origIdx;
                    assigned = true;
                    break;
                }
            }
            if (!assigned) {
                throw new RuntimeException("Could not assign neighbor " + j + " of Markush atom " + chAtomIdx + " matching to query atom " + i);
            }
        }

        if (implH) {
            try {
                addImplHChiralNeighbours(nSet, origChAtom, targetUnion);
            } catch (final ParityCannotBeEvaluatedYetException e) {
                return false;
            }

        }
        return true;
    }

    /**
     * Never skips the cis/trans check.
     */
    protected boolean canSkipCTChecking(int ta1, int ta2, int ta3, int ta4) {
        return false;
    }

    /**
     * Returns the graph union index of the given inner atom index of the query or the target,
     * or the negative index if it has no counterpart.
     */
    private int getUnionIndex(final ReadOnlySearchData searchData, final int atom, final boolean isQuery) {
        // Negative atoms and atoms without a rearranged index come back negative, for example -1
        // stays -1.
        if (atom < 0) {
            return atom;
        }
        int rearrangedIndex = searchData.getInnerToRearrangedMap(atom);
        if (rearrangedIndex < 0) {
            return rearrangedIndex;
        }
        return (isQuery ? querySg : targetSg).getConvertedAtomIndex(rearrangedIndex);
    }

    /**
     * Target atoms with ambiguous valence pass here and are checked later by checkValence in
     * isValidHitInner.
     */
    @Override
    protected boolean compareValence(final int queryAtom, final int targetAtom) {
        return hasAmbiguousValence(targetAtom) ||
               super.compareValence(queryAtom, targetAtom, false);
    }

    /**
     * -2 as the minimum valence is the ambiguity mark set for the target properties.
     */
    private boolean hasAmbiguousValence(final int targetAtom) {
        return targetSearchData.getQueryProperties().containsValence() && 
                targetSearchData.getQueryProperties().getValenceMin(targetAtom) == -2;
    }

    /**
     * sets the ambig aromaticity (setHasAmbigAtom)
     */
    @Override
    protected int getTargetAromaticity(final WriteOnlySearchData writeOnlySearchData, final int atomIdx) {
        // Ambiguous aromatic atoms get aromaticity 3 and flag the search data, which later makes
        // needCheckingAmbigArom true.
        final int sgAtom = writeOnlySearchData.getInnerToRearrangedMap(atomIdx);
        if ((sgAtom >= 0) && targetSg.isAmbiguousAromaticAtom(sgAtom)) {
            writeOnlySearchData.setHasAmbigAtom();
            return 3;
        } else {
            return super.getTargetAromaticity(writeOnlySearchData, atomIdx);
        }
    }

    /* A query aromatic bond matches a non-aromatic target bond if the target bond is ambiguous aromatic.
     */
    @Override
    protected boolean compareBondType(final DirectedEdge queryBond, final DirectedEdge targetBond) {
        // The superclass comparison goes first; only a rejected pair is tried as an ambiguous
        // aromatic match.
        boolean supRes = super.compareBondType(queryBond, targetBond);
        if (supRes) {
            return true;
        }
        // Outside KEKULE_MATCH_AMBIG, a query aromatic bond type may match a non-aromatic target
        // bond that the supergraph marks as ambiguous aromatic between the two rearranged atoms.
        if (searchOptionsAlgOnly.getMarkushAromHandling() != MarkushAromaticityHandlingOption.KEKULE_MATCH_AMBIG) {
            int qbt = queryBond.getType();
            int tbt = targetBond.getType();
            if (tbt != MolBond.AROMATIC && MarkushSGSearchUtil.isQueryAromaticType(qbt)) {
                int ta1 = targetSearchData.getInnerToRearrangedMap(targetBond.from());
                int ta2 = targetSearchData.getInnerToRearrangedMap(targetBond.to());
                if (targetSg.isAmbiguousAromaticBond(ta1, ta2)) {
                    return true;// matching aromatic bond query on ambiguous aromatic bond
                }
        }
        }
        return false;
    }

    @Deprecated
    @Override
    protected Molecule getTargetToPrint() {
        // Adds the ambiguous aromaticity marks to the printed target when the target has any.
        return MarkushSGSearchUtil.addAmbig(super.getTargetToPrint(), targetSearchData.hasAmbigArom());
    }


    /**
     * Maintains the group counts of the supergraph parents of the hit atoms.
     */
    @Override
    protected void addToHit(final int q, final int t) {

        // The debug line prints 1-based original query and Markush target indexes.
        if (LOGGER.isLoggable(Level.FINE)) {
            final AtomRearranger localQueryAtomRearranger = querySearchData.getAtomRearranger();
            if (localQueryAtomRearranger != null) {
                if (querySearchData.getInnerToRearrangedMap(q) > -1) {
                    if (targetSearchData.getInnerToRearrangedMap(t) > -1) {
                        LOGGER.fine("Added to hit: non-rearr q -"
                                + (localQueryAtomRearranger.getNewToOld()[querySearchData.getInnerToRearrangedMap(q)] + 1)
                            + " " + "markush t-"
                            + (targetSg.getConvertedAtomIndex(targetSearchData.getInnerToRearrangedMap(t)) + 1));
                    }
                }
            }
        }

        // For a target atom with a supergraph counterpart, climbs its ancestors and counts it
        // under each parent; the first hit atom under a parent prunes the parent's children of
        // other groups from the map, and a parent that already held hit atoms ends the climb since
        // its ancestors were handled then. For example a first atom under P in group 2 clears the
        // subtrees of P's group 1 and 3 children, a second one only raises P's count to 2.
        super.addToHit(q, t);
        // Indexes beyond the mapper have no rearranged entry and take no part in group
        // bookkeeping.
        if (t >= targetSearchData.getInnerToRearrangedMapperSize()) {
            return;
        }

        int sgT = targetSearchData.getInnerToRearrangedMap(t);
        if (sgT == -1) {
            return;
        }
        int c = targetSg.getID(sgT);
        for (int p = targetSg.getParentIDByID(c); p != -1; p = targetSg.getParentIDByID(c)) {//excluding root
            int g = targetSg.getGroupByID(c);
            if (addParentAndGroup(p, g) > 1) {
                break;
            }
            removeSiblings(p, g);
            c = p;
        }
    }

    /**
     * Children in the same group as the hit atom's branch stay; every other child subtree is
     * cleared.
     */
    private final void removeSiblings(final int p, final int g) {
        int[] childrenIDs = targetSg.getChildrenIDs(p);
        for (int i = 0; i < childrenIDs.length; i++) {
            int childID = childrenIDs[i];
            int cG = targetSg.getGroupByID(childID);
            if (cG != g) {//removal performed sequentially under the tree
                removeDescendants(childID);
            }
        }
    }

    /**
     * Depth-first walk with an explicit stack; leaves map to inner target atoms whose map entries
     * are cleared only for query positions from the current depth on, leaving already matched
     * positions alone. A leaf without an inner atom is skipped.
     */
    private void removeDescendants(final int p) {//p: parent
        IntVector descV = new IntVector();
        descV.add(p);
        while (!descV.isEmpty()) {
            int desc = descV.removeLast();
            int[] childrenIDs = targetSg.getChildrenIDs(desc);
            if (childrenIDs.length == 0) {
                int tAtom = targetSearchData.getRearrangedToInnerMap(targetSg.getAtomIndex(desc));//could be '-1' here
                if (tAtom != -1) {
                    for (int i = depth; i < querySearchData.getAtomCount(); i++) {
                        map.clearMap(i, tAtom);
                    }
                }
            } else {
                for (int i = 0; i < childrenIDs.length; i++) {
                    int childrenID = childrenIDs[i];
                    descV.add(childrenID);
                }
            }
        }
    }

    /**
     * Counts hit atoms per parent ID and returns the new count; the group is not part of the key.
     */
    private int addParentAndGroup(final int tP, final int tG) {
        Integer tPI = Integer.valueOf(tP);
        Integer o = currentHitParentsGrCounts.get(tPI);
        if (o == null) {
            currentHitParentsGrCounts.put(tPI, 1);
            return 1;
        } else {
            int c = o;
            currentHitParentsGrCounts.put(tPI, ++c);
            return c;
        }
    }

    /**
     * Decrements the parent's count, drops the entry at zero and returns the new count, or -1 when
     * the parent has no entry.
     */
    private int removeParentAndGroup(final int tP, final int tG) {
        int c = -1;
        Integer tPI = Integer.valueOf(tP);
        Integer o = currentHitParentsGrCounts.get(tPI);
        if (o != null) {
            c = o;
            if (--c == 0) {
                currentHitParentsGrCounts.remove(tPI);
            } else {
                currentHitParentsGrCounts.put(tPI, c);
            }
        }
        return c;
    }

    /**
     * Maintains the group counts of the supergraph parents of the hit atoms.
     */
    @Override
    protected void removeFromHit(final int q, final int t, final boolean afterHit) {
        // Decrements the count of every ancestor on the chain of the removed target atom.
        super.removeFromHit(q, t, afterHit);

        if (t >= targetSearchData.getInnerToRearrangedMapperSize()) {
            return;
        }
        int sgT = targetSearchData.getInnerToRearrangedMap(t);
        if (sgT == -1) {
            return;
        }
        int c = targetSg.getID(sgT);
        for (int p = targetSg.getParentIDByID(c); p != -1; p = targetSg.getParentIDByID(c)) {//excluding root
            int g = targetSg.getGroupByID(c);
            removeParentAndGroup(p, g);
            c = p;
        }
    }
    
    /**
     * Query features are validated outside homology mode before the superclass takes the stack;
     * then the query Markush fields follow the same rules as for the target, and the caches are
     * reset.
     */
    @Override
    protected void reallySetQueryMolStack(MolStack queryMolStack) {
        final Molecule mol = queryMolStack.peekMol().asMolecule();
        if (!isQueryHomologyMode) {
            MarkushSGSearchUtil.checkQueryFeatures(mol, searchOptionsAlgOnly);
        }
        super.reallySetQueryMolStack(queryMolStack);
        if (mol == null) {            
            queryMarkushDiagram = null;
            querySg = null;            
        }                
        if (mol instanceof Supergraph) {
           queryMarkushDiagram = ((Supergraph)mol).getConvertedMarkush();
        } else {
            queryMarkushDiagram = mol;
            queryMol = null;
        }
        clearArrays();
    }    

    /**
     * Note: the target argument is not the target atom's index.
     */
    @Override
    protected boolean isMultivalent(final WriteOnlySearchData writeOnlySearchData, final int targetAtom, final boolean isTetrahedral, final boolean isQuery) {

        // Query atoms use the superclass rule unless query-side homology is handled, in which case
        // the query union is used as for targets.
        if (isQuery && !hasQuerySideHomology()) {
            return super.isMultivalent(writeOnlySearchData, targetAtom, isTetrahedral, isQuery);
        }

        int unionIdx = getUnionIndex(writeOnlySearchData, targetAtom, isQuery);
        if (unionIdx < 0) {
            return false;
        }
        MolAtom origAtom = (isQuery ? queryUnion : targetUnion).getAtom(unionIdx);
        // The union atom's bond count plus implicit H must exceed 4 for tetrahedral centers and 3
        // otherwise; for example 3 bonds and 2 implicit H give 5, multivalent for both.
        int bNum = origAtom.getBondCount() + origAtom.getImplicitHcount();
        if (bNum == 0) {    // free atom case
            // A free atom falls back to counting its single-atom attachments.
            bNum += MolImportUtil.countSingleAtomAttachments(origAtom);
        }
        return isTetrahedral ? bNum > 4 : bNum > 3;
    }

    @Override
    protected void initSearch() throws SearchException {
        super.initSearch();

        // One attachment count per query molecule atom, computed after the superclass has set up
        // querySearchData.
        queryAtomAttachNo = new int[querySearchData.getMolecule().getAtomCount()];
        for (int i = 0; i < queryAtomAttachNo.length; i++) {
            queryAtomAttachNo[i] = MarkushSGSearchUtil.getAtomAttachNo(querySearchData.getMolecule().getAtom(i), true);
        }

        // Caches tied to the previous search data are dropped so they are rebuilt for the new
        // index layout.
        clearArrays();

        if (LOGGER.isLoggable(Level.FINE)) {
            logSGMarkushMap(targetSearchData);
        }
    }

    @Override
    protected WriteOnlySearchData initMolecule(final Pair<HydrogenInitMode, Boolean> initHydrogenMode, final AtomInitResult atomInitResult, final boolean isQuery) throws SearchException {
        // For each side with a supergraph the order matters: neighbors and walks first, since the
        // attachment counts and possibly-H counts read them, then position variations, and only
        // then the correction that subtracts them before the counts are stored.
        WriteOnlySearchData writeOnlySearchData = super.initMolecule(initHydrogenMode, atomInitResult, isQuery);

        Molecule markushDiagram = isQuery ? queryMarkushDiagram : targetMarkushDiagram;
        Supergraph sg = isQuery ? querySg : targetSg;
        MoleculeGraph union = isQuery ? queryUnion : targetUnion;

        if (sg != null) {
            initNeighbors(writeOnlySearchData, markushDiagram, sg);         // also used for chiral checking at Markush atoms
            int [] numAtomAttach = initAtomAttachNo(writeOnlySearchData, sg, union);
            initPossiblyHLigands(writeOnlySearchData, numAtomAttach, markushDiagram, union);
            initPosVarNum(writeOnlySearchData, markushDiagram, union);
            correctAtomAttachNo(writeOnlySearchData, numAtomAttach, sg);
            writeOnlySearchData.setNumAtomAttach(numAtomAttach);
        }

        return writeOnlySearchData;
    }

    /**
     * Resets every lazily built cache so the next checks recompute them for the current query and
     * target.
     */
    private void clearArrays() {
        
        unsaturated = null;
        unionCopy = null;
        explConnectionLow = null;
        explConnectionHigh = null;
        connectionLow = null;
        connectionHigh = null;
        hydrogenLow = null;
        hydrogenHigh = null;
        mringBondCount = null;
        bondClassifier = null;
        mringCount = null;
        rings = null;
        markushRings = null;
        molSPaths = null;
        ringSize = null;
        markushRingSize = null;
        largerUserDefinitions = null;
    }

    /**
     * Helper method: fills up the neighbor and walk arrays of the search data.
     * Specialities of Markush handling: the bond may exist according to
     * searchdata object but not come from the original Markush diagram.
     */
    private static void initNeighbors(final WriteOnlySearchData writeOnlySearchData, final Molecule markushDiagram, final Supergraph sg) {
        // Fills, for each inner atom, its union walk and the set of union neighbors reached
        // through its supergraph neighbors, stored as union index + 1, so index 0 is still signed.
        // The walks of the atom and each neighbor are compared up to their first difference, and
        // the neighbor's atom at that point is recorded; a repeat is added negated when the two
        // Markush atoms are bonded and share an sgroup, or when the walks end on the same atom.
        IntArrayIntSet[] neighbors = new IntArrayIntSet[writeOnlySearchData.getAtomCount()];
        int[][] walks = new int[writeOnlySearchData.getAtomCount()][];

        // initialize caching data structures
        for (int matomIndex = 0; matomIndex < writeOnlySearchData.getAtomCount(); matomIndex++) {
            int atomIndex = writeOnlySearchData.getInnerToRearrangedMap(matomIndex);
            if (atomIndex != -1) {
                walks[matomIndex] = sg.getGraphUnionWalk(atomIndex);
            } else {
                walks[matomIndex] = EmptyArrays.INT;
            }
        }
        MolAtom[] atoms = markushDiagram.getAtomArray();
        Sgroup[] sgroups = markushDiagram.getSgroupArray();
        // Maps each Markush atom index to the set of sgroup positions containing it, for the
        // shared-sgroup test below.
        HashMap<Integer, BitSet> atomSgroups = new HashMap<Integer, BitSet>();

        for (int sgroupIndex = 0; sgroupIndex < sgroups.length; sgroupIndex++) {
            MolAtom[] sgroupatoms = sgroups[sgroupIndex].getAtomArray();
            for (MolAtom atom: sgroupatoms) {
                int atomIndex = markushDiagram.indexOf(atom);
                if (!atomSgroups.containsKey(atomIndex)) {
                    atomSgroups.put(atomIndex, new BitSet(sgroups.length));
                }
                atomSgroups.get(atomIndex).set(sgroupIndex, true);
            }
        }

        for (int matomIndex = 0; matomIndex < writeOnlySearchData.getAtomCount(); matomIndex++) {
            int[] currentAtomsNeighbors = writeOnlySearchData.getNeighbors(matomIndex);
            neighbors[matomIndex] = new IntArrayIntSet(currentAtomsNeighbors.length);
            // Atoms without a walk keep an empty neighbor set.
            if (walks[matomIndex] == null || walks[matomIndex].length == 0) {
                continue;
            }
            for (int neighborIndex = 0; neighborIndex < currentAtomsNeighbors.length; neighborIndex++) {
                int[] walk = walks[currentAtomsNeighbors[neighborIndex]];	
                if (walk == null || walk.length == 0) {
                    continue;
                }
                int walkIndex = 0;
                // For example own walk [5, 9] and neighbor walk [5, 12] differ at position 1, so
                // 12 + 1 = 13 is recorded.
                while (walkIndex < Math.min(walks[matomIndex].length, walk.length) && (walks[matomIndex][walkIndex] == walk[walkIndex])) {
                    walkIndex++;
                }
                if (walkIndex < walk.length) {
                    if (!neighbors[matomIndex].contains(walk[walkIndex] + 1)) {
                        neighbors[matomIndex].add(walk[walkIndex] + 1);
                    } else {
                        int atomIndex1 = walk[walkIndex];
                        // When the own walk is shorter, its last atom stands in for the position
                        // compared.
                        int atomIndex2 = (walks[matomIndex].length > walkIndex) ? walks[matomIndex][walkIndex] : walks[matomIndex][walks[matomIndex].length - 1];
                        if (atoms[atomIndex1].getBondTo(atoms[atomIndex2]) == null) {
                            continue;
                        }
                        BitSet bitset1 = atomSgroups.get(atomIndex1);
                        BitSet bitset2 = atomSgroups.get(atomIndex2);
                        if (bitset1 != null && bitset2 != null && bitset1.intersects(bitset2)) {
                            neighbors[matomIndex].add(-walk[walkIndex] - 1);
                        }
                    }
                } else if (walkIndex == walk.length) {
                    if (!neighbors[matomIndex].contains(walk[walkIndex - 1] + 1)) {
                        neighbors[matomIndex].add(walk[walkIndex - 1] + 1);
                    } else if (walks[matomIndex][walkIndex - 1] == walk[walkIndex - 1]) {
                        neighbors[matomIndex].add(-walk[walkIndex - 1] - 1);
                    }
                }
            }
            // Compaction after all adds, as the set is not changed afterwards here.
            neighbors[matomIndex].compact();
        }
        atomSgroups.clear();
        writeOnlySearchData.setNeighbors(neighbors);
        writeOnlySearchData.setWalks(walks);

    }

    /**
     * Uses getAtomAttachNo2 on each inner atom with a supergraph counterpart; others keep 0.
     */
    private static int[] initAtomAttachNo(final WriteOnlySearchData writeOnlySearchData, final Supergraph sg, final MoleculeGraph union) {
        int[] numAtomAttach = new int[writeOnlySearchData.getAtomCount()];

        for (int matomIndex = 0; matomIndex < writeOnlySearchData.getAtomCount(); matomIndex++) {
            int atomIndex = writeOnlySearchData.getInnerToRearrangedMap(matomIndex);
            if (atomIndex != -1) {
                numAtomAttach[matomIndex] += getAtomAttachNo2(writeOnlySearchData,matomIndex, false, sg, union);
            }
        }
        return numAtomAttach;
    }


    /**
     * Derives per union atom whether it can be H (bit 1 of getCanBeHNonH) and non-H (bit 2); for
     * example type 3 sets both. A neighbor that can only be H lowers the attachment count, one
     * that can be either raises the possibly-H ligand count.
     */
    private static void initPossiblyHLigands(WriteOnlySearchData writeOnlySearchData, int[] numAtomAttach, Molecule markushDiagram, MoleculeGraph union) {
        int[] numOfPossiblyHLigands = ArrayTools.createArray(writeOnlySearchData.getAtomCount(), 0);// initially everything is 0
        
        int ac = union.getAtomCount();
        BitSet canBeH = new BitSet(ac);
        BitSet canBeNonH = new BitSet(ac);

        for (int ai = 0; ai < ac; ai++) {
            int type = getCanBeHNonH(ai, markushDiagram, union);
            canBeH.set(ai, (type & 1) > 0);
            canBeNonH.set(ai, (type & 2) > 0);
        }
        
        for (int matomIndex = 0; matomIndex < writeOnlySearchData.getAtomCount(); matomIndex++) {
            int atomIndex = writeOnlySearchData.getInnerToRearrangedMap(matomIndex);
            if (atomIndex != -1) {
                int[] neighborAtoms = writeOnlySearchData.getNeighbor(matomIndex).toArray();
                for (int i: neighborAtoms) {
                    Integer neighborIndex = i;
                    neighborIndex = Math.abs(neighborIndex);
                    Integer integer = neighborIndex;
                    // Entries are union index + 1, possibly negated, so the absolute value minus
                    // one is the union index.
                    neighborIndex = neighborIndex - 1;                    
                    boolean canBe = canBeH.get(neighborIndex);
                    boolean canNotBe = canBeNonH.get(neighborIndex);
                    if (canBe && !canNotBe) {
                        numAtomAttach[matomIndex]--;
                    }
                    if (canBe && canNotBe) {
                        numOfPossiblyHLigands[matomIndex]++;
                    }
                }
            }
        }  
        writeOnlySearchData.setNumOfPossiblyHLigands(numOfPossiblyHLigands);
        writeOnlySearchData.setCanBeH(canBeH);
        writeOnlySearchData.setCanBeNonH(canBeNonH);
    }


    private static int getCanBeHNonH(int atomIndex, Molecule markushDiagram, MoleculeGraph union) {
        MolAtom atom = union.getAtom(atomIndex);
        return MarkushSGSearchUtil.getCanBeHNonH(markushDiagram, atom);
    }



    /**
     * For each multicenter sgroup with a non-coordinate bond whose central atom has exactly one
     * bond to a non-hydrogen atom, every sgroup atom gains one position variation; the array is
     * indexed by Markush atom index.
     */
    private static void initPosVarNum(final WriteOnlySearchData writeOnlySearchData, final Molecule markushDiagram, 
            final MoleculeGraph union) {
        int[] numPosVar = new int[union.getAtomCount()];

        Sgroup[] sgroups = markushDiagram.getSgroupArray();
        for (int sgi = 0; sgi < sgroups.length; sgi++) {
            if (sgroups[sgi] instanceof MulticenterSgroup) {
                MulticenterSgroup mcsgroup = (MulticenterSgroup)sgroups[sgi];
                MolAtom centr = mcsgroup.getCentralAtom();
                if (mcsgroup.hasNonCoordinateBond() && centr.getBondCount() == 1) {
                    MolAtom atom = centr.getBond(0).getOtherAtom(centr);
                    if (atom.getAtno() != MolAtom.HYDROGEN) {
                        MolAtom[] sgatoms = mcsgroup.getAtomArray();
                        for (int i = 0; i < sgatoms.length; i++) {
                            numPosVar[markushDiagram.indexOf(sgatoms[i])]++;
                        }
                    }
                }
            }
        }
        writeOnlySearchData.setPosVarNum(numPosVar);
    }

    /**
     * Position variations are subtracted from the attachment counts, looked up through the
     * converted Markush index.
     */
    private static void correctAtomAttachNo(final WriteOnlySearchData writeOnlySearchData,
            final int[] numAtomAttach, final Supergraph sg) {
        for (int matomIndex = 0; matomIndex < writeOnlySearchData.getAtomCount(); matomIndex++) {
            final int atomIndex = writeOnlySearchData.getInnerToRearrangedMap(matomIndex);
            if (atomIndex > -1) {
                numAtomAttach[matomIndex] -= writeOnlySearchData.getPosVarNum(sg.getConvertedAtomIndex(atomIndex));
            }
        }
    }


    /**
     * Outside homology mode, caches per target atom the unsaturated value of the bonds of the last
     * atom on its walk and of multicenter central bonds: 1 wins at once, otherwise the maximum is
     * kept; for example values 0 and 2 give 2. Homology atoms count as unsaturated without
     * caching.
     */
    @Override
    protected boolean isUnsaturatedAtom(final int targetAtom) {
        if (isQueryHomologyMode) {
            return super.isUnsaturatedAtom(targetAtom);
        }
        if (HomologyUtil.isHomology(targetSg.getAtom(targetSearchData.getInnerToRearrangedMap(targetAtom)).getAliasstr())) {
            return true;
        }
        if (unsaturated == null) {
            unsaturated = ArrayTools.createArray(targetSearchData.getAtomCount(), -1);
        }
        if (unsaturated[targetAtom] == -1) {
            int atomIndex = targetSearchData.getWalk(targetAtom)[targetSearchData.getWalk(targetAtom).length - 1];
            MolAtom atom = targetMarkushDiagram.getAtom(atomIndex);
            final int bondCount = atom.getBondCount();
            int us = 0;
            for (int bondIndex = 0; bondIndex < bondCount && us != 1; bondIndex++) {
                MolBond bond = atom.getBond(bondIndex);                
                int lus = MarkushSGSearchUtil.getUnsaturatedValue(bond.getType());
                if (lus == 1) {
                    us = 1;
                } else {
                    us = Math.max(us, lus);
                }
            }
            Sgroup[] sgroups = targetMarkushDiagram.findAllSgroupContaining(atom);
            for (Sgroup sgroup : sgroups) {
                if (us != 1 && (sgroup instanceof MulticenterSgroup)) {
                    MulticenterSgroup mgroup = (MulticenterSgroup)sgroup;
                    int lus = MarkushSGSearchUtil.getUnsaturatedValue(mgroup.getCentralAtom().getBond(0).getType());
                    if (lus == 1) {
                        us = 1;
                    } else {
                        us = Math.max(us, lus);
                    }
                }
            }        
            
            unsaturated[targetAtom] = us;
        }
        return unsaturated[targetAtom] != 0;
    }

    /**
     * adds ConvertibleHomologyEqualTranslationMatcher to be able to transfer homologies if required
     */
    @Override
    protected void createMoleculeMatchers() {
        // The homology translation matcher is added only when broad translation is not ALL, while
        // the position variation matcher is always added after the superclass matchers.
        super.createMoleculeMatchers();
        if (searchOptionsAlgOnly.getHomologyBroadTranslation() != HomologyTranslationOption.ALL) {
            moleculeMatchers.add(new ConvertibleHomologyEqualTranslationMatcher());
        }
        moleculeMatchers.add(new PositionVariationSPropMatcher());
    }    
    
    /**
     * Always reports licensed, and setLicenseEnvironment below ignores its argument.
     */
    public boolean isLicensed() {
        return true;
    }

    public void setLicenseEnvironment(String env) {
    }

    /**
     * The target property builder gets the target supergraph and the homology mode flag so the
     * target query properties follow Markush rules.
     */
    @Override
    protected QueryPropertiesBuilder getPropertiesBuilderForTarget(ReadOnlySearchData targetSearchData, ReadOnlySearchData querySearchData,
            InitializationIndicator combinedInitializationIndicator) {
        return new MarkushTargetQueryPropertiesBuilder(targetSg, targetSearchData, querySearchData.getQueryProperties(), combinedInitializationIndicator, searchOptionsAlgOnly, hasTautomerComparator(), isQueryHomologyMode);
    }


}
