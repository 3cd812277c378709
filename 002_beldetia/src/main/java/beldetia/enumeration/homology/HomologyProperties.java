/*
 * Turns an atom's string properties into homology constraints: ranges for element counts, carbons,
 * hetero atoms, halogens, rings, deuterium and tritium, plus branching, saturation and ring-type
 * flags that callers read through the getters. Every constructor calls init first, then hands the
 * property entries to readAtomProperties. That method routes each entry by key to an enum parser
 * or to a private helper. A helper that rejects its input throws IllegalArgumentException, which
 * readAtomProperties catches and records in erroneousFormat before going on with the other
 * entries. A constraint that never appears stays null.
 */
package beldetia.enumeration.homology;

import beldetia.common.util.IntRange;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HomologyProperties {

    public static enum BranchingType {
        STRAIGHT("STR"),
        BRANCHED("BRA");
        
        private final String stringRepresentation;
        
        private BranchingType(String repr) {
            stringRepresentation = repr;
        }
        
        @Override
        public String toString() {
            return stringRepresentation;
        }
        
        /**
         * Matches the code case-insensitively and returns null for anything else;
         * readAtomProperties stores that null, clearing a branching value set earlier.
         */
        public static BranchingType fromString(String value) {
            if (value.equalsIgnoreCase(STRAIGHT.stringRepresentation)) {
                return STRAIGHT;
            } else if (value.equalsIgnoreCase(BRANCHED.stringRepresentation)) {
                return BRANCHED;
            } else {
                return null;
            }
        }
        
    }
    
    public static enum SaturationType {
        SATURATED("SAT"),
        UNSATURATED("UNS");
        
        private final String stringRepresentation;
        
        private SaturationType(String repr) {
            stringRepresentation = repr;
        }
        
        @Override
        public String toString() {
            return stringRepresentation;
        }
        
        public static SaturationType fromString(String value) {
            if (value.equalsIgnoreCase(SATURATED.stringRepresentation)) {
                return SATURATED;
            } else if (value.equalsIgnoreCase(UNSATURATED.stringRepresentation)) {
                return UNSATURATED;
            } else {
                return null;
            }
        }
    }
    
    public static enum RingTypeType {
        FUSED("FU"),
        MONOCYCLIC("MON");
        
        private final String stringRepresentation;
        
        private RingTypeType(String repr) {
            stringRepresentation = repr;
        }
        
        @Override
        public String toString() {
            return stringRepresentation;
        }
        
        public static RingTypeType fromString(String value) {
            if (value.equalsIgnoreCase(FUSED.stringRepresentation)) {
                return FUSED;
            } else if (value.equalsIgnoreCase(MONOCYCLIC.stringRepresentation)) {
                return MONOCYCLIC;
            } else {
                return null;
            }
        }
    }
    
    public static enum SizeType {
        /**
         * Each size code carries a carbon-count range; processSizeProperty unions the ranges of
         * the listed codes.
         */
        LOW("LO",new IntRange("1-6")),
        MIDDLE("MID",new IntRange("7-10")),
        HIGH("HI",new IntRange("11-"));
        
        private final String stringRepresentation;
        private final IntRange range;
        
        private SizeType(String repr, IntRange rangeInp) {
            stringRepresentation = repr;
            range = rangeInp;
        }
        
        @Override
        public String toString() {
            return stringRepresentation;
        }
        
        /**
         * Builds a new IntRange from the text form, so that unionWith and intersectionWith in
         * processSizeProperty change the copy and not the range held by the enum constant.
         */
        private IntRange getRange() {
            return new IntRange(range.toString());
        }
        
        public static SizeType fromString(String value) {
            for (SizeType t : SizeType.values()) {
                if (t.stringRepresentation.equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return null;
        }
        
        /**
         * Gives null when all three or none of the sizes are selected. Otherwise it joins the
         * selected codes with single spaces in LO, MID, HI order, e.g. (true, false, true) gives
         * "LO HI". The counter keeps a trailing space off, and the index into values() depends on
         * the declaration order matching the parameter order.
         */
        public static String toConcatenatedString(boolean low, boolean mid, boolean hi) {
            int numOfOnes = (low?1:0) + (mid?1:0) + (hi?1:0);
            if (numOfOnes == 3 || numOfOnes == 0) {
                return null;
            } else {
                int remainingOnes = numOfOnes;
                StringBuilder sb = new StringBuilder();
                boolean[] values = new boolean[]{low, mid, hi};
                for(int i=0; i<values.length; ++i) {
                    if (values[i] == true) {
                        sb.append(SizeType.values()[i].toString());
                        --remainingOnes;
                        if (remainingOnes > 0) {
                            sb.append(" ");
                        }
                    }
                }
                return sb.toString();
            }
        }
        
        /**
         * Splits on single spaces and drops tokens that match no code, including the empty tokens
         * left by doubled spaces; "lo  HI x" gives [LOW, HIGH]. An input with no valid code gives
         * an empty array.
         */
        public static SizeType[] fromConcatenatedString(String str) {
            String[] elements = str.split(" ");
            ArrayList<SizeType> list = new ArrayList<SizeType>();
            for (String s : elements) {
                SizeType t = SizeType.fromString(s);
                if (t != null) {
                    list.add(t);
                }
            }
            return list.toArray(new SizeType[list.size()]);
        }
        
    }
    
    public static enum AttachmentNumberType {
        ONE(">", new IntRange("1-")),
        /**
         * The string form is the prefix that processAttachment looks for in a text note.
         */
        MORE(">>", new IntRange("2-"));
        
        final String stringRepresentation;
        IntRange range;
        
        private AttachmentNumberType(String repr, IntRange rangeInp) {
            stringRepresentation = repr;
            range = rangeInp;
        }
        
        @Override
        public String toString() {
            return stringRepresentation;
        }
        
        /**
         * Unlike SizeType.getRange, this returns the stored instance itself.
         */
        public IntRange getRange() {
            return range;
        }
    }
    
    private static Log log = LogFactory.getLog(HomologyProperties.class);

    /**
     * Indexed directly by bond type, so slot 0 is never read; text notes fill only slot 2 (E) and
     * slot 3 (Y).
     */
    private IntRange[] bondTypeRanges = null;
    /**
     * Keyed by atomic number; a later note for the same element replaces the earlier range.
     */
    private HashMap<Integer,IntRange> atomTypeRanges = null;
    private HashMap<Integer,AttachmentNumberType> atomTypeAttachment = null;
    private IntRange numberOfCarbonAtoms = null;
    private IntRange numberOfUndefinedHeteroAtoms = null;
    private IntRange numberOfAllHeteroAtoms = null;
    private IntRange numberOfDeuteriums = null;
    private IntRange numberOfTritiums = null;
    private IntRange numberOfRings = null;
    private IntRange numberOfRingAtoms = null;
    private IntRange numberOfHalogens = null;
    private BranchingType branching = null;
    private SaturationType saturation = null;
    private RingTypeType fuseness = null;
    /**
     * Set when readAtomProperties catches a parse failure; constraints that parsed before or after
     * the failure are kept.
     */
    private boolean erroneousFormat = false;
    
    public HomologyProperties() {
        init();
    }
    
    /**
     * Ranges and maps are compared through their string forms, so two distinct IntRange objects
     * with the same text count as equal; erroneousFormat is part of the comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HomologyProperties)) {
            return false;
        }
        HomologyProperties other = (HomologyProperties) obj;
        if (!Objects.equals(atomTypeRanges.toString(), other.atomTypeRanges.toString())) {
            return false;
        }
        if (!this.atomTypeAttachment.toString().equals(other.atomTypeAttachment.toString())) {
            return false;
        }
        if (!Objects.equals(getIntRangeAsString(numberOfCarbonAtoms), getIntRangeAsString(other.numberOfCarbonAtoms))) {
            return false;
        }
        if (!Objects.equals(getIntRangeAsString(numberOfUndefinedHeteroAtoms), getIntRangeAsString(other.numberOfUndefinedHeteroAtoms))) {
            return false;
        }
        if (!Objects.equals(getIntRangeAsString(numberOfAllHeteroAtoms), getIntRangeAsString(other.numberOfAllHeteroAtoms))) {
            return false;
        }
        if (!Objects.equals(getIntRangeAsString(numberOfDeuteriums), getIntRangeAsString(other.numberOfDeuteriums))) {
            return false;
        }
        if (!Objects.equals(getIntRangeAsString(numberOfTritiums), getIntRangeAsString(other.numberOfTritiums))) {
            return false;
        }
        if (!Objects.equals(getIntRangeAsString(numberOfRings), getIntRangeAsString(other.numberOfRings))) {
            return false;
        }
        if (!Objects.equals(getIntRangeAsString(numberOfRingAtoms), getIntRangeAsString(other.numberOfRingAtoms))) {
            return false;
        }
        if (!Objects.equals(getIntRangeAsString(numberOfHalogens), getIntRangeAsString(other.numberOfHalogens))) {
            return false;
        }
        if (this.erroneousFormat != other.erroneousFormat) {
            return false;
        }
        if (!Objects.equals(branching, other.branching)) {
            return false;
        }
        if (!Objects.equals(saturation, other.saturation)) {
            return false;
        }
        if (!Objects.equals(fuseness, other.fuseness)) {
            return false;
        }
        return Objects.equals(getIntRangeAsString(bondTypeRanges), getIntRangeAsString(other.bondTypeRanges));
    }

    /**
     * Uses only a subset of the fields that equals compares, which still keeps equal objects on
     * equal hashes; a null field adds the text "null".
     */
    @Override
    public int hashCode() {
        return (atomTypeRanges.toString()+
                getIntRangeAsString(numberOfCarbonAtoms)+
                getIntRangeAsString(numberOfUndefinedHeteroAtoms)+
                getIntRangeAsString(numberOfAllHeteroAtoms)+
                getIntRangeAsString(numberOfHalogens)+
                getIntRangeAsString(numberOfRings)+
                fuseness+
                saturation+
                branching).hashCode();
    }
    
    /**
     * Returns null for a null array; null elements appear as null in the bracketed list.
     */
    private static String getIntRangeAsString(IntRange[] ranges) {
        if (ranges == null) {
            return null;
        }
        String[] asStrings = new String[ranges.length];
        for (int i=0; i<asStrings.length; ++i) {
            asStrings[i] = getIntRangeAsString(ranges[i]);
        }
        return Arrays.toString(asStrings);
    }
    
    private static String getIntRangeAsString(IntRange range) {
        return (range == null) ? null : range.toString();
    }
    
    /**
     * Must run before any parsing, because the helpers write into these maps and into the array
     * without null checks. The array has four slots so that bond types 1 to 3 can be used as
     * indexes.
     */
    private void init() {
        atomTypeRanges = new HashMap<Integer,IntRange>();
        atomTypeAttachment = new HashMap<Integer,AttachmentNumberType>();
        bondTypeRanges = new IntRange[4];
    }
    
    public HomologyProperties(MolAtom atom) {
        init();
        readAtomProperties(atom.propertySet());
    }
    
    public HomologyProperties(Set<Map.Entry<String, Object>> propertiesOfAtom) {
        init();
        readAtomProperties(propertiesOfAtom);
    }
    
    /**
     * Can be called more than once: later values overwrite earlier ones, while SIZE and carbon
     * notes narrow the existing carbon range. Keys match case-insensitively, unknown keys are
     * ignored, and entries whose value is not a String are skipped. A failure in one entry is
     * caught per entry, so the loop goes on with the rest.
     */
    public void readAtomProperties(Set<Map.Entry<String, Object>> propertiesOfAtom) {
        for (Map.Entry<String, Object> propertyEntry : propertiesOfAtom) {
            try {
                Object value = propertyEntry.getValue();
                if (!(value instanceof String)) {
                    continue;
                }
                String key = propertyEntry.getKey();
                if (key.equalsIgnoreCase("BRANCHING")) {
                    // An unrecognised code stores null here instead of throwing.
                    branching = BranchingType.fromString((String)value);
                } else if (key.equalsIgnoreCase("SATURATION")) {
                    saturation = SaturationType.fromString((String)value);
                } else if (key.equalsIgnoreCase("RINGTYPE")) {
                    fuseness = RingTypeType.fromString((String)value);
                } else if (key.equalsIgnoreCase("SIZE")) {
                    processSizeProperty((String)value);
                } else if (key.equalsIgnoreCase("DTCOUNT")) {
                    processDeuteriumTritium((String)value);
                } else if (key.equalsIgnoreCase("TEXTNOTES")) {
                    processTextnote((String)value);
                }
            } catch (IllegalArgumentException e) {
                log.trace(e.getMessage());
                erroneousFormat = true;
            }
        }
    }
    
    /**
     * Processes a text note by analyzing the supported matches
     * RangesOfAtoms: element symbol followed by a range
     * AttachmentNumbers: >symbol or >>symbol
     * CarbonRanges: C
     * BondMultiplePropertiesCount: E/Y
     * TotalNumberOfHeteroAtoms: Q
     * HeteroAtomNumber: X
     * HalogenNumber: HAL
     * 
     * RingAtomNumber: RA
     * TotalNumberOfRings: NR
     * 
     * @param value comma separated notes; anything after '/' is ignored
     */
    private void processTextnote(String value) {
        // Only the part before the first '/' is read. It is split on commas with any following
        // spaces, so "C1-4, Cl2, >>N/x" yields "C1-4", "Cl2" and ">>N".
        int endIndex = value.contains("/")?value.indexOf("/"):value.length();
        value = value.substring(0, endIndex);
        String [] notes = value.split(", *");
        for (String note : notes) {
            // An empty note, such as the one a leading comma creates, is skipped. Single-character
            // notes are rejected because every branch below reads a second character.
            if (note.length() == 0) {
                continue;
            } else if (note.length() < 2) {
                throw new IllegalArgumentException("Erroneous text note format: "+value);
            }
            char firstChar = note.charAt(0);
            // Any exception from a helper, IntRange or the element lookup is rethrown as
            // IllegalArgumentException carrying the whole truncated note string.
            try {
                switch (firstChar) {
                    case '>':
                        processAttachment(note);
                        break;
                    // "NR" sets the ring count; any other note starting with N, such as "N2" or
                    // "Na1", is an element range.
                    case 'N':
                        if (note.charAt(1) == 'R') {
                            numberOfRings = new IntRange(note.substring(2));
                            break;
                        } else {
                            processAtomRange(note);
                            break;
                        }
                    // "RA" sets the ring-atom count; other notes starting with R are element
                    // ranges.
                    case 'R':
                        if (note.charAt(1) == 'A') {
                            numberOfRingAtoms = new IntRange(note.substring(2));
                            break;
                        } else {
                            processAtomRange(note);
                            break;
                        }
                    case 'Q':
                        numberOfAllHeteroAtoms = new IntRange(note.substring(1));
                        break;
                    case 'C':
                        // a two-letter symbol (e.g. Cl) is an atom range, otherwise it is a carbon range
                        if (Character.isLetter(note.charAt(1))) {
                            processAtomRange(note);
                        } else {
                            // A second carbon note, or an earlier SIZE entry, is combined through
                            // intersectionWith rather than replaced.
                            if (numberOfCarbonAtoms == null) {
                            numberOfCarbonAtoms = new IntRange(note.substring(1));
                            } else {
                                numberOfCarbonAtoms.intersectionWith(new IntRange(note.substring(1)));
                            }
                            break;
                        } break;
                    case 'X':
                        numberOfUndefinedHeteroAtoms = new IntRange(note.substring(1));
                        break;
                    case 'E':
                        bondTypeRanges[2] = new IntRange(note.substring(1));
                        break;
                    case 'Y':
                        bondTypeRanges[3] = new IntRange(note.substring(1));
                        break;
                    // Only the "HAL" prefix is handled; any other note beginning with H leaves no
                    // constraint.
                    case 'H':
                        if (note.startsWith("HAL")) {
                            numberOfHalogens = new IntRange(note.substring(3));
                        }
                        break;
                    // Any other first character is read as an element symbol followed by a range.
                    default:
                        processAtomRange(note);
                        break;
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Erroneous text note format: "+value);
            }
        }
    }
    
    /**
     * symbol followed by a range
     * symbol = one or two letter element symbol
     */
    private void processAtomRange(String value) {
        // Tries a two-letter symbol first and falls back to one letter only when that lookup
        // throws IllegalArgumentException. So "Cl2" gives chlorine with range "2", and "N3-5"
        // fails on "N3", then gives nitrogen with range "3-5". The range starts right after
        // whichever symbol matched. processTextnote guarantees at least two characters for the
        // first substring.
        try {
            int rangeStartIndex = 2;
            int atNo;
            try {
                atNo = PeriodicSystem.findAtomicNumber(value.substring(0,2));
            } catch (IllegalArgumentException ex) {
                rangeStartIndex--;
                atNo = PeriodicSystem.findAtomicNumber(value.substring(0,1));
            }
            atomTypeRanges.put(atNo, new IntRange(value.substring(rangeStartIndex)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Erroneous text note format: "+value);
        }
    }
    
    /**
     * [>{1,2}]symbol
     * Refers to the number of atoms to which the given atom type attaches at minimum
     * (one for '>', two for '>>').
     */
    private void processAttachment(String value) {
        // ">>" has to be tested first, since every ">>" note also starts with ">". The rest of the
        // note must be exactly the symbol. Any exception from the lookup becomes a format error
        // through processTextnote's catch.
        if (value.startsWith(">>")) {
            atomTypeAttachment.put(PeriodicSystem.findAtomicNumber(value.substring(2)), AttachmentNumberType.MORE);
        } else if (value.startsWith(">")) {
            atomTypeAttachment.put(PeriodicSystem.findAtomicNumber(value.substring(1)), AttachmentNumberType.ONE);
        }
    }
    
    // d<range> and/or t<range>; "dt<range>" or "td<range>" applies the range to both
    private void processDeuteriumTritium(String value) {
        // Lowercasing accepts "D" and "T", and only the first occurrence of each letter is used.
        value = value.toLowerCase();
        int dIndex = value.indexOf('d');
        int tIndex = value.indexOf('t');
        try {
            if (dIndex > -1) {
                // Covers both "no t" (-1) and "t before d": the deuterium range runs to the end,
                // e.g. "t3d2" gives deuterium "2".
                if (tIndex < dIndex) {
                    numberOfDeuteriums = new IntRange(value.substring(dIndex+1));
                } else if (tIndex == dIndex + 1) {
                    numberOfDeuteriums = new IntRange(value.substring(dIndex+2));
                    numberOfTritiums = new IntRange(value.substring(dIndex+2));
                    return;
                } else {
                    // With t after d, the deuterium range lies between them: "d1-2t3" gives
                    // deuterium "1-2" and, below, tritium "3".
                    numberOfDeuteriums = new IntRange(value.substring(dIndex+1,tIndex));
                }
            } if (tIndex > -1) {
                if (dIndex < tIndex) {
                    numberOfTritiums = new IntRange(value.substring(tIndex+1));
                } else if (dIndex == tIndex + 1) {
                    numberOfTritiums = new IntRange(value.substring(tIndex+2));
                } else {
                    // With d after t, the tritium range lies between them: "t3d2" gives tritium
                    // "3".
                    numberOfTritiums = new IntRange(value.substring(tIndex+1,dIndex));
                }
            }
        } catch (IllegalArgumentException e) { 
            throw new IllegalArgumentException("Erroneous deuterium count format: "+value, e);
        }
    }
    
    private void processSizeProperty(String value) {
        // A value with no recognised size code leaves the carbon constraint untouched.
        SizeType[] types = SizeType.fromConcatenatedString(value);
        if (types.length == 0) {
            return;
        } else {
            // Several codes are joined by union, e.g. "LO MID" unions 1-6 and 7-10, and the result
            // is then intersected with any carbon range already set.
            IntRange range = types[0].getRange();
            for (int i=1; i < types.length; ++i) {
                range.unionWith(types[i].getRange());
            }
            if (numberOfCarbonAtoms == null) {
                numberOfCarbonAtoms = range;
            } else {
                numberOfCarbonAtoms.intersectionWith(range);
            }
        }
    }
    
    public final IntRange getBondTypeRange(int bondType) {
        // Accepts only 1 to 3; the parsing above fills only 2 and 3, so type 1 returns null.
        if (bondType > 3 || bondType < 1) {
            return null;
        }
        return bondTypeRanges[bondType];
    }
    
    public final Set<Integer> getAtomTypesWithSpecificConstraint() {
        // Returns the map's live key view rather than a copy.
        return this.atomTypeRanges.keySet();
    }
    
    public Set<Integer> getAtomTypesWithGenericConstraint() {
        // Copies the specific keys so that adding halogens does not alter the map. Then, when a
        // halogen count is set, it adds every atomic number from 2 to 117 that
        // PeriodicSystem.isHalogen accepts.
        Set<Integer> definedHeteroTypes = new HashSet<Integer>(getAtomTypesWithSpecificConstraint());
        if (getNumberOfHalogens() != null) {
            for (int atNo = 2; atNo < 118; ++atNo) {
                if (PeriodicSystem.isHalogen(atNo)) {
                    definedHeteroTypes.add(atNo);
                }
            }
        }
        return definedHeteroTypes;
    }
    
    public final IntRange getAtomTypeConstraint(Integer atomType) {
        // Null when no range was given for that atomic number.
        return this.atomTypeRanges.get(atomType);
    }
    
    public final Set<Integer> getAtomTypesWithAttachment() {
        return this.atomTypeAttachment.keySet();
    }
    
    public final AttachmentNumberType getAtomTypeAttachment(Integer atomType) {
        // Null when the element had no ">" or ">>" note.
        return this.atomTypeAttachment.get(atomType);
    }

    public final IntRange getNumberOfUndefinedHeteroAtoms() {
        return numberOfUndefinedHeteroAtoms;
    }

    public final IntRange getNumberOfAllHeteroAtoms() {
        return numberOfAllHeteroAtoms;
    }

    public final IntRange getNumberOfCarbonAtoms() {
        return numberOfCarbonAtoms;
    }

    public final IntRange getNumberOfDeuteriums() {
        return numberOfDeuteriums;
    }

    public final IntRange getNumberOfTritiums() {
        return numberOfTritiums;
    }

    public final IntRange getNumberOfRings() {
        return numberOfRings;
    }

    public final IntRange getNumberOfRingAtoms() {
        return numberOfRingAtoms;
    }

    public IntRange getNumberOfHalogens() {
        return numberOfHalogens;
    }

    public final BranchingType getBranching() {
        return branching;
    }

    public final SaturationType getSaturation() {
        return saturation;
    }

    public final RingTypeType getFuseness() {
        return fuseness;
    }

    /**
     * True when at least one property entry failed to parse; the constraints that did parse are
     * still available through the getters.
     */
    public boolean hasPropertyErrorWithoutException() {
        return this.erroneousFormat;
    }
}
