package beldetia.markush;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import com.google.common.primitives.Ints;

/**
 * Is responsible for accessing otherwise unaccessible Markush atom data like atom indices, and
 * features.
 */
public class MarkushDataProvider {

    /**
     * Key of the property containing the integer index of the atom in the original Markush molecule
     *
     */
    public static final String MARKUSH_ATOM_INDEX = "MARKUSH_ATOM_INDEX";
    /**
     * Key of the property containing the integer index of the atom in the standardized Markush molecule,
     * that might be an other object than the original Markush molecule
     *
     */
    public static final String STANDARDIZED_MARKUSH_ATOM_INDEX = "STANDARDIZED_MARKUSH_ATOM_INDEX";
    /**
     * Key of the property containing the Markush feature that an atom in a Markush is
     * attached to (atom list, linknode list, etc...)
     *
     */
    public static final String MARKUSH_FEATURE = "MARKUSH_FEATURE";
    /**
     * Key of the property containing the {@link IsHAtom} state of an atom
     *
     */
    public static final String IS_H = "IS_H";

    /**
     * Enumeration of the three states a Markush atom could be: YES, NO, MAYBE
     *
     */
    public static enum IsHAtom {
        /**
         * Three valued answer of isHAtom; MAYBE marks a position that may or may not be hydrogen.
         */
        NO, YES, MAYBE
    };
    /**
     * The original Markush
     */
    private Molecule markush = null;
    /**
     * The standardized Markush
     */
    private RgMolecule standardizedMarkush = null;

    /**
     * Holds both molecules as given; the standardized one may be the same object as the original.
     */
    MarkushDataProvider(
            Molecule markush, RgMolecule standardizedMarkush) {
        this.markush = markush;
        this.standardizedMarkush = standardizedMarkush;
    }

    /**
     * Returns the original Markush molecule. This Markush molecule should be used to assign atom
     * indices to the results.
     * @see #getAtomIndexMap(MoleculeGraph)
     *
     * @return the input Markush molecule
     */
    public Molecule getMarkush() {
        return markush;
    }

    /**
     * Returns the standardized Markush molecule. It might be a copy of the {@link #getMarkush} or
     * not.
     * @see #getStandardizedAtomIndexMap(MoleculeGraph)
     *
     * @return the standardized Markush
     */
    public RgMolecule getStandardizedMarkush() {
        return standardizedMarkush;
    }

    /**
     * Returns an array containing the {@link #MARKUSH_ATOM_INDEX}s of the atoms of the molecule
     * {@code structure}. The index of each atom is array position representing that atom, that is the
     * {@code atomIndexMap[i]} contains the MARKUSH_ATOM_INDEX of atom(i) in the molecule.
     *
     * @param structure
     * @return an array containing the MARKUSH_ATOM_INDEXs in the atom orderings
     */
    public static int[] getAtomIndexMap(MoleculeGraph structure) {
        return getAtomIndexMap(structure, MARKUSH_ATOM_INDEX);
    }

    /**
     * Returns an array containing the {@link #STANDARDIZED_MARKUSH_ATOM_INDEX}s of the atoms of the
     * molecule {@code structure}. The index of each atom is array position representing that atom, that is
     * the {@code atomIndexMap[i]} contains the STANDARDIZED_MARKUSH_ATOM_INDEX of atom(i) in the
     * molecule.
     *
     * @param structure
     * @return an array containing the STANDARDIZED_MARKUSH_ATOM_INDEXes in the atom orderings
     */
    public static int[] getStandardizedAtomIndexMap(MoleculeGraph structure) {
        return getAtomIndexMap(structure, STANDARDIZED_MARKUSH_ATOM_INDEX);
    }

    /**
     * Internal method for retrieving atom maps from the property data.
     *
     * @param structure a molcule graph that has the property data in its atoms' properties.
     * @param prop One of {@link #MARKUSH_ATOM_INDEX} or {@link #STANDARDIZED_MARKUSH_ATOM_INDEX}
     * @return an array containing the indexes respect the atom orderings of the atoms of the molecule
     * {@code structure}
     */
    private static int[] getAtomIndexMap(MoleculeGraph structure, String prop) {
        int[] map = new int[structure.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            // Every atom must carry the property as an Integer; a missing value fails on unboxing
            // with a NullPointerException.
            map[i] = (Integer) structure.getAtom(i).getProperty(prop);
        }
        return map;
    }

    /**
     * Accesses the markushAtomIndex of an atom.
     *
     * @param atom The atom which's markushAtomIndex is required
     * @return the getProperty({@link #MARKUSH_ATOM_INDEX})
     */
    public static int getMarkushAtomIndex(MolAtom atom) {
        // Same precondition as getAtomIndexMap: the property must be present, or unboxing throws.
        return (Integer) atom.getProperty(MARKUSH_ATOM_INDEX);
    }

    /**
     * Accesses the standardizedMarkushAtomIndex of an atom.
     *
     * @param atom The atom which's standardizedMarkushAtomIndex is required
     * @return the getProperty({@link #STANDARDIZED_MARKUSH_ATOM_INDEX})
     */
    public static int getStandardizedMarkushAtomIndex(MolAtom atom) {
        return (Integer) atom.getProperty(STANDARDIZED_MARKUSH_ATOM_INDEX);
    }

    /**
     * Accesses the Markush feature of an attachment atom, do not use it with other atoms.
     *
     * @param attachment An attachment atom (in Markush) attached to a variable feature (like a atom
     * list or linknode list etc..)
     * @return the getProperty({@link #MARKUSH_FEATURE})
     */
    public static MarkushFeature getMarkushFeature(MolAtom attachment) {
        // Returns null for atoms without the property, which is why only attachment atoms should
        // be passed.
        return (MarkushFeature) attachment.getProperty(MARKUSH_FEATURE);
    }

    /**
     * Tells whether an atom of the standardized markush molecule represents a hydrogen atom.
     *
     * @param atom
     * @return YES, NO or MAYBE depending on whether the atom represents a hydrogen atom
     */
    public static IsHAtom isHAtom(MolAtom atom) {
        // Hydrogen with mass number 0 is YES, while hydrogen with an explicit mass number is NO.
        // For atoms of type 128, the atom list decides. Type 138 reads the stored IS_H state, and
        // anything else is NO.
        int atno = atom.getAtno();
        switch (atno) {
            case 1:
                return atom.getMassno() == 0 ? IsHAtom.YES : IsHAtom.NO;
            case 128: {
                int[] list = atom.getList();
                // A list {1} gives YES, {1, 6} gives MAYBE and {6, 7} gives NO.
                return Ints.contains(list, 1) ? list.length > 1 ? IsHAtom.MAYBE : IsHAtom.YES : IsHAtom.NO;
            }
            case 134:
                return IsHAtom.NO;
            case 136:
                return IsHAtom.NO;
            case 138: {
                //the state is stored in the IS_H property
                IsHAtom isH = (IsHAtom) atom.getProperty(IS_H);
                // A missing IS_H property counts as NO.
                return isH != null ? isH : IsHAtom.NO;
            }
            default:
                return IsHAtom.NO;
        }
    }
}
