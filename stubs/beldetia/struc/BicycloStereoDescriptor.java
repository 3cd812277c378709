// Stand-in for the outside toolkit (not this project's code): syn/anti (bicyclo) stereo descriptor of a
// ligand on a bridge: value 4 towards the higher bridge, 5 towards the lower, 6 either.
package beldetia.struc;

public class BicycloStereoDescriptor {
    private final int value;
    private final int[] high;
    private final int[] low;

    public BicycloStereoDescriptor(int value, int[] highBridge, int[] lowBridge) {
        this.value = value;
        this.high = highBridge;
        this.low = lowBridge;
    }

    public int getStereoValue() {
        return value;
    }

    public int[] getHighBridgeAtomIndexes() {
        return high;
    }

    public int[] getLowBridgeAtomIndexes() {
        return low;
    }
}
