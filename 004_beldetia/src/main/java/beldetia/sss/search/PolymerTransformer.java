/*
 * Wraps another searcher so that, when polymer matching is on, Markush is off and both query and
 * target carry polymer S-groups, the search runs on polymer-transformed molecules and the hits are
 * mapped back. Setting a mol stack only records it and whether its top molecule is a polymer. The
 * real set-up happens lazily in initializeDelegate, which runs before each search call and hands
 * the delegate either transformed layers with options holding a bracket comparator, or the
 * original stacks and options. The PolymerMatcher is shared state: it builds the transformed
 * molecules, provides the index maps pushed onto the stacks, and restores each hit column.
 */
package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.sss.search.molstack.LayerReference;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.semantics.SearchSemanticsFactory;
import beldetia.sss.search.timeout.TimeLimit;
import beldetia.struc.Molecule;
import beldetia.struc.graph.chemicalgraph.ChemicalGraph;

import com.beldetia.search.model.ChemicalStructure;

import java.util.ArrayList;
import java.util.List;

public class PolymerTransformer extends ExtendedSearcherBase {
    
    /**
     * Records which options the delegate last received: none since the last setSearchOptions, the
     * polymer copy, or the plain options.
     */
    private enum SearchOptionsInit {
        NONE,
        POLYMER,
        NON_POLYMER
    }
    
    private SearcherBase delegate;
    private PolymerMatcher polymerMatcher;
    private MolStack targetMolStack;
    private MolStack queryMolStack;
    private boolean queryIsPolymer;
    private boolean targetIsPolymer;
    private boolean queryInitialized;
    private boolean targetInitialized;
    /**
     * The layer this object added to the target stack; it is removed before the next transformed
     * target is added.
     */
    private LayerReference myTargetLayer;
    /**
     * Whether the transform applied when the delegate was last initialized; if this changes, the
     * query is rebuilt.
     */
    private boolean queryTransformed;
    private SearchOptionsInit searchOptionsInitialized;
    
    public PolymerTransformer(SearcherBase delegate) {
        this(new PolymerMatcher(), delegate);
    }
    
    public PolymerTransformer(PolymerMatcher polymerMatcher, SearcherBase delegate) {
        this.delegate = delegate;
        this.polymerMatcher = polymerMatcher;
        searchOptionsInitialized = SearchOptionsInit.NONE;
    }
    
    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public void setQueryMolStack(MolStack queryMolStack) throws SearchException {
        this.queryMolStack = queryMolStack;
        ChemicalStructure mol = queryMolStack.peekMol();
        // ChemicalGraph inputs never count as polymers; every other input is tested for a polymer
        // S-group. Clearing queryInitialized makes the next search call re-initialize the
        // delegate's query.
        queryIsPolymer = mol instanceof ChemicalGraph ? false : PolymerUtil.hasPolymerSgroup(mol.asMolecule());
        queryInitialized = false;
    }
    
    @Override
    public void setTargetMolStack(MolStack targetMolStack) {
        this.targetMolStack = targetMolStack;
        // Trims the stack down to the SEARCHER_ORIG_INPUT layer before peeking, so any layer added
        // above it, such as one from initDelegateWithTarget, is dropped before the polymer check.
        targetMolStack.deleteLayersAbove(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        ChemicalStructure mol = targetMolStack.peekMol();
        targetIsPolymer = mol instanceof ChemicalGraph ? false : PolymerUtil.hasPolymerSgroup(mol.asMolecule());
        targetInitialized = false;
    }

    
    @Override
    public Molecule getQuery() {
        return delegate.getQuery();
    }

    
    @Override
    public Molecule getTarget() {
        return delegate.getTarget();
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        // Set-up is lazy, so stacks or options changed since the last call take effect here.
        initializeDelegate();
        SearchHit firstHit = delegate.findFirstHit();
        if(firstHit == null) {
            return null;
        }
        return restoreHit(firstHit);
    }
    
    /**
     * Hits from an untransformed search are returned as they are. Otherwise each column of the
     * group hit, meaning the k-th entry of every row, goes through restoreHitIndexes, and the rows
     * are rebuilt into a new SearchHit.
     */
    private SearchHit restoreHit(SearchHit firstHit) {
        if(!isPolymerTransformationApplicable()) {
            return firstHit;
        }
        List<int[]> columnVList = gloveArray2ColumnList(firstHit.getGroupHit());
        for(int i = 0; i < columnVList.size(); ++i) {
            int[] column = columnVList.get(i);
            int[] rearr = polymerMatcher.restoreHitIndexes(column);
            columnVList.set(i, rearr);
        }
        return new SearchHit(columnList2GloveArray(columnVList));
    }
    
    
    private void initializeDelegate() throws SearchException {
        // If applicability changed since the last set-up, for example when a non-polymer target is
        // replaced by a polymer one, the delegate holds the wrong kind of query and it is rebuilt.
        if(queryInitialized && queryTransformed != isPolymerTransformationApplicable()) {
            queryInitialized = false;
        }
        if(!queryInitialized || !targetInitialized) {
            if(isPolymerTransformationApplicable()) {
                // The polymer options copy is rebuilt when the delegate holds another variant or
                // the base options are marked dirty.
                if(searchOptionsInitialized != SearchOptionsInit.POLYMER
                        || searchOptionsAlgOnly.isDirty()) {
                    BracketComparator bracketComparator = new BracketComparator(searchOptionsAlgOnly.isMixSgroupMatching(), searchOptionsAlgOnly.isPolymerMatching(),
                    searchOptionsAlgOnly.getSearchType(), searchOptionsAlgOnly.isCopolymerMatching(), searchOptionsAlgOnly.getAttachedDataMatch(), polymerMatcher);
                    // The comparator is installed on polymerMatcher before any transform below
                    // runs.
                    polymerMatcher.setComparator(bracketComparator);
                    MolSearchOptions optionsForSearcher = new MolSearchOptions(searchOptionsAlgOnly.getSearchType());
                    searchOptionsAlgOnly.clonecopy(optionsForSearcher);
                    optionsForSearcher.addUserComparator(bracketComparator);
                    // In the delegate's copy, polymer matching is switched off and the bracket
                    // comparator is added.
                    optionsForSearcher.setPolymerMatching(false);
                    delegate.setSearchOptions(optionsForSearcher);
                    searchOptionsInitialized = SearchOptionsInit.POLYMER;
                }
                if(!queryInitialized) {
                    initDelegateWithQuery();
                }
                
                if(!targetInitialized) {
                    initDelegateWithTarget();
                }
            } else {
                if(searchOptionsInitialized != SearchOptionsInit.NON_POLYMER) {
                    delegate.setSearchOptions(searchOptionsAlgOnly);
                    searchOptionsInitialized = SearchOptionsInit.NON_POLYMER;
                }
                if(!queryInitialized) {
                    // Trims the query stack to SEARCHER_ORIG_INPUT, removing any transformed layer
                    // an earlier polymer set-up added.
                    queryMolStack.deleteLayersAbove(MolStack.LayerName.SEARCHER_ORIG_INPUT);
                    delegate.setQueryMolStack(queryMolStack);
                }
                if(!targetInitialized) {
                    delegate.setTargetMolStack(targetMolStack);
                }
            }
            // Both flags are set only after both sides are handed over, and queryTransformed
            // records which kind of set-up was done.
            targetInitialized = true;
            queryInitialized = true;
            queryTransformed = isPolymerTransformationApplicable();
        }
    }

    
    /**
     * This runs only while targetInitialized is false, which happens after setTargetMolStack has
     * trimmed the stack. The molecule is read before myTargetLayer is removed, and the new layer
     * carries polymerMatcher's original-to-transformed and transformed-to-original maps, read
     * after the transform.
     */
    private void initDelegateWithTarget() {
        Molecule origTarget = targetMolStack.peekMol().asMolecule();
        targetMolStack.deleteLayers(myTargetLayer);
        Molecule polymerTransformed = transformTarget(origTarget);
        myTargetLayer = targetMolStack.addLayer(polymerTransformed, polymerMatcher.getTargetOriginalToTransformed(), polymerMatcher.getTargetTransformedToOriginal());
        delegate.setTargetMolStack(targetMolStack);
    }

    
    /**
     * Trims the query stack before peeking, so the transform always starts from the input layer
     * rather than an earlier transformed one. The index maps are read after transformQuery, so
     * they belong to this transform.
     */
    private void initDelegateWithQuery() throws SearchException {
        queryMolStack.deleteLayersAbove(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        Molecule origQuery = queryMolStack.peekMol().asMolecule();
        Molecule polymerTransformed = transformQuery(origQuery);
        queryMolStack.addLayer(polymerTransformed, polymerMatcher.getQueryOriginalToTransformed(), polymerMatcher.getQueryTransformedToOriginal());
        delegate.setQueryMolStack(queryMolStack);
    }
    

    /**
     * Needs polymer matching on, Markush off, and a polymer S-group detected in both query and
     * target.
     */
    private boolean isPolymerTransformationApplicable() {
        return isPolymerTransformationEnabled() && targetIsPolymer && queryIsPolymer;
    }

    private boolean isPolymerTransformationEnabled() {
        return searchOptionsAlgOnly.isPolymerMatching() && !searchOptionsAlgOnly.isMarkushEnabled();
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        initializeDelegate();
        SearchHit nextHit = delegate.findNextHit();
        if(nextHit == null) {
            return null;
        }
        return restoreHit(nextHit);
    }

    /**
     * The delegate's answer is returned as it is, since a yes/no result needs no index mapping.
     */
    @Override
    public boolean isMatching() throws SearchException {
        initializeDelegate();
        return delegate.isMatching();
    }

    @Override
    public void addMatcher(MoleculeMatcher matcher) {
        delegate.addMatcher(matcher);
    }

    /**
     * Resetting the marker makes the next initializeDelegate send the options again, in polymer or
     * plain form; polymerMatcher gets the new options at once.
     */
    @Override
    public void setSearchOptions(MolSearchOptions options) throws SearchException {
        super.setSearchOptions(options);
        searchOptionsInitialized = SearchOptionsInit.NONE;
        polymerMatcher.setSearchOptions(options);
    }
    
    
    /**
     * For a MarkushDuplicateSearch delegate, a new Molecule filled from the query's graph union is
     * transformed instead of the query itself. The true argument marks the query side.
     */
    private Molecule transformQuery(Molecule query) {
        Molecule queryToTransform = query;
        if(delegate instanceof MarkushDuplicateSearch) {
            queryToTransform = new Molecule();
            query.getGraphUnion().clonecopy(queryToTransform);
        }
        polymerMatcher.setQuery(queryToTransform);
        return polymerMatcher.transform(true);
    }
    
    
    /**
     * Mirrors transformQuery for the target, passing false to transform.
     */
    private Molecule transformTarget(Molecule target) {
        Molecule targetToTransform = target;
        if(delegate instanceof MarkushDuplicateSearch) {
            targetToTransform = new Molecule();
            target.getGraphUnion().clonecopy(targetToTransform);
        }
        polymerMatcher.setTarget(targetToTransform);
        return polymerMatcher.transform(false);
    }

    /*
     * @see beldetia.sss.search.Searcher#setTimeLimit(beldetia.sss.search.timeout.TimeLimit)
     */
    @Override
    public void setTimeLimit(TimeLimit timeLimit) {
        // Both this searcher and the delegate get the limit.
        super.setTimeLimit(timeLimit);
        delegate.setTimeLimit(timeLimit);
    }
    
    
    /**
     * Splits a jagged hit array into columns: column k holds each row's k-th element, a row that
     * is too short repeats its first element, and an empty row gets the -0x7ffffffb marker.
     * Columns are added until one is built where no row has an element past it. Example: rows
     * {3,4,5},{7},{} give columns [3,7,m],[4,7,m],[5,7,m]. At least one column is always returned,
     * even for zero rows.
     */
    private ArrayList<int[]> gloveArray2ColumnList(int[][] int2D){
        ArrayList<int[]> columnVList = new ArrayList<int[]>();
        boolean indexOverLongest = false;
        int colInd=0;
        while(!indexOverLongest){
            
            indexOverLongest = true;
            int[] column = new int[int2D.length];
            for (int i = 0; i < int2D.length; i++) {
                
                if( int2D[i].length > colInd){
                    
                    column[i] = int2D[i][colInd]; // if bigger, use element from 2D
                    
                    if( int2D[i].length > (colInd+1)  ) // if there are more elements
                        indexOverLongest = false;
                    
                }else {
                    //while ColLength <= colInd
                    //put in first element
                    
                    column[i] = ( int2D[i].length > 0 ? int2D[i][0] : -0x7ffffffb);
                    
                }
                
            }
            
            columnVList.add(column);
            colInd++;
            
        }
        return columnVList;
    }
    
    /**
     * Reverses gloveArray2ColumnList. Row i gathers its entries across the columns, skips the
     * marker, and stops at the first later column that repeats the row's first element, since that
     * is padding. With the example columns, row 1 keeps 7 and stops at the repeated 7, giving back
     * {3,4,5},{7},{}. A real repeat of the first element in a later column also ends the row.
     */
    private int[][] columnList2GloveArray( List<int[]> columnVList){
        
        int[][] ret = new int[columnVList.get(0).length][];
        
        for (int i = 0; i < ret.length; i++) {
            
            IntVector row = new IntVector();
            int firstElement = columnVList.get(0)[i];
            
            for (int colI = 0; colI < columnVList.size(); colI++) {
                
                int currElement = columnVList.get(colI)[i];
                
                // The else belongs to the inner if, so marker entries are skipped and do not end
                // the row.
                if(currElement != -0x7ffffffb )
                    if( colI == 0 || currElement != firstElement)
                        row.add(currElement);
                    else
                        break; //cycle found on row
           }
            
            ret[i] = row.toArray();
            
        }
        
        return ret;
    }

    @Override
    public void setSearchSemanticsFactory(SearchSemanticsFactory searchSemanticsFactory) {
        super.setSearchSemanticsFactory(searchSemanticsFactory);
        delegate.setSearchSemanticsFactory(searchSemanticsFactory);
    }
}
