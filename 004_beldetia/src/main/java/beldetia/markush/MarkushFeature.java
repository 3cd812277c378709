package beldetia.markush;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds the information of variable Markush features, that indicates the type of the variability of
 * that feature, and its data. The type can be one of {@link #RGROUP}, {@link #LINKNODE},
 * {@link #REPUNIT}, {@link #ATOMLIST}, {@link #BONDLIST} or {@link #MULTIBOND}.
 *
 * <br><b>MultiBond</b> The data of a multi bond encodes the index of its two atoms, see
 * {@link #calcMultiBondData}. Two features are equal if their type and data are equal, see
 * {@link #equals} and {@link #hashCode}
 *
 */
public class MarkushFeature implements Serializable {

    /**
     * The serialized form holds type, data and the cached hashCode; changing these fields needs a
     * new UID.
     */
    static final long serialVersionUID = 8770437891053649928L;
    /**
     * Static integer values for each type of feature
     */
    public static final int RGROUP = 6;
    public static final int LINKNODE = 3;
    public static final int REPUNIT = 5;
    public static final int ATOMLIST = 1;
    public static final int BONDLIST = 2;
    public static final int MULTIBOND = 4;

    /**
     * The type of the feature
     */
    private int type = 0;

    /**
     * The data of the feature, whose meaning is type specific.
     *
     * <ul>
     * <li>RepeatingUnit -> Sgroup index
     * <li>LinkNode -> Atom index
     * <li>RGroup -> AttachmentPoint index
     * <li>Atomlist, Bondlist, Multibond -> both atoms coded as at1 + atomCount * at2
     * </ul>
     */
    private int data = 0;

    /**
     * Hash of this feature as the type and data integers treated as they were the entries of an array
     * with two elements
     */
    private int hashCode = 0;

    /**
     * Constructor.
     *
     * @param type The type of the feature.
     * @param data The data of the feature, whose meaning is type specific.
     * <ul>
     * <li>RepeatingUnit -> Sgroup index
     * <li>LinkNode -> Atom index
     * <li>RGroup -> AttachmentPoint index
     * <li>Atomlist, Bondlist, Multibond -> should be calculated using
     * <code>calcMultiBondData</code>
     * </ul>
     */
    public MarkushFeature(int type, int data) {
        this.type = type;
        this.data = data;
        int[] hash = new int[]{type, data};
        // The hash is computed once; this is valid because type and data are only assigned here.
        hashCode = Arrays.hashCode(hash);
    }

    /**
     * Two features are equal if both are MarkushFeatures with the same type and data.
     *
     * @param o The object to be compared
     * @return if the two objects are equals
     */
    @Override
    public boolean equals(Object o) {
        // A subclass instance with the same type and data compares equal.
        if (!(o instanceof MarkushFeature)) {
            return false;
        }
        MarkushFeature mf = (MarkushFeature) o;

        if (type != mf.type) {
            return false;
        }

        if (data != mf.data) {
            return false;
        }
        return true;
    }

    /**
     * The hash code of the object
     *
     * @return the hash of this feature as the type and data integers treated as they were the entries
     * of an array with two elements
     */
    @Override
    public int hashCode() {
        return hashCode;
    }

    /**
     * Getter for the type
     *
     * @return the type {@link #type}
     */
    public int getType() {
        return type;
    }

    /**
     * Getter for the data
     *
     * @return the data {@link #data}
     */
    public int getData() {
        return data;
    }

    /**
     * Creates multibond data for storing from atom(i1) and atom(i2) of a molecule with {@code
     * atomCount} atoms.
     *
     * @param i1 The first atom in the bond.
     * @param i2 The second atom in the bond.
     * @param atomCount The number of atoms (i.e. original Markush's atom count)
     * @return multibond data for storing from atom(i1) and atom(i2)
     */
    public static int calcMultiBondData(int i1, int i2, int atomCount) {
        // Example: i1 = 2, i2 = 5 and atomCount = 10 give 52; calcVariableAtomIndex returns 52 %
        // 10 = 2 and calcFixedAtomIndex returns 52 / 10 = 5. Decoding only recovers the inputs
        // when 0 <= i1 < atomCount and the product stays within int range.
        return i1 + atomCount * i2;
    }

    /**
     * Calculates the index atom in the variable part from the multibond data of an atom set.
     *
     * @param data The multibond data of some atoms to be used in {@link MarkushFeature#calcMultiBondData}
     * @param atomCount The number of atoms in the set
     * @return The index atom in the variable part of a multibond data
     */
    public static int calcVariableAtomIndex(int data, int atomCount) {
        // Recovers i1 from calcMultiBondData only when the same atomCount is used.
        return data % atomCount;
    }

    /**
     * Calculates the index of fixed atom from the multibond data of an atom set with {@code data}
     *
     * @param data The multibond data of some atoms to be used in {@link MarkushFeature#calcMultiBondData}
     * @param atomCount The number of atoms in the set
     * @return The index atom in the fixed part of a multibond data
     */
    public static int calcFixedAtomIndex(int data, int atomCount) {
        // Recovers i2 from calcMultiBondData only when the same atomCount is used.
        return data / atomCount;
    }

    /**
     * Gets the two letter type represenation of a type
     *
     * @param type {@link #RGROUP} or {@link #LINKNODE} or {@link #REPUNIT} or {@link #ATOMLIST} or
     * {@link #BONDLIST} or {@link #MULTIBOND}
     * @return the two letter type represenation of a type
     */
    private static String getTypeString(int type) {
        switch (type) {
            case ATOMLIST:
                return "AL";
            case BONDLIST:
                return "BL";
            case LINKNODE:
                return "LN";
            case MULTIBOND:
                return "MB";
            case REPUNIT:
                return "RU";
            case RGROUP:
                return "RG";
            default:
                // An unknown type gives null, which the buffer prints as "null".
                return null;
        }
    }

    /**
     * @return a String representation of the type and data of the feature
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getTypeString(type));
        // Data is printed one based, so a link node on atom index 3 shows as "LN:4".
        buffer.append(":" + (data + 1));
        return buffer.toString();
    }
}
