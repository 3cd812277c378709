package beldetia.sss.search.matcher.regionalized;

/**
 * Finite set of possible expansions, each given by its inclusive
 * minimum and maximum electron count.
 */
public enum ExpansionConstraint {
    /**
     * ElectronPool uses this range as the per-bond bounds of 2 to 6 when it clamps.
     */
    TAUTOMER_REGION(2,6),
    NEVER(2,6),
    E_SINGLE(2,2),
    E_DOUBLE(4,4),
    E_TRIPLE(6,6),
    E_AROMATIC(2,3), 
    /**
     * Being fixed, this wins in min() over any unfixed constraint.
     */
    E_COORDINATE(0,0),
    E_ANY(2,6),    
    E_SINGLE_OR_DOUBLE(2,4),
    E_SINGLE_OR_AROMATIC(2,3),
    E_DOUBLE_OR_AROMATIC(3,4);

    private final int minElectron, maxElectron; // inclusive for both
    
    private ExpansionConstraint(int minElectron, int maxElectron) {
        this.minElectron = minElectron;
        this.maxElectron = maxElectron;
    }
    
    
    /**
     * Returns the constraint usable for an expansion between two regions.
     * A fixed constraint wins: e.g. ANY-DOUBLE = DOUBLE.
     * Otherwise the intersection of the two electron ranges is used.
     */
    public static ExpansionConstraint min(ExpansionConstraint c1, ExpansionConstraint c2) {
        
        // if any region is fixed, that region already contains information about _any_ conjugated region
        if (c1.isFixed()) {
            // c1 is checked first, so when both are fixed, c1 wins even if they differ. For
            // example, min(E_SINGLE, E_DOUBLE) is E_SINGLE.
            return c1;
        }
        else if (c2.isFixed()) {
            return c2;
        }
        
        // no fixed <==> both regions have two distinct choice of, min,max electrons.
        int newMin = Math.max(c1.minElectron, c2.minElectron);
        int newMax = Math.min(c1.maxElectron, c2.maxElectron);
        
        // A minimum of 3 only comes from an aromatic range. For example, E_DOUBLE_OR_AROMATIC with
        // E_ANY gives [3..4].
        if (newMin > 2) {
            return newMax == 3 ? E_AROMATIC : E_DOUBLE_OR_AROMATIC;
        }
        
        // For example, E_SINGLE_OR_AROMATIC with E_SINGLE_OR_DOUBLE gives [2..3]. The current
        // constants only produce unfixed maxima of 3, 4 or 6.
        switch (newMax) {
        case 3:
            return E_SINGLE_OR_AROMATIC;
        case 4:
            return E_SINGLE_OR_DOUBLE;
        case 6:
            return E_ANY;
        default:
            return c2;
        }
    }
    
    private boolean isFixed() {
        return this.minElectron == this.maxElectron;
    }

    public int neededBonds() {
        // Each expansion moves exactly one bond between pools.
        return 1;
    }

    public int minElectrons() {
        return this.minElectron;
    }

    public int maxElectrons() {
        return this.maxElectron;
    }

    @Override
    public String toString() {
        return String.format("E[%d..%d]", this.minElectron, this.maxElectron);
    }
    
    
}
