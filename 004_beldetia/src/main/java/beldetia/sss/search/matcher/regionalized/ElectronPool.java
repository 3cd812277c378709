package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.matcher.RegionMatchingLogger;

/**
 * Electron pool on an edge of the region graph: bond count and electron range.
 */
public class ElectronPool {
    /*
     * Bond count and electron range of a pool. Every change is registered in the
     * matcher's log so that it can be reverted.
     */
    RegionMatcher matcher;

    /**
     * Every setter logs a full snapshot before it assigns, so reverting the matcher's log in
     * reverse order restores earlier states.
     */
    private int bondCount = 0;
    private int electronMin = 0;
    private int electronMax = 0;

    private RegionGraph<IRegion, ElectronPool> graph;
    private IRegion unmatched;
    

    public ElectronPool(RegionMatcher matcher, RegionGraph<IRegion, ElectronPool> graph, IRegion unmatched) {
        this.matcher = matcher;
        this.graph = graph;
        this.unmatched = unmatched;
    }

    /**
     * Starts as a fixed pool with min equal to max equal to eCnt. These initial sets are logged
     * too.
     */
    public ElectronPool(RegionRepresentative regionRepresentative, RegionMatcher matcher, RegionGraph<IRegion, ElectronPool> graph, IRegion unmatched) {
        this.matcher = matcher;
        this.graph = graph;
        this.unmatched = unmatched;
        
        this.setBondCount(regionRepresentative.bondCnt);
        this.setElectronMin(regionRepresentative.eCnt);
        this.setElectronMax(regionRepresentative.eCnt);
    }
    

    /**
     * Moves one bond matching the combined constraint of the query and target regions
     * from their unmatched pools into this pool.
     */    
    public void expand(boolean isOriginalTargetBondAromatic) {
        // The edge runs from the query region to the target region.
        IRegion queryRegion = this.graph.getOriginOfEdgeHavingContent(this);
        IRegion targetRegion = this.graph.getDestinationOfEdgeHavingContent(this);
        
        ExpansionConstraint constraint = ExpansionConstraint.min(
                queryRegion.expansionConstraint(), targetRegion.expansionConstraint());
        
        ElectronPool queryRegionUnmatchedPool = this.graph.getEdgeContentBetween(queryRegion, unmatched);
        ElectronPool targetRegionUnmatchedPool = this.graph.getEdgeContentBetween(targetRegion, unmatched);
        
        /**
         * VALIDATE conditions
         */
        if (! queryRegion.isLogical()) {               
            // A non-logical region with no edge to unmatched has no bonds left to give.
            if (queryRegionUnmatchedPool == null) {
                throw new ElectronImbalanceException("valid region has no more bonds to donate!");
            }
            // The query pool is changed before the target pool, so if the target check throws, the
            // query change is already in the log to revert.
            queryRegionUnmatchedPool.subtract(constraint, isOriginalTargetBondAromatic, true); // in case of failure, throws exception
        }
        if (! targetRegion.isLogical()) {               
            if (targetRegionUnmatchedPool == null) {
                throw new ElectronImbalanceException("valid region has no more bonds to donate!");
            }
            targetRegionUnmatchedPool.subtract(constraint, isOriginalTargetBondAromatic, false); // in case of failure, throws exception
        }
        
        /**
         * EXPAND.
         */
        this.add(constraint);
        
        /**
         * Need a validate, because there might be no more unmatched bonds, meaning no possible expansions in the future. 
         */
        if (! targetRegion.isLogical()) {
            // Only the target's unmatched pool is checked; if it is empty, it is removed and both
            // its regions are revalidated.
            targetRegionUnmatchedPool.validate();
        }
    }
    
    /**
     * Removes this pool from the graph when it has no bonds left and lets the matcher
     * revalidate both of its regions.
     */
    void validate() {
        // The <= also catches counts driven below zero.
        if (this.getBondCount() <= 0) {
            IRegion origin = this.graph.getOriginOfEdgeHavingContent(this);
            IRegion destination = this.graph.getDestinationOfEdgeHavingContent(this);
            
            /**
             * We remove this ElectronPool, therefore disabling its expansion, making it to be invalid.
             */
            this.graph.removeEdgeHavingContent(this);
            RegionMatchingLogger logger = this.matcher.getLogOut();
            // Logged so that a revert puts the edge back.
            logger.addChange(RegionMatchingLogger.createEdgeRemovalChange(this.graph, this, origin, destination));
            
            /**
             * These regions have changed, so the matcher needs to revalidate them.
             */
            this.matcher.validateRegion(origin);
            this.matcher.validateRegion(destination);
        }
    }

    /**
     * raise: electron delta to minimum
     */
    void raiseMinimum(int raise) {
        // Min must stay within max. For example, [4..6] raised by 3 throws.
        if (raise + this.getElectronMin() > this.getElectronMax()) {
            throw new ElectronImbalanceException("predicted overflow");
        }
        this.setElectronMin(this.getElectronMin() + raise);
    }

    /**
     * close electron balance (target has no more pools)
     * @param electronCount is the remaining electron balance in the targetRegion
     */
    void closingElectronCount(int electronCount) {
        if (electronCount > this.getElectronMax() - this.getElectronMin()) {
            throw new ElectronImbalanceException("EP overload");
        }
        // Max is set before min because both use the old min. Example: [4..8] closed with 2
        // becomes [6..6]; closing with 5 throws.
        this.setElectronMax(this.getElectronMin() + electronCount);
        this.setElectronMin(this.getElectronMin() + electronCount);
        
        IRegion origin = this.graph.getOriginOfEdgeHavingContent(this);
        IRegion destination = this.graph.getDestinationOfEdgeHavingContent(this);
        this.matcher.validateRegion(origin);
        this.matcher.validateRegion(destination);
        
    }

    private void subtract(ExpansionConstraint constraint, boolean isOriginalTargetBondAromatic, boolean isQuery) {
        // A bond leaving widens the range: min loses the constraint's max and max loses its min.
        // Example: b 3 e [6..12] minus E_SINGLE_OR_DOUBLE gives b 2 [2..10], then the clamps give
        // [4..10].
        this.setBondCount(this.getBondCount() - constraint.neededBonds());
        this.setElectronMin(this.getElectronMin() - constraint.maxElectrons());
        this.setElectronMax(this.getElectronMax() - constraint.minElectrons());
        
        // protection against overflow
        if (this.getElectronMax() > ExpansionConstraint.TAUTOMER_REGION.maxElectrons() * this.getBondCount()) {
            this.setElectronMax(ExpansionConstraint.TAUTOMER_REGION.maxElectrons() * this.getBondCount());
        }
        
        if (this.getElectronMin() < ExpansionConstraint.TAUTOMER_REGION.minElectrons() * this.getBondCount()) {
            this.setElectronMin(ExpansionConstraint.TAUTOMER_REGION.minElectrons() * this.getBondCount());
        }

        // protection against impossible electron distribution
        if (this.getElectronMax() < ExpansionConstraint.TAUTOMER_REGION.minElectrons() * this.getBondCount() && ! isOriginalTargetBondAromatic && !isQuery) {
            // notice that this condition is checked before the one below
            throw new ElectronImbalanceException("energy underflow - too few electrons in the region after subtracting those of the matching bonds");
        }
        ValenceChecker valenceChecker = this.graph.getOriginOfEdgeHavingContent(this).getValenceChecker();
        int maxElectronCount = ExpansionConstraint.TAUTOMER_REGION.maxElectrons() * this.getBondCount();
        // A null checker leaves only the per-bond cap.
        if (valenceChecker != null) {
            maxElectronCount = Math.min(maxElectronCount, valenceChecker.getMaxRemainingElectronCount());
        }
        this.setElectronMax(Math.min(this.getElectronMax(), maxElectronCount));
        // Query pools are only clamped and never fail on overflow.
        if (this.getElectronMin() > maxElectronCount && !isQuery) {
            throw new ElectronImbalanceException("energy overflow - too many electrons in the region after subtracting those of the matching bonds");
        }
    }

    private void add(ExpansionConstraint constraint) {
        // Example: an empty pool expanded with E_SINGLE_OR_DOUBLE becomes b 1 e [2..4].
        this.setBondCount(this.getBondCount() + constraint.neededBonds());
        this.setElectronMin(this.getElectronMin() + constraint.minElectrons());
        this.setElectronMax(this.getElectronMax() + constraint.maxElectrons());
    }

    /**
     * Returns the expandability indicator; always true.
     */
    public boolean canExpand() {
        return true;
    }
    
    @Override
    public String toString() {
        return String.format("b: %d e: [%d..%d]", getBondCount(), getElectronMin(), getElectronMax());
    }
    
    
    
    /**
     * REGISTERED GETTERS AND SETTERS
     *
     */
    public int getElectronMin() {
        return this.electronMin;
    }

    public int getElectronMax() {
        return this.electronMax;
    }

    public int getBondCount() {
        return this.bondCount;
    }

    public void setElectronMin(int newElectronMin) {
        // The snapshot is taken before the assignment, so revert restores the value from before
        // this call.
        this.matcher.getLogOut().addChange(createElectronPoolStateReverter());
        this.electronMin = newElectronMin;
    }

    public void setElectronMax(int newelectronMax) {
        this.matcher.getLogOut().addChange(createElectronPoolStateReverter());
        this.electronMax = newelectronMax;
    }

    public void setBondCount(int newbondCount) {
        this.matcher.getLogOut().addChange(createElectronPoolStateReverter());
        this.bondCount = newbondCount;
    }

    private RegionMatchingLogger.RevertibleRegionMatchingChange createElectronPoolStateReverter() {
        final int[] state = saveState();
        return new RegionMatchingLogger.RevertibleRegionMatchingChange() {

            @Override
            public void revert() {
                loadState(state);
            }
        };
    } // createElectronPoolStateReverter

    /**
     * The order (bondCount, min, max) must match loadState.
     */
    public int[] saveState() {
        return new int[]{bondCount, electronMin, electronMax};
    }

    public void loadState(int[] savedState) {
        this.bondCount = savedState[0];
        this.electronMin = savedState[1];
        this.electronMax = savedState[2];
    }

}
