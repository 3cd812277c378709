/*
 * A list of MoleculeMatcher objects that also records whether a TetrahedralMatcher has been added,
 * so callers can check without scanning the list.
 */
package beldetia.sss.search;

import java.util.ArrayList;
import java.util.Collection;

class MatcherList extends ArrayList<MoleculeMatcher> {

    private static final long serialVersionUID = 1L;

    /**
     * Set only through add and addAll below, and never reset to false.
     */
    private boolean containsTetrahedralMatcher;    
            
    @Override
    public boolean add(MoleculeMatcher e) {
        if (e instanceof TetrahedralMatcher) {
            this.containsTetrahedralMatcher = true;
        }
        return super.add(e);
    }

    @Override
    public boolean addAll(Collection<? extends MoleculeMatcher> c) {
        // Sends each element through add so the flag is updated, and returns true if any single
        // add returned true.
        boolean result = false;
        for (MoleculeMatcher moleculeMatcher : c) {
            result |= add(moleculeMatcher);
        }
        return result;
    }
    
    public boolean containsTetrahedralMatcher() {
        return this.containsTetrahedralMatcher;
    }

}
