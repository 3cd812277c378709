package beldetia.enumeration.homology;

/**
 * Structure data of the parts of a molecule (rings systems or chains, by index) that the homology
 * property checks read.
 */
public interface HomologyPropertyStructureClassifier {

    int[] getMatchableAtoms(int critInd);

    int getQuantityOfAtomType(int critInd, int atno);

    int getQuantityOfBonds(int strIndex, int bondType);

    int getAtNoOfAtom(int atomIndex);

    int getIsotopeOfAtom(int atomIndex);

    int[] getHgMappableNeighbours(int atomIndex);

    int[] getNeighbours(int atomIndex);

    int[] getAttachAtoms(int strIndex);
}
