/*
 * Maps the three bicyclo stereo CIP values to integer descriptor codes and back.
 */
package beldetia.sss.search;

import beldetia.struc.CIPStereoDescriptorIface;

public enum BicycloStereoValue implements CIPStereoDescriptorIface.CIPValue {
    TOWARDS_LOWER_BRIDGE(5),
    TOWARDS_HIGHER_BRIDGE(4),
    TOWARDS_EITHER_BRIDGE(6);

    private int descriptorCode;
    BicycloStereoValue(int descriptorCode) {
        this.descriptorCode = descriptorCode;
    }

    /**
     * Scans all values linearly; any code other than 4, 5 or 6 returns null.
     */
    static BicycloStereoValue fromCode(int descriptorCode) {
        for (BicycloStereoValue value : BicycloStereoValue.values()) {
            if (value.descriptorCode == descriptorCode) {
                return value;
            }
        }
        return null;
    }
}
