package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;

import java.util.BitSet;

/**
 * Narrows the candidate target atoms of each query atom by getAtno value, in one pass over the
 * whole query. compareAllAtoms builds, for the current target, one BitSet per value below 118 that
 * marks the target atoms with that value. It then passes each query atom's index and its matching
 * set to currentResult.andRowWithoutStack. The table is cached between calls and cleared by
 * setTarget, while refine and the option and hydrogen hooks do nothing.
 */
public class SearchAtomTypeMatcher implements MoleculeMatcher {
    
    /**
     * Indexed by getAtno value 0-117; bit i set means target atom i is a candidate for that value.
     */
    private BitSet[] atomTypeMapping;
    private ReadOnlySearchData targetSearchData;
    private ReadOnlySearchData querySearchData;

    @Override
    public void setTarget(ReadOnlySearchData searchData, MolStack molStack) {
        this.targetSearchData = searchData;
        atomTypeMapping = null;
    }    
    
    @Override
    public void setQuery(ReadOnlySearchData searchData, MolStack molStack) {
        this.querySearchData = searchData;
    }

    @Override
    public void setSearchOptions(MolSearchOptions searchOptions) {       
    }

    /**
     * No incremental narrowing happens here; this matcher filters only in compareAllAtoms.
     */
    @Override
    public void refine(int qInd, SearchMap currentResult, int[] disabledQueryAtomMask) {      
    }

    @Override
    public void compareAllAtoms(SearchMap currentResult) {
        initAtomTypeMapping(targetSearchData);
        int qLength = querySearchData.getAtomCount();
        for (int qInd = 0; qInd < qLength; qInd++) {
            int qAtomType = querySearchData.getAtno(qInd);           
            // A query atom with a value of 118 or more has no row, so its candidates are left
            // unfiltered.
            if (qAtomType < 118) {
                currentResult.andRowWithoutStack(qInd, atomTypeMapping[qAtomType]);         
           }  
        }
   }

    /**
     * In case #atom has changed the internal mapping in atomTypeMapping must be
     * recreated
     *
     */
    private void initAtomTypeMapping(ReadOnlySearchData searchData) {
        int matomLength = searchData.getAtomCount();
        // setTarget nulls the table, so a new target forces a rebuild on the next compareAllAtoms.
        if (atomTypeMapping == null || atomTypeMapping[0].length() != matomLength) {
            atomTypeMapping = new BitSet[118];
            for (int atomTypeInd = 0; atomTypeInd < atomTypeMapping.length; atomTypeInd++) {
                atomTypeMapping[atomTypeInd] = new BitSet(matomLength);                
            }
            for (int atomIndex = 0; atomIndex < matomLength; atomIndex++) {
                int atomType = searchData.getAtno(atomIndex);
                if (atomType < 118) {
                    atomTypeMapping[atomType].set(atomIndex);
                } else {
                    // special target atoms are allowed for every atom type
                    for (int i = 0; i < atomTypeMapping.length; i++) {
                        // Example: a target atom at index 3 with value 120 sets bit 3 in all 118
                        // rows.
                        atomTypeMapping[i].set(atomIndex);
                    }
                }
            }
        }

    }

    @Override
    public boolean isSpecialQueryH(int atomInd, MolStack molStack) {
        // Neither hook treats any hydrogen as special.
        return false;
    }

    @Override
    public boolean isSpecialTargetH(int atomInd, MolStack molStack) {
        return false;
    }

}
