/*
 * Enumerates the stereo kinds that the higher-order stereo search recognises, each tied to a CIP
 * type and a fixed index; fromCIPType turns a CIP type back into its constant.
 */
package beldetia.sss.search;

import beldetia.struc.CIPStereoDescriptorIface;

/**
 * Recognizable stereo types.
 */
public enum HigherOrderStereoType {
    TETRAHEDRAL(CIPStereoDescriptorIface.CIPType.TETRAHEDRAL, 0), 
    CIS_TRANS(CIPStereoDescriptorIface.CIPType.CISTRANS, 1), 
    AXIAL(CIPStereoDescriptorIface.CIPType.AXIAL, 2), 
    ATROP(CIPStereoDescriptorIface.CIPType.ATROP, 3), 
    /**
     * BICYCLO has no CIP type, so fromCIPType(null) returns it.
     */
    BICYCLO(null, 4)
    ;
    /**
     * 
     * @param cipType Value of CIP type.
     * @param index index of the stereo type
     */
    HigherOrderStereoType(final CIPStereoDescriptorIface.CIPType cipType, final int index) {
        this.type = cipType;
        // Each constant's index equals its ordinal.
        this.index = index;
    }
    
    private final CIPStereoDescriptorIface.CIPType type;
    private final int index;
    
    public static HigherOrderStereoType fromCIPType(final CIPStereoDescriptorIface.CIPType cipType) {
        for (HigherOrderStereoType higherOrderType: values()) {
            // CIP types are compared by identity, and the first constant in declaration order that
            // matches wins; a type that no constant has reaches the throw.
            if (higherOrderType.getType() == cipType) {
                return higherOrderType;
            }
        }
        throw new IllegalArgumentException("Unhandled cip stereo type: " + cipType);
    }
    
    public int getIndex() {
        return index;
    }
    
    public CIPStereoDescriptorIface.CIPType getType() {
        return type;
    }
}
