package beldetia.enumeration.homology;

import beldetia.common.util.IntRange;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the data types of reserved homology (textual) properties.
 */
public final class HomologyPropertyTypes {

    /**
     * This lists every reserved name. A new property type must be added here to appear in
     * getAllReservedPropertyNames.
     */
    private static final String[] RESERVED_PROPERTY_NAMES = new String[]{
        Branching.ATOM_PROPERTY_NAME,
        Saturation.ATOM_PROPERTY_NAME,
        RingType.ATOM_PROPERTY_NAME,
        Size.ATOM_PROPERTY_NAME,
        DeuteriumTritium.ATOM_PROPERTY_NAME,
        Textnotes.ATOM_PROPERTY_NAME

    };

    /**
     * Stores properties related to branching of a pseudoatom representing a
     * homology.
     */
    public static final class Branching {

        public static final String ATOM_PROPERTY_NAME = "BRANCHING";
        public static final String BRANCHED = "BRA";
        public static final String STRAIGHT = "STR";

        public static final boolean isApplicableOnAtom(MolAtom atom) {
            // Atoms that are not pseudoatoms never take a branching property, whatever their
            // alias.
            if (!atom.isPseudo()) {
                return false;
            }
            return isApplicableOnAtomWithAliasString(atom.getAliasstr());
        }

        public static final boolean isApplicableOnAtomWithAliasString(String alias) {
            // ANY_GROUP also appears in the Saturation and RingType applicability checks.
            return HomologyGroup.ALKYL.is(alias)
                    || HomologyGroup.ALKENYL.is(alias)
                    || HomologyGroup.ALKYNYL.is(alias)
                    || HomologyGroup.CARBON_TREE.is(alias)
                    || HomologyGroup.ANY_GROUP.is(alias);
        }

    }

    /**
     * Stores properties related to saturation of a pseudoatom representing a
     * homology.
     */
    public static final class Saturation {

        public static final String ATOM_PROPERTY_NAME = "SATURATION";
        public static final String SATURATED = "SAT";
        public static final String UNSATURATED = "UNS";

        public static final boolean isApplicableOnAtom(MolAtom atom) {
            // As with branching, only pseudoatoms qualify.
            if (!atom.isPseudo()) {
                return false;
            }
            return isApplicableOnAtomWithAliasString(atom.getAliasstr());
        }

        public static final boolean isApplicableOnAtomWithAliasString(String alias) {
            return HomologyGroup.CARBO_ALICYCLYL.is(alias)
                    || HomologyGroup.CARBO_CYCLYL.is(alias)
                    || HomologyGroup.HETERO_ALICYCLYL.is(alias)
                    || HomologyGroup.HETERO_MONO_ALICYCLYL.is(alias)
                    || HomologyGroup.HETERO_CYCLYL.is(alias)
                    || HomologyGroup.FUSED_HETERO_CYCLYL.is(alias)
                    || HomologyGroup.CYCLYL.is(alias)
                    || HomologyGroup.ANY_GROUP.is(alias);
        }

    }

    /**
     * Stores properties related to the ring over a pseudoatom representing a
     * homology.
     */
    public static final class RingType {

        public static final String ATOM_PROPERTY_NAME = "RINGTYPE";
        public static final String FUSED = "FU";
        public static final String MONOCYCLIC = "MON";

        public static final boolean isApplicableOnAtom(MolAtom atom) {
            if (!atom.isPseudo()) {
                return false;
            }
            return isApplicableOnAtomWithAliasString(atom.getAliasstr());
        }

        public static final boolean isApplicableOnAtomWithAliasString(String alias) {
            // An alias with no homology group yields null and is not applicable.
            HomologyGroup hg = HomologyGroup.get(alias);
            return hg != null && (hg.getRingTopolgy() == HomologyGroup.RingTopology.ANY_RING || HomologyGroup.ANY_GROUP.is(alias));
        }

    }

    /** Stores properties related to the size of a pseudoatom. */
    public static final class Size {

        public static final String ATOM_PROPERTY_NAME = "SIZE";
        public static final String SEPARATOR = " ";
        public static final String HIGH = "HI";
        public static final String MIDDLE = "MID";
        public static final String LOW = "LO";

        /**
         * Returns the size-strings joined with the separator, or
         * <tt>null</tt> if none or all of them are selected.
         */
        public static final String getPropertyString(boolean low, boolean middle, boolean high) {
            // Null stands for no size restriction, whether nothing or everything is selected.
            if (!low && !middle && !high) {
                return null;
            }
            if (low && middle && high) {
                return null;
            }

            // The separator goes only between entries. For example, low and high without middle
            // give "LO HI".
            StringBuffer size = new StringBuffer();
            if (low) {
                size.append(LOW);
            }
            if (middle) {
                if (size.length() > 0) {
                    size.append(SEPARATOR);
                }
                size.append(MIDDLE);
            }
            if (high) {
                if (size.length() > 0) {
                    size.append(SEPARATOR);
                }
                size.append(HIGH);
            }
            return new String(size);
        }

        /**
         * Returns {@literal true} if the property is for an {@link MolAtom}
         * which represents an HG. It yields {@literal true} if and only if
         * {@link Branching#isApplicableOnAtom(beldetia.struc.MolAtom)}
         * returns {@literal true}.
         *
         */
        public static final boolean isApplicableOnAtom(MolAtom atom) {
            return Branching.isApplicableOnAtom(atom);
        }

    }

    /**
     * Stores properties related to the Deuterium and/or tritium substitutions
     * of a pseudoatom.
     *
     */
    public static final class DeuteriumTritium {

        public static final String ATOM_PROPERTY_NAME = "DTCOUNT";

        public static final boolean isApplicableOnAtom(MolAtom atom) {
            // The alias has to be a homology but not an atomic homology.
            return atom.isPseudo()
                    && HomologyUtil.isHomology(atom.getAliasstr())
                    && !HomologyUtil.isAtomicHomology(atom.getAliasstr());
        }

        public static final String getPropertyString(String deuterium, String tritium) {
            // For example, "2" and "0" give "D2T0". No check is made that the inputs are range
            // strings.
            return "D" + deuterium + "T" + tritium;
        }

        /**
         * Checks if a given String can represent a valid deuterium/tritium
         * counting form.
         *
         * @param value
         *            the property string to check
         * @return <tt>true</tt> if it represents a valid DTCOUNT form.
         */
        public static final boolean isValidPropertyString(String value) {
            // The letters in either case are only separators, and their order or presence is not
            // checked. "D1T2" splits into "", "1" and "2". Empty pieces are skipped, and each
            // other piece has to be a valid range string.
            String[] split1 = value.split("D|T|d|t");// These are the separators
            for (String s1 : split1) {
                if (s1.length() == 0) {
                    continue;
                }
                if (!IntRange.isValidRangeString(s1)) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Stores properties related to the text notes for a pseudoatom.
     */
    public static final class Textnotes {

        public static final String ATOM_PROPERTY_NAME = "TEXTNOTES";
        /**
         * This is a regular expression: a comma followed by any number of spaces.
         */
        public static final String SEPARATOR = ", *";

        public static final boolean isApplicableOnAtom(MolAtom atom) {
            return atom.isPseudo()
                    && HomologyUtil.isHomology(atom.getAliasstr())
                    && !HomologyUtil.isAtomicHomology(atom.getAliasstr());
        }

        public static final boolean isValidPropertyString(String value) {
            // A throwaway atom carries the value so HomologyProperties parses it the same way as
            // on a real atom.
            MolAtom atom = new MolAtom(136);
            atom.setAliasstr("CHK");
            atom.putProperty(Textnotes.ATOM_PROPERTY_NAME, value);
            try {
                HomologyProperties prop = new HomologyProperties(atom);
                return !prop.hasPropertyErrorWithoutException();
            } catch (Exception exc) {
            }
            return false;
        }

    }

    /** Returns all reserved property names belonging to the given atom. */
    public static String[] getApplicableReservedPropertyNames(MolAtom atom) {
        // Names are added in the order of the checks. Size is listed exactly when Branching is.
        List<String> reservedPropertiesList = new ArrayList<String>();
        if (Branching.isApplicableOnAtom(atom)) {
            reservedPropertiesList.add(Branching.ATOM_PROPERTY_NAME);
        }
        if (Saturation.isApplicableOnAtom(atom)) {
            reservedPropertiesList.add(Saturation.ATOM_PROPERTY_NAME);
        }
        if (RingType.isApplicableOnAtom(atom)) {
            reservedPropertiesList.add(RingType.ATOM_PROPERTY_NAME);
        }
        if (Size.isApplicableOnAtom(atom)) {
            reservedPropertiesList.add(Size.ATOM_PROPERTY_NAME);
        }
        if (DeuteriumTritium.isApplicableOnAtom(atom)) {
            reservedPropertiesList.add(DeuteriumTritium.ATOM_PROPERTY_NAME);
        }
        if (Textnotes.isApplicableOnAtom(atom)) {
            reservedPropertiesList.add(Textnotes.ATOM_PROPERTY_NAME);
        }
        return reservedPropertiesList.toArray(new String[0]);
    }

    /**
     * All reserved property names (currently they do not depend on the atom).
     */
    public static String[] getAllReservedPropertyNames() {
        return RESERVED_PROPERTY_NAMES;
    }

}
