package beldetia.sss.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.annotations.Beta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * An abstract superclass for Search classes.
 */

@PublicAPI
public abstract class Search implements StereoConstants, SearchConstants {

    /**
     * Current search options. Note: it is not recommended to set this
     * reference to <code>null</code>. To achieve a default set of search
     * options, either create a new {@link MolSearchOptions} instance without
     * parameters or call method {@link MolSearchOptions#restoreDefaults()}.
     */
    protected final MolSearchOptions searchOptions = new MolSearchOptions(2);
    
    /**
     * Premapping from query atom index to target atom index. A repeated query index keeps only the
     * last target index put for it.
     */
    protected Map<Integer, Integer> preMatchMap = new HashMap<>();
    
    protected static final Level MRV_OUTPUT_LEVEL = Level.FINE;

    /**
     * Sets the target molecule and initializes the search system.
     *
     * @param t the target molecule.
     */
    abstract public void setTarget(Molecule t);

    abstract public void setTarget(Molecule t, int[] clusterIndices);    
    
    /**
     * Returns the current target.
     * @return the target molecule.
     */
    abstract public Molecule getTarget();

    /**
     * Sets the query molecule and initializes the search system.
     *
     * @param t the query molecule.
     */
    abstract public void setQuery(Molecule t);

    /**
     * Sets the query molecule and initializes the search system.
     *
     * @param t the query molecule.
     * @param ssm array describing how the query atoms should be matched to
     * the target atoms. Invalid if  &lt; 0. Only the atoms permuted by ssm
     * will be matched!
     */
    abstract public void setQuery(Molecule t, int[] ssm);

    /**
     * Returns the current query.
     * @return the query molecule.
     */
    abstract public Molecule getQuery();

    /**
     * Returns <CODE>true</CODE> if the query matches the target.
     * @throws SearchException 
     */
    public abstract boolean isMatching() throws SearchException;
    
    /**
     * Performs a substructure search and finds the first match.
     * @return <CODE>int []</CODE>(target atom indices) or null if
     * no matching substructure has been found. The mapping is in the order
     * the atoms appear in the query.
     * @throws SearchException 
     */
    public final int[] findFirst() throws SearchException {
        SearchHit hit = findFirstHit();
        return hit != null ? hit.getSingleHit() : null;
    }

    /**
     * Performs a substructure search and finds the next match after
     * the first one. Has to be called after <CODE>findFirst()</CODE>.
     * @return <CODE>int []</CODE>(atom mapping) or null if
     * no matching substructure has been found. The mapping is in the order
     * the atoms appear in the query.
     * @throws SearchException 
     */
    public final int[] findNext() throws SearchException {
        SearchHit hit = findNextHit();
        return hit != null ? hit.getSingleHit() : null;
    }

    /**
     * Performs a substructure search and returns all matching atom
     * mappings.
     * @return the mappings as <CODE>[][]</CODE> 
     * or <CODE>null</CODE> if no matching substructure was found.
     * @throws SearchException 
     */
    public final int[][] findAll() throws SearchException {
        // No hit gives null rather than an empty array, the same as findAllHits.
        SearchHit[] hits = findAllHits();
        if (hits == null) {
            return (int[][]) null;
        }
        final int[][] singleHits = new int[hits.length][]; 
        for (int i = 0; i < hits.length; i++) {
            singleHits[i] = hits[i].getSingleHit();
        }
        return singleHits;
    }
    
    /**
     * Same as findFirst, but returns the hit in its group form from SearchHit.getGroupHit().
     */
    public final int[][] findFirstGroup() throws SearchException {
        SearchHit hit = findFirstHit();
        return hit != null ? hit.getGroupHit() : null;
    }

    public final int[][] findNextGroup() throws SearchException {
        SearchHit hit = findNextHit();
        return hit != null ? hit.getGroupHit() : null;
    }

    public final int[][][] findAllGroups() throws SearchException {
        SearchHit[] hits = findAllHits();
        if (hits == null) {
            return (int[][][]) null;
        }
        final int[][][] groupHits = new int[hits.length][][];
        for (int i = 0; i < hits.length; i++) {
            groupHits[i] = hits[i].getGroupHit();
        }
        return groupHits;
    }
    
    protected abstract SearchHit findFirstHit() throws SearchException;

    protected abstract SearchHit findNextHit() throws SearchException;

    /**
     * Starts again from findFirstHit and drains findNextHit until null. Returns null, not an empty
     * array, when there is no first hit.
     */
    protected SearchHit[] findAllHits() throws SearchException {
        SearchHit hit = findFirstHit();
        if (hit == null) {
            return null;
        }
        final List<SearchHit> hitList = new ArrayList<>();

        while (hit != null) {
            hitList.add(hit);
            hit = findNextHit();
        }
        return hitList.toArray(new SearchHit[hitList.size()]);
    }

    /**
     * Adds pairs to the internal premapping of atoms.
     * The mapping is such that atom <code>queryAtoms[i]</code> of the query 
     * will be coupled with the atom <code>targetAtoms[i]</code> of the
     * target. 
     * @param queryAtoms the 0-based indices of the query atoms which should be
     * coupled with atoms of the same ordinal in targetAtoms of the target.
     * @param targetAtoms 0-based indices of the target atoms.
     * @param length the number of pairs in queryAtoms and targetAtoms.
     */
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        // Reads exactly length pairs, so both arrays need at least length entries or an
        // ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < length; i++) {
            preMatchMap.put(queryAtoms[i], targetAtoms[i]);
        }
    }

    /**
     * Clears the internal premapping of atoms. 
     */
    public void clearMatch() {
        preMatchMap.clear();
    }

    /**
     * Counts every hit before comparing, so the whole search always runs even when fewer hits
     * would settle the answer.
     */
    public final boolean isMatchCountInRelation(String relation, final
            int hitLimit) throws SearchException {
        int foundHits = 0;
        SearchHit hit = findFirstHit();
        while (hit != null) {
            foundHits++;
            hit = findNextHit();
        }
        return isMatchCountInRelation(relation, hitLimit, foundHits);
    }

    /**
     * relation must be one of "=", "<", "<=", ">" or ">=". Anything else throws
     * IllegalArgumentException. For example (">=", 2, 3) is true and ("<", 2, 3) is false.
     */
    @Beta
    public static boolean isMatchCountInRelation(String relation, final
            int hitLimit, int foundHits) throws SearchException {
        if (relation.equals("=")) {
            return foundHits == hitLimit;
        } else if (relation.equals("<")) {
            return foundHits < hitLimit;
        } else if (relation.equals("<=")) {
            return foundHits <= hitLimit;
        } else if (relation.equals(">")) {
            return foundHits > hitLimit;
        } else if (relation.equals(">=")) {
            return foundHits >= hitLimit;
        } else {
            throw new IllegalArgumentException("Illegal relation: "+relation);
        }
    }

    public final boolean isMatchCountBetween(
            int hitLimitLow, boolean isLowerLimitIncluded, int hitLimitHigh,
            boolean isHigherLimitIncluded) throws SearchException {
        int foundHits = 0;
        // Open bounds become closed ones. For example, low 2 open and high 5 open becomes the
        // range 3..4.
        if (!isLowerLimitIncluded) {
            hitLimitLow++;
        }
        // Integer.MAX_VALUE as the upper bound means no upper bound, so it is never decremented.
        if (!isHigherLimitIncluded && (hitLimitHigh != Integer.MAX_VALUE)) {
            hitLimitHigh--;
        }
        // An empty range is false without searching at all.
        if (hitLimitLow > hitLimitHigh) {
            return false;
        }
        // With no upper bound, every hit has to be counted.
        if (hitLimitHigh == Integer.MAX_VALUE) {
            return isMatchCountInRelation(">=", hitLimitLow);
        }
        // One hit more than the upper bound is enough to prove the count is out of range, so the
        // loop stops there. For example, high 4 collects at most 5 hits.
        final int hitToCollect = hitLimitHigh + 1;
        int[] hit = findFirst();
        while ((hit != null) && (foundHits < hitToCollect)) {
            foundHits++;
            hit = findNext();
        }
        return (hitLimitLow <= foundHits) && (foundHits <= hitLimitHigh);
    }

    /**
     * Returns the number of hits in the current target.
     * @return the number of hits
     * @throws SearchException 
     */
    public final int getMatchCount() throws SearchException {
        // Runs through every hit; the count is not cached.
        int foundHits = 0;
        SearchHit hit = findFirstHit();
        while (hit != null) {
            foundHits++;
            hit = findNextHit();
        }
        return foundHits;
    }

    /**
     * Returns the verbose state of searching.
     * @return <CODE>true</CODE> if search is verbose
     */

    public boolean isVerbose() {
        return searchOptions.verbose;
    }
    
    /**
     * Sets the verbose state of searching.
     * @param verbose <CODE>true</CODE> if search should be verbose
     */
    public void setVerbose(boolean verbose) {
        searchOptions.setVerbose(verbose);
    }

    public abstract void stop();

    Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        return null;
    }

    /**
     * Gets the search options bean.
     * @return the current options.
     */
    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /**
     * Sets the search options by copying them into the current options.
     * To achieve a default set of search options, either create a new
     * {@link MolSearchOptions} instance without parameters or call method
     * {@link MolSearchOptions#restoreDefaults()}.
     * @param options the search options.
     */
    public void setSearchOptions(SearchOptions options) {
        // Copies into the existing final options object, so a reference taken earlier from
        // getSearchOptions sees the new values.
        options.clonecopy(searchOptions);  
    }

    protected Molecule getQueryToPrint() {
        return this.getQuery();
    }

    protected Molecule getTargetToPrint() {
        Molecule m = this.getTarget();
        // A Supergraph target is printed in its converted Markush form.
        if (m instanceof Supergraph) {
            m = ((Supergraph)m).getConvertedMarkush();
        }
        return m;
    }
    
    protected static String getTargetAsString(Molecule tToPrint) {
        if (tToPrint == null) {
            return "null";
        }
        String ts;
        // If cxsmiles export fails for any reason, MRV is used instead, starting on a new line. An
        // IOException from the MRV export is rethrown unchecked.
        try {
            ts = MolExporter.exportToFormat(tToPrint, "cxsmiles");
        } catch(Exception e) {
            try {
                ts = "\n" + MolExporter.exportToFormat(tToPrint, "mrv");
            } catch (IOException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return ts;
    }

    protected static String getQueryAsString(Molecule qToPrint) {
        if (qToPrint == null) {
            return "null";
        }
        String qs;
        try {
            // Same fallback as for targets, but the first choice is cxsmarts, so that query
            // features can be written.
            qs = MolExporter.exportToFormat(qToPrint, "cxsmarts");
        } catch(Exception e) {
            try {
                qs = "\n" + MolExporter.exportToFormat(qToPrint, "mrv");
            } catch (IOException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return qs;
    }

}
