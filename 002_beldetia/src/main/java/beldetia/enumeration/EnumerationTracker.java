/*
 * Reads the comma-separated enumeration code stored on an enumerated molecule and maps each
 * R-group entry to the substituent used for it, keyed by an R-group occurrence. The constructor
 * keeps the given Markush structure and, when it has R-group bridges, a transformed clone.
 * preprocess then records the clone's R-group IDs and a lookup from graph-union atom index to
 * member index, which getRgroupMap needs. The constructor also counts how often each R-group can
 * occur, multiplying nested counts and adding bridge counts. That total decides whether occurrence
 * labels get a numeric suffix, and CountMap does the counting arithmetic.
 */
package beldetia.enumeration;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility for parsing and interpreting Markush enumeration codes stored in the
 * "Markush code" property of enumerated molecules.
 */
public class EnumerationTracker {
    /** An occurrence of an R-group, identified by the R-group ID and a 1-based usage index. */
    public static class RgroupOccurrence implements Comparable<RgroupOccurrence> {
        private final int rgroupId;
        private final int index;
        /**
         * The R-group display label, with " (n)" appended by createRgroupOccurrence when the
         * R-group can occur more than once.
         */
        private final String displayLabel;

        /** Auxiliary member variable for {@link #compareTo(RgroupOccurrence)}. */
        private final String sortKey;

        /**
         * Private, so occurrences are made only by the enclosing class; the sort key is computed
         * once here rather than on every comparison.
         */
        private RgroupOccurrence(int rgroupId, int index, String displayLabel) {
            this.rgroupId = rgroupId;
            this.index = index;
            this.displayLabel = displayLabel;
            sortKey = getSortKey(displayLabel);
        }

        public int getRgroupId() {
            return rgroupId;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return displayLabel;
        }

        @Override
        public int hashCode() {
            // Packs the ID into the upper bits and the index into the lower 16 bits, e.g. ID 2 and
            // index 3 give 0x20003.
            return (rgroupId << 16) | index;
        }

        @Override
        public boolean equals(Object other) {
            if (other == null || getClass() != other.getClass()) {
                return false;
            }

            // The hash code encodes both the ID and the index.
            return other.hashCode() == hashCode();
        }

        @Override
        public int compareTo(RgroupOccurrence other) {
            // Orders by the derived sort key, not by ID and index, so labels decide the list order
            // returned by getRgroupOccurrences.
            return sortKey.compareTo(other.sortKey);
        }
        
        /**
         * A label without '+' is its own key; otherwise only the text after the first '+' is kept,
         * with "(x)" inserted before its first '(' or appended. For example, "R1+R2 (2)" gives
         * part "R2 (2)" and key "R2 (x)(2)", while "A+B" gives "B(x)".
         */
        private static String getSortKey(String displayLabel) {
            int pos = displayLabel.indexOf('+');
            if (pos < 0) {
                return displayLabel;
            }
            
            String part = displayLabel.substring(pos + 1);
            int pos2 = part.indexOf('(');
            return (pos2 < 0) ? part + "(x)" : part.substring(0, pos2) + "(x)" + part.substring(pos2);
        }
    }

    /**
     * Label then usage index, e.g. "R1" and 2 give "R1 (2)".
     */
    private static final String RGROUP_KEY_PATTERN = "%s (%s)";

    private final RgMolecule origMarkush;
    /**
     * Same object as origMarkush when there are no bridges; otherwise it is used only for the ID
     * set and member lookup.
     */
    private final RgMolecule transformedMarkush;

    /** Contains the R-group IDs of the (bridge-transformed) Markush structure. */
    private final Set<Integer> usedRgroupIds = new HashSet<>();
    /** Contains the member index of all R-group member atoms, key: atom index in the graph union. */
    private final Map<Integer, Integer> memberLookupMap = new HashMap<>();

    /** The occurrence count of R-groups accounting possible bridges and nesting. */
    private final CountMap rgroupCounts;

    /**
     * Creates an {@link EnumerationTracker} object that can be used to extract information from the
     * enumeration code.
     * 
     * @param markush the Markush structure
     */
    public EnumerationTracker(RgMolecule markush) {
        origMarkush = markush;
        // With bridges, the transformation runs on a clone so origMarkush keeps its bridges, which
        // countRgroupBridges reads.
        if (markush.getRgroupBridgeCount() == 0) {
            transformedMarkush = markush;
        } else {
            transformedMarkush = markush.clone();
            ExpansionUtil.transformRgroupBridges(transformedMarkush);
        }
        // Must run after transformedMarkush is assigned, since preprocess reads only the
        // transformed structure.
        preprocess();

        // Counts come from the original structure; createRgroupOccurrence reads this field to
        // choose between plain and suffixed labels.
        rgroupCounts = countRgroupsInMarkush(origMarkush);
    }

    private void preprocess() {
        for (int rgIndex = 0; rgIndex < transformedMarkush.getRgroupCount(); ++rgIndex) {
            usedRgroupIds.add(transformedMarkush.getRgroupId(rgIndex));
        }

        // Atoms of the graph union past the root's atom count belong to R-group members; each is
        // mapped to its member index.
        int startAtomIndex = transformedMarkush.getRoot().getAtomCount();
        int atomCount = transformedMarkush.getGraphUnion().getAtomCount();
        for (int i = startAtomIndex; i < atomCount; ++i) {
            long id = transformedMarkush.getRgroupMemberID(transformedMarkush.getAtom(i));
            memberLookupMap.put(i, transformedMarkush.getRgroupMemberIndex(id));
        }
    }

    /**
     * Returns the occurrence of an R-group expressed as a {@link RgroupOccurrence RO} object and
     * also the substituent that was used for the {@code RO} object.
     * 
     * @param enumeratedMol the enumerated molecule
     */
    public Map<RgroupOccurrence, Molecule> getRgroupMap(Molecule enumeratedMol) {
        String enumCode = getEnumCode(enumeratedMol);
        // Spaces are stripped before splitting, so entries are compared and parsed without
        // whitespace.
        String[] codeEntries = enumCode.replace(" ", "").split(",");
        Map<RgroupOccurrence, Molecule> rgroupMap = new HashMap<>();
        // Local counter that shadows the field; it numbers repeated uses of one R-group ID in this
        // molecule as 1, 2, and so on.
        CountMap rgroupCounts = new CountMap();
        for (String codeEntry : codeEntries) {
            processEnumCodeEntry(rgroupMap, rgroupCounts, codeEntry);
        }
        return rgroupMap;
    }

    private String getEnumCode(Molecule enumeratedMol) {
        if (enumeratedMol.properties() != null) {
            String enumCode = MPropHandler.convertToString(enumeratedMol.properties(), "Markush code");
            if (enumCode != null) {
                return enumCode;
            }
        }
        throw new IllegalArgumentException("Markush enumeration code is required for using this method.");
    }

    private void processEnumCodeEntry(Map<RgroupOccurrence, Molecule> rgroupMap, CountMap rgroupCounts,
            String entry)
    {
        // Entries shorter than seven characters or not starting with 'R' and a digit are ignored
        // without error.
        boolean isRgroupEntry = entry.length() >= 7 && entry.charAt(0) == 'R' && Character.isDigit(entry.charAt(1));
        if (!isRgroupEntry) {
            return;
        }

        try {
            // The ID is the text between 'R' and the first '('. For example, an entry with "12"
            // there and "5" after the ':' gives ID 12 and atom index 4.
            int rgId = Integer.parseInt(entry.substring(1, entry.indexOf('(')));
            // IDs absent from the transformed structure are skipped silently.
            if (!usedRgroupIds.contains(rgId)) {
                return;
            }
            int rgIndex = origMarkush.findRgroupIndex(rgId);
            // The number after the ':' is 1-based, while the lookup map uses 0-based graph-union
            // indices.
            int atomIndex = Integer.parseInt(entry.substring(entry.indexOf(':') + 1)) - 1;
            // An atom index missing from the map unboxes null and throws, which the catch below
            // turns into an IllegalArgumentException.
            int memberIndex = memberLookupMap.get(atomIndex);

            // Member indices at or past the original member count add nothing and do not use up a
            // usage index.
            if (memberIndex < origMarkush.getRgroupMemberCount(rgIndex)) {
                int usageIndex = rgroupCounts.increase(rgId);
                rgroupMap.put(
                        createRgroupOccurrence(rgIndex, usageIndex),
                        origMarkush.getRgroupMember(rgIndex, memberIndex));
            }
        } catch (Exception e) {
            // Any parse, lookup or index failure is reported with the offending entry and its
            // cause.
            throw new IllegalArgumentException(
                    "Illegal entry in Markush enumeration code: " + entry + ".", e);
        }
    }

    /**
     * For each enumerated molecule a Markush code is stored in the "Markush code"
     * property. This method allows clearing this property.
     * 
     * @param enumeratedMol the molecule from which the "Markush code"
     *        property is to be removed
     */
    public void clearEnumCode(Molecule enumeratedMol) {
        enumeratedMol.properties().set("Markush code", null);
    }

    /**
     * Returns a list of all the R-group occurrences that are present in the enumeration. R-group
     * bridges and R-group nesting are considered.
     * 
     * @see RgroupOccurrence
     */
    public List<RgroupOccurrence> getRgroupOccurrences() {
        // Built from counts fixed at construction, so the result does not depend on any enumerated
        // molecule.
        return collectRgroupOccurrences(rgroupCounts);
    }

    private static CountMap countRgroupsInMarkush(RgMolecule markush) {
        CountMap countMap = countRgroups(markush, markush.getRoot(), new HashMap<Integer, CountMap>());
        // Bridge counts are derived from the finished nesting counts and then added on top of
        // them.
        countMap.sum(countRgroupBridges(markush, countMap));
        return countMap;
    }

    private static CountMap countRgroups(
            RgMolecule markush, Molecule fragment, Map<Integer, CountMap> cache)
    {
        // R-groups referenced directly by the fragment's atoms, each with its number of atoms.
        CountMap rootCounts = countImmediateRgroups(fragment);

        CountMap nestedCounts = new CountMap();
        for (int rgId : rootCounts.keySet()) {
            CountMap currentNestedCounts = countNestedRgroups(markush, rgId, cache);
            // The cached nested map is copied before multiplying, so the cache stays unscaled. For
            // example, two R1 atoms whose members hold at most one R2 give R1:2 and R2:2.
            nestedCounts.sum(new CountMap().sum(currentNestedCounts).multiply(rootCounts.get(rgId)));
        }
        return rootCounts.sum(nestedCounts);
    }

    private static CountMap countImmediateRgroups(Molecule fragment) {
        CountMap countMap = new CountMap();
        for (int i = 0; i < fragment.getAtomCount(); ++i) {
            // 134: atomic number of R-group atoms
            if (fragment.getAtom(i).getAtno() == 134) {
                countMap.increase(fragment.getAtom(i).getRgroup());
            }
        }
        return countMap;
    }

    private static CountMap countNestedRgroups(
            RgMolecule markush, int rgId, Map<Integer, CountMap> cache)
    {
        if (cache.containsKey(rgId)) {
            return cache.get(rgId);
        }

        CountMap countMap = new CountMap();
        // The entry is cached before recursing, so an R-group nested in itself gets back the map
        // being filled instead of recursing without end.
        cache.put(rgId, countMap);

        for (Molecule nestedFragment : getRgroupMembers(markush, rgId)) {
            // Only one member is chosen per occurrence, so the maximum over members is kept, e.g.
            // {R3:1} and {R3:2} give R3:2.
            countMap.max(countRgroups(markush, nestedFragment, cache));
        }
        return countMap;
    }

    private static Molecule[] getRgroupMembers(RgMolecule markush, int rgId) {
        int rgIndex = markush.findRgroupIndex(rgId);
        // An unknown ID has no members and contributes no nested counts.
        if (rgIndex < 0) {
            return new Molecule[0];
        }
        Molecule[] members = new Molecule[markush.getRgroupMemberCount(rgIndex)];
        for (int i = 0; i < members.length; ++i) {
            members[i] = markush.getRgroupMember(rgIndex, i);
        }
        return members;
    }

    private static CountMap countRgroupBridges(RgMolecule markush, CountMap countMap) {
        CountMap bridgeCounts = new CountMap();
        for (RgroupBridgeId bridgeId : markush.getRgroupBridgeIds()) {
            // A bridge can occur at most as often as the rarer of its two R-groups, e.g. R1:3 and
            // R2:2 give 2; a result of 0 leaves no entry.
            int maxBridgeCount = Math.min(
                    countMap.get(bridgeId.getRgroupId1()),
                    countMap.get(bridgeId.getRgroupId2()));
            // Stored under the bridge's own R-group ID.
            bridgeCounts.set(markush.getRgroupId(bridgeId), maxBridgeCount);
        }
        return bridgeCounts;
    }

    private List<RgroupOccurrence> collectRgroupOccurrences(CountMap countMap) {
        List<RgroupOccurrence> occurrences = new ArrayList<>();
        for (int rgId : countMap.keySet()) {
            int rgIndex = origMarkush.findRgroupIndex(rgId);
            // IDs not found in the original structure produce no occurrences.
            if (rgIndex >= 0) {
                int count = countMap.get(rgId);
                for (int i = 0; i < count; ++i) {
                    // Indices start at 1 to match the usage indices given out by CountMap.increase
                    // in getRgroupMap.
                    occurrences.add(createRgroupOccurrence(rgIndex, i + 1));
                }
            }
        }
        Collections.sort(occurrences);
        return occurrences;
    }

    private RgroupOccurrence createRgroupOccurrence(int rgroupIndex, int index) {
        int rgroupId = origMarkush.getRgroupId(rgroupIndex);
        String rgroupLabel = origMarkush.getRgroupDisplayLabel(rgroupIndex);
        // Only a count of exactly 1 gives the plain label; any other count, including 0, gives the
        // suffixed form such as "R1 (2)".
        String displayLabel = (rgroupCounts.get(rgroupId) == 1) ?
                rgroupLabel : String.format(RGROUP_KEY_PATTERN, rgroupLabel, index);
        return new RgroupOccurrence(rgroupId, index, displayLabel);
    }

    private static class CountMap {
        private final Map<Integer, Integer> map = new HashMap<>();

        int get(int key) {
            Integer value = map.get(key);
            return (value == null) ? 0 : value;
        }

        /** If {@code value <= 0} then the key is removed, i.e. {@code get(key)} returns 0. */
        void set(int key, int value) {
            // Non-positive values remove the key, so keySet only ever holds keys with positive
            // counts.
            if (value > 0) {
                map.put(key, value);
            } else {
                map.remove(key);
            }
        }

        /** Increases the count. {@code get(key)} returns the previous count plus one. */
        int increase(int key) {
            int value = get(key) + 1;
            map.put(key, value);
            return value; // usage index
        }

        Set<Integer> keySet() {
            return map.keySet();
        }

        CountMap max(CountMap other) {
            // Keys present only in this map keep their values; shared keys take the larger count.
            for (int key : other.keySet()) {
                set(key, Math.max(get(key), other.get(key)));
            }
            return this;
        }

        CountMap sum(CountMap other) {
            // Adds counts key by key; keys present only in this map are left unchanged.
            for (int key : other.keySet()) {
                set(key, get(key) + other.get(key));
            }
            return this;
        }

        CountMap multiply(int factor) {
            // Each key here has a positive count, so multiply scales every entry without adding
            // keys.
            for (int key : keySet()) {
                set(key, get(key) * factor);
            }
            return this;
        }

        @Override
        public int hashCode() {
            // Hash and equality depend only on the stored counts.
            return map.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            return map.equals(((CountMap) other).map);
        }

        @Override
        public String toString() {
            return map.toString();
        }
    }
}
