/*
 * Builds one molecule graph that holds the atoms and bonds of the structures a Markush input can
 * enumerate to. For every atom it records an ID, the ID of the atom it was expanded from, a group
 * code that names the chosen alternative, and the index of its source atom in the converted
 * Markush union. setMolecule first converts the input: contractible sgroups are ungrouped, R-group
 * bridges are transformed, and homologies are converted. expand() then replaces expandable atoms
 * stack by stack in the helper's order, then expands multicenter and query bonds, and finally
 * removes the helper atoms. The parentIDs, groups and unionIDs arrays are the state shared by the
 * compatibility, stereo and aromaticity queries and by expand(int[]), which follows them back from
 * a search hit to rebuild one concrete molecule. saveStructure and loadStructure carry these
 * arrays inside a molecule property.
 */
package beldetia.enumeration.supergraph;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntRange;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.util.BondTable;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.ExpansionHelper;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.BackTrack;

import com.beldetia.search.util.ByteVectorBuffer;
import com.beldetia.search.util.IntegerSerializer;
import com.beldetia.search.util.rgmol.RgMolChecker;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

/**
 * A Supergraph molecule represents the union of multiple molecules.
 * It can be considered as a graph containing each atom and bond of its
 * enumerated molecules. Supergraphs of Markush structures contain
 * information about their atom correspondences, which is utilized in searches.
 */
public class Supergraph extends Molecule implements Licensable {
    /** The license environment of the supergraph, "" by default. */
    private String licenseEnvironment = "";

    private static final String NL = System.getProperty("line.separator");
    /**
     * Printed by main when it gets no arguments. Each letter in the first argument turns on one
     * field of the "SG" label that main writes on every supergraph atom.
     */
    private static final String HELP =
        "Usage:" + NL +
        "  java beldetia.enumeration.supergraph.Supergraph" + NL +
        "       [opts] <mol file/string>" + NL + NL +
        "opts: data to be written into atom labels, a combination of IPGROWSA" + NL +
        "      I: atom ID" + NL +
        "      P: parent ID" + NL +
        "      G: group number" + NL +
        "      O: original atom index (1-based)" + NL +
        "      W: walk (1-based atom index series in graph union)" + NL +
        "      S: save structure in molecule + property" + NL +
        "      A: pre-Markush-aromatize" + NL +
        NL +
        "Writes graph union also if options U and/or W are specified." + NL;

    /**
     * Property key under which a marker atom made by createSgroupMarker keeps its repeating-unit
     * sgroup; isRepeatingUnitMarker tests for an instance stored under this key.
     */
    private static final String SGROUP = "SGROUP";

    /**
     * Written as the first byte by writeSupergraph, and readSupergraph rejects any other value.
     * Any change to the serialized layout therefore needs a new value here, or older data would be
     * misread.
     */
    private static final byte SAVE_FORMAT_VERSION = 2;

    /**
     * The name of the molecule property that stores structural information about a supergraph.
     */
    public static final String SG_STRUCTURE = "SG_STRUCTURE";

    /**
     * The name of the supergraph property.
     */
    public static final String SUPERGRAPH_PROPERTY = "supergraph";

    /**
     * Property key that holds an atom's supergraph ID. setID writes it, getID reads it, and getID
     * returns -1 when it is absent; clearOwnMarkers strips it from results.
     */
    private static final String SG_ATOMID = "SG_ATOMID";
    /**
     * Property key that holds the index of an atom's source atom in the converted Markush union.
     * For repeating-unit markers the value lies past the union's atom count.
     */
    private static final String SG_UNION_ATOMID = "SG_UNION_ATOMID";
    /**
     * Temporary key used by the link-node expansion to remember each inner ligand's slot in the
     * ligand order. getOtherLink depends on chain neighbours not carrying it.
     */
    private static final String LIGAND_INDEX = "LIGAND_INDEX";

    /** Marker for converted bridge atoms. */
    private static final String BRIDGE_TRANSFORMED_RATOM_MARKER = "BRIDGE_TRANSFORMED_RATOM_MARKER";

    // used in getLogicalAromaticity()
    private static final int AROM_ORIG = 0; // unknown relation
    private static final int AROM_ANY = 1; // inconsistent, logical value is aromatic
    /**
     * AROM_SAME means both bonds lie in exactly the same ambiguous rings. The two IMPLIES values
     * mean that the ring-marker set of one end atom contains the other's, as worked out in
     * getLogicalAromaticity.
     */
    private static final int AROM_SAME = 2;
    private static final int AROM_IMPLIES_AROM = 3;
    private static final int NONAROM_IMPLIES_NONAROM = 4;

    /**
     * Bond-derived group codes pack a partner atom ID and a bond type as id * 16 + type, so a bond
     * type must stay below 16 to be recovered. Example: ID 5 with type 2 gives 82; 82 / 16 = 5 and
     * 82 % 16 = 2.
     */
    private static final int BONDCODE_BASE = 16;
    /**
     * Multicenter codes add this shift before they are negated, so every such code is at most -16
     * and never collides with -1, the group of root atoms. Example: ID 5, type 2 gives -(82 + 16)
     * = -98; decoding gives 98 - 16 = 82, and 82 / 16 = 5.
     */
    private static final int MULTIBONDCODE_SHIFT = BONDCODE_BASE;

    /**
     * Indexed by a query bond's type, this gives the concrete bond types that expandQueryBond
     * makes one atom copy for.
     */
    private static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    /**
     * Property set on the outer atoms of the crossing bonds of a repeating unit
     * that may occur zero times.
     */
    private static final String FALSE_HEAVY_ATOM_COUNT = "EXTRA_HEAVY_ATOM_COUNT";
    /**
     * Constant indicates ambiguous valence. To be returned by {@link #getValence(int)}.
     */
    public static final int AMBIGUOUS_VALENCE = -2;

    /*******************************************
     *      convertedMarkush variables         *
     *    - input Markush structure            *
     *    - bridge transformation              *
     *    - homology conversion                *
     *******************************************/

    /** Enumerable Markush structure without clean-up operations. */
    private RgMolecule convertedMarkush = null;

    /** Graph union of the enumerable Markush structure without clean-up operations. */
    private MoleculeGraph convertedMarkushUnion = null;

    /** Atom count of the graph union of the enumerable Markush structure without clean-up operations. */
    private int convertedMarkushUnionAtomCount = 0;

    /*******************************************
     *      sgBaseMarkush variables            *
     *    - sgroup working copy                *
     *     enumeration base structure!         *
     *******************************************/

    /**
     * Working copy of {@link #convertedMarkush}, the base structure of the enumeration.
     */
    private RgMolecule sgBaseMarkush = null;

    /** Graph union of {@link #sgBaseMarkush}. */
    private MoleculeGraph sgBaseMarkushUnion = null;

    /** Sgroups of {@link #sgBaseMarkush}. */
    private Sgroup[] sgBaseSgroups = null;

    /** Stacks that hold atoms to be expanded. */
    private Stack<MolAtom>[] atomStacks = null;

    /** Stack that holds bonds to be expanded. */
    private Stack<MolBond> bondStack = null;

    /** Counter for atom IDs. */
    private int nextID = 0;

    /** Expansion order of union atoms and sgroups. */
    private int[] order = null;
    /** List of parent IDs. */
    private IntVector parentIDVector = null;
    /** List of group numbers. */
    private IntVector groupVector = null;
    /** List of union IDs. */
    private IntVector unionIDVector = null;
    /** Array of parent IDs mapped to by IDs. */
    private int[] parentIDs = null; // to be created
    /** Array of group numbers mapped to by IDs. */
    private int[] groups = null; // to be created
    /** Array of union IDs mapped to by IDs. */
    private int[] unionIDs = null; // to be created

    /** Array of first children IDs mapped to by IDs. */
    private int[] firstChildIDs = null;
    /**
     * Together with firstChildIDs this forms a singly linked child list per ID: nextSiblingIDs[c]
     * is the next child of c's parent, and -1 ends the list. Both arrays are filled by
     * setAdditionalData.
     */
    private int[] nextSiblingIDs = null;

    /** Array of atom IDs mapped to by atom indices. */
    private int[] atomIds = null;

    /**
     * Maps atom indices of the converted Markush union to atom indices of the original structure. 0-based indexing.
     */
    int[] convIndexToOrigIndexMap;

    /** Atom is part of an ambiguous aromatic ring. */
    private boolean[] isAAAtom = null;

    /** Bond is part of an ambiguous aromatic ring. */
    private boolean[] isAABond = null;

    /** Initial value of the hasAAInfo field, when aromatic info is not stored, this is created lazy. */
    private static final int HAS_AA_UNKNOWN = -1;
    /** The arrays of the (non-)aromatic properties are available (isAAAtom, isAABond). */
    private static final int HAS_AA_TRUE = 0;
    /**
     * The supergraph is not aromatic, the molecule does not contain ambiguous aromatic feature.
     */
    private static final int HAS_AA_FALSE = 1;
    /**
     * Holds one of the three HAS_AA values. setAdditionalData sets it, and it decides whether the
     * ambiguous-aromatic queries read the cached arrays, compute from the union markers, or answer
     * false at once.
     */
    private int hasAAInfo = HAS_AA_UNKNOWN;

    /** Prefix of the repeating unit bridge marker properties used by MSS search. */
    private static final String REP_UNIT_DISCLOSURE_PREFIX = "REP_UNIT_DISCLOSURE_";


    /** Marker used by MSS search, the atom is at the outer end of the bridge. */
    private static final int REP_UNIT_OUTER = 0;
    /** Marker used by MSS search, the atom is at the inner end of the bridge. */
    private static final int REP_UNIT_INNER = 1;

    /** Expansion helper of {@link #sgBaseMarkush}, created lazy. */
    private ExpansionHelper expansionHelper = null;

    /** ID to expansionAtoms[] index transformation array. */
    private int[] expansionIDs = null;

    /** Expansion atoms of the last hit. */
    private MolAtom[] expansionAtoms = null;

    /**
     * True when initStructures was called for a real expansion with homology conversion; false
     * when setMolecule(mol, false) only copies the structure.
     */
    private boolean isNotDummy = false;

    /**
     * Makes sure initAtomProperties stamps union IDs on the converted union only once after each
     * initStructures call. getUnionID triggers it lazily.
     */
    private boolean atomPropertiesInitialized = false;

    /**
     * Increasing index of repeating units. To differentiate repeating units from each other.
     */
    private int repUnitCounter = 0;

    /**
     * Valence checking is turned off for the union graph. expand() turns it off again before
     * building, and expand(int[]) restores the source's own setting on the molecule it returns.
     */
    public Supergraph() {
        setValenceCheckEnabled(false);
    }

    /**
     * Builds the full expansion through setMolecule(mol), which rejects complex R-logic and
     * structures that ExpansionCounter refuses.
     */
    public Supergraph(Molecule mol) throws SupergraphException {
        this();
        setMolecule(mol);
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Search", licenseEnvironment);
    }

    /**
     * Called only after building or loading, and only when hasExpandedMarkushFeature(true) finds
     * an atom with a parent. A plain structure therefore needs no license.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Markush Search", licenseEnvironment);
    }

    /**
     * Layout, in order: a version byte, the min and max bounds, the four int arrays (each prefixed
     * by its length), the atom count followed by each atom's ID and atomic-number byte, and the
     * bond count followed by each bond's two atom indices and type byte. readSupergraph reads the
     * same order, so the two must change together.
     */
    private byte[] writeSupergraph() throws IOException {
        ByteVectorBuffer buffer = new ByteVectorBuffer();

        buffer.putByte(SAVE_FORMAT_VERSION);

        // The lower bound starts at -1 because parentIDs and groups use -1 for "none". groups may
        // also hold negative multicenter codes, so its minimum is included.
        int minValue = min(-1, new int[][]{groups});
        // The upper bound starts at the ID count. Each atom has its own ID, so the atom count
        // never exceeds the ID count, and the IDs and atom indices written through the same
        // serializer stay inside the range.
        int maxValue = max(parentIDs.length, groups, unionIDs, convIndexToOrigIndexMap);
        buffer.putInt(minValue);
        buffer.putInt(maxValue);

        IntegerSerializer serializer = new IntegerSerializer(buffer, minValue, maxValue);
        writeIntArray(buffer, serializer, parentIDs);
        writeIntArray(buffer, serializer, groups);
        writeIntArray(buffer, serializer, unionIDs);
        writeIntArray(buffer, serializer, convIndexToOrigIndexMap);

        int atomCount = getAtomCount();
        buffer.putInt(atomCount);
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = getAtom(i);
            serializer.write(getID(i));
            // Atomic numbers are written as one byte and read back with & 0xff, so values from 0
            // to 255 survive the round trip.
            buffer.putByte((byte) atom.getAtno());
        }

        int bondCount = getBondCount();
        buffer.putInt(bondCount);
        for (int i = 0; i < bondCount; i++) {
            MolBond bond = getBond(i);
            serializer.write(indexOf(bond.getAtom1()));
            serializer.write(indexOf(bond.getAtom2()));
            buffer.putByte((byte) bond.getType());
        }

        return buffer.toArray();
    }

    /**
     * Returns min of the intValue on arrays and the intValue
     */
    private static int min(int intValue, int[]... arrays) {
        // Empty arrays are skipped because Guava's Ints.min throws on an empty array; with every
        // array empty the result is just intValue.
        int min = intValue;
        for (int[] intArray : arrays) {
            if (intArray.length > 0) {
                min = Math.min(min, Ints.min(intArray));
            }
        }
        return min;
    }

    /**
     * Returns max of the intValue on arrays and the intValue
     */
    private static int max(int intValue, int[]... arrays) {
        // Same rule as min: empty arrays are skipped because Ints.max throws on them.
        int max = intValue;
        for (int[] intArray : arrays) {
            if (intArray.length > 0) {
                max = Math.max(max, Ints.max(intArray));
            }
        }
        return max;
    }

    /**
     * Precondition: initStructures has already set sgBaseMarkushUnion. Each atom is rebuilt as a
     * clone of union atom unionIDs[id], and only its ID and atomic number come from the stream.
     */
    private void readSupergraph(byte[] data) throws IOException, ClassNotFoundException {
        ByteVectorBuffer buffer = new ByteVectorBuffer(data);

        byte version = buffer.getByte();
        if (version != SAVE_FORMAT_VERSION) {
            throw new IOException(String.format("Cannot deserialize Supergraph with format version %d, it should be %d.", version, SAVE_FORMAT_VERSION));
        }

        int minValue = buffer.getInt();
        int maxValue = buffer.getInt();
        IntegerSerializer serializer = new IntegerSerializer(buffer, minValue, maxValue);
        parentIDs = readIntArray(buffer, serializer);
        groups = readIntArray(buffer, serializer);
        unionIDs = readIntArray(buffer, serializer);
        convIndexToOrigIndexMap = readIntArray(buffer, serializer);

        int atomCount = buffer.getInt();
        atomIds = new int[parentIDs.length];
        theAtoms = new MolAtom[atomCount];
        for (int i = 0; i < atomCount; i++) {
            int id = serializer.read();
            int atno = buffer.getByte() & 0xff;
            // Cloning the source union atom brings back the charges, query properties and marker
            // properties that the stream does not store.
            MolAtom origAtom = sgBaseMarkushUnion.getAtom(unionIDs[id]);
            MolAtom atom = origAtom.clone();
            atomIds[i] = id;
            setID(atom, id);

            if (atom.getAtno() != atno) {
                atom.setAtno(atno);
            }

            // The clone came from the Markush union, so attachment sgroup, repetition range and
            // link-node outer atoms are reset. Without this it would still look like an expandable
            // node.
            atom.setAttachParentSgroup(null);
            atom.setMaxRepetitions(1);
            atom.setMinRepetitions(1);

            atom.setLinkNodeOuterAtom(0, -1);
            atom.setLinkNodeOuterAtom(1, -1);

            add(atom);
        }

        // Bonds refer to atoms by their index in the atom list just rebuilt, so atoms must be read
        // before bonds. Types are read as signed bytes.
        int bondCount = buffer.getInt();
        theBonds = new MolBond[bondCount];
        for (int i = 0; i < bondCount; i++) {
            int index1 = serializer.read();
            int index2 = serializer.read();
            int type = buffer.getByte();

            MolBond bond = new MolBond(getAtom(index1), getAtom(index2));
            bond.setType(type);
            add(bond);
        }
    }


    /**
     * The length goes out as a plain int; the values go through the range-bounded serializer
     * shared by the caller.
     */
    private static void writeIntArray(ByteVectorBuffer buffer, IntegerSerializer serializer, int[] array) {
        buffer.putInt(array.length);
        for (int value : array) {
            serializer.write(value);
        }
    }

    private static int[] readIntArray(ByteVectorBuffer buffer, IntegerSerializer serializer) {
        int length = buffer.getInt();
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = serializer.read();
        }
        return array;
    }

    /**
     * Return structure that contains serialized supergraph in "SG_STRUCTURE" property.
     *
     * @return the molecule containing serialized supergraph
     */
    public Molecule saveStructure() throws SupergraphException {
        // The carrier is a clone of the converted Markush and not the input, because loadStructure
        // takes it as an already converted structure. The ID and union markers are stripped before
        // the bytes are attached.
        try {
            byte[] data = writeSupergraph();
            Molecule mol = convertedMarkush.cloneMoleculeWithDocument();
            clearOwnMarkers(mol);
            mol.setPropertyObject(SG_STRUCTURE, data);
            return mol;
        } catch (IOException e) {
            throw new SupergraphException("Could not save Supergraph data.", e);
        }
    }

    /**
     * Load from structure which contains serialized supergraph.
     *
     * @param mol the molecule containing serialized supergraph
     */
    public void loadStructure(Molecule mol) throws SupergraphException {
        // A missing property fails with the molecule's name in the message, so a caller can tell
        // which record held no saved data.
        byte[] data = (byte[])mol.getPropertyObject(SG_STRUCTURE);
        if (data == null) {
            throw new SupergraphException("" + SG_STRUCTURE + " molecule property is not set.\nMolecule name: " + mol.getName());
        }
        // The property is cleared before initStructures because, with prepared set to true, the
        // given molecule itself becomes convertedMarkush without cloning; the caller's molecule is
        // owned by this supergraph from here on.
        mol.setPropertyObject(SG_STRUCTURE, null);
        initStructures(mol, true, true);
        try {
            readSupergraph(data);
        } catch (Exception e) {
            throw new SupergraphException("Could not load Supergraph data.\nMolecule name: " + convertedMarkush.getName(), e);
        }
        // The child lists and aromaticity cache are derived data and are not serialized, so they
        // are rebuilt from the restored arrays.
        setAdditionalData();
        if (hasExpandedMarkushFeature(true)) {
            checkLicense();
        }
    }

    public Molecule getConvertedMarkush() {
        return convertedMarkush;
    }

    /**
     * Sets the Markush argument to represent.
     * @param mol a Markush structure
     * @throws SupergraphException if the Markush being set contains
     * complex R-logic in its R atoms
     */
    public void setMolecule(Molecule mol) throws SupergraphException {
        setMolecule(mol, true);
    }

    /**
     * Order matters: the structure checks run first, then conversion, then either full expansion
     * (create true) or a plain root copy (create false). After that come ID caching, derived data
     * and the license check, each of which reads arrays that the step before it filled.
     */
    public void setMolecule(Molecule mol, boolean create) throws SupergraphException {
        if (!RgMolChecker.isEnumerable(mol)) {
            throw new SupergraphException("Markush structure with complex R-logic is not supported.");
        }
        try {
            ExpansionCounter.checkMarkushStructure(mol);
        } catch (ExpansionException e) {
            throw new SupergraphException(e.getMessage() + "\nMolecule name: " + mol.getName(), e);
        }
        initStructures(mol, create, false);
        if (create) {
            expand();
        } else {
            setDummyData();
        }
        setAtomIds();
        setAdditionalData();
        if (hasExpandedMarkushFeature(true)) {
            checkLicense();
        }
    }

    /**
     * Supergraph is copy of markush structure
     */
    private void setDummyData() {
        // Only the root of an RgMolecule is copied; R-group members are never inserted. Each atom
        // gets the next ID in atom order, has parent and group -1, and takes its atom index as its
        // union ID.
        Molecule mol = sgBaseMarkush.clone();
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule) mol).getRoot();
        }
        fuse(mol, false);
        int count = getAtomCount();
        parentIDs = new int[count];
        groups = new int[count];
        unionIDs = new int[count];
        nextID = 0;
        for (int i = 0; i < count; i++) {
            setID(getAtom(i));
            parentIDs[i] = -1;
            groups[i] = -1;
            unionIDs[i] = i;
        }
    }

    /**
     * Rebuilds the child/sibling lists from parentIDs and, in the same pass, the
     * ambiguous-aromatic caches. It must run after atomIds is set, because it walks atoms by index
     * and reads their IDs.
     */
    private void setAdditionalData() {
        final int ID_END = -1;
        firstChildIDs = new int[parentIDs.length];
        int[] lastChildIDs = new int[parentIDs.length];
        nextSiblingIDs = new int[parentIDs.length];

        // The state is set to unknown first, so the isAmbiguousAromaticAtom calls below compute
        // from the union markers instead of reading arrays that are only half built.
        hasAAInfo = HAS_AA_UNKNOWN;

        /*
         *  Storing aromaticity info.
         */
        boolean hasAA = false;
        boolean[] tIsAAAtom = null;
        boolean[] tIsAABond = null;

        isAAAtom = null;
        isAABond = null;

        Arrays.fill(firstChildIDs, ID_END);
        Arrays.fill(lastChildIDs, ID_END);
        Arrays.fill(nextSiblingIDs, ID_END);

        int count = getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = getAtom(i);
            int id = atomIds[i];
            // Atoms present in the graph store -(index + 1), so the value is negative and tells
            // them apart from IDs that have children, whose entry is a non-negative ID.
            // getAtomIndex decodes it.
            firstChildIDs[id] = -i - 1; // this tag also show atom is in the Supergraph
            // Climbs from the atom towards the root. A parent seen for the first time gets this ID
            // as its first and last child and is then linked into its own parent in turn. At a
            // parent that already has a list, the ID is appended and the climb stops, since that
            // parent's ancestors are already linked. Example: IDs 7 and 8 both with parent 3: 7
            // starts 3's list; for 8, nextSiblingIDs[7] = 8.
            int r = id;
            while ((r = parentIDs[r]) != ID_END) {
                if (firstChildIDs[r] != ID_END) {
                    int c = lastChildIDs[r];
                    nextSiblingIDs[c] = id;
                    lastChildIDs[r] = id;
                    break;
                } else {
                    firstChildIDs[r] = id;
                    lastChildIDs[r] = id;
                    id = r;
                }
            }

            // The two arrays are allocated only when the first ambiguous atom is met, so
            // non-aromatic structures keep both fields null.
            boolean aa = isAmbiguousAromaticAtom(i);
            if (aa) {
                if (!hasAA) {
                    tIsAAAtom = new boolean[count];
                    tIsAABond = new boolean[getBondCount()];
                }
                hasAA = true;
                tIsAAAtom[i] = true;

                int bc = atom.getBondCount();
                for (int j = 0; j < bc; j++) {
                    MolBond b = atom.getBond(j);
                    MolAtom na = b.getOtherAtom(atom);
                    int naIndex = indexOf(na);
                    // A bond is tested only from its higher-indexed end and only when the
                    // neighbour is already flagged, so each bond is evaluated once, after both of
                    // its atoms' flags are known.
                    if (naIndex < i && tIsAAAtom[naIndex]) {
                        int bIdx = indexOf(b);
                        tIsAABond[bIdx] = isAmbiguousAromaticBond0(i, naIndex);
                    }
                }
            }
        }

        if (hasAA) {
            hasAAInfo = HAS_AA_TRUE;
            isAAAtom = tIsAAAtom;
            isAABond = tIsAABond;
        } else {
            hasAAInfo = HAS_AA_FALSE;
        }
    }

    /**
     * Stores the atom IDs by atom indices. The index of IDs position in the array are the atom
     * indices, and the elements of the array are the IDs.
     */
    private void setAtomIds() {
        // Caches the property lookup so that getID(int) is a plain array read. It must be called
        // again whenever atoms are added or removed, because entries are keyed by atom index.
        atomIds = new int[parentIDs.length];
        Arrays.fill(atomIds, -1);
        int count = getAtomCount();
        for (int i = 0; i < count; i++) {
            atomIds[i] = getID(getAtom(i));
        }
    }

    /**
     * This is the inverse of the ID-&gt;atom index relation defined by the
     * methods {@link #getID(int)} and {@link #getID(beldetia.struc.MolAtom)}.
     *
     * @param id the ID of one of the atoms in the supergraph molecule
     * @return the atom index belonging to the ID, or -1 if no atom has this ID
     */
    public int getAtomIndex(int id) {
        // Decodes the marker set by setAdditionalData: a stored -5 gives index 4. A non-negative
        // entry means the ID has children and is no longer in the graph, so the result is -1, as
        // it is for -1 itself.
        return firstChildIDs[id] < 0 ? -firstChildIDs[id] - 1 : -1;
    }


    /**
     * Returns the ID of the atom at the given supergraph index.
     */
    public final int getID(int sgIndex) {
        // While atomIds is still null, as it is during building and before setAtomIds runs, the ID
        // is read from the atom property.
        return atomIds != null ? atomIds[sgIndex] : getID(getAtom(sgIndex));
    }

    /**
     * Returns number of IDs, an ID upper bound.
     */
    public int getIDCount() {
        // IDs are allocated densely from 0, including IDs of atoms that expansion later replaced,
        // so this count can exceed the atom count.
        return parentIDs.length;
    }

    /**
     * Returns the parent atom's ID.
     * The root(s) has -1 parent.
     *
     * @param sgIndex the atom index position in the supergraph;
     * @return the ID of sgIndex position's parent.
     */
    public int getParentID(int sgIndex) {
        return getParentIDByID(getID(sgIndex));
    }

    /**
     * Returns parent ID of the input ID. -1 when does not have parent.
     */
    public int getParentIDByID(int id) {
        return parentIDs[id];
    }

    /**
     * Returns the array of children IDs.
     *
     * @param id the atom ID.
     * @return the array containing the children IDs.
     */
    public int[] getChildrenIDs(int id) {
        // Walks the linked list twice, once to size the array and once to fill it. An ID whose
        // entry is negative (an atom still in the graph) stops the loop at once and gives an empty
        // array.
        int childCount = 0;
        for (int c = firstChildIDs[id]; c >= 0; c = nextSiblingIDs[c]) {
            childCount++;
        }
        int[] res = new int[childCount];
        int childIndex = 0;
        for (int c = firstChildIDs[id]; c >= 0; c = nextSiblingIDs[c]) {
            res[childIndex++] = c;
        }
        return res;
    }

    /**
     * Get the user defined parent, which is the first ancestor not made by homology conversion.
     * If the atom in input index is not a homology conversion result, -1 is returned.
     *
     * <p>Do not use {@link #getParentID(int)} to avoid confusion.
     *
     * @param sgIndex index of input atom
     * @return user defined parent ID
     */
    public int getUserDefParentID(int sgIndex) {
        int id = getID(sgIndex);

        if (!isHomologyConversionResultByID(id, true)) {
            return -1;
        }

        // Climbs while the ancestor is itself a homology conversion result. It returns the first
        // ancestor that is not, or -1 if the chain reaches the root first.
        for (;
            id != -1 && isHomologyConversionResultByID(id, true);
            id = getParentIDByID(id)) {
        }
        return id;
    }

    /**
     * Enumerates a molecule represented by the graph union hit.
     * Coordinates are generated if the converted structure has none.
     * @param hit supergraph atom indices, which possibly has gaps (negative values).
     * @return a molecule represented by the graph union hit
     */
    public Molecule expand(int[] hit) throws SupergraphException {
        // Homology atoms are not expanded, and converted homologies are turned back into their
        // user-defined form.
        return expand(hit, false, true);
    }

    public Molecule expand(int[] hit, boolean expandHomology, boolean deconvertHomologies) throws SupergraphException {
        // The two arrays are indexed by ID and reused between calls; they are reallocated only
        // when the ID count has changed.
        if (expansionIDs == null || expansionIDs.length != parentIDs.length) {
            expansionIDs = new int[parentIDs.length];
            expansionAtoms = new MolAtom[parentIDs.length];
        }
        Arrays.fill(expansionIDs, -1);
        // IDs are handed out again from 0 while the base clone is stored. expansionAtoms is
        // indexed by supergraph ID, so the visiting order and skip rules of store must match those
        // used when the supergraph was built.
        nextID = 0;

        Molecule expansionBaseMol = convertedMarkush.clone();

        // Helper atoms are added to the R-group members of the clone so that repeating units
        // crossing into them have the same shape as during building.
        if (expansionBaseMol instanceof RgMolecule) {
            // Add missing helper atoms to the RgMolecule's members as well.
            // This will help to store the sgroups correctly.
            addHelperAtomsToRgMol((RgMolecule) expansionBaseMol);
        }

        // createSgroupMarker looks sgroups up in this array, so it has to list the sgroups of the
        // base that is about to be expanded.
        sgBaseSgroups = expansionBaseMol.getSgroupArray();

        Molecule mol = expansionBaseMol.clone();
        ValenceCheckOptions valenceCheckOptions = expansionBaseMol.getValenceCheckOptions();
        boolean valenceCheckEnabled = expansionBaseMol.isValenceCheckEnabled();
        mol.setValenceCheckEnabled(false);
        if (mol.getDim() == 0) {
            Cleaner.clean(mol, 2, null);
        }
        // Registers every root atom (R-group attachment atoms included) and the repeating-unit
        // markers under fresh IDs in expansionAtoms.
        store(mol, true);

        // For each hit atom, setExpansionIDs records at every ancestor which alternative was
        // chosen. Incompatible hit atoms raise a SupergraphException here.
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                int id = getID(hit[i]);
                setExpansionIDs(mol, id);
                // A group below -1 is a multicenter code. The member atom that the copy was bonded
                // to must be selected as well, otherwise the bond could not be rebuilt.
                if (groups[id] < -1) {
                    // bond parent
                    int mid = getBondAtomID(groups[id]);
                    setExpansionIDs(mol, mid);
                }
            }
        }

        // After this call hit holds IDs and not supergraph indices; the final loop depends on
        // that.
        regulateHomologyExpansion(mol, hit, expandHomology);

        // Expansion starts at ID 0, the first root run, and recurses into each chosen alternative.
        // Bonds are fixed afterwards, because expandBonds needs every partner atom already placed.
        expandAtoms(mol, expansionBaseMol, 0);
        // Helper atoms are removed before bond expansion; removeHelperAtom rejoins the two sides
        // of each split bond.
        removeHelperAtoms(mol);
        expandBonds(mol);
        if (deconvertHomologies) {
            // convert homology atoms back
            HomologyConversionUtil.deconvertHomologies(mol, false);
        }
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            mol = ExpansionUtil.fixRgroupDefs(rgmol);
        }
        // Markers are cleared last, because the loop below and expandBonds still read the ID
        // properties.
        clearMarkers(mol);

        // Each hit entry is turned from an ID into the index of the matching atom in the returned
        // molecule; expansionAtoms is cleared afterwards so that no atoms are held between calls.
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                hit[i] = mol.indexOf(expansionAtoms[hit[i]]);
            }
        }
        Arrays.fill(expansionAtoms, null);

        // The source's valence settings are restored only on the finished molecule, since the
        // partial structures would fail valence checks.
        mol.setValenceCheckEnabled(valenceCheckEnabled);
        mol.setValenceCheckOptions(valenceCheckOptions);
        mol.valenceCheck();
        return mol;
    }

    /**
     * Replaces the supergraph indices in the hit array by IDs. If the homology
     * atoms are not to be expanded, the homology R-atoms are deconverted, their
     * expansion is switched off and the hit IDs are replaced by the user defined
     * parent IDs where there is one.
     *
     * @param mol converted expanded molecule
     * @param hit array of supergraph atom indices
     * @param expandHomology if true the homology atoms are expanded
     */
    private void regulateHomologyExpansion(Molecule mol, int[] hit,
                                           boolean expandHomology) {
        // When homologies are expanded, it only turns supergraph indices into IDs, which is what
        // the rest of expand(int[]) expects.
        if (expandHomology) {
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] >= 0) {
                    int correctedID = getID(hit[i]);
                    hit[i] = correctedID;
                }
            }
            return;
        }

        /* If new expansion ID associated with the original homology atom
         * is set to -1, then its children will not store the starter atom
         * as parent.
         */
        IntVector homologyAtoms = new IntVector();
        // Collects the converted-union indices of the homology R-atoms, so that every supergraph
        // ID derived from one of them can be found below.
        int n = convertedMarkush.getGraphUnion().getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom atom = (MolAtom) convertedMarkush.getAtom(i);
            if (HomologyConversionUtil.isHomologyRatom(atom)) {
                homologyAtoms.add(i);
            }
        }

        // Only atoms with atomic number 134 that carry the homology mark are deconverted in the
        // working molecule.
        int n1 = mol.getGraphUnion().getAtomCount();
        for (int i = 0; i < n1; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 134 &&
                HomologyConversionUtil.isHomologyRatom(atom)) {
                HomologyConversionUtil.deconvertAtom(atom);
            }
        }

        //Re-generate homology expansion IDs
        if (homologyAtoms.size() > 0) {
            // Clearing the choice for these IDs makes expandAtoms skip them, so the homology atom
            // stays unexpanded and its descendants never refer to it as a parent.
            for (int i = 0; i < groups.length; i++) {
                int origInd = getConvertedAtomIndexByID(i);
                if (homologyAtoms.contains(origInd)) {
                    expansionIDs[i] = -1;
                }
            }
        }

        // Hits inside a homology expansion are moved up to the user-defined ancestor, since that
        // is the atom that exists in the result.
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                int id = getID(hit[i]);
                int userDefParent = getUserDefParentID(hit[i]);
                hit[i] = userDefParent == -1 ? id : userDefParent;
            }
        }
    }

    /**
     * Recursively expands the atoms of the group starting at the given ID.
     */
    private void expandAtoms(Molecule mol, Molecule expansionBaseMol, int id)
            throws SupergraphException {
        // Walks the run of consecutive IDs that share this ID's parent and group, which are the
        // atoms of one inserted alternative. The run ends at the first ID with a different parent
        // or group.
        int group = groups[id];
        int pid = parentIDs[id];
        for (int i = id; i < groups.length && groups[i] == group &&
                parentIDs[i] == pid; i++) {
            // Only atoms with a recorded choice are expanded. When the expansion stored new atoms,
            // the replaced atom's slot is cleared and the new run starting at the chosen ID is
            // processed recursively.
            if (expansionIDs[i] != -1) {
                if (expandAtom(mol, expansionBaseMol, expansionAtoms[i], expansionIDs[i])) {
                    expansionAtoms[i] = null;
                    expandAtoms(mol, expansionBaseMol, expansionIDs[i]);
                }
            }
        }
    }

    /**
     * nextID is set to the chosen ID so that the atoms stored during insertion take the same IDs
     * as that alternative had in the supergraph.
     */
    private boolean expandAtom(Molecule mol, Molecule expansionBaseMol, MolAtom atom, int id) throws SupergraphException {
        nextID = id;
        int group = groups[id];
        // Repeating-unit markers are tested first and link nodes before atomic number 134, because
        // an atom that is a link node can also have that number and must take the link-node path.
        if (isRepeatingUnitMarker(atom)) {
            expandRepeatingUnit(mol, atom, group);
        } else if (atom.isLinkNode()) {
            expandLinkNode(mol, atom, group);
        } else if (atom.getAtno() == 134) {
            expandRgroup(mol, expansionBaseMol, atom, group);
        } else if (atom.getAtno() == 128) {
            expandAtomList(atom, group);
        }
        // true only if the branch taken stored at least one atom; an undefined R-group or an
        // unhandled atom kind leaves nextID unchanged.
        return nextID > id;
    }

    /**
     * Replaces the atom list by the element given by the group, used by
     * {@link #expand(int[])}.
     *
     * @see #expand(int[])
     */
    private void expandAtomList(MolAtom atom, int group) {
        // The group of an atom-list choice is the chosen atomic number, since
        // expandAtomList(MolAtom) stores each copy with its own element number as group. The atom
        // keeps its union ID and takes the next ID.
        int uid = getUnionID(atom);
        atom.setList(null);
        atom.setAtno(group);
        int id = setID(atom);
        setUnionID(atom, uid);
        expansionAtoms[id] = atom;
    }

    /**
     * Handles the atoms whose ID still has a recorded choice, which are the atoms that had copies
     * made for query or multicenter bonds. The set is ordered by the chosen ID.
     */
    private void expandBonds(Molecule mol) throws SupergraphException {
        TreeSet<MolAtom> set = new TreeSet<MolAtom>(atomExpansionComparator);
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (expansionIDs[getID(atom)] != -1) {
                set.add(atom);
            }
        }
        // Each round moves one atom one level down. The chosen child's group gives the partner ID
        // and bond type, the bond is typed or created, and the atom takes the child's ID. It
        // leaves the set once its new ID has no choice of its own.
        while (!set.isEmpty()) {
            MolAtom atom1 = set.first();
            int id = getID(atom1);
            int eid = expansionIDs[id];
            int group = groups[eid];
            // getBondAtomID handles positive query-bond codes and negative multicenter codes
            // alike.
            int oid = getBondAtomID(group);
            MolAtom atom2 = expansionAtoms[oid];
            if (atom2 != null) {
                MolBond bond = atom1.getBondTo(atom2);
                int bondType = getBondType(group);
                MulticenterSgroup msg = null;
                // A missing bond means the partner is a multicenter member. The sgroup that links
                // the partner to this atom's side is ungrouped and replaced by a direct bond of
                // the decoded type.
                if (bond == null) {
                    msg = getRepresentedMultiBond(mol, atom2, atom1);
                    mol.ungroupSgroup(msg);
                    bond = new MolBond(atom1, atom2);
                    bond.setType(bondType);
                    mol.add(bond);
                } else {
                    bond.setType(bondType);
                }
            }

            expansionIDs[id] = -1;
            expansionAtoms[id] = null;
            setID(atom1, eid);
            expansionAtoms[eid] = atom1;
            if (expansionIDs[eid] == -1) {
                set.remove(atom1);
            }
        }
    }

    /**
     * Orders atoms by the chosen expansion ID of their current ID, so lower choices are handled
     * first in expandBonds.
     */
    private final Comparator<MolAtom> atomExpansionComparator =
            new Comparator<MolAtom>() {
                public int compare(MolAtom a1, MolAtom a2) {
                    int id1 = getID(a1);
                    int id2 = getID(a2);
                    return expansionIDs[id1] - expansionIDs[id2];
                }

                @Override
                public boolean equals(Object obj) {
                    return super.equals(obj);
                }
            };

    /**
     * Among the multicenter sgroups that contain sgroupAtom, it returns the one whose central atom
     * is bonded to outerAtom, and throws when there is none.
     */
    private static MulticenterSgroup getRepresentedMultiBond(Molecule mol, MolAtom sgroupAtom, MolAtom outerAtom) throws SupergraphException {
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(mol, sgroupAtom);
        for (int i = 0; i < sgroups.length; i++) {
            MolAtom ca = (MolAtom) sgroups[i].getCentralAtom();
            if (ca.isBoundTo(outerAtom)) {
                return sgroups[i];
            }
        }
        throw new SupergraphException("Represented multibond is not found.\nmolecule name: " + mol.getName());
    }

    /**
     * For each ancestor still without a choice, it scans back over the run of consecutive IDs that
     * share the current parent and group, and records the run's first ID as that parent's choice.
     * Example: parent 3 with member 0 at IDs 10–12 and member 1 at IDs 13–14; hit ID 14 scans back
     * to 13, so expansionIDs[3] = 13.
     */
    private void setExpansionIDs(Molecule mol, int id) throws SupergraphException {
        int group = groups[id];
        int pid = parentIDs[id];
        int i = id;
        while (pid != -1 && expansionIDs[pid] == -1) {
            do {
                i--;
            } while (parentIDs[i] == pid && groups[i] == group);
            expansionIDs[pid] = i + 1;
            i = pid;
            group = groups[i];
            pid = parentIDs[i];
        }
        // An ancestor that already has a choice must agree with this atom's group. Two hit atoms
        // from different alternatives of one node cannot be in one molecule.
        if (pid != -1 && groups[expansionIDs[pid]] != group) {
            throw new SupergraphException("Incompatible atom set: pid=" + pid +
                    " expansionIDs[pid]=" + expansionIDs[pid] +
                    " groups[expansionIDs[pid]]=" + groups[expansionIDs[pid]] +
                    " group=" + group + "\nmolecule name: " + mol.getName());
        }
    }

    /**
     * This method is also called for the reading of the supergraph structure from the
     * molecule. In that case {@code prepared} is true.
     *
     * @param mol     the molecule perhaps containing serialized supergraph
     * @param isNotDummy whether the supergraph is created by expansion (homology conversion is applied)
     * @param prepared true if the molecule is already converted, used for reading the supergraph structure
     *                 from the molecule property
     */
    private void initStructures(Molecule mol, boolean isNotDummy, boolean prepared) {
        // The non-prepared path works on a clone, so the caller's molecule is not changed. The
        // prepared path (loadStructure) uses the given molecule directly, and the index map comes
        // from the serialized data.
        this.isNotDummy = isNotDummy;
        if (!prepared) {
            mol = mol.clone();
            ungroupContractibleSgroups(mol);
            int[] bridgeTransformationMap = transformRgroupBridges(mol);
            int[] homologyConversionMap;
            // Homology conversion runs only for a real expansion and only when the input has no
            // homology R-atoms yet; otherwise the identity map keeps indices unchanged.
            if (isNotDummy && !HomologyConversionUtil.hasHomologyRatom(mol)) {
                HomologyConversionUtil homologyConverter = new HomologyConversionUtil(mol);
                mol = homologyConverter.getConvertedMol();
                homologyConversionMap = homologyConverter.getMap();
                // ungroup again
                ungroupContractibleSgroups(mol);
            } else {
                // combineMaps applies the homology map first and the bridge map second, because
                // homology conversion ran on the already bridge-transformed structure.
                homologyConversionMap = createIdentityMap(mol.getGraphUnion().getAtomCount());
            }
            // 'put the atom correspondences together in a concatenate way, the result is in convIndexToOrigIndexMap'
            convIndexToOrigIndexMap = combineMaps(homologyConversionMap, bridgeTransformationMap);
        }

        // Plain molecules are wrapped, so the rest of the code can always use RgMolecule calls.
        convertedMarkush = getAsRgMolecule(mol);

        convertedMarkushUnion = convertedMarkush.getGraphUnion();
        convertedMarkushUnionAtomCount = convertedMarkushUnion.getAtomCount();

        // Loading leaves the union IDs to be stamped lazily by getUnionID.
        atomPropertiesInitialized = false;
        if (!prepared) {
            initAtomProperties();
        }

        // Expansion ungroups and edits sgroups on sgBaseMarkush, so a fresh build works on a
        // clone; a loaded supergraph never expands, so it shares the converted object.
        sgBaseMarkush = prepared ? convertedMarkush : convertedMarkush.clone();
        sgBaseMarkushUnion = sgBaseMarkush.getGraphUnion();
        sgBaseSgroups = sgBaseMarkush.getSgroupArray();

        expansionHelper = null; // to be created lazy
    }

    /**
     * Ungroups contractable sgroups, thus the atoms belonging to these sgroups will be directly
     * accessible from the molecule to which the Supergraph is initialized from.
     */
    private static void ungroupContractibleSgroups(Molecule mol) {
        // Superatom, amino acid and multiple groups are ungrouped, so their atoms become ordinary
        // atoms of the graph that expansion can reach.
        mol.setGUIContracted(true);
        mol.ungroupSgroups(EnumSet.of(SgroupType.SUPERATOM, SgroupType.AMINOACID,
            SgroupType.MULTIPLE));
    }

    private static RgMolecule getAsRgMolecule(Molecule mol) {
        if (mol instanceof RgMolecule) {
            return (RgMolecule) mol;
        }
        RgMolecule rgMol = new RgMolecule();
        rgMol.setRoot(mol);
        return rgMol;
    }

    private static int[] transformRgroupBridges(Molecule mol) {
        // Without bridges the map is the identity over the union atom count.
        if (!(mol instanceof RgMolecule) || ((RgMolecule) mol).getRgroupBridgeCount() == 0) {
            return createIdentityMap(mol.getGraphUnion().getAtomCount());
        }

        // Each union atom is tagged with its index before the transformation; afterwards the tag
        // tells where each atom came from.
        final String prop = "bridgeTransformationOrigIndex";
        RgMolecule markush = (RgMolecule) mol;

        // 'store the index of the atoms: will be used to generate the final array'
        int count = markush.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            markush.getAtom(i).putProperty(prop, i);
        }

        ExpansionUtil.transformRgroupBridges(markush, true);

        // The map is indexed by the transformed union. An atom without the tag was created by the
        // transformation and maps to -1, and such atoms with atomic number 134 are marked for
        // isConvertedRgroupBridge.
        int[] map = new int[markush.getGraphUnion().getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            MolAtom atom = (MolAtom) markush.getAtom(i);
            Integer index = (Integer) atom.getProperty(prop);
            atom.removeProperty(prop);
            map[i] = index != null ? index.intValue() : -1;
            if (atom.getAtno() == 134 && index == null) {
                atom.putProperty(BRIDGE_TRANSFORMED_RATOM_MARKER, true);
            }
        }
        return map;
    }

    /**
     * Tell whether an R atom is made by R-group bridge transformation.
     */
    public static boolean isConvertedRgroupBridge(MolAtom atom) {
        return atom.getAtno() == 134 &&
               atom.getProperty(BRIDGE_TRANSFORMED_RATOM_MARKER) != null;
    }

    /**
     * Create an array of the given length containing increasing values starting from zero.
     */
    private static int[] createIdentityMap(int length) {
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = i;
        }
        return array;
    }

    /**
     * Creates a map that aligns element positions, that is f[i] = merge_array(i, maps).
     */
    private static int[] combineMaps(int[]... maps) {
        // since f[converted index] = original index
        // after making transformations to the molecule, the index map need
        // to make the transformations as well. The order should be reversed
        // that is the last transformation's parameters have to be modified first:

        int[] combinedMap = new int[maps[0].length];
        // Each index is passed through the maps in argument order; an index that is negative or
        // out of range for a map gives -1. Example: maps [0,1,-1,1] then [2,0]: index 3 gives 1,
        // then 0; index 2 gives -1.
        for (int i = 0; i < combinedMap.length; i++) {
            int x = i;
            for (int[] map : maps) {
                x = 0 <= x && x < map.length ? map[x] : -1;
            }
            combinedMap[i] = x;
        }
        return combinedMap;
    }

    /**
     * Clears whatever markers are set to this expanded molecule.
     *
     * @param mol An enumerated structure
     */
    public static void clearMarkers(Molecule mol) {
        clearOwnMarkers(mol);
        AromUtil.clearAmbigAromRingMarkers(mol);
    }

    /**
     * Covers every atom of the graph union, so R-group member atoms lose the ID, union ID and
     * ligand index keys too.
     */
    private static void clearOwnMarkers(Molecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getAtomCount()-1; i >= 0; i--) {
            MolAtom atom = union.getAtom(i);
            atom.removeProperty(LIGAND_INDEX);
            atom.removeProperty(SG_ATOMID);
            atom.removeProperty(SG_UNION_ATOMID);
        }
    }

    /**
     * Expands the Markush structure into this supergraph.
     */
    private void expand() throws SupergraphException {
        // The expansion order must be known before atoms are stored, because store pushes each
        // expandable atom onto the stack for its order step.
        try {
            findExpansionOrder();
        } catch (ExpansionException e) {
            throw new SupergraphException("" + e.getMessage() + "\nmolecule name: " + convertedMarkush.getName(), e);
        }

        // The vectors grow as IDs are handed out and become fixed arrays at the end; the old
        // arrays are set to null so that nothing reads stale values meanwhile.
        parentIDVector = new IntVector();
        groupVector = new IntVector();
        unionIDVector = new IntVector();

        parentIDs = null;
        groups = null;
        unionIDs = null;

        setValenceCheckEnabled(false);

        // Only the root is fused in; R-group members enter through expandRgroup.
        Molecule mol = sgBaseMarkush.getRoot().clone();
        fuse(mol, false);
        // Atoms are expanded first, then multicenter bonds, then query bonds, since each later
        // step works on the copies made by the one before.
        expandAtoms();
        expandMultiBonds();
        expandBonds();
        // The replaced originals were isolated instead of deleted; removing them here leaves their
        // IDs in the arrays, which is why the ID count can exceed the atom count.
        removeIsolatedAtoms();
        removeIsolatedBonds();

        parentIDs = parentIDVector.toArray();
        groups = groupVector.toArray();
        unionIDs = unionIDVector.toArray();

        parentIDVector = null;
        groupVector = null;
        unionIDVector = null;
    }

    /**
     * order maps a union index (atoms first, then sgroup markers at the atom count plus the sgroup
     * index) to its step in the helper's sequence, and -1 to positions that are not listed.
     */
    private void findExpansionOrder() throws ExpansionException {
        initExpansionHelper();
        int[] sequence = expansionHelper.findExpansionSequence();
        order =
                new int[convertedMarkushUnionAtomCount +
                        sgBaseMarkush.getSgroupCount()];
        Arrays.fill(order, -1);
        for (int i = 0; i < sequence.length; i++) {
            order[sequence[i]] = i;
        }
    }

    private void expandAtoms() throws SupergraphException {
        initAtoms();
        ArrayList<MolAtom> helperAtomList = new ArrayList<MolAtom>();
        addHelperAtoms(helperAtomList);
        // Stacks are drained in step order. An expansion may push new atoms, and the inner loop
        // takes in those pushed onto the current stack. A thread interrupt stops the work and
        // leaves the graph partly expanded.
        for (int i = 0; i < atomStacks.length; i++) {
            while (!Thread.currentThread().isInterrupted() &&
                    !atomStacks[i].empty()) {
                MolAtom atom = atomStacks[i].pop();
                // Atoms moved out by extractFrag or otherwise dropped from this graph are skipped.
                if (indexOf(atom) != -1) {
                    if (isRepeatingUnitMarker(atom)) {
                        expandRepeatingUnit(atom, helperAtomList);
                        // The counter separates the disclosure keys of different repeating units,
                        // so the markers of one unit never merge with those of another.
                        repUnitCounter++;
                    } else if (atom.isLinkNode()) {
                        expandLinkNode(atom, helperAtomList);
                    } else if (atom.getAtno() == 134) {
                        expandRgroup(atom, helperAtomList);
                    } else if (atom.getAtno() == 128) {
                        expandAtomList(atom);
                    }
                }
            }
        }
        atomStacks = null;
        // Helper atoms are removed only after all atoms are expanded, because their bond sets
        // record which side each copy joins.
        removeHelperAtoms(helperAtomList);
    }

    private void initAtoms() {
        // One stack per step, at least one even when order is empty. Example: order {2, -1, 0}
        // gives three stacks.
        int max = (order.length > 0 ? Math.max(Ints.max(order), 0) : 0) + 1;
        atomStacks = new Stack[max];
        for (int i = 0; i < max; i++) {
            atomStacks[i] = new Stack<MolAtom>();
        }
        // The stacks are created before store() runs so the root atoms it registers are pushed;
        // root IDs start at 0.
        nextID = 0;
        store();
    }

    /**
     * Uses the same visiting order and skip rules as the building-phase store methods: helper
     * atoms are never stored, and attachment atoms (atomic number 138) only when the flag is set.
     * This keeps the IDs equal to the supergraph's.
     */
    private void store(MoleculeGraph mol, boolean includeRgroupAttachments) {
        int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (!isHelperAtom(atom) && (includeRgroupAttachments || atom.getAtno() != 138)) {
                int id = setID(atom);
                expansionAtoms[id] = atom;
            }
        }
        if (mol instanceof Molecule) {
            storeSgroups((Molecule) mol);
        }
    }

    /**
     * Only non-polymer repeating units with at most four crossing bonds are handled. Those with
     * two or four get a marker registered under an ID; those with 0, 1 or 3 are ungrouped after
     * the loop, so that sgroup indices do not shift while it runs.
     */
    private void storeSgroups(Molecule mol) {
        ArrayList<Sgroup> ungroupList = new ArrayList<Sgroup>();
        int count = mol.getSgroupCount();
        for (int i = 0; i < count; i++) {
            Sgroup sgroup = mol.getSgroup(i);
            int x = sgroup.findCrossingBonds().length;
            if (sgroup instanceof RepeatingUnitSgroup &&
                !PolymerUtil.isPolymerSgroup(sgroup) && x <= 4) {
                if (x == 2 || x == 4) {
                    MolAtom sgroupMarker = createSgroupMarker(sgroup);
                    int id = setID(sgroupMarker);
                    expansionAtoms[id] = sgroupMarker;
                } else {
                    ungroupList.add(sgroup);
                }
            }
        }
        for (Sgroup sgroup : ungroupList) {
            mol.ungroupSgroup(sgroup);
        }
    }

    private void store() {
        int count = getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = getAtom(i);
            store(atom, -1, -1);
        }
        // Repeating units of the root are turned into marker atoms, which are added to this graph
        // and pushed like other expandable atoms.
        storeSgroups(this, -1, -1);
    }

    private void store(MoleculeGraph fragment, int pid, int rep, ArrayList<MolAtom> helperAtomList) {
        int count = fragment.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = fragment.getAtom(i);
            // Helper atoms are collected for later removal instead of getting IDs; attachment
            // atoms (atomic number 138) are skipped as well.
            if (isHelperAtom(atom)) {
                helperAtomList.add(atom);
            } else if (atom.getAtno() != 138) {
                store(atom, pid, rep);
            }
        }
        if (fragment instanceof Molecule) {
            storeSgroups((Molecule) fragment, pid, rep);
        }
    }

    private void store(MolAtom atom, int parentId, int group) {
        int id = setID(atom);
        // The vectors are indexed by ID and grow on demand, so parent, group and union ID always
        // line up.
        setWithExpansion(parentIDVector, id, parentId);
        setWithExpansion(groupVector, id, group);
        int uid = getUnionID(atom);
        setWithExpansion(unionIDVector, id, uid);

        // atomStacks is non-null only during atom expansion, so atoms stored in later phases are
        // not queued.
        if (atomStacks != null && isExpandable(atom)) {
            atomStacks[order[uid]].push(atom);
        }
    }

    private void storeSgroups(Molecule fragment, int pid, int rep) {
        ArrayList<Sgroup> ungroupList = new ArrayList<Sgroup>();
        int count = fragment.getSgroupCount();
        for (int i = 0; i < count; i++) {
            Sgroup sgroup = fragment.getSgroup(i);
            int x = sgroup.findCrossingBonds().length;
            if (sgroup instanceof RepeatingUnitSgroup &&
                !PolymerUtil.isPolymerSgroup(sgroup) && x <= 4) {
                if (x == 2 || x == 4) {
                    MolAtom sgroupMarker = createSgroupMarker(sgroup);
                    store(sgroupMarker, pid, rep);
                    // The marker is added to this graph as an atom with no bonds, so its ID can
                    // have a parent and children like any other expandable node.
                    add(sgroupMarker);
                } else {
                    ungroupList.add(sgroup);
                }
            }
        }
        for (Sgroup sgroup : ungroupList) {
            fragment.ungroupSgroup(sgroup);
        }
    }

    private MolAtom createSgroupMarker(Sgroup sgroup) {
        MolAtom marker = new MolAtom(131);
        marker.putProperty(SGROUP, sgroup);
        int sgindex = getConvSgroupIndex(sgroup);
        assert sgindex != -1;
        // Marker union IDs lie past the union's atoms. Example: with 20 union atoms, sgroup 2 gets
        // 22, which isSgroupMarkerID and getConvertedAtomIndexByID treat as a non-atom.
        int uid = convertedMarkushUnionAtomCount + sgindex;
        setUnionID(marker, uid);
        return marker;
    }

    private int getConvSgroupIndex(Sgroup sgroup) {
        int[] uids = getUnionIDs(sgroup);
        for (int i = 0; i < sgBaseSgroups.length; i++) {
            Sgroup baseSgroup = sgBaseSgroups[i];
            // The sgroup may belong to a clone, so it is matched by content: same atom count, same
            // class and the same sorted union IDs of its atoms.
            if (baseSgroup.getAtomCount() == sgroup.getAtomCount() &&
                    baseSgroup.getClass().equals(sgroup.getClass()) &&
                    Arrays.equals(getUnionIDs(baseSgroup), uids)) {
                return i;
            }
        }
        return -1;
    }

    private int[] getUnionIDs(Sgroup sgroup) {
        int[] uids = new int[sgroup.getAtomCount()];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = getUnionID(sgroup.getAtom(i));
        }
        Arrays.sort(uids);
        return uids;
    }

    private static boolean isRepeatingUnitMarker(MolAtom atom) {
        return atom.getProperty(SGROUP) instanceof RepeatingUnitSgroup;
    }

    /**
     * The atoms reached from atom are moved in index order, so clones of the fragment keep a
     * stable atom order. Their slots in this graph are set to null. Each bond is moved once, from
     * its lower-indexed end.
     */
    private void extractFrag(MolAtom atom, Molecule fragment) {
        HashSet<MolAtom> nodeSet = new HashSet<MolAtom>();
        extractFragNodes(atom, nodeSet);
        MolAtom[] fragNodes = new MolAtom[nodeSet.size()];
        nodeSet.toArray(fragNodes);
        Arrays.sort(fragNodes, new Comparator<MolAtom>() {
            public int compare(MolAtom a1, MolAtom a2) {
                return indexOf(a1) - indexOf(a2);
            }
        });
        for (int i = 0; i < fragNodes.length; i++) {
            theAtoms[indexOf(fragNodes[i])] = null;
            fragment.add(fragNodes[i]);
        }
        for (int i = fragment.getAtomCount()-1; i >= 0; i--) {
            MolAtom node = (MolAtom) fragment.getAtom(i);
            for (int j = node.getBondCount()-1; j >= 0; j--) {
                MolBond edge = node.getBond(j);
                if (fragment.indexOf(node) <
                        fragment.indexOf(edge.getOtherAtom(node))) {
                    theBonds[indexOf(edge)] = null;
                    fragment.add(edge);
                }
            }
        }
    }

    /**
     * Depth-first collection over bonds and multicenter links. Recursion depth can grow with the
     * size of the fragment.
     */
    private void extractFragNodes(MolAtom atom, Collection<MolAtom> nodes) {
        nodes.add(atom);
        for (int i = atom.getBondCount()-1; i >= 0; i--) {
            MolAtom ligand = (MolAtom) atom.getLigand(i);
            if (!nodes.contains(ligand)) {
                extractFragNodes(ligand, nodes);
            }
        }
        // For an atom with number 137, every member of its containing multicenter sgroup is added;
        // for other atoms, the central atoms of the sgroups they belong to are added.
        if (atom.getAtno() == 137) {
            MulticenterSgroup msg = findContainingMulticenterSgroup(atom);
            for (int i = msg.getAtomCount()-1; i >= 0; i--) {
                MolAtom ligand = msg.getAtom(i);
                if (!nodes.contains(ligand)) {
                    extractFragNodes(ligand, nodes);
                }
            }
        } else {
            MulticenterSgroup[] msgs = ExpansionUtil.getMulticenterSgroups(this, atom);
            for (int i = 0; i < msgs.length; i++) {
                MolAtom ligand = (MolAtom) msgs[i].getCentralAtom();
                if (!nodes.contains(ligand)) {
                    extractFragNodes(ligand, nodes);
                }
            }
        }
    }

    private void getCorrespondingAtoms(MolAtom[] newAtoms, MoleculeGraph newGraph, MolAtom[] oldAtoms) {
        for (int i = 0; i < oldAtoms.length; i++) {
            newAtoms[i] = getCorrespondingAtom(newGraph, oldAtoms[i]);
            assert newAtoms[i] != null;
        }
    }

    /**
     * Matching is by ID, which relies on the clone having kept the SG_ATOMID property. The search
     * is linear and returns null when no atom matches.
     */
    private MolAtom getCorrespondingAtom(MoleculeGraph newGraph, MolAtom atom) {
        int id = getID(atom);
        for (int i = newGraph.getAtomCount()-1; i >= 0; i--) {
            if (getID(newGraph.getAtom(i)) == id) {
                return newGraph.getAtom(i);
            }
        }
        return null;
    }

    /**
     * One table is shared by the head and tail lists, so a crossing bond that appears in both gets
     * a single clone.
     */
    private static void createCorrespondingBonds(
            MolBond[] newBonds1, MolAtom[] newAtoms1, MolBond[] oldBonds1, MolAtom[] oldAtoms1,
            MolBond[] newBonds2, MolAtom[] newAtoms2, MolBond[] oldBonds2, MolAtom[] oldAtoms2) {
        Hashtable<MolBond, MolBond> correspondence = new Hashtable<MolBond, MolBond>();
        createCorrespondingBonds(newBonds1, newAtoms1, oldBonds1, oldAtoms1, correspondence);
        createCorrespondingBonds(newBonds2, newAtoms2, oldBonds2, oldAtoms2, correspondence);
    }

    private static void createCorrespondingBonds(MolBond[] newBonds, MolAtom[] newAtoms, MolBond[] oldBonds, MolAtom[] oldAtoms, Hashtable<MolBond, MolBond> correspondence) {
        for (int i = 0; i < oldBonds.length; i++) {
            newBonds[i] = (MolBond) correspondence.get(oldBonds[i]);
            if (newBonds[i] == null) {
                newBonds[i] = oldBonds[i].cloneBond(
                        newAtoms[i], oldBonds[i].getOtherAtom(oldAtoms[i]));
                correspondence.put(oldBonds[i], newBonds[i]);
            }
        }
    }

    private void expandRepeatingUnit(MolAtom atom, ArrayList<MolAtom> helperAtomList) throws SupergraphException {
        RepeatingUnitSgroup repeatingUnit =
                (RepeatingUnitSgroup) atom.getProperty(SGROUP);
        // The repetition range comes from the sgroup subscript with its count capped at 10, and
        // the loop below also stops after a count of 10 or more.
        IntRange range = new IntRange(repeatingUnit.getSubscript());
        range.setMaxCount(10);
        int pid = getID(atom);
        // The marker's own ID becomes the parent of every part, and each part's group is its
        // repetition count.
        isolate(atom);
        MolBond[][] xbonds = ExpansionUtil.getXBonds(repeatingUnit);
        MolBond[] xbonds1 = xbonds[0];
        MolBond[] xbonds2 = xbonds[1];
        // Without head crossing bonds the unit has no crossing-bond arrays and is inserted with
        // null bonds and atoms.
        boolean moiety = xbonds1 == null;
        if (!moiety) {
            // When zero repetitions are allowed, the outer ends of the crossing bonds are marked.
            // If both head entries are the same bond, the first tail bond is used as the second.
            if (range.contains(0) && xbonds1.length == 2) {
                markOuterAtoms(repeatingUnit, xbonds1[0], xbonds1[0] != xbonds1[1] ? xbonds1[1] : xbonds2[0]);
            }
        }

        MoleculeGraph repeatingGraph = repeatingUnit.getSgroupGraph();
        MolAtom[] xatoms1 = !moiety ? repeatingUnit.getCrossingAtoms(xbonds1) : null;
        MolAtom[] xatoms2 = !moiety ? repeatingUnit.getCrossingAtoms(xbonds2) : null;
        ungroupSgroup(repeatingUnit, 0);

        MolAtom[] atoms1 = (!moiety) ? new MolAtom[xatoms1.length] : null;
        MolAtom[] atoms2 = (!moiety) ? new MolAtom[xatoms2.length] : null;
        MolBond[] bonds1 = (!moiety) ? new MolBond[xbonds1.length] : null;
        MolBond[] bonds2 = (!moiety) ? new MolBond[xbonds2.length] : null;

        int[] indexes = new int[repeatingGraph.getAtomCount()];
        // Inner atoms are tagged with this unit's counter only when the unit may be absent; search
        // uses the tag through getRepUnitInnerIndices.
        if (range.contains(0)) {
            for (MolAtom innerAtom : repeatingGraph.getAtomArray()) {
                innerAtom.putProperty(REP_UNIT_DISCLOSURE_PREFIX + repUnitCounter, REP_UNIT_INNER);
            }
        }
        while (range.hasNext()) {
            int repetitions = range.next();
            SelectionMolecule part = new SelectionMolecule();
            // Every count except the last works on a fresh copy of the unit, with crossing atoms
            // and bonds matched to the copy, so the original graph is used once, by the last
            // count.
            if (range.hasNext()) {
                ExpansionUtil.getAtomIndexes(indexes, repeatingGraph, this);
                Molecule newGraph = new Molecule();
                clonecopy(indexes, newGraph);
                if (!moiety) {
                    getCorrespondingAtoms(atoms1, newGraph, xatoms1);
                    getCorrespondingAtoms(atoms2, newGraph, xatoms2);
                    createCorrespondingBonds(bonds1, atoms1, xbonds1, xatoms1,
                                             bonds2, atoms2, xbonds2, xatoms2);
                }
                fuse(newGraph, false);
                if (!moiety) {
                    for (int i = 0; i < bonds1.length; i++) {
                        if (bonds1[i].getParent() != this) {
                            add(bonds1[i]);
                        }
                    }
                    for (int i = 0; i < bonds2.length; i++) {
                        if (bonds2[i].getParent() != this) {
                            add(bonds2[i]);
                        }
                    }
                }
                ExpansionUtil.insertRepeatingPart(this, newGraph, repetitions, part, bonds1, atoms1, bonds2, atoms2);
            } else {
                ExpansionUtil.insertRepeatingPart(
                        this, repeatingGraph, repetitions, part, xbonds1, xatoms1, xbonds2, xatoms2);
            }
            // The bond sets around helper atoms in the inserted part must be complementary before
            // removeHelperAtom splits ligands by set.
            fixHelperAtomBondSeqs(part);
            store(part, pid, repetitions, helperAtomList);
            if (repetitions >= 10) {
                break;
            }
        }
    }

    /**
     * The outer end of each crossing bond gets a false heavy-atom count of 1 and the outer
     * disclosure tag under the current counter.
     */
    private void markOuterAtoms(RepeatingUnitSgroup repeatingUnit, MolBond... molBonds) {
        for (MolBond molBond : molBonds) {
            final MolAtom outerAtom;
            if (repeatingUnit.isOuterAtom(molBond.getAtom1())) {
                outerAtom = molBond.getAtom1();
            } else {
                outerAtom = molBond.getAtom2();
            }

            outerAtom.putProperty(FALSE_HEAVY_ATOM_COUNT, 1);
            outerAtom.putProperty(REP_UNIT_DISCLOSURE_PREFIX + repUnitCounter, REP_UNIT_OUTER);
        }
    }

    /**
     * Makes the set sequences of the two bonds of each helper atom complementary (1 and 2).
     */
    private static void fixHelperAtomBondSeqs(MoleculeGraph part) {
        int count = part.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = (MolAtom) part.getAtom(i);
            if (isHelperAtom(atom)) {
                assert atom.getBondCount() == 2;
                MolBond bond1 = atom.getBond(0);
                MolBond bond2 = atom.getBond(1);
                int seq1 = bond1.getSetSeq();
                int seq2 = bond2.getSetSeq();
                assert seq1 == 1 || seq1 == 2;
                assert seq2 == 1 || seq2 == 2;
                // Equal sequences are resolved on the bond whose far end is not a helper atom.
                // Example: seq1 = seq2 = 1 and atom1 is a helper, so bond2 gets 3 - 1 = 2.
                if (seq1+seq2 != 3) {
                    MolAtom atom1 = bond1.getOtherAtom(atom);
                    MolAtom atom2 = bond2.getOtherAtom(atom);
                    assert !isHelperAtom(atom1) || !isHelperAtom(atom2); // !C-!C bonds are not inserted
                    if (isHelperAtom(atom1)) {
                        bond2.setSetSeq(3 - seq1);
                    } else {
                        // isHelperAtom(atom2)
                        bond1.setSetSeq(3 - seq2);
                    }
                }
            }
        }
    }

    /**
     * The enumeration counterpart: the group recorded for the chosen part is the repetition count,
     * and the inserted atoms get IDs through store(part, false).
     */
    private void expandRepeatingUnit(Molecule mol, MolAtom atom, int repetitions) throws SupergraphException {
        RepeatingUnitSgroup repeatingUnit =
                (RepeatingUnitSgroup) atom.getProperty(SGROUP);
        SelectionMolecule part = new SelectionMolecule();
        try {
            ExpansionUtil.insertRepeatingPart(mol, repeatingUnit, repetitions, part);
        } catch (IllegalArgumentException e) {
            throw new SupergraphException("" + e.getMessage() + "\nmolecule name: " + convertedMarkush.getName(), e);
        }
        store(part, false);
    }

    /**
     * Copies the link node's fragment once per repetition count from min to max. It chains the
     * copies with clones of the linker bond and joins the first copy to the first outer atom and
     * the last copy to the second.
     */
    private void expandLinkNode(MolAtom atom, ArrayList<MolAtom> helperAtomList) throws SupergraphException {
        int minrep = atom.getMinRepetitions();
        int maxrep = atom.getMaxRepetitions();
        int pid = getID(atom);
        // Only an atom with number 134 needs its ligand order rebuilt on each copy; other ligands
        // are tagged with their slot.
        MolAtom[] innerLigands = atom.getAtno() == 134 ?
                MolImportUtil.getLigandsInOrder(atom) : null;
        MolBond[] linkBonds = ExpansionUtil.getLinkBonds(atom);
        MolBond outer0Bond = linkBonds[0];
        MolBond outer1Bond = linkBonds[1];
        MolBond linkerBond = linkBonds[2];
        MolAtom outer0Atom = outer0Bond.getOtherAtom(atom);
        MolAtom outer1Atom = outer1Bond.getOtherAtom(atom);
        int outer0Index = -1;
        int outer1Index = -1;
        if (innerLigands != null) {
            for (int j = 0; j < innerLigands.length; j++) {
                if (innerLigands[j] == outer0Atom) {
                    outer0Index = j;
                } else if (innerLigands[j] == outer1Atom) {
                    outer1Index = j;
                } else {
                    innerLigands[j].putProperty(LIGAND_INDEX, j);
                }
            }
        }
        // Each copy must stand for a single node, so the repetition maximum is set to 1 before
        // cloning.
        atom.setMaxRepetitions(1);
        isolate(outer0Bond);
        isolate(outer1Bond);
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, atom);
        for (int i = 0; i < sgroups.length; i++) {
            sgroups[i].removeAtom(atom);
        }
        // A Supergraph is used as the fragment holder so that the clones inherit this class's
        // clone behaviour.
        Molecule fragment = new Supergraph();
        extractFrag(atom, fragment);
        // Multicenter sgroups whose central atom moved into the fragment are made sgroups of the
        // fragment too, so that clones carry them along.
        for (int i = getSgroupCount()-1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg.getSgroupType() == SgroupType.MULTICENTER) {
                MulticenterSgroup msg = (MulticenterSgroup) sg;
                MolAtom ca = (MolAtom) msg.getCentralAtom();
                if (fragment.indexOf(ca) != -1) {
                    fragment.setSgroupParent(ca, msg, true);
                    for (int j = msg.getAtomCount()-1; j >= 0; j--) {
                        fragment.setSgroupParent(msg.getAtom(j), msg, true);
                    }
                }
            }
        }
        int innerAtomIndex = fragment.indexOf(atom);
        MolAtom[] linkAtoms = null;
        // Sgroups whose central atom is outside the fragment get every copy of the link atom added
        // later; sgroups inside take the atom back.
        boolean[] isOuterGroup = new boolean[sgroups.length];
        for (int i = 0; i < sgroups.length; i++) {
            isOuterGroup[i] = (fragment.indexOf(
                sgroups[i].getCentralAtom()) == -1);
            if (isOuterGroup[i]) {
                if (linkAtoms == null) {
                    linkAtoms = new MolAtom[maxrep];
                }
            } else {
                sgroups[i].add(atom);
            }
        }
        // One part per repetition count. The part's IDs have the link node's ID as parent and the
        // count as group.
        for (int rep = minrep; rep <= maxrep; rep++) {
            Molecule part = fragment.clone();
            MolAtom link0Atom = part.getAtom(innerAtomIndex);
            MolBond partOuter0Bond = outer0Bond != null ? outer0Bond.cloneBond(
                    outer0Atom, link0Atom) : null;

            if (linkAtoms != null) {
                linkAtoms[0] = link0Atom;
            }
            for (int i = 1; i < rep; i++) {
                Molecule currfrag = fragment.clone();
                MolAtom link1Atom = currfrag.getAtom(innerAtomIndex);
                MolBond linkBond = (MolBond) linkerBond.cloneBond(
                        link0Atom, link1Atom);
                // Linker copies have set sequence 0, which removeHelperAtom treats as a helper
                // bond whose set is inferred from the other bond.
                linkBond.setSetSeq(0);
                part.fuse(currfrag, false);
                part.add(linkBond);
                if (linkAtoms != null) {
                    linkAtoms[i] = link1Atom;
                }
                link0Atom = link1Atom;
            }
            // The part is stored before it is fused, so its atoms get IDs and queued expansions in
            // part order.
            store(part, pid, rep, helperAtomList);
            MolBond partOuter1Bond = outer1Bond.cloneBond(outer1Atom, link0Atom);
            fuse(part, false);
            add(partOuter0Bond);
            add(partOuter1Bond);
            if (linkAtoms != null) {
                for (int j = 0; j < sgroups.length; j++) {
                    if (isOuterGroup[j]) {
                        for (int k = 0; k < rep; k++) {
                            setSgroupParent(linkAtoms[k], sgroups[j], true);
                        }
                    }
                }
            }
            if (innerLigands != null) {
                MolAtom patom = outer0Atom;
                MolAtom natom = null;
                MolBond nbond = null;
                MolAtom helper = null;
                MolAtom ratom = partOuter0Bond.getOtherAtom(outer0Atom);
                // Walks the chain from the first outer atom. A helper atom is split into each link
                // between consecutive copies, and each copy's ligand order is reset so that its
                // two outer slots point to the previous and next chain atom.
                while (ratom != outer1Atom) {
                    natom = getOtherLink(ratom, patom);
                    nbond = ratom.getBondTo(natom);
                    innerLigands[outer0Index] = patom;
                    if (natom != outer1Atom) {
                        helper = createHelperAtom();
                        add(helper);
                        helperAtomList.add(helper);
                        setID(helper, -1*indexOf(helper));
                        splitBond(this, nbond, helper);
                        innerLigands[outer1Index] = helper;
                    } else {
                        innerLigands[outer1Index] = outer1Atom;
                    }

                    // Each copy's own ligands regain the slot saved in LIGAND_INDEX, and the tag
                    // is removed so that getOtherLink can tell them from chain neighbours.
                    for (int j = ratom.getBondCount()-1; j >= 0; j--) {
                        MolAtom ligand = ratom.getLigand(j);
                        if (ligand != innerLigands[outer0Index] &&
                                ligand != innerLigands[outer1Index]) {
                            int ligandIndex = ((Integer) ligand.getProperty(
                                    LIGAND_INDEX)).intValue();
                            innerLigands[ligandIndex] = ligand;
                            ligand.removeProperty(LIGAND_INDEX);
                        }
                    }
                    MolImportUtil.setLigandOrders(ratom, innerLigands);
                    ratom = natom;
                    patom = helper;
                }
            }
        }
    }

    /**
     * Returns the neighbour that is neither link nor tagged with LIGAND_INDEX, which is the next
     * atom along the chain, or null.
     */
    private static MolAtom getOtherLink(MolAtom atom, MolAtom link) {
        for (int i = atom.getBondCount()-1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand != link && ligand.getProperty(LIGAND_INDEX) == null) {
                return ligand;
            }
        }
        return null;
    }

    private void expandLinkNode(Molecule mol, MolAtom atom, int repetitions) throws SupergraphException {
        SelectionMolecule part = new SelectionMolecule();
        try {
            ExpansionUtil.insertLinkPart(mol, atom, repetitions, part);
        } catch (IllegalArgumentException e) {
            throw new SupergraphException("" + e.getMessage() + "\nmolecule name: " + convertedMarkush.getName(), e);
        }
        store(part, false);
    }

    /**
     * Replaces the R-atom by all members of its R-group in the supergraph.
     */
    private void expandRgroup(MolAtom atom, ArrayList<MolAtom> helperAtomList) throws SupergraphException {
        // An R-atom whose R-group is not defined is left in place.
        int rgindex = getRgroupIndex(atom);
        if (rgindex == -1) {
            return;
        }
        int pid = getID(atom);
        // The error message shows the union index 1-based.
        if (ExpansionUtil.getMulticenterSgroups(this, atom).length > 0) {
            throw new SupergraphException("R-atom in multicenter group: " +
                    (unionIDVector.get(pid) + 1) + "\nmolecule name: " + convertedMarkush.getName());
        }
        // Members are aromatized relative to the R-atom's union atom, not to the copy in this
        // graph.
        MolAtom ratom = sgBaseMarkushUnion.getAtom(getUnionID(atom));
        int memberCount = sgBaseMarkush.getRgroupMemberCount(rgindex);
        Molecule[] rgroups = new Molecule[memberCount];
        for (int i = 0; i < memberCount; i++) {
            Molecule rgroup = sgBaseMarkush.getRgroupMember(rgindex, i);
            rgroup = (Molecule) rgroup.clone();
            rgroup.setValenceCheckEnabled(false);
            AromUtil.aromatize(ratom, rgroup);
            rgroups[i] = rgroup;
        }
        // Link bonds follow the R-atom's ligand order. Where a member's attachment bond goes to a
        // helper atom, its set sequence is copied to the link bond, so that the helper's two sets
        // still divide correctly.
        MolAtom[] outerAtoms = MolImportUtil.getLigandsInOrder(atom);
        MolAtom[] attachments = MolImportUtil.getAttachments(rgroups[0]);
        MolBond[] linkBonds = new MolBond[outerAtoms.length];
        for (int i = 0; i < outerAtoms.length; i++) {
            linkBonds[i] = atom.getBondTo(outerAtoms[i]);
            // 134 atom is connected to helper atom, but its seq may vary
            if (attachments.length > i) {
                MolBond innerLinkBond = attachments[i].getBond(0);
                MolAtom innerLinkAtom = innerLinkBond.getOtherAtom(
                    attachments[i]);
                if (isHelperAtom(innerLinkAtom)) {
                    int seq = innerLinkBond.getSetSeq();
                    assert seq == 1 || seq == 2;
                    linkBonds[i].setSetSeq(seq);
                }
            }
        }

        isolate(atom);
        for (int i = 0; i < memberCount; i++) {
            Molecule rgroup = rgroups[i];
            // Each member is stored with its member index as group, then inserted on the same link
            // bonds, so all members share the R-atom's outer atoms.
            store(rgroup, pid, i, helperAtomList);
            try {
                ExpansionUtil.insertRgroupMember(this, atom, rgroup, linkBonds,
                        (MolAtom[][])null, false, null);
            } catch (IllegalArgumentException e) {
                throw new SupergraphException("" + e.getMessage() + "\nmolecule name: " + convertedMarkush.getName(), e);
            }
        }
    }

    private void expandRgroup(Molecule mol, Molecule expansionBaseMol, MolAtom atom, int memberIndex) throws SupergraphException {
        assert expansionBaseMol instanceof RgMolecule;
        // The member index chosen by setExpansionIDs arrives as memberIndex; an undefined R-group
        // is left unexpanded.
        int rgindex = sgBaseMarkush.findRgroupIndex(atom.getRgroup());
        if (rgindex == -1) {
            // the R-group of the atom is not defined
            return;
        }
        Molecule rgroup = ((RgMolecule)expansionBaseMol).getRgroupMember(rgindex, memberIndex);
        rgroup = (Molecule) rgroup.clone();
        AromUtil.aromatize(atom, rgroup);
        // Attachment atoms (atomic number 138) are not stored here, matching the building phase.
        store(rgroup, false);

        try {
            ExpansionUtil.insertRgroupMember(mol, atom, rgroup, true);
        } catch (IllegalArgumentException e) {
            throw new SupergraphException("" + e.getMessage() + "molecule name: " + convertedMarkush.getName(), e);
        }
    }

    private int getRgroupIndex(MolAtom atom) {
        return sgBaseMarkush.findRgroupIndex(atom.getRgroup());
    }

    /**
     * Replaces an atom list by one atom for each element of the list.
     */
    private void expandAtomList(MolAtom atom) {
        // The list atom is taken out of its multicenter sgroups first, and every copy is added
        // back, so the sgroups then hold all the alternatives.
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(
                this, atom);
        for (int i = 0; i < sgroups.length; i++) {
            sgroups[i].removeAtom(atom);
        }
        int pid = getID(atom);
        int uid = getUnionID(atom);
        int[] atnos = atom.getList();
        MolAtom[] a = new MolAtom[atnos.length];
        for (int i = 0; i < atnos.length; i++) {
            a[i] = (MolAtom) atom.clone();
            a[i].setList(null);
            a[i].setAtno(atnos[i]);
            setUnionID(a[i], uid);
            // The group of each copy is its own atomic number, which is what the enumeration-side
            // expandAtomList reads back.
            store(a[i], pid, atnos[i]);
            add(a[i]);
            for (int j = 0; j < sgroups.length; j++) {
                setSgroupParent(a[i], sgroups[j], true);
            }
        }
        copyBonds(atom, a);
        isolate(atom);
    }

    /**
     * Bonds that copyBonds makes while this loop runs are pushed onto the same stack, so query
     * bonds copied during another expansion are also expanded. Bonds no longer in the graph are
     * skipped.
     */
    private void expandBonds() {
        initBonds();
        while (!Thread.currentThread().isInterrupted() &&
                !bondStack.empty()) {
            MolBond bond = (MolBond) bondStack.pop();
            if (indexOf(bond) != -1) {
                expandQueryBond(bond);
            }
        }
        bondStack = null;
    }

    private void initBonds() {
        bondStack = new Stack<MolBond>();
        // Bonds are pushed from the last index down, so they are popped in index order.
        for (int i = getBondCount()-1; i >= 0; i--) {
            MolBond bond = (MolBond) getBond(i);
            if (bond != null && isExpandable(bond)) {
                bondStack.push(bond);
            }
        }
    }

    /**
     * Duplicate the atom in the position of atom1, the type of the bond
     * between atom1 and atom2 is exclusive "OR" selective, thus the algorithm
     * need to make as many atoms as many option exist.
     */
    private void expandQueryBond(MolBond bond) {
        MolAtom atom1 = (MolAtom) bond.getAtom1();
        MolAtom atom2 = (MolAtom) bond.getAtom2();
        int[] types = BOND_TYPES[bond.getType()];
        MolAtom[] a = new MolAtom[types.length]; // isolated atoms
        isolate(bond);
        // The copied end is the one with fewer bonds and no query bonds of its own, which needs
        // fewer copies and less later work.
        if (!atom2.hasQueryBonds() &&
                (atom1.hasQueryBonds() ||
                 atom1.getBondCount() > atom2.getBondCount())) {
            // To save work (no extra atom copies): use query bonds or larger
            // degree on atom1 instead of atom2.
            MolAtom atom = atom1;
            atom1 = atom2;
            atom2 = atom;
        }
        MulticenterSgroup[] sgroups =
                ExpansionUtil.getMulticenterSgroups(this, atom1);
        for (int i = 0; i < sgroups.length; i++) {
            sgroups[i].removeAtom(atom1);
        }
        int pid = getID(atom1);
        int bid = getID(atom2);
        // One copy per concrete type. The group is the bond code of the partner ID and the type.
        // Example: partner ID 9 with type 2 gives 146.
        for (int i = 0; i < a.length; i++) {
            a[i] = (MolAtom) atom1.clone();
            store(a[i], pid, getBondCode(bid, types[i]));
            add(a[i]);
            for (int j = 0; j < sgroups.length; j++) {
                setSgroupParent(a[i], sgroups[j], true);
            }
        }
        copyBonds(atom1, a);
        isolate(atom1);

        // Each copy is joined to the kept end by a bond of its own concrete type, set through
        // setFlags with mask 15.
        for (int i = 0; i < a.length; i++) {
            MolBond bondi = new MolBond(a[i], atom2);
            bondi.setFlags(types[i], 15);
            add(bondi);
        }
    }

    private void expandMultiBonds() {
        MulticenterSgroup msg = null;
        // Repeats until no multicenter sgroup has a non-coordinate bond left. Bonds of type 9
        // stay, and an sgroup that still has one is not ungrouped.
        while ((msg = findMulticenterSgroup()) != null) {
            boolean hasCoordinateBond = false;
            MolAtom ca = (MolAtom) msg.getCentralAtom();
            for (int j = ca.getBondCount()-1; j >= 0; j--) {
                MolBond mb = ca.getBond(j);
                if (mb.getType() != 9) {
                    MolAtom oa = mb.getOtherAtom(ca);
                    // The far end may itself be the central atom of another multicenter sgroup
                    // (atomic number 137); then that whole sgroup is copied.
                    if (oa.getAtno() != 137) { // central atom
                        expandMultiBond(msg, oa, mb);
                    } else {
                        MulticenterSgroup m = findContainingMulticenterSgroup(oa);
                        expandMultiBond(msg, m, mb);
                    }
                } else {
                    hasCoordinateBond = true;
                }
            }
            if (!hasCoordinateBond) {
                ungroupSgroup(msg);
            }
        }
    }

    private void expandMultiBond(MulticenterSgroup msg, MolAtom oa, MolBond mb) {
        expandMultiBond(msg, oa, mb, null);
    }

    private MolAtom[] expandMultiBond(MulticenterSgroup msg, MolAtom oa, MolBond mb, MulticenterSgroup excl) {
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, oa);
        int pid = getID(oa);
        int type = mb.getType();
        MolAtom[] a = new MolAtom[msg.getAtomCount()]; // isolated atoms
        // One copy of the outer atom per member of the sgroup, each bonded to its member with the
        // original bond's type. The group is the negative multicenter code. Example: member ID 5,
        // type 1 gives -(81 + 16) = -97.
        for (int i = 0; i < a.length; i++) {
            a[i] = (MolAtom) oa.clone();
            MolAtom ma = (MolAtom) msg.getAtom(i);
            int mid = getID(ma);
            store(a[i], pid, getMultiBondCode(mid, type));
            add(a[i]);
            add(mb.cloneBond(ma, a[i]));
            // Each copy rejoins the outer atom's other sgroups, except the one being copied by the
            // caller.
            for (int j = 0; j < sgroups.length; j++) {
                if (sgroups[j] != excl) {
                    setSgroupParent(a[i], sgroups[j], true);
                }
            }
        }
        isolate(mb);
        copyBonds(oa, a);
        isolate(oa);
        return a;
    }

    private void expandMultiBond(
            MulticenterSgroup msg, MulticenterSgroup m, MolBond mb) {
        MolAtom ca = (MolAtom) m.getCentralAtom();
        MolAtom[] a = expandMultiBond(msg, ca, mb, m);
        int mcount = m.getAtomCount();
        for (int i = 0; i < a.length; i++) {
            // Each copy of the nested central atom gets its own clone of the sgroup, whose member
            // atoms take the copy's parent and group.
            MulticenterSgroup mclone = (MulticenterSgroup) m.cloneSgroup(this, null);
            SelectionMolecule mgraph = m.cloneStructure();
            mclone.setSgroupGraph(mgraph);
            mclone.setCentralAtom(a[i]);
            fuse(mgraph, false);
            int id = getID(a[i]);
            int pid = parentIDVector.get(id);
            int group = groupVector.get(id);
            for (int j = 0; j < mcount; j++) {
                MolAtom ma = (MolAtom) mclone.getAtom(j);
                store(ma, pid, group);
                setSgroupParent(ma, mclone, true);
                copyBonds(m.getAtom(j), ma);
            }
        }
        // The original nested sgroup is taken apart and its atoms isolated once every copy has its
        // own.
        isolate(m);
    }

    /**
     * Find a multicenter group that has a non-coordinate bond.
     * @return the first such multicenter group, null otherwise
     */
    private MulticenterSgroup findMulticenterSgroup() {
        for (int i = getSgroupCount()-1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg.getSgroupType() == SgroupType.MULTICENTER) {
                MulticenterSgroup msg = (MulticenterSgroup) sg;
                if (msg.hasNonCoordinateBond()) {
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Positive code values encode bond partner atom IDs and bond types.
     * Negative code values encode multicenter bond partner atom IDs and bond types.
     */
    private static int getBondCode(int id, int type) {
        return id*BONDCODE_BASE + type;
    }

    private static int getMultiBondCode(int id, int type) {
        return -(getBondCode(id, type) + MULTIBONDCODE_SHIFT);
    }

    /**
     * Inverts both encodings. Example: -98 becomes 98 - 16 = 82, and 82 / 16 = 5.
     */
    private static int getBondAtomID(int code) {
        if (code < 0) {
            code = -code - MULTIBONDCODE_SHIFT;
        }
        return code / BONDCODE_BASE;
    }

    private static int getBondType(int code) {
        if (code < 0) {
            code = -code - MULTIBONDCODE_SHIFT;
        }
        return code % BONDCODE_BASE;
    }

    /**
     * The R-group members of the base are given helper atoms without a list, because their helpers
     * are collected when a member is stored during insertion.
     */
    private void addHelperAtoms(ArrayList<MolAtom> helperAtomList) throws SupergraphException {
        addHelperAtoms(this, helperAtomList);
        addHelperAtomsToRgMol(sgBaseMarkush);
    }

    /**
     * Adds helper atoms to the R-group members.
     */
    private void addHelperAtomsToRgMol(RgMolecule baseRgMol) throws SupergraphException {
        if (baseRgMol != null) {
            for (int i = baseRgMol.getRgroupCount()-1; i >= 0; i--) {
                for (int j = baseRgMol.getRgroupMemberCount(i)-1; j >= 0; j--) {
                    addHelperAtoms(baseRgMol.getRgroupMember(i, j), null);
                }
            }
        }
    }

    private void addHelperAtoms(
            Molecule mol, ArrayList<MolAtom> helperAtomList) throws SupergraphException {
        Hashtable<MolBond, RepeatingUnitSgroup> xbond2repunit = new Hashtable<MolBond, RepeatingUnitSgroup>();
        Hashtable<MolBond, RepeatingUnitSgroup> mbond2repunit = new Hashtable<MolBond, RepeatingUnitSgroup>();
        // Crossing bonds and inner bonds between two expandable atoms of each non-polymer
        // repeating unit with two or four crossing bonds are mapped to their unit, so a helper
        // added on such a bond can join that unit.
        for (int i = mol.getSgroupCount()-1; i >= 0; i--) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup instanceof RepeatingUnitSgroup &&
                    !PolymerUtil.isPolymerSgroup(sgroup)) {
                RepeatingUnitSgroup repunit = (RepeatingUnitSgroup) sgroup;
                MolBond[] xbonds = repunit.findCrossingBonds();
                if (xbonds.length == 2 || xbonds.length == 4) {
                    for (MolBond xbond : xbonds) {
                        xbond2repunit.put(xbond, repunit);
                    }
                    MoleculeGraph graph = sgroup.getSgroupGraph();
                    for (int j = graph.getBondCount()-1; j >= 0; j--) {
                        MolBond bond = graph.getBond(j);
                        if (isExpandable(bond.getAtom1()) &&
                                isExpandable(bond.getAtom2())) {
                            mbond2repunit.put(bond, repunit);
                        }
                    }
                }
            }
        }
        // The bond array is taken before the loop because splitting bonds adds new ones.
        MolBond[] bonds = mol.getBondArray();
        for (int i = bonds.length-1; i >= 0; i--) {
            addHelperAtoms(mol, bonds[i], xbond2repunit, mbond2repunit, helperAtomList);
        }
    }

    private void addHelperAtoms(Molecule mol, MolBond bond, Hashtable<MolBond, RepeatingUnitSgroup> xbond2repunit, Hashtable<MolBond, RepeatingUnitSgroup> mbond2repunit, ArrayList<MolAtom> helperAtomList) {
        RepeatingUnitSgroup repunit = (RepeatingUnitSgroup)xbond2repunit.get(bond);
        MolBond nextBond = null;
        // A crossing bond whose two ends are both expandable is split twice: the loop continues
        // with the half that leads out of the unit.
        while (bond != null) {
            nextBond = null;
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            boolean expandable1 = isExpandable(atom1);
            boolean expandable2 = isExpandable(atom2);
            // A helper goes between two expandable atoms that are both attachment sides (an atom
            // with number 134, or a link node whose outer link is the other atom; an atom-list
            // atom counts when the other side attaches), or on any crossing bond that touches an
            // expandable atom.
            if (expandable1 && expandable2 ||
                    (repunit != null && (expandable1 || expandable2))) {
                    int atno1 = atom1.getAtno();
                int atno2 = atom2.getAtno();
                MolAtom[] link1Atoms =
                        getLinksIncludingLigand(atom1, atom2);
                int minrep1 = atom1.getMinRepetitions();
                int maxrep1 = atom1.getMaxRepetitions();
                MolAtom[] link2Atoms =
                        getLinksIncludingLigand(atom2, atom1);
                int minrep2 = atom2.getMinRepetitions();
                int maxrep2 = atom2.getMaxRepetitions();
                boolean attach1 = (atno1 == 134 || link1Atoms != null);
                boolean attach2 = (atno2 == 134 || link2Atoms != null);
                if (attach1 && atno2 == 128) {
                    attach2 = true;
                } else if (attach2 && atno1 == 128) {
                    attach1 = true;
                }
                if (attach1 && attach2 || repunit != null) {
                    MolAtom helper = createHelperAtom();
                    mol.add(helper);
                    // The helper's ID is set to minus its atom index.
                    setID(helper, -1 * mol.indexOf(helper));
                    MolBond[] head = null;
                    MolBond[] tail = null;
                    // Head and tail lists are read before the split, since updateRepeatingUnit
                    // swaps the replaced crossing bond in them.
                    if (repunit != null) {
                        head = repunit.getHeadCrossingBonds();
                        tail = repunit.getTailCrossingBonds();
                        if (expandable1 && repunit.hasAtom(atom1) ||
                                expandable2 && repunit.hasAtom(atom2)) {
                            repunit.add(helper);
                        }
                    }
                    RepeatingUnitSgroup mrepunit = mbond2repunit.get(bond);
                    if (mrepunit != null) {
                        mrepunit.add(helper);
                    }
                    splitBond(mol, bond, helper);
                    // The link node's outer-atom indices and repetition range, read before the
                    // split, are written back so that the helper becomes the new outer link.
                    if (link1Atoms != null) {
                        updateLinkNode(atom1, helper, link1Atoms,
                                       minrep1, maxrep1);
                    }
                    if (link2Atoms != null) {
                        updateLinkNode(atom2, helper, link2Atoms,
                                       minrep2, maxrep2);
                    }
                    if (repunit != null) {
                        updateRepeatingUnit(repunit, helper, bond, head, tail);
                        if (expandable1 && expandable2) {
                            nextBond = repunit.hasAtom(atom1) ? atom2.getBondTo(helper) : atom1.getBondTo(helper);
                        }
                    }
                    if (helperAtomList != null) {
                        helperAtomList.add(helper);
                    }
                }
            }
            bond = nextBond;
        }
    }

    private void removeHelperAtoms(ArrayList<MolAtom> helperAtomList) {
        for (int i = helperAtomList.size()-1; i >= 0; i--) {
            MolAtom atom = helperAtomList.get(i);
            removeHelperAtom(atom);
        }
    }

    /**
     * Ligands are sorted into two sets by their bond's set sequence. A bond with sequence 0 takes
     * the complement of the other bond's set. Each set-1 ligand is then bonded to each set-2
     * ligand. Example: 3 ligands against 2 give 6 bonds.
     */
    private void removeHelperAtom(MolAtom atom) {
        if (indexOf(atom) == -1) {
            return;
        }
        MolBond bond = atom.getBond(0);
        ArrayList<MolAtom> list1 = new ArrayList<MolAtom>(atom.getBondCount());
        ArrayList<MolAtom> list2 = new ArrayList<MolAtom>(atom.getBondCount());
        for (int j = atom.getBondCount()-1; j >= 0; j--) {
            MolBond bondj = atom.getBond(j);
            MolAtom ligandj = atom.getLigand(j);
            int set = bondj.getSetSeq();
            if (set == 0) { // helper bond
                if (j == 0) {
                    set = 3-atom.getBond(1).getSetSeq();
                } else {
                    set = 3-atom.getBond(0).getSetSeq();
                }
            }
            assert set == 1 || set == 2;
            if (set == 1) {
                list1.add(ligandj);
            } else if (set == 2) {
                list2.add(ligandj);
            } else {
                System.err.println("removeHelperAtoms() - panic: illegal bond set: " + set);
            }
        }
        isolate(atom);
        // Clones of this bond are used for every new joining bond, so its set sequence is cleared
        // first.
        bond.setSetSeq(0);
        int size1 = list1.size();
        int size2 = list2.size();
        MolAtom atom1 = null;
        MolAtom atom2 = null;
        for (int j1 = 0; j1 < size1; j1++) {
            atom1 = list1.get(j1);
            for (int j2 = 0; j2 < size2; j2++) {
                atom2 = list2.get(j2);
                add(bond.cloneBond(atom1, atom2));
            }
        }
        list1.clear();
        list2.clear();
    }

    /**
     * Only RgMolecules carry helper atoms here, in the root and in every member; other molecules
     * are left unchanged.
     */
    private void removeHelperAtoms(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule) mol;
            removeHelperAtoms0(rgm.getRoot());
            for (int i = 0; i < rgm.getRgroupCount(); i++) {
                for (int j = 0; j < rgm.getRgroupMemberCount(i); j++) {
                    removeHelperAtoms0(rgm.getRgroupMember(i, j));
                }
            }
        }
    }

    private void removeHelperAtoms0(Molecule mol) {
        for (int i = mol.getAtomCount()-1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (isHelperAtom(atom)) {
                removeHelperAtom(mol, atom);
            }
        }
    }

    /**
     * Removes a helper atom from the molecule by joining the bond it splits.
     */
    private void removeHelperAtom(Molecule mol, MolAtom atom) {
        if (mol.indexOf(atom) == -1) {
            return;
        }
        unsplitBond(mol, atom);
    }

    /**
     * Returns both outer links of a link node when ligand is one of them, otherwise null.
     */
    private static MolAtom[] getLinksIncludingLigand(MolAtom atom, MolAtom ligand) {
        if (atom.isLinkNode()) {
            MolAtom link1 = (MolAtom) atom.getLigand(
                atom.getLinkNodeOuterAtom(0));
            MolAtom link2 = (MolAtom) atom.getLigand(
                atom.getLinkNodeOuterAtom(1));
            if (link1 == ligand || link2 == ligand) {
                return new MolAtom[] {link1, link2};
            }
        }
        return null;
    }

    /**
     * Finds the two old links among the current ligands. The slot whose link is now gone is set to
     * the helper's ligand index, then the saved repetition range is restored.
     */
    private static void updateLinkNode(MolAtom atom, MolAtom link, MolAtom[] oldLinks, int minrep, int maxrep) {
        atom.setLinkNodeOuterAtom(0, -1);
        atom.setLinkNodeOuterAtom(1, -1);
        int linkIndex = -1;
        for (int i = atom.getBondCount()-1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand == oldLinks[0]) {
                atom.setLinkNodeOuterAtom(0, i);
            } else if (ligand == oldLinks[1]) {
                atom.setLinkNodeOuterAtom(1, i);
            } else if (ligand == link) {
                linkIndex = i;
            }
        }
        if (atom.getLinkNodeOuterAtom(0) == -1) {
            atom.setLinkNodeOuterAtom(0, linkIndex);
        } else if (atom.getLinkNodeOuterAtom(1) == -1) {
            atom.setLinkNodeOuterAtom(1, linkIndex);
        }
        atom.setMinRepetitions(minrep);
        atom.setMaxRepetitions(maxrep);
    }

    /**
     * Only the first matching head or tail entry is replaced, by the bond from the helper to the
     * end inside the unit, and then the method returns.
     */
    private static void updateRepeatingUnit(RepeatingUnitSgroup repunit, MolAtom helper, MolBond xbond, MolBond[] head, MolBond[] tail) {
        MolAtom atom1 = xbond.getAtom1();
        MolAtom atom2 = xbond.getAtom2();
        if (head != null) {
            for (int i = 0; i < head.length; i++) {
                if (head[i] == xbond) {
                    if (repunit.hasAtom(atom1)) {
                        head[i] = atom1.getBondTo(helper);
                    } else {
                        head[i] = atom2.getBondTo(helper);
                    }
                    repunit.setHeadCrossingBonds(head);
                    return;
                }
            }
        }
        if (tail != null) {
            for (int i = 0; i < tail.length; i++) {
                if (tail[i] == xbond) {
                    if (repunit.hasAtom(atom1)) {
                        tail[i] = atom1.getBondTo(helper);
                    } else {
                        tail[i] = atom2.getBondTo(helper);
                    }
                    repunit.setTailCrossingBonds(tail);
                    return;
                }
            }
        }
    }

    /**
     * Whether two atoms are in the same expansion branch of the Supergraph.
     * @param i1 a1 supergraph atom index
     * @param i2 a2 supergraph atom index
     * @return true if the atoms are compatible
     */
    public boolean isCompatible(int i1, int i2) {
        return isCompatibleByID(getID(i1), getID(i2));
    }

    private boolean isCompatibleByID(int id1, int id2) {
        return isCompatibleByID0(id1, id2, groups, parentIDs);
    }

    /**
     * Relies on every child ID being larger than its parent's ID, because both chains climb by
     * moving the larger ID up until they meet. c1 and c2 are the last IDs below the meeting point,
     * and the atoms are compatible when those share a group.
     */
    private static boolean isCompatibleByID0(int id1, int id2, int[] groups, int[] parentIDs) {
        int r1 = id1;
        int r2 = id2;
        int c1 = r1;
        int c2 = r2;
        // Multicenter codes met on the way are kept, so that when the branches agree the member
        // atoms behind them are checked too.
        int bid1 = groups[c1] < -1 ? getBondAtomID(groups[c1]) : -1;
        int bid2 = groups[c2] < -1 ? getBondAtomID(groups[c2]) : -1;
        while (r1 != r2) {
            if (r1 < r2) {
                c2 = r2;
                r2 = parentIDs[r2];
                if (bid2 == -1 && groups[c2] < -1) {
                    bid2 = getBondAtomID(groups[c2]);
                }
            } else {
                c1 = r1;
                r1 = parentIDs[r1];
                if (bid1 == -1 && groups[c1] < -1) {
                    bid1 = getBondAtomID(groups[c1]);
                }
            }
        }
        // Example: IDs under one R-atom in member 0 and member 1 meet at the R-atom with groups 0
        // and 1, so the result is false. The recursive call runs only when a partner ID replaced
        // an input, so it makes progress.
        if (groups[c1] == groups[c2]) {
            r1 = bid1 == -1 ? id1 : bid1;
            r2 = bid2 == -1 ? id2 : bid2;
            if (r1 != id1 || r2 != id2) {
                return isCompatibleByID0(r1, r2, groups, parentIDs);
            }
        }
        return groups[c1] == groups[c2];
    }

    /**
     * Returns the group index to which the atom specified by index is assigned by enumeration.
     * @param sgIndex the index of the atom in the supergraph molecule
     * @return the group ID. -1 for the root.
     * @see #getGroupByID(int)
     */
    public int getGroup(int sgIndex) {
        return getGroupByID(getID(sgIndex));
    }

    /**
     * Returns the group ID of the atom with the given ID.
     * @return the group ID.
     * @see #getGroup(int)
     */
    public int getGroupByID(int id) {
        return groups[id];
    }

    /**
     * Returns the index of the corresponding atom in the original structure.
     * @return the original atom index, or -1 if there is none
     */
    public int getOrigAtomIndex(int sgIndex) {
        // Composes the supergraph-to-converted and converted-to-original maps; markers and
        // unmapped atoms give -1.
        int convIndex = getConvertedAtomIndex(sgIndex);
        return getOrigAtomIndexByConvertedIndex(convIndex);
    }

    public int getOrigAtomIndexByConvertedIndex(int convIndex) {
        return convIndex < 0 ? -1 : convIndexToOrigIndexMap[convIndex];
    }

    public int getConvertedAtomIndex(int sgIndex) {
        return getConvertedAtomIndexByID(getID(sgIndex));
    }

    public int getConvertedAtomIndexByID(int id) {
        // Union IDs past the atom count belong to sgroup markers and give -1.
        int uid = unionIDs[id];
        return uid < convertedMarkushUnionAtomCount ? uid : -1;
    }

    /**
     * Tell whether the atom at sgIndex is a homology conversion result, not
     * specified in the Markush structure by the user.
     *
     * @param sgIndex Supergraph's index
     * @param includeEqualTranslationAtoms false, when equal translation atoms are excluded
     * @return true if atom is homology converted result from the user specified structure
     */
    public boolean isHomologyConversionResult(int sgIndex,
                                              boolean includeEqualTranslationAtoms) {
        int convIndex = getConvertedAtomIndex(sgIndex);
        return isHomologyConversionResultByConvertedIndex(convIndex,
            includeEqualTranslationAtoms);
    }

    /**
     *
     * @param id Supergraph's id of input atom
     * @param includeEqualTranslationAtoms false, when equal translation atoms are excluded
     * @return true if atom is homology converted result from the user specified structure
     */
    public boolean isHomologyConversionResultByID(int id,
                                                  boolean includeEqualTranslationAtoms) {
        int convIndex = getConvertedAtomIndexByID(id);
        return isHomologyConversionResultByConvertedIndex(convIndex,
            includeEqualTranslationAtoms);
    }

    /**
     *
     * @param convIndex converted markush's atom index
     * @param includeEqualTranslationAtoms false, when equal translation atoms are excluded
     * @return true if atom is homology converted result from the user specified structure
     */
    public boolean isHomologyConversionResultByConvertedIndex(int convIndex,
                                                  boolean includeEqualTranslationAtoms) {
        // Expects a valid converted index.
        MolAtom atom = convertedMarkushUnion.getAtom(convIndex);
        return HomologyConversionUtil.hasConvertedProperty(atom) &&
               (includeEqualTranslationAtoms || !HomologyConversionUtil.hasEqualTranslationProperty(atom));
    }

    /**
     * Maps through the atom's ID to its source in the converted union.
     */
    private MolAtom getConvAtom(MolAtom atom) {
        return convertedMarkushUnion.getAtom(unionIDs[getID(atom)]);
    }

    private MolBond getConvBond(MolBond bond) {
        return getConvAtom(bond.getAtom1()).
                getBondTo(getConvAtom(bond.getAtom2()));
    }

    private List<MolAtom> getConvAtoms(List<MolAtom> v) {
        if (v == null) {
            return null;
        }
        List<MolAtom> w = new ArrayList<MolAtom>(v.size());
        for (MolAtom atom : v) {
            w.add(getConvAtom(atom));
        }
        return w;
    }

    public int[] getGraphUnionWalk(int sgIndex) {
        return getGraphUnionWalkByID(getID(sgIndex));
    }

    /**
     * Collects union indices from the atom up to the root, skipping sgroup-marker ancestors, and
     * returns them root first. Example: ID 12 (uid 7) under ID 4 (uid 3) under marker ID 2 gives
     * [3, 7].
     */
    private int[] getGraphUnionWalkByID(int id) {
        int r = id;
        IntVector walk = new IntVector();
        walk.add(unionIDs[r]);
        while ((r = parentIDs[r]) != -1) {
            if (isSgroupMarkerID(r)) {
                continue;
            }
            walk.add(unionIDs[r]);
        }
        walk.reverse();
        return walk.toArray();
    }

    private boolean isSgroupMarkerID(int id) {
        return unionIDs[id] >= convertedMarkushUnionAtomCount;
    }

    /**
     * Repeating-unit markers count as expandable even though the helper does not know them.
     */
    private boolean isExpandable(MolAtom atom) {
        initExpansionHelper();
        return expansionHelper.isExpandable(atom) ||
                isRepeatingUnitMarker(atom);
    }

    private boolean isExpandable(MolBond bond) {
        initExpansionHelper();
        return expansionHelper.isExpandable(bond);
    }

    private static void setUnionID(MolAtom atom, int id) {
        atom.putProperty(SG_UNION_ATOMID, id);
    }

    /**
     * Returns -1 for atoms without the property, such as helper atoms.
     */
    private int getUnionID(MolAtom atom) {
        initAtomProperties();
        return atom.containsPropertyKey(SG_UNION_ATOMID) ? ((Integer)atom.getProperty(SG_UNION_ATOMID)).intValue() : -1;
    }

    private void initExpansionHelper() {
        if (expansionHelper == null) {
            expansionHelper = new ExpansionHelper(sgBaseMarkush);
        }
    }

    private void initAtomProperties() {
        if (!atomPropertiesInitialized) {
            atomPropertiesInitialized = true;
            for (int i = convertedMarkushUnion.getAtomCount()-1; i >= 0; i--) {
                setUnionID(convertedMarkushUnion.getAtom(i), i);
            }
        }
    }

    /**
     * Hands out IDs in visiting order, with a post-increment, so the first call after a reset
     * gives 0.
     */
    private int setID(MolAtom atom) {
        atom.putProperty(SG_ATOMID, nextID);
        return nextID++;
    }

    private static void setID(MolAtom atom, int id) {
        atom.putProperty(SG_ATOMID, id);
    }

    private int getID(MolAtom atom) {
        return atom.containsPropertyKey(SG_ATOMID) ? ((Integer)atom.getProperty(SG_ATOMID)).intValue() : -1;
    }

    private static MolAtom createHelperAtom() {
        return ExpansionUtil.createHelperAtom();
    }

    private static boolean isHelperAtom(MolAtom atom) {
        return ExpansionUtil.isHelperAtom(atom);
    }

    private void splitBond(Molecule mol, MolBond bond, MolAtom middle) {
        ExpansionUtil.splitBond(mol, bond, middle, sgBaseMarkush);
    }

    private void unsplitBond(Molecule mol, MolAtom middle) {
        ExpansionUtil.unsplitBond(mol, middle);
    }

    private void copyBonds(MolAtom atom, MolAtom a) {
        copyBonds(atom, new MolAtom[] {a});
    }

    /**
     * Each bond of atom is cloned onto each copy unless the copy is already bonded to that ligand.
     * Clones of expandable bonds are queued while bond expansion is running.
     */
    private void copyBonds(MolAtom atom, MolAtom[] a) {
        for (int j = atom.getBondCount()-1; j >= 0; j--) {
            MolBond bond = atom.getBond(j);
            MolAtom ligand = atom.getLigand(j);
            boolean expandable = isExpandable(bond);
            for (int i = 0; i < a.length; i++) {
                if (!a[i].isBoundTo(ligand)) {
                    MolBond bondi = bond.cloneBond(a[i], ligand);
                    add(bondi);
                    if (expandable && bondStack != null) {
                        bondStack.push(bondi);
                    }
                }
            }
        }
    }

    public int getValence(int i) {
        MolAtom atom = convertedMarkushUnion.getAtom(getConvertedAtomIndex(i));
        // An explicit valence property wins. Otherwise atom lists (atomic number 128), bond types
        // outside 1–4 and multicenter membership make the valence ambiguous.
        int v = atom.getValenceProp();
        if (v != -1) {
            return v;
        }
        return hasAmbiguousValence(atom, convertedMarkush) ? AMBIGUOUS_VALENCE
                                                           : atom.getValence();
    }

    private static boolean hasAmbiguousValence(MolAtom atom, Molecule mol) {
        if (atom.getAtno() == 128) {
            return true;
        }
        int bondCount = atom.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            int bondType = atom.getBond(i).getType();
            if (bondType < 1 || bondType > 4) {
                return true;
            }
        }
        if (ExpansionUtil.getMulticenterSgroups(mol, atom).length > 0) {
            // at the moment supergraph does not contain multicenter sgroups
            // but valence can only be defined correctly for unenumerable atoms
            // so if somebody calls valence check in order that coord bonds are
            // taken into account, then this must remain
            return true;
        }
        return false;
    }

    /**
     * Returns the parity (-1..0..1) value of an atom corresponding to the 3D
     * centrality of the structure.
     * @param i the supergraph index of an atom
     * @return the parity (-1..0..1) value of an atom
     */
    @Override
    public int getParity(int i) {
        // Stereo queries are answered by the converted union atom behind the supergraph atom.
        return convertedMarkushUnion.getParity(getConvertedAtomIndex(i));
    }

    /**
     * Returns the local parity (-1..0..1) value of an atom corresponding to
     * the 3D configuration of the atom's bonds.
     * @param i the supergraph index of an atom
     * @return the local parity (-1..0..1) value of an atom
     */
    @Override
    public int getLocalParity(int i) {
        return convertedMarkushUnion.getLocalParity(getConvertedAtomIndex(i));
    }

    /**
     * Returns the chirality of an atom.
     * @param i the supergraph index of an atom
     * @return the chirality of an atom
     */
    @Override
    public int getChirality(int i) {
        return convertedMarkushUnion.getChirality(getConvertedAtomIndex(i));
    }

    @Override
    public boolean isAbsStereo() {
        return convertedMarkush.isAbsStereo();
    }

    @Override
    public void setAbsStereo(boolean c) {
        convertedMarkush.setAbsStereo(c);
    }

    @Override
    public void valenceCheck() {
        convertedMarkush.valenceCheck();
    }

    public void valenceCheck(List<MolAtom> v) {
        convertedMarkush.valenceCheck(getConvAtoms(v));
    }

    public void qpropCheck(List<MolAtom> v) {
        convertedMarkush.qpropCheck(getConvAtoms(v));
    }

    /**
     * Returns the stereo pseudo-bond value of two atoms specifying the
     * representative bond of the double bond.
     * @see Molecule#getStereo2(int,int)
     */
    public int getStereo2(int i1, int i2, int i3, int i4) {
        return getStereo2ByID(getID(i1), getID(i2), getID(i3), getID(i4));
    }

    public int getStereo2ByID(int id1, int id2, int id3, int id4) {
        int[][] origatoms = new int[4][];
        origatoms[0] = getGraphUnionWalkByID(id1);
        origatoms[1] = getGraphUnionWalkByID(id2);
        origatoms[2] = getGraphUnionWalkByID(id3);
        origatoms[3] = getGraphUnionWalkByID(id4);
        // Tries combinations of ancestors from the four walks until four union atoms form a bonded
        // chain, and returns that chain's value; -1 if none does.
        BackTrack bt = new BackTrack(origatoms);
        while (bt.hasMoreElements()) {
            int[] oi = bt.nextElement();
            if (inDihedral(oi, origatoms)) {
                return convertedMarkushUnion.getStereo2(
                        origatoms[0][oi[0]],
                        origatoms[1][oi[1]], origatoms[2][oi[2]],
                        origatoms[3][oi[3]]);
            }
        }
        return -1;
    }

    private boolean inDihedral(int[] oi, int[][] origatoms) {
        BondTable btab = convertedMarkushUnion.getBondTable();
        int a1 = origatoms[0][oi[0]];
        int a2 = origatoms[1][oi[1]];
        int a3 = origatoms[2][oi[2]];
        int a4 = origatoms[3][oi[3]];
        return (btab.getBondIndex(a1, a2)  != -1 &&
                btab.getBondIndex(a2, a3) != -1 &&
                btab.getBondIndex(a3, a4) != -1);
    }

    /**
     * Returns the stereo pseudo-bond value of two atoms specifying the
     * representative bond of the double bond.
     * @see Molecule#getStereo2(MolAtom,MolAtom,MolAtom,MolAtom)
     */
    public int getStereo2(MolAtom a1, int i2, int i3, MolAtom a4) {
        return convertedMarkushUnion.getStereo2(
                getConvAtom(a1), getConvertedAtomIndex(i2),
                getConvertedAtomIndex(i3), getConvAtom(a4));
    }

    /**
     * Returns the stereo pseudo-bond value of two atoms specifying the
     * representative bond of the double bond.
     * @see Molecule#getStereo2(MolBond,MolAtom,MolAtom)
     */
    @Override
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        return convertedMarkushUnion.getStereo2(
                getConvBond(b), getConvAtom(a1), getConvAtom(a4));
    }

    /**
     * Returns the stereo pseudo-bond value of two substitutes specifying the
     * representative bond of the double bond. Controllable global R group info
     * check.
     * @see Molecule#getStereo2(MolBond,MolAtom,MolAtom,boolean)
     */
    @Override
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
        return convertedMarkushUnion.getStereo2(
                getConvBond(b), getConvAtom(a1), getConvAtom(a4), grcheck);
    }

    @Override
    @Deprecated
    public int getStereo2(MolBond b) {
        return convertedMarkushUnion.getStereo2(getConvBond(b));
    }

    /**
     * Returns true if there might exist proper stereo2 values for the specified
     * two atoms of the bond between them.
     * @see Molecule#canBeCT(int,int)
     */
    @Override
    public boolean canBeCT(int i2, int i3) {
        return convertedMarkushUnion.canBeCT(
                getConvertedAtomIndex(i2), getConvertedAtomIndex(i3));
    }

    /**
     * Returns true if there might exist proper stereo2 values for the specified
     * two atoms of the bond between them.
     * Controllable global R group info check.
     * @see Molecule#canBeCT(int,int, boolean)
     */
    @Override
    public boolean canBeCT(int i2, int i3, boolean grcheck) {
        return convertedMarkushUnion.canBeCT(
                getConvertedAtomIndex(i2), getConvertedAtomIndex(i3), grcheck);
    }

    /**
     * The bond is mapped to the union bond between the two source atoms.
     */
    @Override
    public boolean isRingBond(int idx) {
        return convertedMarkushUnion.isRingBond(convertedMarkushUnion.indexOf(getConvBond(getBond(idx))));
    }

    /**
     * Copies the Supergraph into the given graph.
     */
    @Override
    public void clonecopy(MoleculeGraph g) {
        // Arrays are cloned, but the ambiguous-aromatic arrays are shared with the source. Working
        // structures of the expansion are not carried over and are left null or zero.
        super.clonecopy(g);
        if (g instanceof Supergraph) {
            Supergraph s = (Supergraph) g;
            if (convertedMarkush != null) {
                s.convertedMarkush = (RgMolecule) convertedMarkush.clone();
                s.convertedMarkushUnion = s.convertedMarkush.getGraphUnion();
                s.convertedMarkushUnionAtomCount = s.convertedMarkushUnion.getAtomCount();
            } else {
                s.convertedMarkush = null;
                s.convertedMarkushUnion = null;
                s.convertedMarkushUnionAtomCount = 0;
            }
            s.isNotDummy = isNotDummy;
            s.atomPropertiesInitialized = atomPropertiesInitialized;
            if (parentIDs != null) {
                s.parentIDs = (int[]) parentIDs.clone();
                s.groups = (int[]) groups.clone();
                s.unionIDs = (int[]) unionIDs.clone();
                s.firstChildIDs = (int[]) firstChildIDs.clone();
                s.nextSiblingIDs = (int[]) nextSiblingIDs.clone();
                s.atomIds = (int[]) atomIds.clone();
                s.convIndexToOrigIndexMap = (int[]) convIndexToOrigIndexMap.clone();
                s.hasAAInfo = hasAAInfo;
                s.isAAAtom = isAAAtom;
                s.isAABond = isAABond;
            } else {
                s.parentIDs = null;
                s.groups = null;
                s.unionIDs = null;
                s.firstChildIDs = null;
                s.nextSiblingIDs = null;
                s.atomIds = null;
                s.convIndexToOrigIndexMap = null;
                s.hasAAInfo = HAS_AA_UNKNOWN;
                s.isAAAtom = null;
                s.isAABond = null;
            }

            s.sgBaseMarkush = null;
            s.sgBaseMarkushUnion = null;
            s.sgBaseSgroups = null;

            s.atomStacks = null;
            s.bondStack = null;
            s.nextID = 0;
            s.order = null;
            s.parentIDVector = null;
            s.groupVector = null;
            s.unionIDVector = null;

            s.expansionHelper = null; // to be created lazy
            s.expansionIDs = null;
            s.expansionAtoms = null;
        }
    }

    /**
     * @see #clonecopy(beldetia.struc.MoleculeGraph)
     * @deprecated Method <code>clonecopy</code> performes a full copy instead of a lessCopy
     */
    @Override @Deprecated
    public void clonelesscopy(MoleculeGraph g) {
        // Shares the three arrays by reference instead of copying them.
        super.clonelesscopy(g);
        if (g instanceof Supergraph) {
            Supergraph s = (Supergraph) g;
            s.parentIDs = parentIDs;
            s.groups = groups;
            s.unionIDs = unionIDs;
        }
    }

    @Deprecated
    public Molecule cloneMolecule() {
        return clone();
    }

    @Override
    public Molecule clone() {
        Supergraph m = new Supergraph();
        clonecopy(m);
        return m;
    }

    @Override
    public MoleculeGraph newInstance() {
        Supergraph m = new Supergraph();
        makeItSimilar(m);
        return m;
    }

    /**
     * Whether an atom corresponds to a graph union atom that is part of an
     * ambiguous aromatic ring.
     *
     * <p>If the aromatic info is not stored yet, the result is calculated
     * at this method invocation.
     *
     * @param a atom index in supergraph
     * @return true when the atom is ambiguous aromatic
     */
    public final boolean isAmbiguousAromaticAtom (int a) {
        // With a cache, the stored flag is read. In the unknown state the atom's walk is searched
        // for a ring marker on any union atom. With the false state the answer is false.
        if (hasAAInfo == HAS_AA_TRUE) {
            return isAAAtom[a];
        }
        if (hasAAInfo == HAS_AA_UNKNOWN) {
            int[] graphUnionWalk = getGraphUnionWalk(a);
            for (int i = 0; i < graphUnionWalk.length; i++) {
                if (graphUnionWalk[i] < convertedMarkushUnionAtomCount) {
                    MolAtom ma = (MolAtom)convertedMarkushUnion.getAtom(graphUnionWalk[i]);
                    if (AromUtil.hasAmbigAromRingMarker(ma)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * See {@link #isAmbiguousAromaticAtom(int)} for details.
     * @param a1 atom index in the supergraph
     * @param a2 atom index in the supergraph atom 2
     * @return true if the bond between the atoms is ambiguous aromatic
     */
    public final boolean isAmbiguousAromaticBond(int a1, int a2) {
        // In the cached state a bond between the two atoms must exist, because its index is looked
        // up.
        boolean r = false;
        switch (hasAAInfo) {
        case HAS_AA_UNKNOWN:
            if (!isAmbiguousAromaticAtom(a1) ||
                    !isAmbiguousAromaticAtom(a2)) {
                r = false;
            } else {
                r = isAmbiguousAromaticBond0(a1, a2);
            }
            break;

        case HAS_AA_TRUE:
            MolAtom ma1 = getAtom(a1);
            MolAtom ma2 = getAtom(a2);
            MolBond b = ma1.getBondTo(ma2);
            int bIndex = indexOf(b);
            r = isAABond[bIndex];
            break;

        // case HAS_AA_FALSE:
        default:
        }
        return r;
    }

    /**
     * Finds the union atoms on the two walks that are bonded, and checks whether they share an
     * ambiguous ring marker.
     */
    private final boolean isAmbiguousAromaticBond0(int a1, int a2) {
        int[] origConnAtoms = getConvertedConnectedAtoms(a1, a2);
        if (origConnAtoms == null) {
            return false;
        }

        MolAtom ma1 = convertedMarkushUnion.getAtom(origConnAtoms[0]);
        MolAtom ma2 = convertedMarkushUnion.getAtom(origConnAtoms[1]);

        return AromUtil.haveCommonAmbigAromRingMarker(ma1, ma2);
    }

    /**
     * See {@link #isAmbiguousAromaticAtom(int)} for details.
     * @param b a bond in the supergraph
     * @return true if the bond is ambiguous aromatic
     */
    public final boolean isAmbiguousAromaticBond(MolBond b) {
        boolean r = false;
        switch (hasAAInfo) {
        case HAS_AA_UNKNOWN:
            int a1 = indexOf(b.getAtom1());
            int a2 = indexOf(b.getAtom2());
            r = isAmbiguousAromaticBond(a1, a2);
            break;

        case HAS_AA_TRUE:
            int bIndex = indexOf(b);
            r = isAABond[bIndex];
            break;

        // case HAS_AA_FALSE:
        default:
        }
        return r;
    }

    /**
     * See {@link #isAmbiguousAromaticAtom(int)} for details.
     * @param bIndex a bond index in the supergraph
     * @return true if the bond is ambiguous aromatic
     */
    public final boolean isAmbiguousAromaticBond(int bIndex) {
        boolean r = false;
        switch (hasAAInfo) {
        case HAS_AA_UNKNOWN:
            MolBond b = getBond(bIndex);
            int a1 = indexOf(b.getAtom1());
            int a2 = indexOf(b.getAtom2());
            r = isAmbiguousAromaticBond(a1, a2);
            break;

        case HAS_AA_TRUE:
            r = isAABond[bIndex];
            break;

        // case HAS_AA_FALSE:
        default:
        }
        return r;
    }

    /**
     * Determines the logical aromaticity relation of two adjacent bonds
     * in ambiguous aromatic rings.
     * @param atom1 first atom
     * @param atom2 second atom
     * @param atom3 third atom
     * @param bond12 a bond between first and second atoms
     * @param bond23 a bond between second and third atoms
     * @return one of the AROM_ORIG, AROM_ANY, AROM_SAME, AROM_IMPLIES_AROM, NONAROM_IMPLIES_NONAROM values
     */
    public int getLogicalAromaticity(MolAtom atom1, MolAtom atom2, MolAtom atom3, MolBond bond12, MolBond bond23) {
        // Returns AROM_ORIG when bond23 is not ambiguous or has type 4, and AROM_ANY when bond12
        // is not ambiguous, or has type 4 with a set sequence other than 0x3F.
        if (!isAmbiguousAromaticBond(bond23)) {
            return AROM_ORIG;
        }
        if (bond23.getType() == 4) {
            return AROM_ORIG;
        }
        if (!isAmbiguousAromaticBond(bond12)) {
            return AROM_ANY;
        }
        if (bond12.getType() == 4 && bond12.getSetSeq() != 0x3F) {
            return AROM_ANY;
        }
        int a1 = indexOf(atom1);
        int a2 = indexOf(atom2);
        int a3 = indexOf(atom3);
        int[] origConnAtoms12 = getConvertedConnectedAtoms(a1, a2);
        int[] origConnAtoms23 = getConvertedConnectedAtoms(a2, a3);
        if (origConnAtoms12 == null || origConnAtoms23 == null) {
            return AROM_ORIG;
        }
        MolAtom ma1 = convertedMarkushUnion.getAtom(origConnAtoms12[0]);
        MolAtom ma2 = convertedMarkushUnion.getAtom(origConnAtoms12[1]);
        // Both pairs must meet at the same union atom; otherwise the relation is unknown.
        if (ma2 != convertedMarkushUnion.getAtom(origConnAtoms23[0])) {
            return AROM_ORIG;
        }
        MolAtom ma3 = convertedMarkushUnion.getAtom(origConnAtoms23[1]);

        Set<String> m1 = AromUtil.getAmbigAromRingMarkers(ma1);
        Set<String> m2 = AromUtil.getAmbigAromRingMarkers(ma2);
        if (m1.isEmpty() || m2.isEmpty() || !AromUtil.hasAmbigAromRingMarker(ma3)) {
            return AROM_ORIG;
        }
        // Compares the marker sets of the first and middle atoms. Example: {A} against {A, B}
        // gives AROM_IMPLIES_AROM; {A, B} against {A} gives NONAROM_IMPLIES_NONAROM; disjoint sets
        // give AROM_ANY.
        boolean s1Cs2 = m2.containsAll(m1);
        boolean s2Cs1 = m1.containsAll(m2);
        if (s1Cs2 && s2Cs1) {
            return AROM_SAME;
        }
        if (s1Cs2) {
            return AROM_IMPLIES_AROM;
        }
        if (s2Cs1) {
            return NONAROM_IMPLIES_NONAROM;
        }
        return AROM_ANY;
    }

    /**
     * Determines the atom mappings between the MolAtoms of the supergraph
     * and that of the converted Markush structure when the two atoms form a bond.
     * @param a1 atom index in the supergraph
     * @param a2 atom index in the supergraph
     * @return an integer pair where the first element is the index of
     *         {@code a1} in the converted Markush structure and the second element is {@code a2}'s index, or {@code null}
     */
    private int[] getConvertedConnectedAtoms(int a1, int a2) {
        // Searches combinations of ancestors on the two walks and returns the first pair that is
        // connected in the union, or null.
        int[] guw1 = getGraphUnionWalk(a1);
        int[] guw2 = getGraphUnionWalk(a2);

        int[][] walks = {guw1, guw2};

        BackTrack bt = new BackTrack(walks);
        while (bt.hasMoreElements()) {
            int[] idx = bt.nextElement();

            int aa1 = walks[0][idx[0]];
            int aa2 = walks[1][idx[1]];
            if (isConnectedInUnion(aa1, aa2)) {
                return new int[] {aa1, aa2};
            }
        }
        return null;
    }

    private boolean isConnectedInUnion(int i, int i1) {
        if (i < convertedMarkushUnionAtomCount &&
                i1 < convertedMarkushUnionAtomCount) {
            // The same index counts as connected only for a link node, whose copies are bonded to
            // each other.
            if (i == i1) {
                return convertedMarkushUnion.getAtom(i).isLinkNode();
            } else {
                MolAtom ma1 = convertedMarkushUnion.getAtom(i);
                MolAtom ma2 = convertedMarkushUnion.getAtom(i1);
                return ma1.isBoundTo(ma2);
            }
        } else {
            return false;
        }
    }

    @Override
    protected void isolate(MolAtom node) {
        // The atom leaves its multicenter sgroups before its bonds are removed, so no sgroup keeps
        // a reference to an isolated atom.
        MolAtom atom = node;
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, atom);
        for (int i = 0; i < sgroups.length; i++) {
            sgroups[i].removeAtom(atom);
        }
        super.isolate(node);
    }

    /**
     * The central atom is cleared before the sgroup is ungrouped, then every member is isolated.
     */
    private void isolate(MulticenterSgroup m) {
        MolAtom[] atoms = m.getAtomArray();
        m.setCentralAtom((MolAtom) null);
        ungroupSgroup(m);
        for (int i = 0; i < atoms.length; i++) {
            isolate(atoms[i]);
        }
    }

    public static boolean isMarkushMolecule(Molecule m) {
        if (m instanceof Supergraph) {
            return true;
        } else {
            return ExpansionUtilHelper.isMarkushMolecule(m);
        }
    }

    /**
     * For an RgMolecule the root and each member are checked first and the first message is
     * returned; an atom with number 129 reports "NOT list"; otherwise ExpansionCounter gives the
     * message.
     */
    public static String errorInSupergraphRepresentation(Molecule molecule) {
        String ret = null;
        if (molecule instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) molecule;
            ret = errorInSupergraphRepresentation(rg.getRoot());
            if (ret != null) {
                return ret;
            }
            int rgroupCount = rg.getRgroupCount();
            for (int i = 0; i < rgroupCount; i++) {
                int rgroupMemberCount = rg.getRgroupMemberCount(i);
                for (int j = 0; j < rgroupMemberCount; j++) {
                    ret = errorInSupergraphRepresentation(rg.getRgroupMember(i, j));
                    if (ret != null) {
                        return ret;
                    }
                }
            }
        }
        MolAtom[] atomArray = molecule.getAtomArray();
        int length = atomArray.length;
        for (int i = 0; i < length; i++) {
            MolAtom atom = atomArray[i];
            switch (atom.getAtno()) {
                case 129: return "NOT list";
            }
        }
        return ExpansionCounter.getMarkushErrorMessage(molecule);
    }

    /*****************************************************************************
     * Functions that are not allowed
     ****************************************************************************/

    @Override
    public int[][] getCtab() {
        // Connection tables are refused only when atoms with a parent exist that are not homology
        // conversion results.
        if (!hasExpandedMarkushFeature(false)) {
            return super.getCtab();
        }
        throw new IllegalArgumentException("ctab creation not allowed for supergraph targets");
    }

    @Override
    @Deprecated
    public int[][] createCHtab() {
        if (!hasExpandedMarkushFeature(false)) {
            return super.createCHtab();
        }
        throw new IllegalArgumentException("chtab creation not allowed for supergraph targets");
    }

    /**
     * Whether the Supergraph contains expanded Markush features, that is, atoms with a parent.
     * @param checkConvertedHomologies when false, atoms made by homology conversion are not counted
     * @return true when there is an atom with a parent
     */
    public boolean hasExpandedMarkushFeature(boolean checkConvertedHomologies) {
        // Requires parentIDs to be set. The search stops at the first ID with a parent that passes
        // the homology filter.
        for (int id = 0; id < parentIDs.length; id++) {
            if (parentIDs[id] != -1) {
                if (checkConvertedHomologies || !isHomologyConversionResultByID(id, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds this supergraph as the Markush supergraph layer of the molecule stack,
     * replacing the previous supergraph layer if there is one.
     * @param molStack molstack with a molecule layer
     */
    public void addSupergraphLayers(MolStack molStack) {
        // An existing supergraph layer is replaced; otherwise every layer above the searcher input
        // layer is dropped first.
        if (molStack.isLayerDefined(MolStack.LayerName.MARKUSH_SUPERGRAPH)) {
            molStack.deleteLayers(MolStack.LayerName.MARKUSH_SUPERGRAPH);
        } else {
            molStack.deleteLayersAbove(MolStack.LayerName.SEARCHER_INPUT);
        }

        molStack.addLayer(MolStack.LayerName.MARKUSH_SUPERGRAPH, this, null, getSupergraphIndexToOrigIndexMap());
    }

    /**
     * Creates an array that maps supergraph atom indices to atom indices of the
     * user defined structure.
     * @return array length is size of the supergraph.
     */
    private int[] getSupergraphIndexToOrigIndexMap() {
        int[] map = new int[getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = getOrigAtomIndex(i);
        }
        return map;
    }

    /**
     * The vector is first extended so that index is in range.
     */
    private static void setWithExpansion(IntVector vector, int index, int value) {
        if (index >= vector.size()) {
            vector.setSize(index + 1);
        }
        vector.set(index, value);
    }

    //**************************************************************************

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println(HELP);
            return;
        }

        // The first argument is taken as options only if it has no dot; otherwise it is a file
        // name and processing starts at argument 0.
        String opts = args[0].indexOf(".") == -1 ? args[0].toUpperCase() : "";
        boolean outputID = opts.indexOf("I") != -1;
        boolean outputParentID = opts.indexOf("P") != -1;
        boolean outputGroup = opts.indexOf("G") != -1;
        boolean outputOrigIndex = opts.indexOf("O") != -1;
        boolean outputWalk = opts.indexOf("W") != -1;
        boolean outputSaveStructure = opts.indexOf("S") != -1;
        boolean markushArom = opts.indexOf("A") != -1;

        MolExporter exporter = new MolExporter(System.out, "mrv");
        for (int k = opts.length() == 0 ? 0 : 1; k < args.length; k++) {
            MolImporter molImporter = null;
            int n = 0;

            molImporter = new MolImporter(new File(args[k]));

            try {
                for (Molecule mol : molImporter) {
                    n++;
                    if (markushArom) {
                        MarkushAromata aromata = new MarkushAromata();
                        aromata.aromatize(mol);
                    }

                    // Each molecule gets its own full supergraph. Labels go into the atom's "SG"
                    // property, and the original index and walk are printed 1-based.
                    Supergraph graph = new Supergraph(mol);
                    int count = graph.getAtomCount();
                    for (int i = 0; i < count; i++) {
                        MolAtom atom = graph.getAtom(i);
                        StringBuffer	label = new StringBuffer();
                        int r;
                        if (outputID) {
                            r = graph.getID(i);
                            label.append("I:" + r + " ");
                        }
                        if (outputParentID) {
                            r = graph.getParentID(i);
                            label.append("P:" + r + " ");
                        }
                        if (outputGroup) {
                            r = graph.getGroup(i);
                            label.append("G:" + r + " ");
                        }
                        if (outputOrigIndex) {
                            r = graph.getOrigAtomIndex(i);
                            label.append("O:" + (r + 1) + " ");
                        }
                        if (outputWalk) {
                            int[] w = graph.getGraphUnionWalk(i);
                            label.append("W:");
                            for (int j = 0; j < w.length; j++) {
                                if (j > 0) {
                                    label.append(",");
                                }
                                label.append(w[j] + 1);
                            }
                        }
                        atom.putProperty("SG", new String(label));
                    }
                    exporter.write(outputSaveStructure ? graph.saveStructure() : graph);
                }
            } catch (Throwable e) {
                // An error is reported with the file name and molecule number, and processing
                // moves on to the next file.
                System.err.println("Error for input: " + args[k] + ": molceule: " + n + "\n" + e.getMessage());
                e.printStackTrace();
            } finally {
                molImporter.close();
            }
        }
        exporter.close();
    }

    public boolean isNotDummy() {
        return isNotDummy;
    }

    /**
     * Returns 0 unless markOuterAtoms tagged the atom.
     */
    public int getFalseHeavyAtomCount(MolAtom atom) {
        Object property = atom.getProperty(FALSE_HEAVY_ATOM_COUNT);
        if (property == null) {
            return 0;
        } else {
            return (Integer) property;
        }
    }

    /**
     * Returns the indices of the repeating units for which two of the given atoms
     * are marked as outer bridge atoms.
     *
     * @param targetSearchData search data used to map the atom indices
     * @param atomsUsedInSearch atom indices used in the search
     * @return the repeating unit indices, one entry for each found atom pair
     */
    public List<Integer> getRepUnitBridgesAmongIndices(ReadOnlySearchData targetSearchData, int[] atomsUsedInSearch) {
        List<Integer> bridgeRepUnits = Lists.newArrayList();
        // For every pair of search atoms mapped into this graph that carry the outer tag under the
        // same key, the unit counter from the key's suffix is added once per pair. Example: both
        // tagged under REP_UNIT_DISCLOSURE_3 add 3.
        for (int i = 0; i < atomsUsedInSearch.length; i++) {
            int rearrangedIndex = targetSearchData.getInnerToRearrangedMap(atomsUsedInSearch[i]);

            if (rearrangedIndex > -1) {
                MolAtom atom = this.getAtom(rearrangedIndex);
                Set<String> keys = atom.propertyKeySet();
                for (String key : keys) {
                    if (key.startsWith(REP_UNIT_DISCLOSURE_PREFIX)) {
                        int value = (int)atom.getProperty(key);
                        if (value == REP_UNIT_OUTER) {
                            for (int j = i+1; j < atomsUsedInSearch.length; j++) {
                                int rearrangedIndexJ = targetSearchData.getInnerToRearrangedMap(atomsUsedInSearch[j]);
                                Object property = rearrangedIndexJ > -1 ? this.getAtom(rearrangedIndexJ).getProperty(key) : null;
                                if (property != null && (int)property == REP_UNIT_OUTER) {
                                    bridgeRepUnits.add(Integer.parseInt(key.substring(REP_UNIT_DISCLOSURE_PREFIX.length())));
                                }
                            }
                        }
                    }
                }
            }
        }
        return bridgeRepUnits;
    }

    /**
     * Collects the counters of every repeating unit whose inner tag the atom carries.
     */
    public static List<Integer> getRepUnitInnerIndices(MolAtom atom) {
        List<Integer> ret = Lists.newArrayList();
        Set<String> keys = atom.propertyKeySet();
        for (String key : keys) {
            if (key.startsWith(REP_UNIT_DISCLOSURE_PREFIX)) {
                int value = (int)atom.getProperty(key);
                if (value == REP_UNIT_INNER) {
                    ret.add(Integer.parseInt(key.substring(REP_UNIT_DISCLOSURE_PREFIX.length())));
                }
            }
        }
        return ret;
    }

}
