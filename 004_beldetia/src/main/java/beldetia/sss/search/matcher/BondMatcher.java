package beldetia.sss.search.matcher;

public interface BondMatcher {

    /**
     * level is the search depth. Implementations that keep state drop entries deeper than the
     * level later passed to stepBack.
     */
    boolean match(BondPair bondPair, int level);

    /**
     * This interface is used to inform algorithm implementors that the substructure search class
     * is taking a step back. At this point all implementations of the BondMatcher interface are
     * allowed to clean up their states if polled at a specified level.
     * @param toLevel the inner state has to be cleared to the given level
     */
    public void stepBack(int toLevel);

}
