/*
 * Matches a query molecule's bonds to a target molecule's bonds by balancing electrons between
 * regions. The regions are the tautomer regions of both molecules plus fixed auxiliary bond-type
 * regions, kept as vertices of a graph whose edges are ElectronPool objects. Each real region
 * starts with a pool to the unmatched vertex. putMatch finds the regions of a bond pair, sets the
 * evolving target tautomer bond to the query bond's type, checks valence, expands the pool the two
 * regions share and runs the checkers, logging revertible changes in the logger. validateRegion
 * and close then test each region's summed pool bounds against its electron count and lock regions
 * whose total is settled.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.common.util.ArrayTools;
import beldetia.sss.search.matcher.BondAromaticityMarker;
import beldetia.sss.search.matcher.BondPair;
import beldetia.sss.search.matcher.RegionMatchingLogger;
import beldetia.struc.BondType;
import beldetia.struc.MolBond;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegionMatcher {

    /**
     * Graph shared with every ElectronPool built here, since each pool receives it in its
     * constructor.
     */
    private final RegionGraph<IRegion, ElectronPool> g;
    private final Regionalized q, t;
    private final IRegion unmatched;
    private final EvolvingGenericTautomer evolvingGenericTautomer;
    private final List<GenericTautomerSearchChecker> checkers;
    /**
     * Regions that validateRegion skips: the auxiliary vertices from the start, and real regions
     * once their pool totals are settled.
     */
    private final Set<IRegion> lockedRegions = new HashSet<>();
    /**
     * Target bonds that the aromaticity marker flags in the target's generic tautomer; putMatch
     * treats these as aromatic even when their bond type is not AROMATIC.
     */
    private final Set<MolBond> markedAtomaticBonds;
    /**
     * Receives every revertible change made during matching; setLogOut can swap it for another
     * logger.
     */
    private RegionMatchingLogger regionMatchingLogger = new RegionMatchingLogger();

    RegionMatcher(final Regionalized rq, final Regionalized rt) {
        this.g = RegionGraphCreatorFactory.INSTANCE.createRegionGraph();
        this.unmatched = AuxilaryRegion.unMatched;
        this.q = rq;
        this.t = rt;
        this.markedAtomaticBonds = BondAromaticityMarker.AROMATIC.getMarkedBonds(t.genericTautomer);
        // Auxiliary vertices are locked as they are added, so validateRegion returns at once for
        // them.
        this.g.addVertex(AuxilaryRegion.unMatched);
        lockedRegions.add(AuxilaryRegion.unMatched);
        this.g.addVertex(AuxilaryRegion.eSingleBond);
        lockedRegions.add(AuxilaryRegion.eSingleBond);
        this.g.addVertex(AuxilaryRegion.eDoubleBond);
        lockedRegions.add(AuxilaryRegion.eDoubleBond);
        this.g.addVertex(AuxilaryRegion.eTripleBond);
        lockedRegions.add(AuxilaryRegion.eTripleBond);
        this.g.addVertex(AuxilaryRegion.eAromatic);
        lockedRegions.add(AuxilaryRegion.eAromatic);
        this.g.addVertex(AuxilaryRegion.eCoordinate);
        lockedRegions.add(AuxilaryRegion.eCoordinate);
        this.g.addVertex(AuxilaryRegion.eAnyBond);
        lockedRegions.add(AuxilaryRegion.eAnyBond);
        this.g.addVertex(AuxilaryRegion.eSorDBond);
        lockedRegions.add(AuxilaryRegion.eSorDBond);
        this.g.addVertex(AuxilaryRegion.eSorABond);
        lockedRegions.add(AuxilaryRegion.eSorABond);
        this.g.addVertex(AuxilaryRegion.eDorABond);
        lockedRegions.add(AuxilaryRegion.eDorABond);

        // Query regions get a vertex and a pool to the unmatched vertex, but no valence checker.
        for (final RegionRepresentative regionRepresentative : rq.regions) {
            this.g.addVertex(regionRepresentative);
            this.g.addEdge(new ElectronPool(regionRepresentative, this, g, unmatched),
                    regionRepresentative, this.unmatched);
        }
        // Must be built before the loop below, because each target region's valence checker is
        // given it.
        evolvingGenericTautomer = new EvolvingGenericTautomer(rt.regions, t.genericTautomer);
        for (final RegionRepresentative regionRepresentative : rt.regions) {
            this.g.addVertex(regionRepresentative);
            this.g.addEdge(new ElectronPool(regionRepresentative, this, g, unmatched),
                    regionRepresentative, this.unmatched);

            regionRepresentative.addValenceChecker(t.genericTautomer, t.kekuleOrigMol, evolvingGenericTautomer, this);
        }
        checkers = new ArrayList<>();
        // Order matters: hasFailingChecker calls the checkers in list order and stops at the first
        // that rejects a pair, so later checkers never see that pair.
        checkers.add(new HydrogenCountChecker(q.kekuleOrigMol, evolvingGenericTautomer, t.kekuleOrigMol));
        // The two IsotopeHCountChecker instances differ only in their integer argument.
        checkers.add(new IsotopeHCountChecker(q.kekuleOrigMol, rt.regions, t.kekuleOrigMol, 2, this));
        checkers.add(new IsotopeHCountChecker(q.kekuleOrigMol, rt.regions, t.kekuleOrigMol, 3, this));
    }

    /**
     * Two logical regions always match; otherwise this reports whether the shared pool could
     * expand, without expanding it. Looking up the pool may still add and log a new edge.
     */
    @Deprecated
    public boolean isMatchingBond(final int qBondIdx, final int tBondIdx) {
        final IRegion rq = this.q.getRegionForBond(qBondIdx);
        final IRegion rt = this.t.getRegionForBond(tBondIdx);
        if (rq.isLogical() && rt.isLogical()) {
            return true;
        }
        final ElectronPool shep =
                getSharedElectronPool(rq, rt);
        return shep.canExpand();
    }

    /**
     * Returns the pool on the edge between the two regions, creating and logging one if none
     * exists, so repeated calls with the same pair give the same pool.
     */
    private ElectronPool getSharedElectronPool(final IRegion rq, final IRegion rt) {
        ElectronPool ePool;
        ePool = this.g.getEdgeContentBetween(rq, rt);
        if (ePool == null) {
            this.g.addEdge(ePool = new ElectronPool(this, this.g,this.unmatched),
                    rq, rt);
            this.regionMatchingLogger.addChange(
                RegionMatchingLogger.createEdgeAdditionChange(this.g, ePool));
        }
        return ePool;
    }

    public boolean putMatch(final BondPair bondPair) {
        final int qBondIdx = bondPair.qBondIdx;
        final int tBondIdx = bondPair.tBondIdx;
        MolBond tBond = t.genericTautomer.getBond(tBondIdx);
        // The flag decides which query region is picked (the query bond type is adjusted to it in
        // Regionalized) and how the shared pool expands.
        final boolean isOriginalTargetBondAromatic = tBond.getBondType() == BondType.AROMATIC || markedAtomaticBonds.contains(tBond);

        final IRegion rq = this.q.getRegionForBond(qBondIdx, isOriginalTargetBondAromatic );
        final IRegion rt = this.t.getRegionForBond(tBondIdx);

        // With two logical regions, the checkers run only if a bond of type ANY touches either end
        // of the target bond; without one, the pair passes at once.
        if (rq.isLogical() && rt.isLogical()) {
            return !(hasAnyBondNeighbour(tBond)) || !hasFailingChecker(bondPair);
        } else {
            MolBond bond = evolvingGenericTautomer.getMol().getBond(tBondIdx);
            // The current bond type is captured and logged before fixRegionBond changes it, so
            // reverting the log restores the earlier type.
            final RegionMatchingLogger.RevertibleRegionMatchingChange bondChange = createEvolvingGenericTautomerBondChangeLog(bond, bond.getType());

            regionMatchingLogger.addChange(bondChange);
            evolvingGenericTautomer.fixRegionBond(tBondIdx, q.kekuleOrigMol.getBond(qBondIdx).getType());
            // Only non-logical target regions have a valence checker to ask. An early false leaves
            // the bond change in the log for reverting.
            if (!rt.isLogical() &&
                    !rt.getValenceChecker().fixRegionBond(tBondIdx, q.kekuleOrigMol.getBond(qBondIdx).getType())) {
                return false;
            }
            final ElectronPool shep =
                    getSharedElectronPool(rq, rt);
            shep.expand(isOriginalTargetBondAromatic);

            // Checkers run last, after the pool has been expanded, so a rejected pair still leaves
            // the expansion in place.
            if (hasFailingChecker(bondPair)) {
                return false;
            }
            return true;
        }
    }

    /**
     * True when either end atom of the target bond has any bond of type ANY.
     */
    private boolean hasAnyBondNeighbour(final MolBond tBond) {
        return tBond.getAtom2().bonds().stream()
                    .anyMatch((b) -> b.getBondType() == BondType.ANY)
                ||
                tBond.getAtom1().bonds().stream()
                        .anyMatch((b) -> b.getBondType() == BondType.ANY);

    }

    /**
     * Stops at the first checker whose addMatch returns false; checkers before it have already
     * recorded the pair.
     */
    private boolean hasFailingChecker(final BondPair bondPair) {
        for (GenericTautomerSearchChecker checker : checkers) {
            if (!checker.addMatch(bondPair)) {
                return true;
            }
        }
        return false;
    }


    /**
     * The returned change holds the bond and the given type; revert sets the bond back to that
     * type.
     */
    private RegionMatchingLogger.RevertibleRegionMatchingChange createEvolvingGenericTautomerBondChangeLog(
            final MolBond bond, final int type) {
        final RegionMatchingLogger.RevertibleRegionMatchingChange bondChange = new RegionMatchingLogger.RevertibleRegionMatchingChange() {

            @Override
            public void revert() {
                bond.setType(type);
            }
        };
        return bondChange;
    }
    /**
     * Sums the minimum and maximum electrons over all pools on the region and counts the pools
     * whose bounds still differ; that count picks how the region is settled or tightened.
     */
    void validateRegion(final IRegion region) {
        if (lockedRegions.contains(region)) {
            return;
        }
        Collection<ElectronPool> ePools = this.g.getAllEdgeContentsOf(region);

        int eMin = 0, eMax = 0, nonEqualCnt = 0;
        ElectronPool lastNonEqual = null;
        for (ElectronPool electronPool : ePools) {
            eMin += electronPool.getElectronMin();
            eMax += electronPool.getElectronMax();
            if (electronPool.getElectronMin() != electronPool.getElectronMax()) {
                lastNonEqual = electronPool;
                nonEqualCnt++;
            }
        }
        // Even the smallest possible total exceeds the region's electrons, so no assignment can
        // fit.
        if (eMin > region.getElectronCount()) {
            throw new ElectronImbalanceException("too many electrons matching on region");
        }
        switch (nonEqualCnt) {
            // Every pool is fixed, so the region is locked and the total must equal its count
            // exactly: count 6 with fixed pools of 2 and 4 passes, fixed pools of 2 and 2 throw.
            case 0: {
                this.lockedRegions.add(region);
                assert eMin == eMax;
                if (eMin != region.getElectronCount()) {
                    throw new ElectronImbalanceException("electron imbalance");
                }
                break;
            }
            // Exactly one pool is open, so it gets the electrons left above all the minimums. With
            // count 6, a fixed pool of 2 and an open pool of 0 to 4, eMin is 2 and the open pool
            // receives 4.
            case 1:{
                this.lockedRegions.add(region);
                assert eMin >= 0;
                lastNonEqual.closingElectronCount(region.getElectronCount() - eMin);
                break;
            }

            default: {
                // When even the maximum total fits within the count, nothing is tightened.
                if (eMax <= region.getElectronCount()) {
                    //valid
                } else {
                    Set<ElectronPool> toValidate = Sets.newHashSet();
                    for (ElectronPool electronPool : ePools) {
                        if (electronPool.getElectronMin() == electronPool.getElectronMax()) {
                            continue;
                        }
                        // The largest total possible if this pool stays at its minimum. Count 6
                        // with two open pools of 0 to 4 gives eMax 8 and localMX 8 - 4 + 0 = 4, so
                        // each pool's minimum is raised by 2.
                        int localMX = eMax - electronPool.getElectronMax() + electronPool.getElectronMin();
                        if (localMX < region.getElectronCount()) {
                            int raise = region.getElectronCount() - localMX;
                            electronPool.raiseMinimum(raise);
                            toValidate.add(electronPool);
                        }
                    }

                    // Pools are validated only after every raise has been worked out from the same
                    // eMax.
                    for (ElectronPool electronPool : toValidate) {
                        electronPool.validate();
                    }

                }
                break;
            }
        }
    }

    /**
     * Validates every region not yet locked, query regions first and then target regions.
     */
    public void close() {
        for (final IRegion iRegion : q.regions) {
            if (lockedRegions.contains(iRegion)) {
                continue;
            }
            validateRegion(iRegion);
        }
        for (final IRegion iRegion : t.regions) {
            if (lockedRegions.contains(iRegion)) {
                continue;
            }
            validateRegion(iRegion);
        }
    }

    /**
     * Builds the attribute map for drawing a graph vertex: its label is the region's toString, and
     * its colour shows whether it is auxiliary, in the given array, or neither.
     */
    static class VertexPropProvider implements Function<IRegion, Map<String, String>> {

        private final RegionRepresentative[] regionRepresentative;

        public VertexPropProvider(final RegionRepresentative[] regionRepresentative) {
            this.regionRepresentative = regionRepresentative;
        }

        @Override
        public Map<String, String> apply(IRegion input) {
            Map<String, String> ret = new HashMap<>();
            ret.put("label", input.toString());
            ret.put("style", "filled");
            if (input instanceof AuxilaryRegion) {
                ret.put("fillbgcolor", "brown");
            } else if (ArrayTools.contains(regionRepresentative, input)) {
                ret.put("fillcolor", "green");
            } else {
                ret.put("fillcolor", "red");
            }
            return ret;
        }
    }

    static class EdgePropProvider implements Function<ElectronPool, Map<String, String>> {

        @Override
        public Map<String, String> apply(ElectronPool input) {
            Map<String, String> ret = new HashMap<>();
            ret.put("label", input.toString());
            return ret;
        }
    }

    /**
     * Returns the live graph, which later matching keeps changing.
     */
    RegionGraph<IRegion, ElectronPool> getGraph() {
        return g;
    }

    RegionRepresentative[] getQueryRegionRepresentative() {
        return q.regions;
    }

    /**
     * Changes after this call go to the new logger; changes logged earlier stay in the old one.
     */
    public void setLogOut(final RegionMatchingLogger regionMatchingLogger) {
        this.regionMatchingLogger = regionMatchingLogger;
    }

    public RegionMatchingLogger getLogOut() {
        return regionMatchingLogger;
    }
}
