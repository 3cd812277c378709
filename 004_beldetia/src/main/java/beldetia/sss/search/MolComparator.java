package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * The object of this class is to make comparison between a query molecule atom
 * and a target molecule atom. It contains references to the both compared
 * molecules.
 */
@PublicAPI
public class MolComparator {

    protected Molecule query;
    protected Molecule target;

    /* search-time data at target and query atoms */
    protected ReadOnlySearchData targetSearchData;
    protected ReadOnlySearchData querySearchData;

    protected MolSearchOptions searchOptions;

    /**
     * Return values of isUsefulForQuery and isUsefulForTarget.
     */
    public static final int USEFUL = 0;
    public static final int MAYBE_USEFUL = 1;
    public static final int NOT_USEFUL = 2;

    /**
     * The base class constructor.
     */
    public MolComparator() {
    }

    /**
     * Set the query molecule.
     *
     * @param q
     */
    public void setQuery(Molecule q) {
        query = q;
    }

    /**
     * Set the target molecule.
     *
     * @param t
     */
    public void setTarget(Molecule t) {
        target = t;
    }

    /**
     * Set the search-time data associated with the target atoms.
     *
     * @param targetSearchData
     */
    public void setTargetSearchData(ReadOnlySearchData targetSearchData) {
        this.targetSearchData = targetSearchData;
    }

    /**
     * Set the search-time data associated with the query atoms.
     *
     * @param querySearchData
     */
    public void setQuerySearchData(ReadOnlySearchData querySearchData) {
        this.querySearchData = querySearchData;
    }

    public void setSearchOptions(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    /**
     * The base class has no functionality, returns always true.
     *
     * @param a1
     * @param a2
     * @return boolean
     */
    public boolean compareAtoms(int a1, int a2) {
        return true;
    }

    /**
     * The base class has no functionality, returns always true.
     *
     * @param b1
     * @param b2
     * @return boolean
     */
    public boolean compareBonds(int b1, int b2) {
        return true;
    }

    public int getOrigTargetAtom(int a1) {
        // Maps an internal atom index to its rearranged index through the search data; both search
        // data objects must be set before these lookups.
        return targetSearchData.getInnerToRearrangedMap(a1);
    }

    public int getOrigQueryAtom(int a1) {
        return querySearchData.getInnerToRearrangedMap(a1);
    }

    public int getOrigTargetNeighbour(int a) {
        int[] neighbors = targetSearchData.getNeighbors(a);
        // An atom with no neighbours gives -1. Otherwise only the first neighbour is mapped.
        if (neighbors.length == 0) {
            return -1;
        }
        int nextAtom = neighbors[0];
        return getOrigTargetAtom(nextAtom);
    }

    public int getOrigQueryNeighbour(int a) {
        int[] neighbors = querySearchData.getNeighbors(a);
        if (neighbors.length == 0) {
            return -1;
        }
        int nextAtom = neighbors[0];
        return getOrigQueryAtom(nextAtom);

    }

    /**
     * The default accepts every hit; subclasses restrict it.
     */
    public boolean compareHit(int[] internalHit, int internalHitLength) {
        return true;
    }

    public int isUsefulForQuery() {
        return USEFUL;
    }

    public int isUsefulForTarget() {
        return USEFUL;
    }

    public int getOrigQueryAtom1(int bi) {
        return getOrigQueryAtom(querySearchData.getEdge(bi).from());
    }

    public int getOrigQueryAtom2(int bi) {
        return getOrigQueryAtom(querySearchData.getEdge(bi).to());
    }

    public int getOrigTargetAtom1(int bi) {
        return getOrigTargetAtom(targetSearchData.getEdge(bi).from());
    }

    public int getOrigTargetAtom2(int bi) {
        return getOrigTargetAtom(targetSearchData.getEdge(bi).to());
    }

    public int getOrigQueryBond(int bi) {
        int a1 = getOrigQueryAtom1(bi);
        int a2 = getOrigQueryAtom2(bi);
        // If either endpoint maps to -1, the result is -1 without a bond table lookup.
        if (a1 == -1 || a2 == -1) {
            return -1;
        }
        return query.getBondTable().getBondIndex(a1, a2);
    }

    public int getOrigTargetBond(int bi) {
        int a1 = getOrigTargetAtom1(bi);
        int a2 = getOrigTargetAtom2(bi);
        if (a1 == -1 || a2 == -1) {
            return -1;
        }
        return target.getBondTable().getBondIndex(a1, a2);
    }
}
