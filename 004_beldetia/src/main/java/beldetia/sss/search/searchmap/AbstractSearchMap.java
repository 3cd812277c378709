/*
 * Stores the query and target atom counts that every search map implementation shares, and renders
 * any map as text by passing itself to SearchMapPrinter. Subclasses change the counts through the
 * protected setters when they resize, so the getters always report the size the subclass is
 * currently using.
 */
package beldetia.sss.search.searchmap;

public abstract class AbstractSearchMap implements SearchMap {
    private int queryAtomCount;
    private int targetAtomCount;


    /**
     * Creates a search map for VF.
     *
     * @param queryAtomCount
     * @param targetAtomCount
     */
    public AbstractSearchMap(int queryAtomCount, int targetAtomCount) {
        this.queryAtomCount = queryAtomCount;
        this.targetAtomCount = targetAtomCount;
    }


    @Override
    public int getTargetAtomCount() {
        return targetAtomCount;
    }


    @Override
    public int getQueryAtomCount() {
        return queryAtomCount;
    }


    @Override
    public String toString() {
        // The printer reads cells back through getMap and the count getters, so the text shows the
        // subclass's current cells.
        SearchMapPrinter searchMapPrinter = new SearchMapPrinter(this);
        return searchMapPrinter.getMapAsString();
    }


    protected void setQueryAtomCount(int count) {
        this.queryAtomCount = count;
    }


    protected void setTargetAtomCount(int count) {
        this.targetAtomCount = count;
    }

}
