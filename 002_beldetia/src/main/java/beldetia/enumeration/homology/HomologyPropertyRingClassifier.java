package beldetia.enumeration.homology;

/**
 * Ring data of the ring systems of a molecule (by index) that the homology property checks read.
 */
public interface HomologyPropertyRingClassifier {

    boolean getFused(int ringIndex);

    boolean getSaturated(int ringIndex);

    boolean getUnsaturated(int ringIndex);

    int getNumberOfRingAtoms(int ringIndex);

    int getNumberOfRings(int ringIndex);
}
