/*
 * Collects the configuration one molecule search pipeline reads: the MolSearchOptions, the
 * transformers, a pre-match filter, a time limit, a hit mode and the tautomer handling choices.
 * Most tautomer predicates derive from getTautomerSearchTransformationMode, which combines the
 * options' tautomer search flag, the search type and the TautomerSubstructureMode. A null mode
 * from that method makes the tautomer-use predicates below return false. The sub and super
 * transformers are chained with the common transformer only when they are read, so the setters can
 * be called in any order.
 */
package beldetia.sss.search.pipeline;

import beldetia.sss.SearchTypeUtils;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.options.TautomerSubstructureMode;
import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.sss.search.options.semantics.FormatDependentSearchSemanticsFactory;
import beldetia.sss.search.options.semantics.SearchSemanticsFactory;
import beldetia.sss.search.timeout.TimeLimit;

import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.transformers.ChainedTransformer;
import com.google.common.base.Preconditions;

public class SearchSettings {
    /**
     * Basic options to set, including the search type
     */
    private MolSearchOptions searchOptions;
    
    /**
     * Whether original target can be Markush. Use isOrigTargetMayBeMarkush() method
     * for getting the correct value since it includes other conditions as well.
     */
    private boolean isOrigTargetMayBeMarkush = true;

    public boolean keepUndefRgroupOrder = false;

    public String licenseEnvironment = "";
    
    /**
     * Transformers to be applied to the query/target/both
     */
    private Transformer commonTransformer = ChainedTransformer.EMPTY_TRANSFORMER;
    /**
     * Both default to the empty chained transformer, so getSubTransformer and getSuperTransformer
     * can be read even when only the common transformer has been set.
     */
    private Transformer subTransformer = ChainedTransformer.EMPTY_TRANSFORMER;
    private Transformer superTransformer = ChainedTransformer.EMPTY_TRANSFORMER;

    /**
     * To filter out target-query pairs that can't be solutions
     */
    public PreMatchMatcher preMatcher = new PreMatchMatcher();
    
    public static enum SearchHitMode {
        MATCHING, HITS
    }
    /**
     * Stays null until a caller picks a mode, and toString then prints "null".
     */
    public SearchHitMode searchHitMode = null;
    
    public TimeLimit timeLimit;
    
    /**
     * Never null after construction, because the setter rejects null; ENUMERATION is the default,
     * and toString leaves it out.
     */
    private TautomerSubstructureMode tautomerSubstructureMode = TautomerSubstructureMode.ENUMERATION;
    
    /**
     * Whether all the tautomers have been decorated with Data SGroups
     */
    public boolean targetIsTautomerDecorated;
    /**
     * Public, and also read through getGenericTautomerPathLength; it defaults to 4 and the copy
     * constructor carries it over.
     */
    public int genericTautomerPathLength = 4;
    public SearchSemanticsFactory searchSemanticsFactory = new FormatDependentSearchSemanticsFactory();

    /**
     * Reference fields such as the transformers, preMatcher, timeLimit and searchSemanticsFactory
     * end up shared with the source object, while the search options pass through
     * setSearchOptions, so the two settings hold separate MolSearchOptions instances.
     */
    public SearchSettings(SearchSettings settings) {
        this.isOrigTargetMayBeMarkush = settings.isOrigTargetMayBeMarkush;
        this.keepUndefRgroupOrder = settings.keepUndefRgroupOrder;
        this.licenseEnvironment = settings.licenseEnvironment;
        this.commonTransformer = settings.commonTransformer;
        this.superTransformer = settings.superTransformer;
        this.subTransformer = settings.subTransformer;
        this.preMatcher = settings.preMatcher;
        this.searchHitMode = settings.searchHitMode;
        this.timeLimit = settings.timeLimit;
        this.tautomerSubstructureMode = settings.tautomerSubstructureMode;
        this.targetIsTautomerDecorated = settings.targetIsTautomerDecorated;
        this.genericTautomerPathLength = settings.genericTautomerPathLength;
        this.searchSemanticsFactory = settings.searchSemanticsFactory;
        setSearchOptions(settings.searchOptions);
    }
    
    public SearchSettings(MolSearchOptions searchOptions) {
        setSearchOptions(searchOptions);
    }
    
    /**
     * Assigns a default MolSearchOptions instance with search type SUBSTRUCTURE
     */
    public SearchSettings() {
        searchOptions = new MolSearchOptions(2);
    }

    /**
     * Unlike the other constructors, this one stores the given options object itself, so later
     * changes made to it through the caller's reference show up here.
     */
    public SearchSettings(Transformer transformer,
            MolSearchOptions searchOptions) {
        
        setCommonTransformer(transformer);
        this.searchOptions = searchOptions;
    }

    public void setSearchOptions(MolSearchOptions searchOptions) {
        // A fresh instance is filled from the argument by clonecopy, so this object does not hold
        // the caller's instance; a null argument fails with NullPointerException on that call.
        this.searchOptions = new MolSearchOptions(2);
        searchOptions.clonecopy(this.searchOptions);
    }
    
    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }
    
    private Transformer getCommonTransformer() {
        return commonTransformer;
    }

    public void setCommonTransformer(Transformer transformer) {
        this.commonTransformer = transformer;
    }

    public void setSubTransformer(Transformer transformer) {
        this.subTransformer = transformer;
    }

    public void setSuperTransformer(Transformer largeTransformer) {
        this.superTransformer = largeTransformer;
    }

    /**
     * Builds a new chain on every call, with the sub transformer placed before the common one;
     * with nothing set, both parts are the empty transformer.
     */
    public ChainedTransformer getSubTransformer() {
        return new ChainedTransformer(subTransformer, getCommonTransformer());
    }

    /**
     * Built the same way as getSubTransformer, but with the super transformer first.
     */
    public ChainedTransformer getSuperTransformer() {
        return new ChainedTransformer(superTransformer, getCommonTransformer());
    }

    /**
     * Returns null unless the tautomer search flag is on. Search type 2 with generic tautomers
     * enabled in the substructure mode gives GENERIC. Otherwise an equality search type gives the
     * options' own tautomer equality mode, and any other type gives null. For example, flag 1 with
     * type 2 and generic enabled yields GENERIC, while the same flag with generic disabled falls
     * through to the equality check.
     */
    public TautomerTransformationMode getTautomerSearchTransformationMode() {
        boolean tautomerSearch = isTautomerSearchType();
        if (!tautomerSearch)
            return null;
        
        if (searchOptions.getSearchType() == 2 
                && getTautomerSubstructureMode().isEnableGenericTautomerInSSS()) {
            
            return TautomerTransformationMode.GENERIC;
        }
        
        if (SearchTypeUtils.INSTANCE.isEqualitySearch(searchOptions.getSearchType()))
            return searchOptions.getTautomerEqualityMode();
        
        
        return null;
    }

    private boolean isTautomerSearchType() {
        // Only flag values 1 and 3 count as a tautomer search.
        boolean tautomerSearch = searchOptions.getTautomerSearch() == 1
                || searchOptions.getTautomerSearch() == 3;
        
        return tautomerSearch;
    }

    public boolean isTautomerSearchWithDataSGroup() {
        TautomerTransformationMode tautomerTransformationMode 
            = getTautomerSearchTransformationMode();
        
        return tautomerTransformationMode != null;
    }

    public boolean isTautomerEnumerationNeeded() {
        TautomerTransformationMode tautomerTransformationMode 
            = getTautomerSearchTransformationMode();
        
        // A tautomer search whose type yields no transformation mode still enumerates; a chosen
        // mode enumerates only when its isEnumerationNeeded says so.
        return isTautomerSearchType() && 
                (tautomerTransformationMode == null 
                    || tautomerTransformationMode.isEnumerationNeeded());
    }

    public boolean isTautomerUsedForQuery() {
        // The query side is tautomerized only for equality search types, and only when the target
        // side is tautomerized as well.
        return isTautomerUsedForTarget()
                && SearchTypeUtils.INSTANCE.isEqualitySearch(searchOptions.getSearchType());
    }

    public boolean isTautomerUsedForTarget() {
        TautomerTransformationMode tautomerTransformationMode = getTautomerSearchTransformationMode();
        return tautomerTransformationMode != null;
    }

    /**
     * Whether regionalized electron matching applies for the current
     * search type and tautomer settings
     */
    public boolean isRegionalizedElectronMatching() {
        // Only search types 2, 5 and 7 can use it; every other type returns false before the
        // tautomer mode is computed.
        if (searchOptions.getSearchType() != 2
                && searchOptions.getSearchType() != 5
                && searchOptions.getSearchType() != 7)
            return false;
        
        // Both conditions must hold: the transformation mode supports regionalized matching, and
        // the substructure mode enables generic tautomers.
        return isRegionalizedElectronMatchingCompatible()
                && tautomerSubstructureMode.isEnableGenericTautomerInSSS();
    }

    public boolean isRegionalizedElectronMatchingCompatible() {
        TautomerTransformationMode tautomerTransformationMode
            = getTautomerSearchTransformationMode();
        
        return tautomerTransformationMode != null 
                && tautomerTransformationMode.isRegionalizedMatchingCompatible();
    }

    public boolean isTautomerDecorationUsed() {
        TautomerTransformationMode tautomerTransformationMode  
                = getTautomerSearchTransformationMode();
        
        // Decoration applies when a tautomer mode is active and generic tautomers are enabled for
        // substructure search; the search type itself is not checked here.
        return tautomerTransformationMode != null
                    && tautomerSubstructureMode.isEnableGenericTautomerInSSS();
    }

    public boolean isTargetTautomerDecorationNeeded() {
        // Skips decoration when the caller has marked the target as already decorated through
        // targetIsTautomerDecorated.
        return !targetIsTautomerDecorated && isTautomerDecorationUsed();
    }

    public boolean isTautomerSubstructureSearch() {
        TautomerTransformationMode searchMode 
            = getTautomerSearchTransformationMode();
        
        return searchMode != null 
                && searchOptions.getSearchType() == 2;
    }

    public int getGenericTautomerPathLength() {
        return genericTautomerPathLength;
    }

    public TautomerSubstructureMode getTautomerSubstructureMode() {
        return tautomerSubstructureMode;
    }

    public void setTautomerSubstructureMode(
            TautomerSubstructureMode tautomerSubstructureMode) {
        
        // Guava's checkNotNull throws NullPointerException with this message, which keeps the
        // field non-null for the predicates that read it without a check.
        Preconditions.checkNotNull(tautomerSubstructureMode, "Tautomer substructure mode mustn't be null.");
        
        this.tautomerSubstructureMode = tautomerSubstructureMode;
    }

    /**
     * False if disabled, or if the tautomer transformation mode in use
     * is Markush based; true otherwise
     */
    public boolean isOrigTargetMayBeMarkush() {
        if (isOrigTargetMayBeMarkush) {
            TautomerTransformationMode tautomerTransformationMode 
                = getTautomerSearchTransformationMode();

            // With no active tautomer mode, the stored true is returned unchanged.
            return tautomerTransformationMode == null
                    || !tautomerTransformationMode.isMarkush();
            
        } else {
            return false;
        }
    }

    public void setOrigTargetMayBeMarkush(boolean isOrigTargetMayBeMarkush) {
        this.isOrigTargetMayBeMarkush = isOrigTargetMayBeMarkush;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("searchoptions: ").append(searchOptions);
        
        // Only non-default values of these two flags are appended, while
        // targetIsTautomerDecorated, the path length and the hit mode are printed unconditionally.
        if (!isOrigTargetMayBeMarkush)
            sb.append(";isOrigTargetMayBeMarkush:n");
        if (keepUndefRgroupOrder)
            sb.append(";keepUndefRgroupOrder:y");
        sb.append(";targetIsTautomerDecorated:").append(targetIsTautomerDecorated ? 'y' : 'n');
        sb.append(";genericTautomerPathLength:").append(genericTautomerPathLength);
        sb.append(";searchHitMode:").append(searchHitMode);
        
        if (tautomerSubstructureMode != TautomerSubstructureMode.ENUMERATION)
            sb.append(";tautomerizationStrategyAtSubstructureSearch:").append(tautomerSubstructureMode);
        
        sb.append("commonTransformer:").append(commonTransformer);
        sb.append(";subTransformer:").append(subTransformer);
        sb.append(";superTransformer:").append(superTransformer);
        
        sb.append(";searchSemanticsFactory:").append(searchSemanticsFactory);
        
        return sb.toString();
    }

}
