/*
 * Runs R-group substructure search over query and target taken from mol stacks. Setting either
 * stack resets initialization. findFirstHit forces init, which builds the RgSearchQuery and
 * searcher only once per query. Later targets are simply handed to the existing searcher.
 * findNextHit pulls hits from that searcher and, unless the search is order-sensitive, skips any
 * whose group hit was already returned for the current target. Added matchers are ignored.
 */
package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.marvin.io.formats.mdl.EnhStereoConverter;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.rg.RgSearchComplex;
import beldetia.sss.search.rg.RgSearchQuery;
import beldetia.sss.search.rg.RgSearchUtil;
import beldetia.sss.search.rg.RgSearcher;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

import com.beldetia.search.model.ChemicalStructure;

import java.util.ArrayList;
import java.util.List;

public class RgSearch extends ExtendedSearcherBase implements StereoConstants, Licensable {

    /**
     * query is a clone of inputQuery, so stereo conversion in init changes the copy. getQuery
     * still returns the molecule that was passed in.
     */
    private RgMolecule query = null;
    private RgMolecule inputQuery = null;

    private ChemicalStructure target = null;
    private ChemicalStructure inputTarget = null;

    private RgSearchQuery markushQuery = null;

    private RgSearcher searcher;

    private boolean initialized = false;
    private boolean queryInitialized = false;

    /**
     * Group hits already returned. init resets the list, so duplicates are filtered per target.
     */
    private List<int[][]> hits = null;
    
    private int[] excludedTargetAtoms = null;
    
    private String licenseEnvironment = "";
    

    public RgSearch() {
    }
    
    
    @Override
    public Molecule getTarget() {
        return inputTarget.asMolecule();
    }

	@Override
    public Molecule getQuery() {
        return inputQuery;
    }
	
	
    private void init() throws SearchException {
        // The exception message names search type 7 as FULL_FRAGMENT mode.
        if (searchOptionsAlgOnly.getSearchType() == 7) {
            throw new UnsupportedQueryException("R-group search with FULL_FRAGMENT mode is not implemented yet.");
        }
        hits = new ArrayList<>();
        if (!queryInitialized) {
            EnhStereoConverter.convert(query, searchOptionsAlgOnly.isQueryAbsoluteStereo());
            try {
                markushQuery = new RgSearchQuery(query, searchOptionsAlgOnly);
            } catch (Exception e) {
                // Any failure while building the query model surfaces as
                // UnsupportedQueryException, with the cause kept.
                throw new UnsupportedQueryException("Unsupported query for rgroup search.", e);
            }

        }
        initSearcher();

        initialized = true;
    }
    
    
    private void initSearcher() throws SearchException {
        if (!queryInitialized) {
        	// A query with only unused R-groups gets UnusedRgSearcher. All other queries get
        	// RgSearchComplex.
        	if(markushQuery.hasUnusedRGroupsOnly()) {
        		this.searcher = new UnusedRgSearcher(query, target, this.searchOptionsAlgOnly);
        	} else {
                // The chiral atom indices are written into the shared options object before the
                // searcher is built with it.
                searchOptionsAlgOnly.ignoreChiralityForAtoms = markushQuery.getChiralAtomIndices();
                this.searcher = new RgSearchComplex(
                        searchOptionsAlgOnly,
                        licenseEnvironment,
                        markushQuery,
                        target.asMolecule(),
                        excludedTargetAtoms,
                        timeLimit);
            }
            
            queryInitialized = true;
        } else {
            // The query model is unchanged, so the existing searcher only receives the new target
            // and its excluded atoms.
            searcher.setTarget(target.asMolecule(), excludedTargetAtoms);
        }
    }
    
    
    @Override
    public SearchHit findFirstHit() throws SearchException {
        initialized = false;
        return findNextHit();
    }
    
    
    @Override
    public SearchHit findNextHit() throws SearchException {
        if (!initialized) {
            init();
        }

        SearchHit hit = null;
        SearchHit groupHit;
        do {
            // The time limit is checked before every pull, including each skipped duplicate.
            if (timeLimit != null && timeLimit.isExpired()) {
                throw new SearchTimeoutException();
            }
            hit = searcher.findNext();
            if (hit == null) {
                return null;
            }
            groupHit = hit;
        } while (!searchOptionsAlgOnly.isOrderSensitiveSearch()
                && !RgSearchUtil.isNewHit(hits, groupHit.getGroupHit()));
        hits.add(groupHit.getGroupHit());
        return groupHit;
    }
    
    
    public static void printHit(final int[] hit) {
        StringBuffer sbHit = new StringBuffer();
        for (int j = 0; j < hit.length; j++) {
            sbHit.append(hit[j] + " ");
        }
        System.out.println(sbHit.toString());
    }
    
    @Override
    public void stop() {
    }
    
    @Override
    public boolean isLicensed() {
        return true;
    }

    public void setLicenseEnvironment(final String env) {
        this.licenseEnvironment = env;
    }


	@Override
	public void addMatcher(MoleculeMatcher molMatcher) {
	}

	@Override
	public void setQueryMolStack(MolStack queryMolStack) {
		Molecule queryParam = queryMolStack.peekMol().asMolecule();
        this.inputQuery = (RgMolecule) queryParam;
        // If the top molecule is null, the previous clone is kept, but both init flags are still
        // reset.
        if (queryParam != null) {
            this.query = (RgMolecule) queryParam.clone();
        }
        initialized = false;
        queryInitialized = false;
	}

	@Override
	public void setTargetMolStack(MolStack targetMolStack) {
		this.inputTarget = targetMolStack.peekMol();
        this.target = targetMolStack.peekMol();
        // The excluded atom list is carried on the stack, and the searchers receive it as given,
        // null or not.
        excludedTargetAtoms = (int[]) targetMolStack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        initialized = false;
	}
}
