// Stand-in for the outside toolkit (not this project's code): syn/anti stereo of bicyclic bridges. Plain: it
// recognizes no syn/anti centre (the maps stay empty), so such stereo is not compared.
package beldetia.core.calculations.stereo;

import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.Molecule;
import java.util.HashMap;

public class BicycloStereoRecognizer {
    private final HashMap<Integer, BicycloStereoDescriptor[]> descriptors = new HashMap<>();

    public void calculateDescriptors(Molecule mol) {
        descriptors.clear();
    }

    public HashMap<Integer, BicycloStereoDescriptor[]> getDescriptors() {
        return descriptors;
    }

    public HashMap<Integer, BicycloStereoDescriptor[]> getLocalDescriptors() {
        return descriptors;
    }
}
