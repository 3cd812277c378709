/*
 * Adapts region-based matching to the BondMatcher contract: create builds region models of query
 * and target from their tautomerized and non-tautomerized molecules, and the adaptor feeds each
 * accepted bond pair to a RegionMatcher. Each accepted pair is kept as a memento holding the
 * search level and its own change logger, so stepping back to a level undoes the changes of deeper
 * mementos in reverse order.
 */
package beldetia.sss.search.matcher;

import beldetia.sss.search.matcher.regionalized.ElectronImbalanceException;
import beldetia.sss.search.matcher.regionalized.GenericTautomerSearchCheckerException;
import beldetia.sss.search.matcher.regionalized.RegionMatcher;
import beldetia.sss.search.matcher.regionalized.Regionalized;

import java.util.Iterator;
import java.util.TreeSet;

public class RegionalizedBondMatcherFactory implements BondMatcherFactory {

    /**
     * While false, match applies pairs one at a time and stepBack reverts mementos; when true,
     * every change rebuilds the matcher and replays all stored mementos instead.
     */
    public static final boolean REBUILD = false;

    public static class LocalMemento implements Comparable<LocalMemento> {

        private int level;
        private BondPair bondPair;
        private RegionMatchingLogger regionMatchingLogger;

        public LocalMemento(int level, BondPair bondPair) {
            this.regionMatchingLogger = new RegionMatchingLogger();
            this.level = level;
            this.bondPair = bondPair;
        }

        /**
         * Orders by level, then query bond index, then target bond index, so the set's descending
         * iterator yields the deepest level first; two distinct mementos equal on all three throw.
         */
        @Override
        public int compareTo(LocalMemento o) {
            if (o == this) {
                return 0;
            }
            if (level != o.level) {
                return level - o.level;
            }
            if (bondPair.qBondIdx != o.bondPair.qBondIdx) {
                return bondPair.qBondIdx - o.bondPair.qBondIdx;
            }
            if (bondPair.tBondIdx != o.bondPair.tBondIdx) {
                return bondPair.tBondIdx - o.bondPair.tBondIdx;
            }
            throw new RuntimeException("constraint violation!");
        }

        public boolean apply(RegionMatcher matcher) {
            // Hands this memento's logger to the matcher before putMatch, so revert can undo the
            // changes recorded for this pair.
            matcher.setLogOut(regionMatchingLogger);
            return matcher.putMatch(bondPair);
        }

        public String toString() {
            return String.format(" l:%d, q:%d, t:%d", level, bondPair.qBondIdx, bondPair.tBondIdx);
        }

        public void revert() {
            regionMatchingLogger.revert();
        }

    }

    @Deprecated
    static class RegionalizedBondMatcherAdaptor implements BondMatcher {

        private Regionalized rq;
        private Regionalized rt;
        private RegionMatcher matcher;
        private TreeSet<LocalMemento> mementos = new TreeSet<LocalMemento>();

        public RegionalizedBondMatcherAdaptor(Regionalized rq, Regionalized rt) {
            this.rq = rq;
            this.rt = rt;
            rebuild();
        }

        private void rebuild() {
            // Replays the stored mementos in ascending order; in the constructor the set is empty,
            // so only a fresh matcher is built.
            matcher = Regionalized.buildMatcher(rq, rt);
            for (Iterator<LocalMemento> it = mementos.iterator(); it.hasNext();) {
                LocalMemento mem = it.next();
                mem.apply(matcher);
            }
        }

        @Override
        public boolean match(BondPair bondPair, int level) {
            if (bondPair.qBondIdx < 0 || bondPair.tBondIdx < 0) {
                throw new IllegalArgumentException("bond index is negative");
            } else {
                final LocalMemento lm = new LocalMemento(level, bondPair);
                try {
                    if (REBUILD) {
                        mementos.add(lm);
                        rebuild();
                    } else {
                        for (LocalMemento oldMem : mementos) {
                            // A query or target bond may appear in only one stored pair; reusing
                            // either one throws instead of matching.
                            if (oldMem.bondPair.qBondIdx == lm.bondPair.qBondIdx || oldMem.bondPair.tBondIdx == lm.bondPair.tBondIdx) {
                                throw new UnsupportedOperationException("this match has already been added" + lm);
                            }
                        }
                        // On rejection, or on either exception caught below, this pair's logged
                        // changes are reverted and the pair is not stored, leaving the matcher as
                        // it was before the call.
                        if (!lm.apply(matcher)) {
                            lm.revert();
                            return false;
                        }
                        mementos.add(lm);
                    }

                } catch (ElectronImbalanceException eie) {
                    lm.revert();
                    return false;
                } catch (GenericTautomerSearchCheckerException gtsce) {
                    lm.revert();
                    return false;
                }
            }
            return true;
        }

        @Override
        public void stepBack(int toLevel) {
            if (REBUILD) {
                mementos.clear();
                rebuild();
            } else {
                cleanup(toLevel);
            }
        }

        private void cleanup(int toLevel) {
            Iterator<LocalMemento> it = mementos.descendingIterator();
            LocalMemento actual;
            // Reverts and drops mementos above toLevel, deepest first, stopping at the first one
            // at or below it; e.g. levels 1, 2, 3 with toLevel 1 revert 3, then 2.
            while (it.hasNext() && toLevel < (actual = it.next()).level) {
                actual.revert();
                it.remove();
            }
        }

    }

    @Override
    public BondMatcher create(StructureCarrier query, StructureCarrier target) {
        Regionalized rq = new Regionalized(query
                .getStructure()
                .asMolecule(), query
                .getNonTautomerizedStructure()
                .asMolecule());
        Regionalized rt = new Regionalized(target
                .getStructure()
                .asMolecule(), target
                .getNonTautomerizedStructure()
                .asMolecule());
        BondMatcher ad = new RegionalizedBondMatcherAdaptor(rq, rt);
        return ad;
    }

}
