/*
 * A logical region that carries only an expansion constraint. The static instances give one shared
 * region per bond type, plus unMatched with the NEVER constraint; of maps a bond or bond type to
 * its shared instance. Electron count and valence checker requests throw instead of answering.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.struc.BondType;
import beldetia.struc.MolBond;

/**
 * Region of this type just keeps information about bond types in a queryRegionGraph.
 *
 */
public class AuxilaryRegion implements IRegion {
    private ExpansionConstraint ec;
    
    /**
     * NEVER has the same 2..6 electron range as TAUTOMER_REGION; toString marks this region with U
     * instead of printing that range.
     */
    public static IRegion unMatched = new AuxilaryRegion(ExpansionConstraint.NEVER);
    static AuxilaryRegion eSingleBond = new AuxilaryRegion(ExpansionConstraint.E_SINGLE);
    static AuxilaryRegion eDoubleBond = new AuxilaryRegion(ExpansionConstraint.E_DOUBLE);
    static AuxilaryRegion eTripleBond = new AuxilaryRegion(ExpansionConstraint.E_TRIPLE);
    static AuxilaryRegion eAromatic = new AuxilaryRegion(ExpansionConstraint.E_AROMATIC);
    static AuxilaryRegion eCoordinate = new AuxilaryRegion(ExpansionConstraint.E_COORDINATE);
    static AuxilaryRegion eAnyBond = new AuxilaryRegion(ExpansionConstraint.E_ANY);
    static AuxilaryRegion eSorDBond = new AuxilaryRegion(ExpansionConstraint.E_SINGLE_OR_DOUBLE);
    static AuxilaryRegion eSorABond = new AuxilaryRegion(ExpansionConstraint.E_SINGLE_OR_AROMATIC);
    static AuxilaryRegion eDorABond = new AuxilaryRegion(ExpansionConstraint.E_DOUBLE_OR_AROMATIC);

    public AuxilaryRegion(ExpansionConstraint eCount) {
        this.ec = eCount;
    }

    public static IRegion of(MolBond bond) {
        return of(bond.getBondType());
    }

    /**
     * Any bond type not listed here throws a RuntimeException naming it.
     */
    public static AuxilaryRegion of(BondType bondType) {
        switch (bondType) {
        case SINGLE: return eSingleBond;
        case AROMATIC: return eAromatic;
        case DOUBLE: return eDoubleBond;
        case SINGLE_OR_AROMATIC: return eSorABond;
        case SINGLE_OR_DOUBLE: return eSorDBond;
        case DOUBLE_OR_AROMATIC: return eDorABond;
        case TRIPLE: return eTripleBond;
        case COORDINATE: return eCoordinate;
        case ANY: return eAnyBond;
        default: throw new RuntimeException("unexpected bond type: " + bondType);
        }
    }
        
    @Override
    public String toString() {
        if (this.ec == ExpansionConstraint.NEVER) { 
            return "AUX[ U ]";
        } else {
            return String.format("AUX[ %s ]", this.ec.toString());
        }
    }

    @Override
    public ExpansionConstraint expansionConstraint() {
        return this.ec;
    }

    @Override
    public int getElectronCount() {
        throw new UnsupportedOperationException("auxilary region: ec is not supported.");
    }

    @Override
    public boolean isLogical() {
        // Because this returns true, ElectronPool.expand takes no bond from the unmatched pool of
        // this region.
        return true;
    }

    @Override
    public ValenceChecker getValenceChecker() {
        throw new UnsupportedOperationException("Should be called only on tautomer region.");
    }

    @Override
    public int hashCode() {
        // The hash is the constraint's ordinal, so regions holding the same constraint get the
        // same hash.
        return this.ec.ordinal();
    }

    
}
