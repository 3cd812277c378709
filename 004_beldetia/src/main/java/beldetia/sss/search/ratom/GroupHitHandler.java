/*
 * Decides whether a group hit is acceptable for a query containing atoms of atomic number 134; the
 * hit gives, for each query atom index, the target atom indexes it matched. LigandHandler first
 * turns the hit into one ligand molecule per query atom. Those ligands are compared among query
 * atoms sharing a positive R-group id. When matching is requested, they are also spliced into a
 * copy of the query, which is searched against the target with every other query atom pinned to
 * its hit. Callers set query and target before validating; searchers are built lazily and dropped
 * when options change.
 */
package beldetia.sss.search.ratom;

import beldetia.sss.search.LegacySearchOptionsModifier;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.ParityValue;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class GroupHitHandler {
	
	private static final Logger LOGGER = Logger.getLogger(GroupHitHandler.class.getName());
	
    /**
     * Defaults apply until setSearchOptions copies caller options in; the three fields below are
     * read from this instance once and refreshed only by setSearchOptions.
     */
    private MolSearchOptions searchOptions = new MolSearchOptions(2);
    private boolean bridgingRAllowed = searchOptions.isBridgingRAllowed();
    private boolean RLigandEqualityCheck = searchOptions.getRLigandEqualityCheck();
    private boolean fullSearch = searchOptions.getSearchType() == 4;

    private SimpleSearcher fullSearcher = null;
    private SimpleSearcher ligandSearcher = null;

    private Molecule query = null;
    private Molecule target = null;
    private int[] excludedTargetAtoms = null;
    /**
     * Stays null unless initQuerySameRMap finds two atoms with the same positive R-group id;
     * together with querySameRMapInited it lets isValidGroupHit skip all work when no id repeats.
     */
    private int[] querySameRMap = null;
    private boolean querySameRMapInited = false;
    /**
     * Reset by setTarget so the full searcher gets the new target on the next isMatching call.
     */
    private boolean targetInitialized = false;
    
    private LigandHandler ligandHandler = new LigandHandler();

    public void setSearchOptions(SearchOptions options, boolean fullSearch) {
        options.clonecopy(searchOptions);
        bridgingRAllowed = searchOptions.isBridgingRAllowed();
        RLigandEqualityCheck = searchOptions.getRLigandEqualityCheck();
        this.fullSearch = fullSearch;
        // Both searchers are rebuilt from the new options on first use.
        ligandSearcher = null;
        fullSearcher = null;
    }

    public void setQuery(Molecule query, int[] excludedQueryAtoms) {
        this.query = query;
        querySameRMap = null;
        querySameRMapInited = false;
        ligandHandler.setQuery(query);
        ligandHandler.setExcludedQueryAtoms(excludedQueryAtoms);
    }

    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        this.target = target;
        this.excludedTargetAtoms = excludedTargetAtoms;
        this.targetInitialized = false;
        ligandHandler.setTarget(target);
    }

    /**
     * Maps each query index to -1 if its atomic number is not 134, to itself for the first atom of
     * its R-group id, and otherwise to that earlier atom's index. For example, atoms 1 and 3 with
     * id 1 and atom 2 with id 2 give [-1,1,2,1]. The array is kept only when some atom maps
     * elsewhere.
     */
    private void initQuerySameRMap() {
        int[] map = null;
        int count = query.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = query.getAtom(i);
            if (atom.getAtno() == 134) {
                int rid = atom.getRgroup();
                if (map == null) {
                    map = new int[count];
                    Arrays.fill(map, -1);
                    // The first such atom is its own representative whatever its id; later atoms
                    // are linked only when their id is positive.
                    map[i] = i;
                } else {
                    map[i] = i;
                    if (rid > 0) {
                        for (int j = 0; j < i; j++) {
                            if (map[j] == j && query.getAtom(j).getRgroup() == rid) {
                                map[i] = j;
                                querySameRMap = map;
                                break;
                            }
                        }
                    }
                }
            }
        }
        querySameRMapInited = true;
    }
        
    public boolean isValidGroupHit(int[][] groupHit, boolean checkMatching) throws SearchException {
    	// This shortcut applies only once the map is built, so before the first equality check the
    	// call always goes on to convert ligands.
    	if (!checkMatching && !fullSearch &&
        		(!RLigandEqualityCheck || (querySameRMapInited && querySameRMap == null))) return true;

        if (!ligandHandler.convertToLigands(groupHit, fullSearch)) {
        	LOGGER.fine("convertToLigands() failed");
        	return false;
        }
        
        if (RLigandEqualityCheck && !checkRLigandEquality()) {
        	LOGGER.fine("checkRLigandEquality() failed");
        	return false;
        }
        
        if (checkMatching && !isMatching(groupHit))
        	return false;
        
        return true;
    }

    /**
     * For each group sharing an R-group id, searches each later member's ligand as query against
     * the representative's ligand as target, and returns false at the first member with no hit.
     */
    private boolean checkRLigandEquality() throws SearchException {
        if (!querySameRMapInited) initQuerySameRMap();
        if (querySameRMap == null) return true;
        Molecule[] queryToRLigand = ligandHandler.getQueryToRLigand();
        boolean[] processed = new boolean[querySameRMap.length];
        for (int i = querySameRMap.length - 1; i >= 0; i--) {
            int t = querySameRMap[i];
            // Walking i downward meets each group first at its highest member; that pass covers
            // every member down to t, and processed[t] then makes the lower members skip.
            if (t == -1 || t == i || processed[t]) continue;
            assert t < i; assert querySameRMap[t] == t;
            Molecule targetLigand = queryToRLigand[t];
            for (int j = i; j > t; j--) {
                if (querySameRMap[j] == t) {
                    Molecule queryLigand = queryToRLigand[j];
                    // Pairs holding the same ligand object, or two empty ligands, count as equal
                    // without a search.
                    if (queryLigand != targetLigand && (!queryLigand.isEmpty() || !targetLigand.isEmpty())) {
                        if (ligandSearcher == null) {
                            MolSearchOptions ligandSearchOptions = new MolSearchOptions(5);
                            searchOptions.clonecopyOptions(ligandSearchOptions);
                            LegacySearchOptionsModifier.setSearchType0(ligandSearchOptions, 5);
                            ligandSearchOptions.setUndefinedRAtom(0);
                            ligandSearcher = SimpleSearcherFactory.createSearcherWithoutAromatization(ligandSearchOptions);
                        }
                        // The representative's ligand is set as target once per group, before its
                        // first comparison.
                        if (!processed[t]) {
                            ligandSearcher.setTarget(targetLigand);
                            processed[t] = true;
                        }
                        ligandSearcher.setQuery(queryLigand);
                        if (ligandSearcher.findNextHit() == null) return false;
                    }
                }
            }
            processed[t] = true;
        }
        return true;
    }

    
    /**
     * Holds the parity to restore on a query atom after its R atom neighbour is replaced, stored
     * inverted when the flag says the substitution flips it.
     */
    private static class LigandStereoData {
    	final MolAtom baseQueryLigand;
        final ParityValue localParity;
    	
		public LigandStereoData(MolAtom baseQueryLigand, ParityValue parityValue, boolean parityChangingAfterRAtomSubstititior) {
			this.baseQueryLigand = baseQueryLigand;
			this.localParity = parityChangingAfterRAtomSubstititior ? ParityValue.getOpposite(parityValue) : parityValue;
		}
    }
    
	
    /**
     * Builds a full query by replacing each query atom that has a ligand with a copy of that
     * ligand. It then runs one search on the target with all other atoms fixed to their hit
     * positions, and returns true if that search finds a hit.
     */
    private boolean isMatching(int[][] groupHit) throws SearchException {
        if (fullSearcher == null) {
            MolSearchOptions fullSearchOptions = new MolSearchOptions(7);
            searchOptions.clonecopyOptions(fullSearchOptions);
            fullSearcher = SimpleSearcherFactory.createSearcherWithoutAromatization(fullSearchOptions);
        }
        if (!targetInitialized) {
            fullSearcher.setTarget(target, excludedTargetAtoms);
            targetInitialized = true;
        }
        
        // baseQueryAtoms is read with the same indexes as queryToRLigand and groupHit; holding the
        // atom objects keeps indexOf lookups valid after removals shift positions.
        Molecule fullQuery = query.clone();
        MolAtom[] baseQueryAtoms = fullQuery.getAtomArray();
        ArrayList<MolAtom> anyAtoms = new ArrayList<MolAtom>();
        Molecule[] queryToRLigand = ligandHandler.getQueryToRLigand();
        // With bridging allowed one ligand object may serve several R atoms, and indexOf gives its
        // first position, so [null, L, L] fuses L at index 1 only.
        for (int i = 0; i < queryToRLigand.length; i++)
            if (queryToRLigand[i] != null &&
                    (!bridgingRAllowed || indexOf(queryToRLigand, queryToRLigand[i]) >= i)) {

            	List<LigandStereoData> stereoDataList = new ArrayList<LigandStereoData>();

                MolAtom rAtom = baseQueryAtoms[i];
                Molecule fragment = queryToRLigand[i].clone();
                fragment.setDim(fullQuery.getDim());
                LigandHandler.getAttachmentAtoms(anyAtoms, fragment);
                // Fusing first means calculateParityData reads parities on the combined molecule
                // while the R atom is still present.
                fullQuery.fuse(fragment, false);
                for (MolAtom anyAtom : anyAtoms) {
                    int queryIndex = LigandHandler.getAttachQueryIndex(anyAtom);
                    MolAtom baseQueryLigand = baseQueryAtoms[queryIndex];
                    // store stereo data before changing fullQuery...
                    // base ligand may be changed, if it is r-atom...

                    LigandStereoData parityData = calculateParityData(fullQuery, rAtom, baseQueryLigand);
                    if (parityData != null) {
                    	stereoDataList.add(parityData);
                    }
                    
                    // finally change fullQuery
                    assert anyAtom.getBondCount() == 1;
                    // The new bond clones the R atom's bond to the base ligand onto the fragment
                    // atom next to the attachment atom, carrying its bond attributes over before
                    // the attachment atom is removed.
                    MolAtom attachAtom = anyAtom.getBond(0).getOtherAtom(anyAtom);
                    MolBond attachQueryBond = rAtom.getBondTo(baseQueryLigand);
                    MolBond attachBond = attachQueryBond.cloneBond(attachAtom, baseQueryLigand);
                    fullQuery.removeAtom(anyAtom);
                    fullQuery.add(attachBond);
                }
                // Clears the indexes on the ligand held by the handler, not on the fused clone.
                LigandHandler.clearAttachQueryIndexes(queryToRLigand[i]);
                fullQuery.removeAtom(rAtom);
                // set new parity
                for (LigandStereoData stereoData : stereoDataList) {
                    fullQuery.setParity(fullQuery.indexOf(stereoData.baseQueryLigand), stereoData.localParity.getInt());
                }
            }
       
        fullSearcher.setQuery(fullQuery);
        // Each query atom whose atomic number is not 134 and that is not excluded is pinned to the
        // single target atom of its group.
        for (int i = 0; i < baseQueryAtoms.length; i++) {
            MolAtom atom = baseQueryAtoms[i];
            if (atom.getAtno() != 134 &&
            		!ligandHandler.isExcludedQueryAtomIndex(i)) {
                int index = fullQuery.indexOf(atom);
                assert index != -1;
                assert groupHit[i].length == 1;
                fullSearcher.addMatch(index, groupHit[i][0]);
            }
        }

        
        
        return fullSearcher.findNextHit() != null;
    }
    
    /**
     * Only a local parity above zero yields data; other atoms get no parity written back.
     */
    LigandStereoData calculateParityData(Molecule fullQuery, MolAtom rAtom, MolAtom baseQueryLigand) {
        int localParity = fullQuery.getLocalParity(fullQuery.indexOf(baseQueryLigand));
        if (localParity > 0) {
        	boolean parityChangingAfterRAtomSubstitition = isParityChangingAfterRAtomSubstitition(baseQueryLigand, rAtom, fullQuery);
        	return new LigandStereoData(baseQueryLigand, ParityValue.forInt(localParity), parityChangingAfterRAtomSubstitition);
        }
        return null;
    }
    
    private boolean isParityChangingAfterRAtomSubstitition(MolAtom chiralAtom, MolAtom rAtom, Molecule mol) {
    	// parity remain same or changes, depending on r atom's order
        int rAtomIndex = mol.indexOf(rAtom);
        // E.g. a chiral atom with heavy ligands at indexes 2, 5 and 7 and the R atom at 3 has two
        // ligands after it, an even count, so no flip.
        int changingAtoms = 0;
        for (MolAtom ligand : chiralAtom.ligands()) {
            if (ligand != rAtom && mol.indexOf(ligand) > rAtomIndex && !QueryModifierUtil.isH(ligand))
                changingAtoms++;
        }
        // an odd number of heavy ligands after the r atom flips the parity
        return (changingAtoms & 1) == 1;
    }

    /**
     * Sorts each multi-member group ascending in place before LigandHandler reorders the groups
     * against the target.
     */
    public void reorderGroups(int[][] groupHit) {
        for (int[] group : groupHit)
            if (group.length > 1) Arrays.sort(group);
        ligandHandler.reorderGroups(target, groupHit);
    }

    /**
     * Compares by identity and returns the first position, or -1 when absent.
     */
    private static int indexOf(Molecule[] mols, Molecule mol) {
        for (int i = 0; i < mols.length; i++)
            if (mols[i] == mol) return i;
        return -1;
    }

}
