// Stand-in for the outside toolkit (not this project's code): a stereo descriptor (type, value and the two
// stereo-active parts with their ligands).
package beldetia.struc;

public interface CIPStereoDescriptorIface {

    enum CIPType { TETRAHEDRAL, CISTRANS, AXIAL, ATROP }

    interface CIPValue {
        enum TetrahedralStereoValue implements CIPValue { ODD, EVEN, UNKNOWN }

        enum CisTransStereoValue implements CIPValue { CIS, TRANS, UNKNOWN }

        enum AxialStereoValue implements CIPValue { ODD, EVEN, UNKNOWN }

        enum AtropStereoValue implements CIPValue { ODD, EVEN, UNKNOWN }
    }

    CIPType getType();

    CIPValue getStereoValue();

    StereoActivePart[] getStereoActiveParts();

    /** Same type and value, with the atoms of this descriptor mapped by {@code map} onto those of the other. */
    default boolean equalsTo(CIPStereoDescriptorIface other, int[] map) {
        if (getType() != other.getType() || getStereoValue() != other.getStereoValue()) {
            return false;
        }
        StereoActivePart[] a = getStereoActiveParts();
        StereoActivePart[] b = other.getStereoActiveParts();
        for (int i = 0; i < a.length && i < b.length; i++) {
            if (map[a[i].getStereoActiveAtom()] != b[i].getStereoActiveAtom()) {
                return false;
            }
        }
        return a.length == b.length;
    }
}
