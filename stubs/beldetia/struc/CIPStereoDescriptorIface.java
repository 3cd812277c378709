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

    /**
     * Same type and the same configuration, with the atoms of this descriptor mapped by {@code map} onto those of the
     * other: the values are relative to the first ligand of each part, so each end whose first ligand maps onto another
     * ligand of the other's end (or its implicit H) switches the value.
     */
    default boolean equalsTo(CIPStereoDescriptorIface other, int[] map) {
        StereoActivePart[] b = other.getStereoActiveParts();
        boolean same = getStereoValue() == other.getStereoValue();
        for (StereoActivePart p : getStereoActiveParts()) {
            StereoActivePart q = java.util.Arrays.stream(b)
                    .filter(x -> x.getStereoActiveAtom() == map[p.getStereoActiveAtom()]).findFirst().orElse(null);
            if (q == null) {
                return false;
            }
            same ^= map[p.getLigands()[0]] != q.getLigands()[0];
        }
        return getType() == other.getType() && getStereoActiveParts().length == b.length && same;
    }
}
