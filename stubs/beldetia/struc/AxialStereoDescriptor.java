// Stand-in for the outside toolkit (not this project's code): axial (allene) stereo descriptor with its central atom.
package beldetia.struc;

public class AxialStereoDescriptor implements CIPStereoDescriptorIface {
    private final CIPValue value;
    private final StereoActivePart[] parts;
    private final int central;

    public AxialStereoDescriptor(CIPValue value, StereoActivePart[] parts, int central) {
        this.value = value;
        this.parts = parts;
        this.central = central;
    }

    public int getCentralAtomIndex() {
        return central;
    }

    @Override
    public CIPType getType() {
        return CIPType.AXIAL;
    }

    @Override
    public CIPValue getStereoValue() {
        return value;
    }

    @Override
    public StereoActivePart[] getStereoActiveParts() {
        return parts;
    }
}
