/*
 * Prepares a query and a target for substructure-style search, picks a search mode, builds a
 * matching sub-searcher and maps its hits back to the input atoms. The setters store the two
 * MolStacks and clear the init flags. findNextHit then runs initSearch lazily, which creates the
 * transformed, tautomer or Markush layers, selects the mode, creates and wraps the searcher, hands
 * it a copy of the options, and passes it both stacks. The queryInitialized, targetInitialized and
 * searcherInitialized flags decide which of these steps run again, so both setters must be called
 * before the first findNextHit. Each raw hit is mapped from the SEARCHER_ORIG_INPUT layer back to
 * the BASEMOLSEARCH_CORE_INPUT layer.
 */
package beldetia.sss.search;

import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.sss.SearchTypeUtils;
import beldetia.sss.search.matcher.AliphaticBondMatcherFactory;
import beldetia.sss.search.matcher.AromaticBondMatcherFactory;
import beldetia.sss.search.matcher.RegionalizedBondMatcherFactory;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.sss.search.tautomer.FragmentAwareTautomerizator;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.sss.search.util.LocalReactionUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.EmptyArrays;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.ChemicalStructureUtil;
import com.beldetia.search.model.Feature;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.TransformationException;
import com.beldetia.search.transformation.transformers.ChainedTransformer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseMolSearchCore implements BaseMolSearchPipelineElement {

    /**
     * Log records go under the BaseMolSearch class name; here they are written only by
     * markushAromatize at FINER level.
     */
    private static final Logger LOGGER = Logger.getLogger(BaseMolSearch.class.getName());

    /**
     * Returned by findNextRawHit in MATCHING hit mode to signal a match; its mapping array is
     * empty, so it carries no atom correspondence.
     */
    static final SearchHit SEARCH_HIT_INDICATOR = new SearchHit(EmptyArrays.INT2D);

    /**
     * Holds the searcher before it is wrapped in PolymerTransformer, because
     * getTransformedSearchHit needs the concrete class (MarkushSGSearch) and the searcher field
     * only holds the wrapper.
     */
    private ExtendedSearcherBase wrappedSearcher;

    /**
     * createSearcher turns each mode into a different searcher class with its own set of matchers.
     */
    private enum SearchMode {
        SIMPLE_SEARCH_MODE,
        RGROUP_SEARCH_MODE,
        REACTION_SEARCH_MODE,
        MARKUSH_SEARCH_MODE,
        MARKUSH_DUPLICATE_SEARCH_MODE,
        MARKUSH_HOMOLOGY_SEARCH_MODE,
        HOMOLOGY_QUERY_SEARCH_MODE,
        UNDEFINED_RATOM_SEARCH_MODE
    }
    /**
     * Stays null until the first initSearch; setSearchMode clears searcherInitialized only when
     * the selected mode differs from this one.
     */
    private SearchMode searchMode = null;

    /* Search state */
    private boolean queryInitialized = false;
    /**
     * These flags are false after the matching setter, after initSearcher, or (for the target)
     * when a new query changes the generic tautomer support status; while a flag is false,
     * initSearch rebuilds that part.
     */
    private boolean targetInitialized = false;
    private boolean searcherInitialized = false;
    /**
     * Set back to true by reset; findNextRawHit uses it to call findFirstHit once and findNextHit
     * on later calls.
     */
    private boolean firstSearchState = true;

    /* Current target and query */
    private ChemicalStructure target;
    /**
     * Set from the query stack in setQueryMolStack, then replaced in initSearch by the top layer
     * that createLayers built; getTransformedSearchHit uses this later value to drop R-group atom
     * mappings.
     */
    private ChemicalStructure query;

    /* Subsearcher (the real actual searching job is done there) */
    public ExtendedSearcherBase searcher;

    /* Stereo matcher classes */
    private TetrahedralMatcher tetrahedralMatcher;
    /**
     * Created lazily in initStereoMatchers and kept for the object's lifetime, so each new
     * searcher reuses the same instances.
     */
    private DoubleBondMatcher doubleBondMatcher;

    /* MolSearch handles the input molecules using MolStack. */
    private MolStack targetMolStack;
    /**
     * Both stacks belong to the caller and are changed in place: layers are amended, deleted and
     * added on them.
     */
    private MolStack queryMolStack;

    /**
     * Added to a newly created searcher only when it is non-empty, so replacing it affects only
     * searchers created afterward.
     */
    private PreMatchMatcher preMatcher = new PreMatchMatcher();

    private final SearchSettings searchSettings;
    /**
     * Built from the query; createLayers uses it for the query and for the target to decide
     * whether tautomer decoration is applied or stripped.
     */
    private QueryCheckerInGenericTautomerSSS queryCheckerInGenericTautomerSSS;


    /**
     * Called from the constructor, so any Chem Terms filter option other than NULL makes
     * construction fail before any search state exists.
     */
    private void validateSearchOptions(MolSearchOptions searchOptions) {
        if (!ChemTermsFilterOption.NULL.equals(searchOptions.getChemTermsFilterOption())) {
            throw new IllegalArgumentException(
                    "Chem Terms filtering is not supported."
            );
        }
    }

    public BaseMolSearchCore(SearchSettings settings) {
        searchSettings = settings;
        validateSearchOptions(searchSettings.getSearchOptions());
    }

    @Override
    public void setTargetMolStack(MolStack molStack) {
        // The caller's stack is kept and amended, so the target's input layer stays readable
        // through getTarget.
        targetMolStack = molStack;
        targetMolStack.amendLayer(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        ChemicalStructure mol = targetMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        SearchUtil.checkNotNullTarget(mol);


        if (mol.canRepresent(Feature.MARKUSH) && mol.asMolecule() instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) mol.asMolecule();
            if (rgMol.getRgroupCount() == 0) {
                // RgMolecule without Rs, convert back to plain molecule
                mol = new MoleculeGraphWrapper(rgMol.getRoot().clone());
            }
        }

        // The emptiness check is an assertion only and is skipped when assertions are disabled.
        assert mol.getNodeCount() != 0;

        // Only target state is cleared, so the next initSearch rebuilds target layers while the
        // query and the searcher can be reused.
        target = null;
        targetInitialized = false;
    }


    @Override
    public void setQueryMolStack(MolStack molStack) {
        // The stack top is checked before anything is stored, so a null query leaves the previous
        // query state untouched.
        ChemicalStructure peekMol = molStack.peekMol();
        SearchUtil.checkNotNullQuery(peekMol);
        queryMolStack = molStack;

        queryMolStack.amendLayer(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        query = queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);

        SearchUtil.checkNotNullQuery(query);

        assert (query != null && query.getNodeCount() > 0);

        // query becomes the stack top here; initSearch later replaces it with the top layer after
        // createLayers.
        query = queryMolStack.peekMol();


        queryInitialized = false;

        // Only a target already prepared with the current checker is compared: the target layers
        // are rebuilt only when the new query's unsupported status differs from the old one,
        // because that status decides whether target tautomer decoration is applied.
        if (queryCheckerInGenericTautomerSSS != null &&
                queryCheckerInGenericTautomerSSS.isUsedForTarget() &&
                targetInitialized) {
            boolean oldIsUnsupported = queryCheckerInGenericTautomerSSS.isUnsupported(false);
            queryCheckerInGenericTautomerSSS = new QueryCheckerInGenericTautomerSSS(query);
            boolean newIsUnsupported = queryCheckerInGenericTautomerSSS.isUnsupported(true);
            if (newIsUnsupported != oldIsUnsupported) {
                targetInitialized = false;
            }
        } else {
            queryCheckerInGenericTautomerSSS = new QueryCheckerInGenericTautomerSSS(query);
        }
    }

    /**
     * Reads the input layer, unlike getMatchingQuery, which converts the possibly transformed
     * structure the sub-searcher actually matches.
     */
    public Molecule getQuery() {
        return queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT).asMolecule();
    }

    @Override
    public Molecule getMatchingQuery() {
        return ChemicalStructureUtil.chemicalStructure2Molecule(query);
    }

    @Override
    public Molecule getMatchingTarget() {
        return ChemicalStructureUtil.chemicalStructure2Molecule(target);
    }

    /**
     * Returns the next hit between the query and the target.
     *
     * @return The next SearchHit describing a matching between a query
     *         and target. Returns null when there is no more hit.
     * @throws beldetia.sss.search.SearchException
     *
     */
    @Override
    public SearchHit findNextHit() throws SearchException {
        // initSearch returns false only when no searcher could be created, and null then means no
        // hit, as it does when hits run out.
        if (!initSearch()) {//query/target/searcher/result
            return null;
        }

        // A null raw hit passes through getTransformedSearchHit unchanged.
        SearchHit hit = findNextRawHit();
        return getTransformedSearchHit(hit);
    }

    @Override
    public void stop() {
        // Only a searcher that has already been created can be stopped; before the first
        // initSearch this does nothing.
        if (searcher != null) {
            searcher.stop();
        }
    }

    /**
     * Builds the search layers on top of the input layer; deleting the higher layers first means
     * that a repeated initialization starts from the input instead of stacking transforms twice.
     */
    private static void createLayers(SearchSettings searchSettings, MolStack molStack, boolean isQuery, QueryCheckerInGenericTautomerSSS queryUnsupportedInGenericTautomerSSS) throws SearchException {
        molStack.amendLayer(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        molStack.deleteLayersAbove(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        ChemicalStructure mol = molStack.peekMol();

        // For a query this is true only in duplicate search, so in other search types a Markush
        // query goes through the normal transform and tautomer path.
        boolean markushAromatizationRequired = mol.canRepresent(Feature.MARKUSH)
                && isMarkushAromatizationRequired(searchSettings, isQuery, mol.asMolecule());

        if (markushAromatizationRequired) {
            // the markush structures require special aromatization that does not change ambiguous rings
            addMarkushTransformedLayer(molStack);
            // no tautomer layers for markush structures
        } else {
            // The transformed layer comes first, so the tautomer step below reads the transformed
            // structure from the stack top.
            addNormalTransformedLayer(searchSettings, molStack, isQuery);
            addTautomerSearchRepresentations(searchSettings, molStack, isQuery, queryUnsupportedInGenericTautomerSSS);
        }

        // For the target, the current top is marked as the searcher's original input; for the
        // query this layer is added later in setSubSearcherQuery.
        if (!isQuery) {
            molStack.amendLayer(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        }
    }

    /**
     * Adds a TAUTOMER_REPRESENTATION layer when tautomer handling is enabled for this side, either
     * from tautomer-decorated regions or from FragmentAwareTautomerizator.
     */
    private static void addTautomerSearchRepresentations(SearchSettings searchSettings, MolStack molStack, boolean isQuery, QueryCheckerInGenericTautomerSSS queryUnsupportedInGenericTautomerSSS) throws SearchException {
        boolean tautomerTransformationUsed = isQuery
                ? searchSettings.isTautomerUsedForQuery()
                : searchSettings.isTautomerUsedForTarget();
        TautomerTransformationMode tautomerEqualityMode = searchSettings.getTautomerSearchTransformationMode();
        if (tautomerTransformationUsed) {
            // This changes the shared search options; because createLayers runs before
            // setParameters copies those options, the sub-searcher receives exact bond matching.
            if (searchSettings.isTautomerUsedForQuery() &&
                    tautomerEqualityMode == TautomerTransformationMode.GENERIC) {
                // generic tautomer search needs exact bond matching
                searchSettings.getSearchOptions().setExactBondMatching(true);
            }
            if (searchSettings.isTautomerDecorationUsed()) {
                Molecule tautomerDecoratedMol;
                // isUnsupported is called with true for the target and false for the query; if it
                // reports true, regions are not decorated even when target decoration is needed.
                if (searchSettings.isTargetTautomerDecorationNeeded() && !queryUnsupportedInGenericTautomerSSS.isUnsupported(!isQuery)) {
                    tautomerDecoratedMol = TautomerUtil
                            .decorateTautomerRegions(
                                    molStack.peekMol(),
                                    searchSettings.getGenericTautomerPathLength(),
                                    tautomerEqualityMode).asMolecule();
                } else {
                    tautomerDecoratedMol = molStack.peekMol().asMolecule();
                    // Tautomer sgroups are removed from a clone, so the stack's own molecule keeps
                    // them while the tautomer is built without them.
                    if (queryUnsupportedInGenericTautomerSSS.isUnsupported(!isQuery)) {
                        // must remove the tautomer decoration sgroups from the molecule
                        Molecule clearedTautomerDecoratedMol = tautomerDecoratedMol.clone();
                        TautomerUtil.getTautomerSgroups(clearedTautomerDecoratedMol, tautomerEqualityMode)
                                .forEach(sg -> clearedTautomerDecoratedMol.ungroupSgroup(sg));
                        tautomerDecoratedMol = clearedTautomerDecoratedMol;
                    }
                }

                Molecule tautomer = tautomerEqualityMode.createTautomerMoleculeBasedOnDecoration(tautomerDecoratedMol);
                // The decorated tautomer is transformed in place with the query-side transformer
                // on both sides, and unlike addTautomerLayer, no atom index maps are stored for
                // this layer.
                if (tautomerEqualityMode.postAromatizationNeeded()) {
                    try {
                        // transform the created tautomer with the query transformer

                        searchSettings.getSubTransformer().transform(tautomer);
                        molStack.addLayer(MolStack.LayerName.TAUTOMER_REPRESENTATION, tautomer);
                    } catch (TransformationException e) {
                        throw new SearchException(e);
                    }

                } else {
                    molStack.addLayer(MolStack.LayerName.TAUTOMER_REPRESENTATION, tautomer);
                }
            } else {
                addTautomerLayer(molStack, searchSettings.getGenericTautomerPathLength(), tautomerEqualityMode);
            }
        }
    }

    /**
     * Adds the TRANSFORMED layer: a target reaction gets atom mapping first, and the query uses
     * the sub transformer while the target uses the super transformer.
     */
    private static void addNormalTransformedLayer(SearchSettings searchSettings, MolStack molStack, boolean isQuery) throws SearchException {
        Molecule preTransformed = molStack.peekMol().asMolecule();
        if (!isQuery && preTransformed.isReaction()) {

            preTransformed = calculateReactionMapping(preTransformed);
        }
        ChainedTransformer transformer = isQuery
                ? searchSettings.getSubTransformer()
                : searchSettings.getSuperTransformer();
        if (transformer != null && !transformer.isEmptyAromatizer()) {
            // Transformation runs on a clone, and the old-to-new and new-to-old index maps are
            // stored with the layer so later hits can be mapped back to input atoms.
            Molecule transformedMolecule = preTransformed.clone();
            try {
                AtomIndexMapper aim = transformer.transform(transformedMolecule);
                molStack.addLayer(MolStack.LayerName.TRANSFORMED, transformedMolecule, aim.getOldToNew().getMap(), aim.getNewToOld().getMap());
            } catch (TransformationException e) {
                throw new SearchException(e);
            }
        } else {
            // With no transformer, or one whose aromatizer is empty, the current top is added as
            // the layer without index maps.
            molStack.addLayer(MolStack.LayerName.TRANSFORMED, preTransformed);
        }
    }

    /**
     * Maps a reaction only when it is an RxnMolecule with some component not fully mapped; mapping
     * runs on a clone, so the input stays as it was.
     */
    private static Molecule calculateReactionMapping(Molecule preTransformed) {
        if (preTransformed instanceof RxnMolecule) {
            if (!LocalReactionUtil.areAllComponentsFullyMapped((RxnMolecule) preTransformed)) {
                RxnMolecule mapped = (RxnMolecule) preTransformed.clone();
                SearchUtil.calculateReactionMapping(mapped);
                preTransformed = mapped;
            }
        }
        return preTransformed;
    }

    /**
     * A Supergraph is added as it is, while any other Markush molecule is aromatized on a clone
     * first.
     */
    private static void addMarkushTransformedLayer(MolStack molStack) {
        Molecule molecule = molStack.peekMol().asMolecule();
        if (!(molecule instanceof Supergraph)) {
            molecule = markushAromatize(molecule);
        }
        molStack.addLayer(MolStack.LayerName.TRANSFORMED, molecule);
    }

    private static Molecule markushAromatize(Molecule molecule) {
        Molecule aromatizedMolecule = molecule.clone();
        MarkushAromata ma = new MarkushAromata();
        // The ambiguous rings are only logged; the aromatized clone is the result.
        int[][] ambigRings = ma.aromatize(aromatizedMolecule);
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Markush aromatization: ambiguous rings: ");
            for (int[] vector : ambigRings) {
                LOGGER.finer(Arrays.toString(vector));
            }
        }
        return aromatizedMolecule;
    }

    // search type 5 is duplicate search
    private static boolean isMarkushAromatizationRequired(SearchSettings searchSettings, boolean isQuery, Molecule molecule) {
        // Example: with Markush enabled, a Markush target needs this aromatization in every search
        // type, while a Markush query needs it only when the search type is 5.
        return (!isQuery || searchSettings.getSearchOptions().getSearchType() == 5)
                && searchSettings.getSearchOptions().isMarkushEnabled()
                && Supergraph.isMarkushMolecule(molecule);
    }


    private static void addTautomerLayer(MolStack molStack, int pathLength, TautomerTransformationMode tautomerizatonMethodType) {
        FragmentAwareTautomerizator gt =
                new FragmentAwareTautomerizator(molStack.peekMol().asMolecule(), 2, pathLength, tautomerizatonMethodType);

        // The forward and backward maps are stored with the layer so hit indices can be mapped
        // across the tautomer form.
        molStack.addLayer(MolStack.LayerName.TAUTOMER_REPRESENTATION, gt.getTautomer(), gt.getFwdMap(), gt.getBwdMap());
    }

    private void initStereoMatchers() {
        // With stereo search type 1, no stereo matchers are created; otherwise each one is created
        // once unless its ignore option is set.
        if (searchSettings.getSearchOptions().getStereoSearchType() != 1) {
            if (tetrahedralMatcher == null && !searchSettings.getSearchOptions().isIgnoreTetrahedralStereo()) {
                tetrahedralMatcher = new TetrahedralMatcher();
            }
            if (doubleBondMatcher == null && !searchSettings.getSearchOptions().isIgnoreDoubleBondStereo()) {
                doubleBondMatcher = new DoubleBondMatcher();
            }
        }
    }

    private SearchHit findNextRawHit() throws SearchException {
        SearchHit hit;
        // In MATCHING mode only the yes/no result of isMatching is returned, and firstSearchState
        // is neither read nor changed.
        if (searchSettings.searchHitMode == SearchSettings.SearchHitMode.MATCHING) {
            hit = searcher.isMatching() ? SEARCH_HIT_INDICATOR : null;
        } else {
            hit = firstSearchState ? searcher.findFirstHit() : searcher.findNextHit();
            firstSearchState = false;
        }
        return hit;
    }

    private SearchHit getTransformedSearchHit(SearchHit hit) {
        // Query and target indices are mapped from the layer the searcher saw back to the
        // BASEMOLSEARCH_CORE_INPUT layer.
        if (searchSettings.searchHitMode != SearchSettings.SearchHitMode.MATCHING && hit != null) {
            MolStackMapper queryMapper = queryMolStack.getMapper(
                    MolStack.LayerName.SEARCHER_ORIG_INPUT,
                    MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
            MolStackMapper targetMapper;
            // For a Markush supergraph search, the target indices are left unchanged through the
            // identity mapper.
            if (wrappedSearcher instanceof MarkushSGSearch || searcher instanceof MarkushSGSearch) {
                targetMapper = targetMolStack.getIdentityMapper();
            } else {
                targetMapper = targetMolStack.getMapper(
                        MolStack.LayerName.SEARCHER_ORIG_INPUT,
                        MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
            }

            SearchHit transformedHit = SearchHitUtils.transformHit(hit, queryMapper, targetMapper);
            // Search type 5 keeps every mapping, while other types drop the mappings of atoms
            // inside the query's R-groups.
            if (searchSettings.getSearchOptions().getSearchType() == 5) {
                return transformedHit;
            }
            return SearchHitUtils.removeMappingOfAtomsInRGroup(transformedHit, query.asMolecule());
        } else {
            return hit;
        }
    }


    private void setSubSearcherQuery() throws SearchException {
        SearchUtil.checkNotNullQuery(query);
        // Deleting the old SEARCHER_ORIG_INPUT layer before adding it again keeps a single such
        // layer when the query is re-initialized.
        queryMolStack.deleteLayers(MolStack.LayerName.SEARCHER_ORIG_INPUT);

        queryMolStack.addChemicalStructureLayer(MolStack.LayerName.SEARCHER_ORIG_INPUT, query, null, null);

        searcher.setQueryMolStack(queryMolStack);

        // In verbose mode the query is printed as cxsmarts, and as mrv if that export fails; a
        // second failure only prints its stack trace.
        if (searchSettings.getSearchOptions().verbose) {
            try {
                System.err.println("Next enumerated: " + MolExporter.exportToFormat(query.asMolecule(), "cxsmarts"));
            } catch (IOException e) {
                try {
                    System.err.println("Next enumerated: " + MolExporter.exportToFormat(query.asMolecule(), "mrv"));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private void setSubSearcherTarget() {
        searcher.setTargetMolStack(targetMolStack);
    }

    /**
     *  Selects the kind of searcher to use for the given query, target and search options.
     */
    private static SearchMode selectSearchMode(ChemicalStructure queryParam, ChemicalStructure targetParam, MolSearchOptions searchOptionsParam, boolean isOrigTargetMayBeMarkush) throws SearchException {
        // Besides returning a mode, this can rewrite the undefined R-atom option on the options
        // passed in, which is why isMarkushSearchMode works on a copy.
        int searchType = searchOptionsParam.getSearchType();
        int undefRAtom = searchOptionsParam.getUndefinedRAtom();
        Molecule q = queryParam.asMolecule().getSimplifiedMolecule();
        boolean markushEnabled = searchOptionsParam.isMarkushEnabled();

        // undefined R atom matching mode
        if (searchOptionsParam.isUndefinedRAtomMatchingGroup() && SearchUtil.hasUndefinedRAtom(q)) {
            // Reached only when undefined R-atom group matching is requested and the simplified
            // query has an undefined R-atom; a Markush target with Markush enabled is rejected.
            if (markushEnabled && isMarkushTarget(targetParam)) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is not supported for Markush search. Please choose any atom option for undefined R-atom matching.");
            }

            // Outside duplicate search and without exact query-atom matching, a dedicated
            // undefined R-atom searcher handles the query.
            if (searchType != 5 && !searchOptionsParam.isExactQueryAtomMatching()) {
                return SearchMode.UNDEFINED_RATOM_SEARCH_MODE;
            }

            // Otherwise only undefined R-atom value 2 is tolerated and then reset to 0; any other
            // value throws, with a message that depends on whether the search type is 5.
            if (undefRAtom != 2) {
                if (searchType == 5) {
                    throw new UnsupportedQueryException("Undefined R-atom matching group is inconsistent with duplicate search.");
                }
                throw new UnsupportedQueryException("Undefined R-atom matching group is inconsistent with exact query atom matching.");
            }

            searchOptionsParam.setUndefinedRAtom(0);
        }

        // Search types 2, 4 and 7 use the Markush searchers only when Markush is enabled, the
        // original target may be Markush and the target is a Markush molecule.
        if (markushEnabled && isOrigTargetMayBeMarkush
                && (searchType == 2
                || searchType == 4
                || searchType == 7)
                && isMarkushTarget(targetParam)) { // duplicate search is processed later
            boolean qHasHomology = HomologyUtil.containsHomology(q);
            boolean tHasHomology = HomologyUtil.containsHomology(targetParam.asMolecule());
            if (tHasHomology || qHasHomology) {
                // In homology Markush search, undefined R-atom values 3 and 4 are rejected and 2
                // is reset to 0 on the options.
                if (undefRAtom == 3 || undefRAtom == 4) {
                    throw new UnsupportedQueryException("Undefined R-atom matching group is not implemented for Markush homology search.");
                }
                if (undefRAtom == 2) {
                    searchOptionsParam.setUndefinedRAtom(0);
                }

                // R-group query against a target that has no Markush feature except homology
                if (isRgSearchMode(q) && !isMarkushMoleculeExceptHomology(targetParam.asMolecule())) {
                    return SearchMode.RGROUP_SEARCH_MODE;
                }
                return SearchMode.MARKUSH_HOMOLOGY_SEARCH_MODE;
            } else {
                return SearchMode.MARKUSH_SEARCH_MODE;
            }
        } else if (searchType == 5
                && isOrigTargetMayBeMarkush
                && (isMarkush(targetParam) || isMarkush(queryParam))) {
            if (undefRAtom == 3 || undefRAtom == 4) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is not implemented for Markush SearchConstants.DUPLICATE search.");
            }
            if (undefRAtom == 2) {
                searchOptionsParam.setUndefinedRAtom(0);
            }
            return SearchMode.MARKUSH_DUPLICATE_SEARCH_MODE;

        }
        /*
         * Homology in the query is handled by a homology searcher when the homology translation is ALL
         * (in other words homology is used as feature atoms)
         */
        boolean handleQHomology = searchOptionsParam.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL;
        /* order of the following if branches is important */
        if (isRgSearchMode(q)) {
            return SearchMode.RGROUP_SEARCH_MODE;
        } else if (q instanceof RxnMolecule) {
            return SearchMode.REACTION_SEARCH_MODE;
        } else if (handleQHomology && HomologyUtil.containsHomology(q)) {
            return SearchMode.HOMOLOGY_QUERY_SEARCH_MODE;
        } else {
            return SearchMode.SIMPLE_SEARCH_MODE;
        }
    }

    private static boolean isMarkush(ChemicalStructure targetParam) {
        return targetParam.canRepresent(Feature.MARKUSH) && Supergraph.isMarkushMolecule(targetParam.asMolecule());
    }

    private static boolean isMarkushTarget(ChemicalStructure target) {
        return target.canRepresent(Feature.MARKUSH)
                && Supergraph.isMarkushMolecule(target.asMolecule());
    }

    /**
     * A Supergraph is asked directly for expanded Markush features; any other molecule is checked
     * by ExpansionUtilHelper.
     */
    private static boolean isMarkushMoleculeExceptHomology(Molecule target) {
        if (target instanceof Supergraph) {
            return ((Supergraph) target).hasExpandedMarkushFeature(true);
        }

        return ExpansionUtilHelper.isMarkushMoleculeExceptHomology(target);
    }

    /**
     * An RgMolecule with zero R-groups is not an R-group query and falls through to the later
     * branches.
     */
    private static boolean isRgSearchMode(Molecule q) {
        return q instanceof RgMolecule && (((RgMolecule) q).getRgroupCount() > 0);
    }

    /**
     * Keeping the same mode keeps the current searcher, so a new query or target of the same kind
     * does not recreate it.
     */
    private void setSearchMode(SearchMode mode) {
        if (searchMode != mode) {
            searchMode = mode;
            searcherInitialized = false;
        }
    }

    /**
     * Initializes query, target, searcher and parameters.
     *
     * @return true, if the search can be executed.
     */


    private boolean initSearch() throws SearchException {

        // Stereo matchers must exist before createSearcher, which attaches them to the new
        // searcher.
        initStereoMatchers();

        // Search type 6 is rejected here, before any layers or searcher are built.
        if (searchSettings.getSearchOptions().getSearchType() == 6) {
            throw new UnsupportedOperationException();
        }

        // reset only restarts hit enumeration at findFirstHit; it does not clear the init flags.
        if (!searcherInitialized || !queryInitialized || !targetInitialized) {
            reset(); //only if settings is not OK do we have to reset
        }


        // Query preparation failures surface as UnsupportedQueryException with the cause kept,
        // while target failures propagate as they are.
        if (!queryInitialized) {
            try {
                createLayers(searchSettings, queryMolStack, true, queryCheckerInGenericTautomerSSS);
                query = queryMolStack.peekMol();
            } catch (UnsupportedQueryException e) {
                // we always throw UnsupportedQueryException if the SearcherBase does it
                throw e;
            } catch (Exception e) {
                // but we want to pass exception cause
                throw new UnsupportedQueryException("Error during query initialization: " + e.getMessage(), e);
            }
        }
        if (!targetInitialized) {
            createLayers(searchSettings, targetMolStack, false, queryCheckerInGenericTautomerSSS);
            target = targetMolStack.peekMol();
        }

        // The mode depends on both prepared structures, so it is chosen again whenever either of
        // them was rebuilt.
        if (!queryInitialized || !targetInitialized) {
            setSearchMode(
                    selectSearchMode(query, target, searchSettings.getSearchOptions(), searchSettings.isOrigTargetMayBeMarkush()));
        }

        // initSearcher clears both init flags, so the steps below pass the query and the target to
        // the new searcher even if their layers were already current.
        if (!searcherInitialized) {
            if (!initSearcher()) {
                return false;
            }
            setParameters();
        }

        if (!queryInitialized) {
            setSubSearcherQuery();
            queryInitialized = true;
        }
        if (!targetInitialized) {
            setSubSearcherTarget();
            // Once the target is set, the checker is marked as not used for the target, so the
            // next setQueryMolStack builds a fresh checker without comparing unsupported status.
            if (queryCheckerInGenericTautomerSSS != null) {
                queryCheckerInGenericTautomerSSS.setNotUsedForTarget();
            }
            targetInitialized = true;
        }

        // A supergraph target that has expanded Markush features is rejected when Markush search
        // is disabled, and this check runs only after all initialization.
        if (target.canRepresent(Feature.MARKUSH)
                && target.asMolecule() instanceof Supergraph
                && ((Supergraph) target.asMolecule()).hasExpandedMarkushFeature(true) && !searchSettings.getSearchOptions().isMarkushEnabled()) {
            throw new IllegalArgumentException("Target is Markush structure but markushEnabled is false!");
        }

        return true;
    }

    /**
     * Wraps the new searcher in PolymerTransformer and attaches the pre-matcher to the wrapper;
     * returns false when createSearcher yields null.
     */
    private boolean initSearcher() throws SearchException {
        ExtendedSearcherBase newSearcher = createSearcher();
        if (newSearcher == null) {
            return false;
        }

        wrappedSearcher = newSearcher;
        newSearcher = new PolymerTransformer(newSearcher);
        if (!preMatcher.empty()) {
            newSearcher.addMatcher(preMatcher);
        }
        searcher = newSearcher;

        queryInitialized = false;
        targetInitialized = false;
        searcherInitialized = true;
        return true;
    }

    /**
     * Chooses the matchers per mode: simple search gets both stereo matchers and the tautomer bond
     * factories, Markush and Markush homology get only the double bond matcher, and homology query
     * search gets both stereo matchers.
     */
    private ExtendedSearcherBase createSearcher() throws SearchException {
        switch (searchMode) {
            case SIMPLE_SEARCH_MODE: {
                StructureSearch structureSearch = new StructureSearch();
                addTetrahedralMatcher(structureSearch);
                addDoubleBondMatcher(structureSearch);
                addTautomerMatcher(structureSearch);
                return structureSearch;
            }
            case RGROUP_SEARCH_MODE:
                RgSearch rgSearch = new RgSearch();
                rgSearch.setLicenseEnvironment(searchSettings.licenseEnvironment);
                return rgSearch;
            case REACTION_SEARCH_MODE:
                ExtendedSearcherBase reactionSearch = SearchPortal.getReactionSearch();
                if (reactionSearch == null) {
                    throw new SearchException("Reaction searcher could not be loaded.");
                }
                return reactionSearch;
            case MARKUSH_SEARCH_MODE:
                MarkushSGSearch markushSearch = new MarkushSGSearch();
                addDoubleBondMatcher(markushSearch);
                markushSearch.setLicenseEnvironment(searchSettings.licenseEnvironment);
                return markushSearch;
            case MARKUSH_DUPLICATE_SEARCH_MODE:
                return new MarkushDuplicateSearch();
            case MARKUSH_HOMOLOGY_SEARCH_MODE:
                HomologySGSearch homologySGSearch = new HomologySGSearch();
                addDoubleBondMatcher(homologySGSearch);
                return homologySGSearch;
            case HOMOLOGY_QUERY_SEARCH_MODE:
                HomologySGSearch homologySGSearch2 = new HomologySGSearch(true);
                addTetrahedralMatcher(homologySGSearch2);
                addDoubleBondMatcher(homologySGSearch2);
                return homologySGSearch2;
            case UNDEFINED_RATOM_SEARCH_MODE:
                UndefinedRAtomSearch undefinedRAtomSearch = new UndefinedRAtomSearch();
                undefinedRAtomSearch.setKeepGroupOrder(searchSettings.keepUndefRgroupOrder);
                return undefinedRAtomSearch;
        }
        return null;
    }

    private void addTautomerMatcher(StructureSearch structureSearch) {
        // All three bond matcher factories are added only when regionalized electron matching is
        // enabled.
        if (searchSettings.isRegionalizedElectronMatching()) {
            structureSearch.addBondMatcherFactory(new RegionalizedBondMatcherFactory());
            structureSearch.addBondMatcherFactory(new AliphaticBondMatcherFactory());
            structureSearch.addBondMatcherFactory(new AromaticBondMatcherFactory());
        }
    }


    private void addTetrahedralMatcher(ExtendedSearcherBase searcher) {
        if (tetrahedralMatcher != null) {
            searcher.addMatcher(tetrahedralMatcher);
        }
    }

    private void addDoubleBondMatcher(ExtendedSearcherBase searcher) {
        if (doubleBondMatcher != null) {
            searcher.addMatcher(doubleBondMatcher);
        }
    }

    /**
     * Changes only the sub-searcher's copy: charge matching 2 with search type 5 forces implicit H
     * matching 3.
     */
    private void forceImpliedSettings(MolSearchOptions sso) {
        if (searchSettings.getSearchOptions().getChargeMatching() == 2 && searchSettings.getSearchOptions().getSearchType() == 5) {
            sso.setImplicitHMatching(3);
        }
    }

    /**
     * Checks the search type and passes a copy of the search options to the subsearcher.
     *
     * @throws SearchException
     */
    private void setParameters() throws SearchException {
        // Only search types 0, 2, 4, 5, 6 and 7 are accepted; any other value throws
        // IllegalArgumentException.
        int st = searchSettings.getSearchOptions().getSearchType();
        if (st != 2 &&
                st != 6 &&
                st != 4 &&
                st != 7 &&
                st != 5 &&
                st != 0) {
            throw new IllegalArgumentException("MolSearch: Unknown search type: " + st);
        }

        // Options are copied, so forced settings and user comparators added for the sub-searcher
        // do not change the shared search options.
        MolSearchOptions subSearcherOptions = new MolSearchOptions(searchSettings.getSearchOptions().getSearchType());
        searchSettings.getSearchOptions().clonecopy(subSearcherOptions);
        forceImpliedSettings(subSearcherOptions);

        // The generic tautomer region comparator is added only for equality search types when
        // regionalized electron matching is compatible, and it uses the configured isotope
        // matching.
        if (SearchTypeUtils.INSTANCE.isEqualitySearch(searchSettings.getSearchOptions().getSearchType())
                && searchSettings.isRegionalizedElectronMatchingCompatible()) {
            subSearcherOptions.addUserComparator(new GenericTautomerRegionComparator(searchSettings.getSearchOptions().getIsotopeMatching()));
        }

        searcher.setSearchSemanticsFactory(searchSettings.searchSemanticsFactory);
        searcher.setSearchOptions(subSearcherOptions);
        searcher.setTimeLimit(searchSettings.timeLimit);
    }

    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        // Relies on a searcher having been created by an earlier findNextHit.
        return searcher.getStereoMatchingDirections(hit);
    }

    /**
     * Runs mode selection on a copy of the options, because selectSearchMode may reset the
     * undefined R-atom option; any SearchException counts as not Markush.
     */
    public static boolean isMarkushSearchMode(Molecule queryParam, Molecule targetParam, MolSearchOptions searchOptionsParam, boolean isOrigTargetMayBeMarkush) {
        try {
            MolSearchOptions copy = new MolSearchOptions(searchOptionsParam.getSearchType());
            searchOptionsParam.clonecopy(copy);

            SearchMode searchModeToSelect = selectSearchMode(
                    new MoleculeGraphWrapper(queryParam),
                    new MoleculeGraphWrapper(targetParam),
                    copy,
                    isOrigTargetMayBeMarkush);
            return searchModeToSelect == SearchMode.MARKUSH_SEARCH_MODE;
        } catch (SearchException e) {
            return false;
        }
    }

    public Molecule getTarget() {
        return targetMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT).asMolecule();
    }

    @Deprecated
    @Override
    public void setPreMatcher(PreMatchMatcher preMatcher) {
        // The new pre-matcher reaches only searchers created after this call, since initSearcher
        // attaches it when wrapping.
        this.preMatcher = preMatcher;
    }


    @Override
    public void reset() {
        // Only restarts hit enumeration; the layers, the search mode and the searcher are all
        // kept.
        firstSearchState = true;
    }
}
