package beldetia.enumeration.supergraph;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntRange;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.ExpansionHelper;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.BackTrack;
import beldetia.util.ConfigUtils;

import com.beldetia.search.util.rgmol.RgMolChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Supergraph representation of Markush molecules.
 *
 */
public class Supergraph extends Molecule implements Licensable {

    private static final long serialVersionUID = -3412792285180718571L;

    private String licenseEnvironment = "";

    private static final String NL = System.getProperty("line.separator");

    private static final String HELP =
          "Usage:" + NL
        + "  java beldetia.enumeration.supergraph.Supergraph" + NL
        + "       [opts] <mol file/string>" + NL
        + NL
        + "opts: data to be written into atom labels, a combination of IPGROWSA" + NL
        + "      I: atom ID" + NL
        + "      P: parent ID" + NL
        + "      G: group number" + NL
        + "      R: root atom index (1-based)" + NL
        + "      O: original atom index (1-based)" + NL
        + "      W: walk (1-based atom index series in graph union)" + NL
        + "      S: save structure in molecule + property" + NL
        + "      A: pre-Markush-aromatize" + NL
        + NL
        + "Writes graph union also if options U and/or W are specified." + NL
        ;

    /**
     * Atom property holding the repeating unit S-group that a marker atom stands for.
     */
    private static final String SGROUP = "SGROUP";

    /**
     * Molecule property holding the serialized Supergraph structure.
     */
    public static final String SG_STRUCTURE = "SG_STRUCTURE";

    /**
     * Supergraph property key.
     */
    public static final String SUPERGRAPH_PROPERTY = "supergraph";
    /**
     * Atom property holding the supergraph ID of an atom.
     */
    private static final String SG_ATOMID = "SG_ATOMID";
    /**
     * Atom property holding the graph union index an atom stems from.
     */
    private static final String SG_UNION_ATOMID = "SG_UNION_ATOMID";
    /**
     * Atom property holding the atom's index in the molecule passed to initialize.
     */
    private static final String ORIG_ATOM_INDEX = "ORIG_ATOM_INDEX";
    /**
     * Temporary atom property holding a substituent's original ligand slot during expandLinkNode.
     */
    private static final String LIGAND_INDEX = "LIGAND_INDEX";

    private static final int AROM_ORIG = 0;
    private static final int AROM_ANY = 1;
    private static final int AROM_SAME = 2;
    private static final int AROM_IMPLIES_AROM = 3;
    private static final int NONAROM_IMPLIES_NONAROM = 4;

    /**
     * Bond code base value for atom reference and bond type.
     */
    private static final int BONDCODE_BASE = 16;

    private static final int MULTIBONDCODE_SHIFT = 16;

    /**
     * Database bond types.
     * @see ExpansionUtil#BOND_TYPES
     */
    private static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    /**
     * The return value of {@link #getValence(int)} if valence is ambiguous
     * due to some special bond type, atom list or multicenter group.
     */
    public static final int AMBIGUOUS_VALENCE = -2;

    /**
     * Homology conversion of the pre-Markush molecule.
     */
    private HomologyConversionUtil homologyUtil = null;

    /**
     * The original Markush molecule, as passed to {@link #setMolecule}.
     */
    private Molecule origMarkush = null;

    /**
     * The pre-Markush molecule, possibly with converted homologies.
     */
    private Molecule sourceMolecule = null;

    /**
     * The graph union representative of {@link #sourceMolecule}.
     */
    private MoleculeGraph sourceGraphUnion = null;

    /**
     * The working copy of the pre-Markush molecule.
     */
    private Molecule workMolecule = null;

    /**
     * The graph union representative of {@link #workMolecule}.
     */
    private MoleculeGraph workGraphUnion = null;

    /**
     * Atom count of {@link #workGraphUnion}.
     */
    private int unionAtomCount = 0;

    /**
     * Non-<code>null</code> if {@link #workMolecule} is an R-group molecule.
     */
    private RgMolecule rgMolecule = null;

    /**
     * S-group array of the currently used molecule.
     */
    private Sgroup[] sgroups = null;

    /**
     * Set of atoms to expand, sorted by their order of expansion.
     */
    private Stack<MolAtom>[] expansionStacks = null;

    /**
     * Stack of expandable bonds during bond expansion.
     */
    private Stack<MolBond> bondStack = null;

    /**
     * The next value of atom ID counter.
     */
    private int atomIdCounter = 0;

    /**
     * For each graph union atom the index of expansion stack in which it is
     * present, or -1 if not present.
     */
    private int[] expansionIndex = null;

    /**
     * Per-ID lists that grow while building. They are turned into parentIds, groups and
     * unionIndexes at the end of buildUnionStructure and are null at all other times.
     */
    private IntVector parentIdList = null;
    private IntVector groupList = null;
    private IntVector unionIndexList = null;

    /**
     * For each atom ID, its parent atom identifier in the supergraph,
     * or -1 if it has no parent.
     */
    private int[] parentIds = null;

    /**
     * For each atom ID, the group number of the respective supergraph
     * component.
     */
    private int[] groups = null;

    /**
     * For each atom ID, the graph union index it has been expanded from,
     * or a value from <code>unionAtomCount</code> on for pseudo atoms
     * generated from repeating unit S-groups.
     */
    private int[] unionIndexes = null;

    /**
     * First child identifiers in the supergraph.
     * The element at index of an atom ID will contain either one of the
     * following:
     * <ul>
     * <li>Less than -1, meaning algebraic negation of the supergraph index
     * plus one for atoms present in the supergraph</li>
     * <li>-1, if the ID has no children</li>
     * <li>The ID of the first child atom</li>
     * </ul>
     */
    private int[] firstChildIds = null;
    /**
     * Next sibling identifiers in the supergraph.
     * If an atom is not the last child atom of its parents, then its ID
     * element contains the ID of the next sibling atom, otherwise it
     * holds -1.
     */
    private int[] nextSiblingIds = null;

    /**
     * Atom IDs by atom index.
     */
    private int[] ids = null;

    /**
     * Flags for ambiguous aromatic atoms.
     */
    private boolean[] ambiguousAtomFlags = null;
    /**
     * Flags for ambiguous aromatic bonds.
     */
    private boolean[] ambiguousBondFlags = null;

    /**
     * Three states for the ambiguous aromatic flags: unknown until buildChildLinks, then true with
     * flag arrays or false without them.
     */
    private static final int HAS_AA_UNKNOWN = -1;
    private static final int HAS_AA_TRUE = 0;
    private static final int HAS_AA_FALSE = 1;
    private int aromaticState = HAS_AA_UNKNOWN;

    private ExpansionHelper expansionHelper = null;
    /**
     * During expand: for each ID, the first child ID of the chosen group, or -1.
     */
    private int[] expansionIds = null;
    /**
     * During expand: for each ID, the result atom currently holding that ID.
     */
    private MolAtom[] expansionAtoms = null;
    /**
     * The record collection of the current expand call, or null.
     */
    private Collection<ExpansionRecord> expansionRecords = null;


    /**
     * Creates an empty Supergraph.
     */
    public Supergraph() {
        // A supergraph holds the alternatives of all Markush features side by side, for example
        // every element of an atom list bonded to the same neighbours, so valences are not
        // checked.
        setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);
    }

    /**
     * Creates a Supergraph for a given Markush molecule.
     *
     * @param mol a molecule that may or may not contain Markush features.
     * @see #setMolecule
     */
    public Supergraph(Molecule mol) throws SupergraphException {
        this();
        setMolecule(mol);
    }


    /**
     * Sets the licensed environment for this Markush license checkout.
     *
     * @see Licensable#setLicenseEnvironment
     */
    @Override
    public void setLicenseEnvironment(String s) {
        licenseEnvironment = s;
    }

    /**
     * Returns <code>true</code> if Markush Search is licensed.
     *
     * @see Licensable#isLicensed
     */
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(
                "Markush Search", licenseEnvironment);
    }

    /**
     * Checks the Markush Search license.
     */
    private void checkMarkushLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(
                "Markush Search", licenseEnvironment);
    }


    /**
     * Format version 1: the three ID arrays, then each atom as (ID, atomic number byte), then each
     * bond as (atom index, atom index, type byte). readStructureData must read the fields in
     * exactly this order.
     */
    private void writeStructureData(ObjectOutputStream out)
            throws IOException {
        out.writeByte(1);  // version
        out.writeObject(parentIds);
        out.writeObject(groups);
        out.writeObject(unionIndexes);
        int atomCount = getAtomCount();
        out.writeInt(atomCount);
        for (int index = 0; index < atomCount; index++) {
            MolAtom a = getAtom(index);
            out.writeInt(getID(index));
            // The atomic number is written as one byte and read back unsigned, so values up to 255
            // survive the round trip.
            out.writeByte(a.getAtno());
        }
        int bondCount = getBondCount();
        out.writeInt(bondCount);
        for (int index = 0; index < bondCount; index++) {
            MolBond b = getBond(index);
            out.writeInt(indexOf(b.getAtom1()));
            out.writeInt(indexOf(b.getAtom2()));
            // The bond type is written as one signed byte.
            out.writeByte(b.getType());
        }
    }

    private void readStructureData(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        byte version = in.readByte();
        // Only format versions up to 1 can be read.
        if (version > 1) {
            throw new IOException(
                    "Cannot deserialize Supergraph with future version ("
                    + version + ")");
        }
        parentIds = (int[]) in.readObject();
        groups = (int[]) in.readObject();
        unionIndexes = (int[]) in.readObject();
        // ids is indexed by atom index but sized by the ID count, as in buildSourceIds.
        ids = new int[parentIds.length];
        int atomCount = in.readInt();
        theAtoms = new MolAtom[atomCount];
        for (int i = 0; i < atomCount; i++) {
            int id = in.readInt();
            int atomno = in.readUnsignedByte();
            int unionIndex = unionIndexes[id];
            // Each atom is rebuilt as a clone of the graph union atom it was expanded from, so
            // initialize must have set workGraphUnion before this runs.
            MolAtom a = workGraphUnion.getAtom(unionIndex).clone();
            ids[i] = id;
            setID(a, id);
            if (a.getAtno() != atomno) {
                a.setAtno(atomno);
            }
            // The clone inherits Markush attributes from its union template. A loaded atom stands
            // for a single expanded vertex, so those attributes are reset.
            a.setAttach(0);
            a.setMaxRepetitions(1);
            a.setMinRepetitions(1);
            a.setLinkNodeOuterAtom(0, -1);
            a.setLinkNodeOuterAtom(1, -1);
            add(a);
        }
        int bondCount = in.readInt();
        theBonds = new MolBond[bondCount];
        for (int index = 0; index < bondCount; index++) {
            int from = in.readInt();
            int to = in.readInt();
            byte type = in.readByte();
            // Bond ends are atom indexes; they are valid because all atoms were added above in
            // their saved order.
            MolBond b = new MolBond(getAtom(from), getAtom(to));
            b.setType(type);
            add(b);
        }
    }

    /**
     * Saves the internal structure of the Supergraph into a property of the
     * associated source molecule.
     * <p>
     * The molecule is returned with a property <code>SG_STRUCTURE</code>
     * containing serialized data of the Supergraph structure, to the effect
     * that the result
     * molecule can be re-loaded using {@link #loadStructure(Molecule)} without
     * having to perform the actual Markush structure analysis again.
     *
     * @return the source molecule with the Supergraph structure represented
     * in <code>SG_STRUCTURE</code> molecule property.
     * @throws SupergraphException if data could not be saved
     * @see #loadStructure
     * @see #getMolecule
     */
    public Molecule saveStructure() throws SupergraphException {
        byte[] value = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream out =
                new ObjectOutputStream(new BufferedOutputStream(baos));
            writeStructureData(out);
            out.close();
            value = baos.toByteArray();
        } catch (IOException ex) {
            throw new SupergraphException("Could not save Supergraph data.", ex);
        }
        // A clone of the source is returned with this class's atom markers removed, so it carries
        // only the SG_STRUCTURE bytes.
        Molecule mol = sourceMolecule.cloneMoleculeWithDocument();
        clearOwnMarkers(mol);
        mol.setPropertyObject(SG_STRUCTURE, value);
        return mol;
    }

    /**
     * Aromatizes the Markush molecule and sets it as the source.
     *
     * @see #setMolecule(Molecule)
     */
    public void setMoleculeWithAromatization(Molecule mol) throws SupergraphException {
        new MarkushAromata().aromatize(mol);
        setMolecule(mol);
    }

    /**
     * Loads a molecule holding serialized and previously saved Supergraph
     * structure.
     * <p>
     * If the molecule does not have a <code>SG_STRUCTURE</code> molecule
     * property, then the molecule is aromatized, taken as a Markush
     * structure and its Supergraph is created according to
     * {@link #setMolecule}.
     * Otherwise, the <code>SG_STRUCTURE</code> property is loaded and
     * associated with the molecule.
     *
     * @param mol the molecule to load the Supergraph structure from
     * @throws SupergraphException
     */
    public void loadStructure(Molecule mol) throws SupergraphException {
        if (mol.getPropertyObject(SG_STRUCTURE) == null) {
            MarkushAromata markushAromatizer = new MarkushAromata();
            markushAromatizer.aromatize(mol);
            setMolecule(mol);
            return;
        } 

        byte[] value = (byte[])mol.getPropertyObject(SG_STRUCTURE);
        if (value == null) {
            throw new SupergraphException(
                    "SG_STRUCTURE molecule property is not set."
                    + "\nmolecule name: " + sourceMolecule.getName());
        }
        // With loaded set, initialize uses this molecule itself as the source, so the serialized
        // bytes are removed from it first.
        mol.setPropertyObject(SG_STRUCTURE, null);

        // This must run before reading, because readStructureData clones atoms of workGraphUnion.
        initialize(mol, true, true);

        ObjectInputStream in = null;
        try {
            in = createStructureInputStream(value);
            readStructureData(in);
        } catch (IOException ex) {
            throw new SupergraphException("Could not load Supergraph data.", ex);
        } catch (ClassNotFoundException ex) {
            throw new SupergraphException("Could not load Supergraph data.", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    throw new SupergraphException("Could not load Supergraph data.", ex);
                }
            }
        }
        // Child links and aromatic flags are not saved; they are rebuilt here from the loaded
        // arrays.
        buildChildLinks();

        // The license is checked only when some atom stems from an expanded Markush feature.
        if (hasExpandedMarkushFeature(true)) {
            checkMarkushLicense();
        }
    }

    /**
     * Opens a stream on serialized Supergraph data that only resolves the
     * <code>int[]</code> arrays written by {@link #writeStructureData}.
     */
    private static ObjectInputStream createStructureInputStream(byte[] value)
            throws IOException {
        return new ObjectInputStream(new BufferedInputStream(
                    new ByteArrayInputStream(value))) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                // writeStructureData uses writeObject only for int arrays, so any other class
                // descriptor is rejected instead of resolved. Proxy classes are refused in the
                // same way.
                if (!int[].class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(),
                            "Unexpected class in Supergraph data");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces)
                    throws IOException, ClassNotFoundException {
                throw new InvalidClassException(
                        "Unexpected proxy class in Supergraph data");
            }
        };
    }

    /**
     * Returns the source molecule defining the pre-Markush structure.
     *
     * @see #setMolecule
     * @see #saveStructure
     */
    public Molecule getMolecule() {
        return sourceMolecule;
    }

    /**
     * Constructs a Supergraph from the specified Markush structure.
     *
     * @param mol Markush structure
     * @see #getMolecule
     */
    public void setMolecule(Molecule mol) throws SupergraphException {
        setMolecule(mol, true);
    }

    /**
     * Constructs a Supergraph from the specified Markush structure.
     * 
     * @param mol Markush structure
     * @param isSource if <code>true</code>, the Markush features are
     *          expanded into the supergraph, otherwise only the root
     *          structure is taken
     * @see #getMolecule
     */
    public void setMolecule(Molecule mol, boolean isSource)
            throws SupergraphException {
        if (!RgMolChecker.isEnumerable(mol)) {
            throw new SupergraphException(
                    "Markush structure with complex R-logic is not supported.");
        } 

        try {
            ExpansionCounter.checkMarkushStructure(mol);
        } catch (ExpansionException ex) {
            throw new SupergraphException(
                    ex.getMessage()
                    + "\nMolecule name: " + mol.getName(), ex);
        }

        // The order matters: initialize sets up the molecules, the next step fills parentIds,
        // buildSourceIds sizes ids by parentIds, and buildChildLinks needs ids.
        initialize(mol, isSource, false);
        if (isSource) {
            buildUnionStructure();
        } else {
            initWorkState();
        }
        buildSourceIds();
        buildChildLinks();

        if (hasExpandedMarkushFeature(true)) {
            checkMarkushLicense();
        }
    }

    /**
     * Without expansion only the root structure is used. Each atom gets its own ID, no parent,
     * group -1, and its own index as union index.
     */
    private void initWorkState() {
        Molecule rest = workMolecule.cloneMolecule();
        if (rest instanceof RgMolecule) {
            rest = ((RgMolecule)rest).getRoot();
        }

        fuse(rest, false);
        int atomCount = getAtomCount();
        parentIds = new int[atomCount];
        groups = new int[atomCount];
        unionIndexes = new int[atomCount];
        atomIdCounter = 0;
        for (int i = 0; i < atomCount; i++) {
            assignAtomId(getAtom(i));
            parentIds[i] = -1;
            groups[i] = -1;
            unionIndexes[i] = i;
        }
    }

    private void buildChildLinks() {
        firstChildIds = new int[parentIds.length];
        // For each atom ID, the last child atom ID so far, for linking in each
        // new atom at the end of children lists.
        int[] lastChildIds = new int[parentIds.length];
        nextSiblingIds = new int[parentIds.length];

        // The state is reset to unknown first. isAmbiguousAromaticAtom and
        // haveCommonAromaticMarker, called below, then compute from the graph union walks instead
        // of reading flags from an earlier build.
        aromaticState = HAS_AA_UNKNOWN;
        int flagState = 0;
        boolean[] ambAtoms = null;
        boolean[] ambBonds = null;

        ambiguousAtomFlags = null;
        ambiguousBondFlags = null;
        Arrays.fill(firstChildIds, -1);
        Arrays.fill(lastChildIds, -1);
        Arrays.fill(nextSiblingIds, -1);
        int atomCount = getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = getAtom(i);
            int id = ids[i];
            // A present (pivot) atom stores -(index + 1). For example, atom index 3 is stored as
            // -4, and getAtomIndex reverses this.
            firstChildIds[id] = -i - 1;  // child pivot atom index
            int pid = id;

            // The walk climbs until it reaches a parent that already has a child. That parent was
            // linked to its own ancestors when its first child was seen, so the walk stops there.
            // A parent met for the first time takes this ID as its first child and is then linked
            // upwards itself.
            while ((pid = parentIds[pid]) != -1) {
                if (firstChildIds[pid] == -1) {
                    firstChildIds[pid] = id;
                    lastChildIds[pid] = id;
                } else {
                    int prevId = lastChildIds[pid];
                    nextSiblingIds[prevId] = id;
                    lastChildIds[pid] = id;
                    break;
                }
                id = pid;
            }

            if (isAmbiguousAromaticAtom(i)) {
                // The flag arrays are allocated only when the first ambiguous atom is found. If
                // there is none, both stay null and the state becomes HAS_AA_FALSE.
                if (flagState == 0) {
                    ambAtoms = new boolean[atomCount];
                    ambBonds = new boolean[getBondCount()];
                }
                flagState = 1;
                ambAtoms[i] = true;
                for (int nCnt = a.getBondCount(), n = 0; n < nCnt; n++) {
                    // bonds between two ambiguous aromatic atoms
                    MolBond bond = a.getBond(n);
                    int neigIdx = indexOf(bond.getOtherAtom(a));
                    // Only neighbours with a smaller index are checked, so each bond between two
                    // ambiguous atoms is decided once, when its later end is visited.
                    if (neigIdx < i && ambAtoms[neigIdx]) {
                        ambBonds[indexOf(bond)] =
                            haveCommonAromaticMarker(i, neigIdx);
                    }
                }
            }
        }
        if (flagState != 0) {
            aromaticState = HAS_AA_TRUE;
            ambiguousAtomFlags = ambAtoms;
            ambiguousBondFlags = ambBonds;
        } else {
            aromaticState = HAS_AA_FALSE;
        }
    }

    private void buildSourceIds() {
        ids = new int[parentIds.length];
        // The array is sized by the ID count; entries beyond the atom count stay -1.
        Arrays.fill(ids, -1);
        int atomCount = getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = getAtom(i);
            ids[i] = getAtomId(a);
        }
    }

    /**
     * Returns the supergraph index of the respective <code>MolAtom</code> for
     * the given pivot atom ID, or -1 if the given atom ID is not a pivot ID.
     *
     * @param id an identifier of an atom in the Supergraph
     * @return the index of the pivot atom with the given ID in the
     *      Supergraph, or -1 if the atom is not a pivot
     * @see #getID(int)
     * @see #getHomologyConvertedIndex(int)
     */
    public int getAtomIndex(int id) {
        // This is valid only after buildChildLinks; non-negative entries are child IDs, and only
        // negative ones encode an index.
        return (firstChildIds[id] < 0) ? -firstChildIds[id] - 1 : -1;
    }

    /**
     * Returns the supergraph identifiers of the children of the atom having
     * the given supergraph ID.
     *
     * @return IDs of child atoms or an empty array (containing
     *      no element but not <code>null</code>) if the atom has no children.
     */
    public int[] getChildrenIDs(int id) {
        // The children are counted first so the array has the exact size. The walk stops at -1 and
        // at the negative pivot encoding, so a present atom has no children.
        int count = 0;
        for (int childId = firstChildIds[id]; childId >= 0;
                childId = nextSiblingIds[childId]) {
            count++;
        }
        int[] childIds = new int[count];
        int index = 0;
        for (int childId = firstChildIds[id]; childId >= 0;
                childId = nextSiblingIds[childId]) {
            childIds[index++] = childId;
        }
        return childIds;
    }

    /**
     * Finds the atoms descending from the ancestors of a selected atom
     * in groups other than the group of the selected atom's line.
     *
     * @param index the index of the atom whose relatives will be queried
     * @return the indexes of such atoms
     */
    public int[] getOtherGroupSiblings(int index) {
        int id = getID(index);
        IntVector out = new IntVector();
    
        // At each level, the siblings of the current line node that lie in another group are
        // collected. Siblings that are not present in the supergraph are walked down breadth first
        // to their present descendants.
        for (int pid = getParentIDByID(id); pid >= 0; pid = getParentIDByID(pid)) {
            // find vertices with same parent but different group as 'id'
            int gr = getGroupByID(id);
            int neighborID = firstChildIds[pid];
            while (neighborID >= 0) {
                if (getGroupByID(neighborID) != gr) {
                    int neighborIdx = getAtomIndex(neighborID);
                    if (neighborIdx >= 0) {
                        out.add(neighborIdx);
                    } else {
                        // walk down 
                        IntVector walk = new IntVector();
                        walk.add(neighborID);
                        while (walk.size() > 0) {
                            int v = walk.remove(0);
                            int childID = firstChildIds[v];
                            while (childID >= 0) {
                                neighborIdx = getAtomIndex(childID);
                                if (neighborIdx >= 0) {
                                    out.add(neighborIdx);
                                } else {
                                    walk.add(childID);
                                }
                                childID = nextSiblingIds[childID];
                            }
                        }
                    }
                }
                neighborID = nextSiblingIds[neighborID];
            }
            id = pid;
        }
        return out.toArray();
    }

    /**
     * Returns the number of atom IDs in the supergraph.
     *
     * @return the number of atom IDs in the supergraph
     */
    public int getIDCount() {
        // IDs include atoms that were expanded and removed, so this count is at least the atom
        // count.
        return parentIds.length;
    }

    /**
     * Returns a molecule built from expanding the source molecule according
     * to the given Supergraph atoms.
     *
     * @param atoms the indexes of Supergraph atoms to expand in the result
     *      molecule. The array will contain the corresponding atom
     *      indices in the result molecule.
     * @return the expanded molecule
     */
    public Molecule expand(int[] atoms) throws SupergraphException {
        return expand(null, atoms);
    }

    public Molecule expand(Collection<ExpansionRecord> recordList, int[] atoms)
            throws SupergraphException {
        return expand(recordList, atoms, false, true);
    }

    /**
     * Returns a molecule built from expanding the source molecule according
     * to the given Supergraph atoms.
     *
     * @param recordList collection to add expansion records to, or
     *      <code>null</code>
     * @param atoms the indexes of Supergraph atoms; will contain the
     *      corresponding atom indices in the result molecule
     * @param keepIds if <code>true</code>, atom IDs are used directly
     * @param isRinviolMatching if <code>true</code>, homologies are
     *      deconverted in the result
     */
    public Molecule expand(Collection<ExpansionRecord> recordList,
            int[] atoms, boolean keepIds, boolean isRinviolMatching)
            throws SupergraphException {

        if (expansionIds == null || expansionIds.length != parentIds.length) {
            expansionIds = new int[parentIds.length];
            expansionAtoms = new MolAtom[parentIds.length];
        }
        Arrays.fill(expansionIds, -1);
        // IDs restart at 0 and follow atom order, as collectAllAtomRecords did during building, so
        // each root atom of the clone gets the ID of its supergraph counterpart.
        atomIdCounter = 0;

        // All work is done on clones; sourceMolecule itself is not changed.
        Molecule source = sourceMolecule.cloneMolecule();

        if (source instanceof RgMolecule) {
            // The members get the same helper atom splits as during building, so
            // expandRgroupMember inserts them in the layout their IDs were recorded for.
            expandRgroupMembers((RgMolecule)source);
            AromUtil.initAromatize((RgMolecule)source);
        }
        // createSgroupAtom matches the result's S-groups against this array, so it must be the
        // array of the clone being expanded.
        sgroups = source.getSgroupArray();
        Molecule result = source.cloneMolecule();
        MoleculeGraph.ValenceCheckState vcs = sourceMolecule.getValenceCheckState();
        result.setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);
        if (result.getDim() == 0) {
            Cleaner.clean(result, 2, null);
        }

        collectAtomIds(result, true);

        // The selected atoms must be compatible, otherwise atomRecordAt throws. An atom chosen
        // through a multicenter bond code also requires the atom that the code names.
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] >= 0) {
                int id = getID(atoms[i]);
                atomRecordAt(result, id);
                if (groups[id] < -1) {
                    int bondAtomId = getBondAtomID(groups[id]);
                    atomRecordAt(result, bondAtomId);
                }
            }
        }
        // From this point on, atoms holds supergraph IDs rather than atom indexes.
        remapExpansionIndexes(result, atoms, keepIds);

        // Note: records are added only if recordList is not null.
        expansionRecords = recordList;
        expandFrom(result, source, 0);

        removeRgroupHelpers(result);
        connectExpandedAtoms(result);
        if (isRinviolMatching) {
            HomologyConversionUtil.deconvertHomologies(result, false);
        }

        if (result instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule)result;
            AromUtil.finishAromatize(rmol);
            result = ExpansionUtil.fixRgroupDefs(rmol);
        }
        clearMarkers(result);

        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] >= 0) {
                // atoms now holds IDs, and expansionAtoms maps each ID to its atom in the result.
                // This mapping must happen before the array is cleared below.
                atoms[i] = result.indexOf(expansionAtoms[atoms[i]]);
            }
        }

        Arrays.fill(expansionAtoms, null);
        expansionRecords = null;
        // Expansion runs with valence checking off; the source's valence check state is restored
        // only at the end.
        result.setValenceCheckState(vcs);
        result.valenceCheck();
        return result;
    }

    /**
     * Converts the given atom indexes to supergraph IDs.
     * Unless <code>keepIds</code> is set, homology R-atoms of the result are
     * deconverted, IDs originating from homology R-atoms are excluded from
     * expansion, and IDs are replaced by their user-defined parent IDs
     * where there is one.
     */
    private void remapExpansionIndexes(Molecule result, int[] atoms, boolean keepIds) {
        if (keepIds) {
            for (int i = 0; i < atoms.length; i++) {
                if (atoms[i] >= 0) {
                    atoms[i] = getID(atoms[i]);
                }
            }
            return;
        }
        IntVector hSet = new IntVector();
        // Homology R-atoms among the source union atoms are collected here; IDs stemming from them
        // are excluded below.
        int uncasCount = sourceMolecule.getGraphUnion().getAtomCount();
        for (int i = 0; i < uncasCount; i++) {
            if (HomologyConstants.isHomologyRAtom(sourceMolecule.getAtom(i))) {
                hSet.add(i);
            }
        }
        int casCount = result.getGraphUnion().getAtomCount();
        for (int i = 0; i < casCount; i++) {
            MolAtom casAtom = result.getAtom(i);
            // Homology R-atoms in the result are converted back before expansion.
            if (casAtom.getAtno() == 134
                    && HomologyConstants.isHomologyRAtom(casAtom)) {
                HomologyConversionUtil.deconvertAtom(casAtom);
            }
        }

        // disable expansion of IDs originating from homology R-atoms, if any
        if (hSet.size() > 0) {
            for (int id = 0; id < groups.length; id++) {
                if (hSet.contains(getHomologyConvertedIndexByID0(id))) {
                    expansionIds[id] = -1;
                }
            }
        }

        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] >= 0) {
                int id = getID(atoms[i]);
                int userID = getUserDefParentID(atoms[i]);
                // An ID is replaced by the user-defined parent ID where the atom has one.
                atoms[i] = (userID == -1) ? id : userID;
            }
        }
    }


    /**
     * Gets the supergraph ID of the nearest ancestor (or the atom itself)
     * whose original atom index matches its homology converted index.
     * 
     * @param id atom index in the supergraph
     * @return  -1 if the atom itself has matching indexes, otherwise the
     *          ID of the nearest such ancestor, or -1 if there is none
     */
    public int getUserDefParentID(int id) {
        // The argument is an atom index and is turned into an ID here. Ancestors are climbed until
        // one is found whose homology map leaves its converted index in place.
        id = getID(id);
        if (getOrigAtomIndexByID(id) == getHomologyConvertedIndexByID0(id)) {
            return -1;
        }
        while (id != -1 && getOrigAtomIndexByID(id) 
                != getHomologyConvertedIndexByID0(id)) { 
            id = getParentIDByID(id);
        }
        return id;
    }


    /**
     * Expands the atoms of the result molecule that have the same parent
     * and group as the given ID, starting from that ID, recursively
     * continuing with the expanded children.
     *
     * @param result the molecule being expanded
     * @param source source molecule of expansion, needed for copying R-group
     *      members
     * @param id vertex ID to start from
     */
    private void expandFrom(Molecule result, Molecule source, int id)
            throws SupergraphException {

        int group = groups[id];
        int pid = parentIds[id];
        // Siblings of one parent and group have consecutive IDs, so the loop walks them until the
        // parent or the group changes. Starting from ID 0 covers all root atoms and root markers,
        // which are recorded with parent -1 and group -1.
        while (id < groups.length && groups[id] == group
                && parentIds[id] == pid) {
            if (expansionIds[id] != -1) {
                // expansionIds holds the first child ID of the chosen group, and the recursion
                // then expands those children.
                if (expandAtom(result, source, expansionAtoms[id], expansionIds[id])) {
                    // The expanded atom no longer exists in the result, so its slot is cleared.
                    expansionAtoms[id] = null;
                    expandFrom(result, source, expansionIds[id]);
                }
            }
            id++;
        }
    }

    private boolean expandAtom(Molecule result, Molecule source, MolAtom a, int index)
            throws SupergraphException {

        // New result atoms take IDs starting from the chosen child ID. This reproduces the IDs the
        // same atoms received when the supergraph was built.
        atomIdCounter = index;
        int group = groups[index];
        // Markers are tested first. Link nodes are tested before the atomic number 134 branch
        // because a link node may itself carry that number (see expandLinkNode). expandGraph uses
        // the same order.
        if (isRepeatingUnitMarker(a)) {
            expandRepeatingMarker(result, a, group);

        } else if (a.isLinkNode()) {
            expandLinkPart(result, a, group);

        } else if (a.getAtno() == 134) {
            expandRgroupMember(result, source, a, group);

        } else if (a.getAtno() == 128) {
            expandAtomList(a, group);
        }

        // Returns true only if at least one ID was assigned, that is, if something was inserted.
        return (atomIdCounter > index);
    }


    /**
     * Replaces an atom list by one of its elements.
     * @param a the atom list to replace
     * @param index the atomic number to set
     */
    public void expandAtomList(MolAtom a, int index) {
        int unionID = getUnionID(a);
        a.setList(null);
        a.setAtno(index);
        int id = assignAtomId(a);
        setUnionID(a, unionID);
        expansionAtoms[id] = a;
        // Note: records are added only if the record list is defined.
        if (expansionRecords != null) {
            expansionRecords.add(listRecord(a, index));
        }
    }

    /**
     * Orders atoms by the expansion ID stored for their current ID. Atoms with equal keys compare
     * as equal, so a TreeSet keeps only one of them.
     */
    public final Comparator<MolAtom> ATOM_EXPANSION_COMPARATOR = new Comparator<MolAtom>(){
        @Override
        public int compare(MolAtom a1, MolAtom a2) {
            int id1 = getAtomId(a1);
            int id2 = getAtomId(a2);
            return expansionIds[id1] - expansionIds[id2];
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }
    };


    /**
     * Do the necessary bond type corrections between any two
     * atoms which have been instantiated to a non-void subtype.
     */
    private void connectExpandedAtoms(Molecule result) throws SupergraphException {
        TreeSet<MolAtom> atomSet =
            new TreeSet<MolAtom>(ATOM_EXPANSION_COMPARATOR);
        for (int i = result.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = result.getAtom(i);
            if (expansionIds[getAtomId(a)] != -1) {
                atomSet.add(a);
            }
        }
        // Each pass takes the atom with the smallest expansion ID and decodes that ID's group as a
        // bond code naming the partner atom and the bond type. The atom then takes over the ID it
        // was expanded from, and stays in the set until it reaches an ID with no chosen expansion.
        while (!atomSet.isEmpty()) {
            MolAtom a = atomSet.first();
            int id = getAtomId(a);
            int expansionId = expansionIds[id];
            int group = groups[expansionId];
            int oid = getBondAtomID(group);
            MolAtom neig = expansionAtoms[oid];
            if (neig != null) {
                MolBond b = a.getBondTo(neig);
                int type = getBondType(group);
                // A missing direct bond means the partner was reached through a multicenter
                // S-group; that group is dissolved and replaced by a real bond. The multicenter
                // record has to be added before bond records, because bondRecord looks such
                // records up.
                if (b == null) {
                    MulticenterSgroup sg = getRepresentedMultiBond(result, neig, a);
                    if (expansionRecords != null) {
                        expansionRecords.add(multicenterRecord(sg, neig, a));
                    }
                    result.ungroupSgroup(sg);
                    b = new MolBond(a, neig);
                    b.setType(type);
                    result.add(b);
                } else {
                    b.setType(type);
                    if (expansionRecords != null) {
                        expansionRecords.add(bondRecord(a, neig, type));
                    }
                }
            }
            // correct id to the next expansion level
            expansionIds[id] = -1;
            expansionAtoms[id] = null;
            setID(a, expansionId);
            expansionAtoms[expansionId] = a;
            if (expansionIds[expansionId] == -1) {
                // no more outer expansion set to be fixed
                atomSet.remove(a);
            }
        }
    }

    private static MulticenterSgroup getRepresentedMultiBond(
            Molecule mol, MolAtom a1, MolAtom a2) throws SupergraphException {
        MulticenterSgroup[] groups = ExpansionUtil.getMulticenterSgroups(mol, a1);
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].getCentralAtom().isBoundTo(a2)) {
                return groups[i];
            }
        }
        throw new SupergraphException(
                "Represented multibond is not found."
                + "\nmolecule name: " + mol.getName());
    }

    /**
     * For every ancestor of the given ID, this marks the chosen child group by storing the first
     * ID of that group in expansionIds. Two selected atoms that need different groups under the
     * same ancestor cause an exception.
     */
    private void atomRecordAt(Molecule result, int id) throws SupergraphException {
        int group = groups[id];
        int pid = parentIds[id];
        while (pid != -1) {
            if (expansionIds[pid] == -1) {
                // Siblings that share a parent and a group have consecutive IDs, so stepping back
                // finds the first of them. The parent has a smaller ID, so the loop stops at the
                // parent at the latest.
                while (true) {
                    id--;
                    if (parentIds[id] != pid || groups[id] != group) {
                        break;
                    }
                }
                id++;
                expansionIds[pid] = id;
            } else {
                if (groups[expansionIds[pid]] != group) {
                    throw new SupergraphException(
                            "Incompatible atom set: pid=" + pid
                            + " expansionIDs[pid]=" + expansionIds[pid]
                            + " groups[expansionIDs[pid]]=" + groups[expansionIds[pid]]
                            + " group=" + group
                            + "\nmolecule name: " + result.getName());
                }
                // This ancestor and all ancestors above it were already set by an earlier selected
                // atom.
                break;
            }
            id = pid;
            group = groups[id];
            pid = parentIds[id];
        }
    }


    /**
     * Sets up the source, work and original Markush molecules.
     *
     * @param mol the Markush molecule
     * @param isSource value of {@link #isNotDummy()}
     * @param loaded <code>true</code> if the molecule is used as is when
     *      loading a saved structure
     */
    private void initialize(Molecule mol, boolean isSource, boolean loaded) {
        // ORIG_ATOM_INDEX is put before any clone or conversion is made, so the atoms of
        // sourceMolecule carry the index that getMarkushIndex reads back.
        for (int i = mol.getGraphUnion().getAtomCount() - 1; i >= 0; i--) {
            mol.getAtom(i).putProperty(ORIG_ATOM_INDEX, i);
        }

        notDummy = isSource;
        if (loaded) {
            origMarkush = mol;
        } else {
            origMarkush = mol.cloneMolecule();
            mol.setGUIContracted(true);
            mol.ungroupSgroups(0);
        }

        if (loaded) {
            homologyUtil = new HomologyConversionUtil();
            homologyUtil.setConvertedMol(mol);
            sourceMolecule = mol;
            sourceGraphUnion = sourceMolecule.getGraphUnion();
        } else {
            homologyUtil = new HomologyConversionUtil();
            // Only a source without homology R-atoms is converted here; any other molecule is
            // taken as already converted.
            if (isSource && !HomologyConstants.hasHomologyRAtom(mol)) {
                homologyUtil.setMol(mol);
            } else {
                homologyUtil.setConvertedMol(mol);
            }
            sourceMolecule = homologyUtil.getConvertedMol();
            sourceMolecule = sourceMolecule.cloneMolecule();
            sourceMolecule.expandSgroups();
            sourceGraphUnion = sourceMolecule.getGraphUnion();
        }

        // Union IDs are put on the source atoms before workMolecule is cloned from them.
        for (int i = sourceGraphUnion.getAtomCount() - 1; i >= 0; i--) {
            setUnionID(sourceGraphUnion.getAtom(i), i);
        }

        // When loading, the work and source molecules are the same object.
        workMolecule = loaded ? sourceMolecule : sourceMolecule.cloneMolecule();

        workGraphUnion = workMolecule.getGraphUnion();
        unionAtomCount = workGraphUnion.getAtomCount();
        rgMolecule = (workMolecule instanceof RgMolecule)
                ? (RgMolecule)workMolecule
                : null;
        sgroups = workMolecule.getSgroupArray();

        expansionHelper = new ExpansionHelper(workMolecule);
    }

    /**
     * Removes temporary atom properties put by a Supergraph.
     */
    public static void clearMarkers(final Molecule mol) {
        clearOwnMarkers(mol);
        AromUtil.clearAmbigAromRingMarkers(mol);
    }

    /**
     * Removes temporary atom properties of the Supergraph
     * ({@link #ORIG_ATOM_INDEX}, {@link #LIGAND_INDEX}, {@link #SG_ATOMID},
     * {@link #SG_UNION_ATOMID}).
     */
    private static void clearOwnMarkers(final Molecule mol) {
        MoleculeGraph mgraph = mol.getGraphUnion();
        for (int i = mgraph.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mgraph.getAtom(i);
            a.removeProperty(ORIG_ATOM_INDEX);
            a.removeProperty(LIGAND_INDEX);
            a.removeProperty(SG_ATOMID);
            a.removeProperty(SG_UNION_ATOMID);
        }
    }

    /**
     * Builds the supergraph by expanding atoms, multicenter groups and
     * expandable bonds of the work molecule.
     */
    private void buildUnionStructure() throws SupergraphException {
        try {
            // The expansion order must exist before atoms are recorded, because recordAtom pushes
            // each expandable atom onto the stack of its order.
            findExpansionOrder();
        } catch (ExpansionException ex) {
            throw new SupergraphException(
                    ex.getMessage()
                    + "\nmolecule name: " + sourceMolecule.getName(), ex);
        }

        parentIdList = new IntVector();
        groupList = new IntVector();
        unionIndexList = new IntVector();

        parentIds = null;
        groups = null;
        unionIndexes = null;

        setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);

        // Only the root of an R-group molecule is fused here; its members are inserted later by
        // expandRgroupAtom.
        fuse((rgMolecule != null)
                ? rgMolecule.getRoot().cloneMolecule()
                : workMolecule.cloneMolecule(), false);
        expandGraph();
        expandMulticenterGroups();
        expandExpandableBonds();
        removeIsolatedAtoms();
        removeIsolatedBonds();

        // The growing lists are turned into arrays only after every step, because each step
        // records new IDs.
        parentIds = parentIdList.toArray();
        groups = groupList.toArray();
        unionIndexes = unionIndexList.toArray();

        parentIdList = null;
        groupList = null;
        unionIndexList = null;
    }

    /**
     * Finds the expansion order of vertices by calling
     * {@link beldetia.enumeration.ExpansionHelper#findExpansionSequence}.
     * Represents the order with values in {@link #expansionIndex} array.
     *
     * @throws ExpansionException if the expansion sequence cannot be found
     * @see #expansionIndex
     */
    private void findExpansionOrder() throws ExpansionException {
        int[] expansionSequence =
            expansionHelper.findExpansionSequence();

        // The array covers union atoms plus S-groups, since marker atoms use unionAtomCount +
        // S-group index as their union ID. Entries not in the sequence stay -1. Example: sequence
        // {5, 2} gives expansionIndex[5] = 0 and expansionIndex[2] = 1.
        expansionIndex = new int[unionAtomCount + workMolecule.getSgroupCount()];
        Arrays.fill(expansionIndex, -1);
        for (int i = 0; i < expansionSequence.length; i++) {
            expansionIndex[expansionSequence[i]] = i;
        }
    }

    /**
     * Expands repeating units, link nodes, R-atoms and atom lists in the
     * order of expansion, using temporary helper atoms which are removed
     * at the end.
     *
     * @see #finishExpansion
     */
    private void expandGraph() throws SupergraphException {
        // Root atoms and root markers get their IDs before finishExpansion adds helper atoms, so
        // helpers receive no ID.
        initExpansionStacks();
        ArrayList<MolAtom> helperAtoms = new ArrayList<MolAtom>();
        finishExpansion(helperAtoms);

        if (rgMolecule != null) {
            AromUtil.initAromatize(rgMolecule);
        }
        // Stacks are processed in expansion order, and within a stack the last pushed atom goes
        // first. Atoms recorded during an expansion are pushed onto the stack of their own order.
        for (int i = 0; i < expansionStacks.length; i++) {
            while (!expansionStacks[i].empty()) {
                MolAtom a = expansionStacks[i].pop();

                // An earlier expansion may already have removed this atom.
                if (indexOf(a) == -1) {
                    // Note: atom is already expanded
                    continue;
                }

                if (isRepeatingUnitMarker(a)) {
                    expandRepeatingUnit(a, helperAtoms);

                } else if (a.isLinkNode()) {
                    expandLinkNode(a, helperAtoms);

                } else if (a.getAtno() == 134) {
                    expandRgroupAtom(a, helperAtoms);

                } else if (a.getAtno() == 128) {
                    expandListAtom(a);
                }
            }
        }
        expansionStacks = null;
        // Helper atoms are removed only after all expansions. Their bond set numbers decide which
        // neighbours get joined when they go.
        removeHelperAtoms2(helperAtoms);
    }

    private void initExpansionStacks() {
        int maxIndex = 0;
        for (int i = 0; i < expansionIndex.length; i++) {
            maxIndex = Math.max(expansionIndex[i], maxIndex);
        }
        // There is one stack per order value. With no expandable atom the maximum stays 0 and a
        // single empty stack is created.
        int stackCount = maxIndex + 1;
        expansionStacks = new Stack[stackCount];
        for (int i = 0; i < stackCount; i++) {
            expansionStacks[i] = new Stack<MolAtom>();
        }
        atomIdCounter = 0;
        collectAllAtomRecords();
    }

    private void collectAtomIds(MoleculeGraph mgraph, boolean keephelps) {
        for (int i = 0, n = mgraph.getAtomCount(); i < n; i++) {
            MolAtom a = mgraph.getAtom(i);
            // Helper atoms never get an ID. Atoms with atomic number 138 get one only when
            // keephelps is true, matching collectGraphAtoms, which skips them during building.
            if (!isHelperAtom(a) && (keephelps || a.getAtno() != 138)) {
                int id = assignAtomId(a);
                expansionAtoms[id] = a;
            }
        }
        if (mgraph instanceof Molecule) {
            registerRepeatingUnitAtoms((Molecule)mgraph);
        }
    }


    private void registerRepeatingUnitAtoms(Molecule mol) {
        ArrayList<Sgroup> ungroupList = new ArrayList<Sgroup>();

        for (int i = 0, n = mol.getSgroupCount(); i < n; i++) {
            Sgroup sg = mol.getSgroup(i);
            int attachCnt = sg.findCrossingBonds().length;

            // This uses the same selection as recordSgroupAtoms, so marker IDs are assigned in the
            // same order as during building.
            if (!(sg instanceof RepeatingUnitSgroup)
                    || PolymerUtil.isPolymerSgroup(sg)
                    || (attachCnt > 4)) {
                continue;

            } else if ((attachCnt == 2) || (attachCnt == 4)) {
                MolAtom a = createSgroupAtom(sg);
                int id = assignAtomId(a);
                expansionAtoms[id] = a;

            } else {
                ungroupList.add(sg);
            }
        }
        // Ungrouping is deferred so that the S-group indexes walked above do not shift.
        for (Sgroup sg : ungroupList) {
            mol.ungroupSgroup(sg);
        }
    }

    private void collectAllAtomRecords() {
        for (int i = 0, n = getAtomCount(); i < n; i++) {
            recordAtom(getAtom(i), -1, -1);
        }
        recordSgroupAtoms(this, -1, -1);
    }

    /**
     * Collects atom records of a graph or graph component; helper atoms are
     * added to the helper list instead.
     */
    private void collectGraphAtoms(MoleculeGraph graph, int pid, int group, ArrayList<MolAtom> helperList) {
        for (int i = 0, n = graph.getAtomCount(); i < n; i++) {
            MolAtom a = graph.getAtom(i);
            if (isHelperAtom(a)) {
                helperList.add(a);
            } else if (a.getAtno() != 138) {
                recordAtom(a, pid, group);
            }
        }
        if (graph instanceof Molecule) {
            recordSgroupAtoms((Molecule)graph, pid, group);
        }
    }

    /**
     * Assigns a new ID to an atom, records its parent ID, group and union
     * index, and pushes it to its expansion stack if it is expandable.
     */
    private void recordAtom(MolAtom a, int pid, int group) {
        int id = assignAtomId(a);
        setWithExpansion(parentIdList, id, pid);
        setWithExpansion(groupList, id, group);
        int unionIndex = getUnionID(a);
        setWithExpansion(unionIndexList, id, unionIndex);

        if ((expansionStacks != null) && isExpandableAtom(a)) {
            // Precondition: every expandable atom's union ID has a non-negative entry in
            // expansionIndex; otherwise the index is out of bounds.
            expansionStacks[expansionIndex[unionIndex]].push(a);
        }
    }

    /**
     * Creates and records marker atoms for non-polymer repeating unit
     * S-groups with two or four crossing bonds, and ungroups those with
     * other crossing bond counts up to four.
     *
     * @param mol the structure whose S-group components are to be recorded
     */
    private void recordSgroupAtoms(Molecule mol, int pid, int group) {
        ArrayList<Sgroup> ungroupList = new ArrayList<Sgroup>();
        int sgcount = mol.getSgroupCount();
        for (int sgi = 0; sgi < sgcount; sgi++) {
            Sgroup sg = mol.getSgroup(sgi);
            int attachCnt = sg.findCrossingBonds().length;

            // Non-polymer repeating units with 2 or 4 crossing bonds get a marker atom. Those with
            // 0, 1 or 3 crossing bonds are ungrouped, and those with more than 4 are left as they
            // are.
            if (!(sg instanceof RepeatingUnitSgroup)
                    || PolymerUtil.isPolymerSgroup(sg)
                    || (attachCnt > 4)) {
                continue;

            } else if ((attachCnt == 2) || (attachCnt == 4)) {
                MolAtom a = createSgroupAtom(sg);
                recordAtom(a, pid, group);
                add(a);

            } else {
                ungroupList.add(sg);
            }
        }
        for (Sgroup sg : ungroupList) {
            mol.ungroupSgroup(sg);
        }
    }

    private MolAtom createSgroupAtom(Sgroup sg) {
        MolAtom a = new MolAtom(131);
        a.putProperty(SGROUP, sg);
        int sgIndex = findSgroupTypeIndex(sg);
        assert sgIndex != -1;
        // Example: with 20 union atoms, the S-group at index 1 of sgroups gets union ID 21.
        // isHelperId and getHomologyConvertedIndexByID0 recognise such IDs by being at least
        // unionAtomCount.
        setUnionID(a, unionAtomCount + sgIndex);
        return a;
    }

    /**
     * Returns the element index of the S-group in {@link #sgroups} having
     * the same class and atom union IDs as the given S-group, or -1.
     */
    private int findSgroupTypeIndex(Sgroup sgroup) {
        // S-groups of copies are matched by class, size and sorted union IDs, not by identity.
        int atomCount = sgroup.getAtomCount();
        int[] refUnionIds = getUnionIDs(sgroup);
        for (int i = 0; i < sgroups.length; i++) {
            Sgroup sg = sgroups[i];
            if ((sg.getAtomCount() == atomCount)
                    && sg.getClass().equals(sgroup.getClass())
                    && Arrays.equals(getUnionIDs(sg), refUnionIds)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the union IDs of the atoms of an S-group, in increasing order.
     */
    private static int[] getUnionIDs(Sgroup sg) {
        int[] indexes = new int[sg.getAtomCount()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = getUnionID(sg.getAtom(i));
        }
        Arrays.sort(indexes);
        return indexes;
    }

    /**
     * Tells if an atom marks a repeating unit S-group.
     */
    private static boolean isRepeatingUnitMarker(MolAtom a) {
        return (a.getProperty(SGROUP) instanceof RepeatingUnitSgroup);
    }

    /**
     * Moves the connected atoms and bonds reachable from an atom
     * (including multicenter relations) to a destination molecule.
     *
     * @param startAtom atom to start from
     * @param target destination molecule
     */
    private void moveAtomCluster(MolAtom startAtom, Molecule target) {
        HashSet<MolAtom> aset = new HashSet<MolAtom>();
        collectConnectedAtoms(startAtom, aset);
        MolAtom[] atoms = new MolAtom[aset.size()];
        aset.toArray(atoms);
        // Sorting by index keeps the atoms' relative order in the target.
        Arrays.sort(atoms, new Comparator<MolAtom>() {
            @Override
            public int compare(MolAtom a1, MolAtom a2) {
                return indexOf(a1) - indexOf(a2);
            }
        });
        for (int i = 0; i < atoms.length; i++) {
            // The slot is nulled instead of removing the atom, so indexes of atoms still to be
            // moved do not shift.
            theAtoms[indexOf(atoms[i])] = null;
            target.add(atoms[i]);
        }
        for (int i = target.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = target.getAtom(i);
            for (int j = a.getBondCount() - 1; j >= 0; j--) {
                MolBond b = a.getBond(j);
                // Each bond is moved once, from its end with the lower index in the target.
                if (target.indexOf(a) < target.indexOf(b.getOtherAtom(a))) {
                    theBonds[indexOf(b)] = null;
                    target.add(b);
                }
            }
        }
    }

    /**
     * Collects atoms connected to an atom by bonds or multicenter groups,
     * depth first.
     *
     * @param atom atom to start traversal from
     * @param atoms set to be filled in, may be non-empty initially
     */
    private void collectConnectedAtoms(MolAtom atom, Collection<MolAtom> atoms) {
        atoms.add(atom);
        for (int j = atom.getBondCount() - 1; j >= 0; j--) {
            MolAtom neig = atom.getLigand(j);
            if (!atoms.contains(neig)) {
                collectConnectedAtoms(neig, atoms);
            }
        }

        // An atom with atomic number 137 leads to every atom of its containing multicenter
        // S-group. Any other atom leads to the central atoms of the multicenter S-groups it
        // belongs to.
        if (atom.getAtno() == 137) {
            MulticenterSgroup group = findContainingMulticenterSgroup(atom);
            for (int j = group.getAtomCount() - 1; j >= 0; j--) {
                MolAtom neig = group.getAtom(j);
                if (!atoms.contains(neig)) {
                    collectConnectedAtoms(neig, atoms);
                }
            }

        } else {
            MulticenterSgroup[] groups =
                ExpansionUtil.getMulticenterSgroups(this, atom);
            for (int i = 0; i < groups.length; i++) {
                MolAtom centralAtom = groups[i].getCentralAtom();
                if (!atoms.contains(centralAtom)) {
                    collectConnectedAtoms(centralAtom, atoms);
                }
            }
        }
    }

    private void mapAtomArray(
        MolAtom[] targets, MoleculeGraph mgraph, MolAtom[] sources) {
            for (int i = 0; i < sources.length; i++) {
                targets[i] = findMatchingAtom(mgraph, sources[i]);
                assert targets[i] != null;
            }
    }

    /**
     * Matching is done by SG_ATOMID; a copy is expected to carry its original's ID.
     */
    private MolAtom findMatchingAtom(MoleculeGraph mgraph, MolAtom a) {
        int id = getAtomId(a);
        for (int i = mgraph.getAtomCount() - 1; i >= 0; i--) {
            if (getAtomId(mgraph.getAtom(i)) == id) {
                return mgraph.getAtom(i);
            }
        }
        return null;
    }

    /**
     * Creates the bonds corresponding to two source bond arrays, sharing
     * bonds that occur in both.
     */
    private static void createCorrespondingBonds(MolBond[] targets1,
            MolAtom[] targetAtoms1, MolBond[] sources1,
            MolAtom[] sourceAtoms1, MolBond[] targets2,
            MolAtom[] targetAtoms2, MolBond[] sources2,
            MolAtom[] sourceAtoms2) {

        // A single table serves both arrays, so a bond that is both a head and a tail crossing is
        // cloned once and shared.
        Hashtable<MolBond, MolBond> bondHash = new Hashtable<MolBond, MolBond>();
        createCorrespondingBonds(targets1, targetAtoms1, sources1, sourceAtoms1,
            bondHash);
        createCorrespondingBonds(targets2, targetAtoms2, sources2, sourceAtoms2,
            bondHash);
    }


    private static void createCorrespondingBonds(MolBond[] dstBonds,
            MolAtom[] targetAtoms, MolBond[] bonds,
            MolAtom[] sourceAtoms, Hashtable<MolBond, MolBond> bondHash) {

        for (int i = 0; i < bonds.length; i++) {
            dstBonds[i] = (MolBond)bondHash.get(bonds[i]);
            if (dstBonds[i] == null) {
                // The clone runs from the copied crossing atom to the original neighbour outside
                // the unit.
                dstBonds[i] = bonds[i].cloneBond(
                    targetAtoms[i], bonds[i].getOtherAtom(sourceAtoms[i]));
                bondHash.put(bonds[i], dstBonds[i]);
            }
        }
    }

    private void expandRepeatingUnit(MolAtom repAtom, ArrayList<MolAtom> helperList)
            throws SupergraphException {

        RepeatingUnitSgroup sg = (RepeatingUnitSgroup)repAtom.getProperty(SGROUP);

        IntRange repRange = new IntRange(sg.getSubscript());
        // At most 10 repetitions are generated, and the loop also stops after subscript 10.
        repRange.setMaxCount(10);

        int repIndex = getAtomId(repAtom);
        isolate(repAtom);

        MolBond[][] crossings = ExpansionUtil.getXBonds(sg);
        MolBond[] crossingBonds1 = crossings[0];
        MolBond[] crossingBonds2 = crossings[1];

        // getXBonds gives no head array for a unit with two crossing bonds; in that case no
        // crossing bookkeeping is done here.
        boolean twoCrossings = (crossingBonds1 == null);

        MoleculeGraph repMol = sg.getSgroupGraph();
        MolAtom[] attach1 = (!twoCrossings)
                ? sg.getCrossingAtoms(crossingBonds1)
                : null;
        MolAtom[] attach2 = (!twoCrossings)
                ? sg.getCrossingAtoms(crossingBonds2)
                : null;
        ungroupSgroup(sg, 0);

        MolAtom[] atoms1 = (!twoCrossings) ? new MolAtom[attach1.length] : null;
        MolAtom[] atoms2 = (!twoCrossings) ? new MolAtom[attach2.length] : null;
        MolBond[] bonds1 = (!twoCrossings) ? new MolBond[crossingBonds1.length] : null;
        MolBond[] bonds2 = (!twoCrossings) ? new MolBond[crossingBonds2.length] : null;
        int[] map = new int[repMol.getAtomCount()];

        while (repRange.hasNext()) {
            int subscript = repRange.next();
            SelectionMolecule unit = new SelectionMolecule();

            // Every repetition except the last works on a fresh copy of the unit. The last one
            // uses the original unit atoms, so the unit is consumed only at the end.
            if (repRange.hasNext()) {
                ExpansionUtil.getAtomIndexes(map, repMol, this);
                Molecule rest = new Molecule();
                clonecopy(map, rest);

                if (!twoCrossings) {
                    // map the crossing atoms to their copies
                    mapAtomArray(atoms1, rest, attach1);
                    mapAtomArray(atoms2, rest, attach2);
                    createCorrespondingBonds(bonds1, atoms1, crossingBonds1, attach1,
                            bonds2, atoms2, crossingBonds2, attach2);
                }

                fuse(rest, false);

                if (!twoCrossings) {
                    for (int i = 0; i < bonds1.length; i++) {
                        // A shared crossing bond may already have been added through the other
                        // array.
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

                ExpansionUtil.insertRepeatingPart(this, rest, subscript,
                        unit, bonds1, atoms1, bonds2, atoms2);

            } else {
                ExpansionUtil.insertRepeatingPart(this, repMol, subscript,
                        unit, crossingBonds1, attach1,
                        crossingBonds2, attach2);
            }
            fixHelperAtomBondSeqs(unit);
            // Atoms of each repetition are recorded under the marker's ID with the subscript as
            // their group. Example: subscript range 2-4 gives groups 2, 3 and 4.
            collectGraphAtoms(unit, repIndex, subscript, helperList);
            if (subscript >= 10) {
                break;
            }
        }
    }

    /**
     * Each helper atom must have two bonds with set numbers 1 and 2, one of each. When both carry
     * the same number, the bond to a non-helper neighbour is flipped (b1 when both neighbours are
     * non-helpers), so 1 and 1 become 2 and 1.
     */
    private static void fixHelperAtomBondSeqs(MoleculeGraph mgraph) {
        for (int i = 0, n = mgraph.getAtomCount(); i < n; i++) {
            MolAtom a = mgraph.getAtom(i);
            if (!isHelperAtom(a)) {
                continue;
            }
            assert a.getBondCount() == 2;
            MolBond b1 = a.getBond(0);
            MolBond b2 = a.getBond(1);
            int s1 = b1.getSetSeq();
            int s2 = b2.getSetSeq();
            assert (s1 == 1) || (s1 == 2);
            assert (s2 == 1) || (s2 == 2);

            if (s1 + s2 != 3) {
                // both bonds have the same set number so one of them
                // must be changed; the neighbors of a decide which one:
                MolAtom n1 = b1.getOtherAtom(a);
                MolAtom n2 = b2.getOtherAtom(a);
                assert !isHelperAtom(n1) || !isHelperAtom(n2); // they cannot both be helpers

                if (isHelperAtom(n1)) {
                    b2.setSetSeq(3 - s1);
                } else {
                    b1.setSetSeq(3 - s2);
                }
            }
        }
    }


    /**
     * Inserts the repeated parts of a repeating unit S-group into
     * the structure at its place.
     *
     * @param repAtom represents the corresponding repeating unit S-group
     * in the expanding structure
     * @param index the subscript value to expand to
     */
    private void expandRepeatingMarker(Molecule result, MolAtom repAtom, int index)
            throws SupergraphException {

        RepeatingUnitSgroup sg =
            (RepeatingUnitSgroup)repAtom.getProperty(SGROUP);
        SelectionMolecule part = new SelectionMolecule();
        try {
            ExpansionUtil.insertRepeatingPart(result, sg, index, part);
        } catch (IllegalArgumentException ex) {
            throw new SupergraphException(
                    ex.getMessage()
                    + "\nmolecule name: " + sourceMolecule.getName(), ex);
        }

        collectAtomIds(part, false);
        if (expansionRecords != null) {
            expansionRecords.add(repeatRecord(sg, index));
        }
    }

    private void expandLinkNode(MolAtom nodeAtom, ArrayList<MolAtom> helperList)
            throws SupergraphException {
        // Each repetition count from min to max becomes one group: a chain of that many copies of
        // the node's cluster placed between the two outer atoms. Example: range 1-3 gives groups
        // 1, 2 and 3 with 1, 2 and 3 copies.
        int minRep = nodeAtom.getMinRepetitions();
        int maxRep = nodeAtom.getMaxRepetitions();
        int nodeIndex = getAtomId(nodeAtom);

        MolAtom[] linkRorder = null;
        // For an R-atom link node in an R-group molecule the ligand order is kept. Ligands other
        // than the two outer atoms are tagged below with their slot in LIGAND_INDEX.
        if ((nodeAtom.getAtno() == 134) && (rgMolecule != null)) {
            // get the real order of attachment points
            linkRorder = MolImportUtil.getLigandsInOrder(nodeAtom);
        }

        MolBond[] links = ExpansionUtil.getLinkBonds(this, nodeAtom);

        MolBond firstLink = links[0];
        MolBond lastLink = links[1];
        MolBond midLink = links[2];

        MolAtom linkedAtom1 = firstLink.getOtherAtom(nodeAtom);
        MolAtom linkedAtom2 = lastLink.getOtherAtom(nodeAtom);
        int linkedInd1 = -1;
        int linkedInd2 = -1;
        if (null != linkRorder) {
            for (int i = 0; i < linkRorder.length; i++) {
                if (linkRorder[i] == linkedAtom1) {
                    linkedInd1 = i;
                } else if (linkRorder[i] == linkedAtom2) {
                    linkedInd2 = i;
                } else {
                    linkRorder[i].putProperty(LIGAND_INDEX, i);
                }
            }
        }

        // The node's maximum is set to 1 before its cluster is cloned, so each copy stands for a
        // single repetition.
        nodeAtom.setMaxRepetitions(1);

        isolate(firstLink);
        isolate(lastLink);
        MulticenterSgroup[] linkMultis =
            ExpansionUtil.getMulticenterSgroups(this, nodeAtom);
        for (int i = 0; i < linkMultis.length; i++) {
            linkMultis[i].removeAtom(nodeAtom);
        }

        Molecule link = new Supergraph();

        moveAtomCluster(nodeAtom, link);

        // Multicenter S-groups centred inside the moved cluster are transferred to the link
        // molecule together with their atoms.
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg.getType() != 14) {
                continue;
            }
            MulticenterSgroup group = (MulticenterSgroup)sg;
            MolAtom centralAtom = group.getCentralAtom();
            if (link.indexOf(centralAtom) != -1) {
                link.setSgroupParent(centralAtom, group, true);
                for (int j = group.getAtomCount() - 1; j >= 0; j--) {
                    link.setSgroupParent(group.getAtom(j), group, true);
                }
            }
        }
        int nodeAtomIdx = link.indexOf(nodeAtom);
        MolAtom[] linkClonedAtoms = null;

        boolean[] topoLinkedMultis = new boolean[linkMultis.length];
        for (int i = 0; i < linkMultis.length; i++) {
            // When the centre lies outside the cluster, every copy of the node must join that
            // group later. Otherwise the node rejoins the group and travels with the cluster.
            topoLinkedMultis[i] = link.indexOf(linkMultis[i].getCentralAtom()) == -1;
            if (topoLinkedMultis[i]) {
                // central atom is outside the link cluster
                if (linkClonedAtoms == null) {
                    linkClonedAtoms = new MolAtom[maxRep];
                }
            } else {
                linkMultis[i].add(nodeAtom);
            }
        }

        for (int nodeNo = minRep; nodeNo <= maxRep; nodeNo++) {

            Molecule clone = link.cloneMolecule();
            MolAtom lastAtom = clone.getAtom(nodeAtomIdx);

            MolBond currentClonedLinkBond = (firstLink != null)
                ? firstLink.cloneBond(linkedAtom1, lastAtom)
                : null;
            if (linkClonedAtoms != null) {
                linkClonedAtoms[0] = lastAtom;
            }

            // for the remaining link nodes, clone link atom cluster
            for (int i = 1; i < nodeNo; i++) {
                Molecule linkCopy = link.cloneMolecule();
                MolAtom newLinkAtom = linkCopy.getAtom(nodeAtomIdx);

                MolBond linkCopyBond = midLink.cloneBond(lastAtom, newLinkAtom);
                linkCopyBond.setSetSeq(0);
                clone.fuse(linkCopy, false);
                clone.add(linkCopyBond);

                if (linkClonedAtoms != null) {
                    linkClonedAtoms[i] = newLinkAtom;
                }

                lastAtom = newLinkAtom;
            }
            // Atoms are recorded before fusing, with the node's ID as parent and the repetition
            // count as group.
            collectGraphAtoms(clone, nodeIndex, nodeNo, helperList);

            MolBond finalLinkBond = lastLink.cloneBond(linkedAtom2, lastAtom);

            fuse(clone, false);
            add(currentClonedLinkBond);
            add(finalLinkBond);

            if (linkClonedAtoms != null) {
                for (int i = 0; i < linkMultis.length; i++) {
                    if (topoLinkedMultis[i]) {
                        for (int j = 0; j < nodeNo; j++) {
                            setSgroupParent(
                                linkClonedAtoms[j], linkMultis[i], true);
                        }
                    }
                }
            }
            if (linkRorder != null) {
                // set ligand orders along the chain of node copies
                MolAtom previousAtom = linkedAtom1;
                MolAtom helperAtom = null;
                MolAtom nextAtom;
                // Walks the chain of copies starting from the first outer atom. Each copy gets a
                // ligand order with the previous and the next chain atom in the outer atom slots.
                // Between copies a helper atom splits the bond and serves as the next copy's
                // previous atom.
                for (MolAtom nodeCopy = currentClonedLinkBond.getOtherAtom(linkedAtom1);
                        nodeCopy != linkedAtom2; nodeCopy = nextAtom) {
                    nextAtom = getOtherLink(nodeCopy, previousAtom);
                    MolBond nextBond = nodeCopy.getBondTo(nextAtom);

                    linkRorder[linkedInd1] = previousAtom;
                    if (nextAtom != linkedAtom2) {
                        helperAtom = createHelperAtom();
                        add(helperAtom);
                        helperList.add(helperAtom);
                        setID(helperAtom, -1 * indexOf(helperAtom));
                        splitBondAt(this, nextBond, helperAtom);
                        linkRorder[linkedInd2] = helperAtom;
                    } else {
                        linkRorder[linkedInd2] = linkedAtom2;
                    }

                    for (int i = nodeCopy.getBondCount() - 1; i >= 0; i--) {
                        // put the other ligands to their original places
                        MolAtom nearAtom = nodeCopy.getLigand(i);
                        if ((nearAtom != linkRorder[linkedInd1])
                            && (nearAtom != linkRorder[linkedInd2])) {
                            // The other ligands go back to the slot saved in LIGAND_INDEX, and the
                            // tag is removed once it has been used.
                            linkRorder[((Integer)nearAtom.getProperty(LIGAND_INDEX)).intValue()]
                                     = nearAtom;
                            nearAtom.removeProperty(LIGAND_INDEX);
                        }
                    }
                    MolImportUtil.setLigandOrders(nodeCopy, linkRorder);
                    previousAtom = helperAtom;
                }
            }
        }
    }

    /**
     * Returns the chain neighbour other than n1; ligands tagged with LIGAND_INDEX are
     * substituents, not chain links.
     */
    private static MolAtom getOtherLink(MolAtom a, MolAtom n1) {
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            MolAtom n = a.getLigand(i);
            if ((n != n1) && n.getProperty(LIGAND_INDEX) == null) {
                return n;
            }
        }
        return null;
    }

    /**
     * Returns the two outer atoms of a link node when a is one of them, otherwise null.
     */
    private static MolAtom[] getLinksIncludingLigand(MolAtom na, MolAtom a) {
        MolAtom[] linkAtoms;
        if (na.isLinkNode()) {
            int link1Ind = na.getLinkNodeOuterAtom(0);
            int link2Ind = na.getLinkNodeOuterAtom(1);

            MolAtom link1Atom = na.getLigand(link1Ind);
            MolAtom link2Atom = na.getLigand(link2Ind);
            if ((link1Atom != a) && (link2Atom != a)) {
                linkAtoms = null;
            } else {
                linkAtoms = new MolAtom[] {link1Atom, link2Atom};
            }
        } else {
            linkAtoms = null;
        }
        return linkAtoms;
    }

    /**
     * Inserts the given number of link node repetitions in the place of
     * the link node.
     *
     * @param linkAtom the link node
     * @param nodeRep the repetition number to expand the node to
     */
    private void expandLinkPart(Molecule mol, MolAtom linkAtom, int nodeRep)
             throws SupergraphException {

        SelectionMolecule part = new SelectionMolecule();
        try {
            ExpansionUtil.insertLinkPart(mol, linkAtom, nodeRep, part);
        } catch (IllegalArgumentException ex) {
            throw new SupergraphException(
                    ex.getMessage()
                    + "\nmolecule name: " + sourceMolecule.getName(), ex);
        }
        collectAtomIds(part, false);
        if (expansionRecords != null) {
            expansionRecords.add(atomRecord(linkAtom, nodeRep));
        }
    }


    /**
     * Inserts all members of an R-group in the place of a specified R-atom.
     * Nothing is done if the R-group is not found.
     *
     * @param rgAtom R-atom to substitute with R-group members
     * @throws SupergraphException if the R-atom is in a multicenter group
     */
    private void expandRgroupAtom(MolAtom rgAtom, ArrayList<MolAtom> helperAtoms)
            throws SupergraphException {

        // An R-atom without a matching R-group stays in place.
        int rgIndex = findRgroupIndexOf(rgAtom);
        if (rgIndex == -1) {
            return;
        }
        int rgIndex2 = getAtomId(rgAtom);

        MulticenterSgroup[] multis =
            ExpansionUtil.getMulticenterSgroups(this, rgAtom);
        if (multis.length > 0) {
            // The reported position is the 1-based union index.
            throw new SupergraphException(
                    "R-atom in multicenter group: "
                    + (unionIndexList.get(rgIndex2) + 1)
                    + "\nmolecule name: " + sourceMolecule.getName());
        }

        MolAtom template = workGraphUnion.getAtom(getUnionID(rgAtom));

        int memberCount = rgMolecule.getRgroupMemberCount(rgIndex);
        Molecule[] members = new Molecule[memberCount];
        for (int i = 0; i < memberCount; i++) {
            Molecule member = rgMolecule.getRgroupMember(rgIndex, i).cloneMolecule();
            member.setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);
            // Each member clone is aromatized against the union atom of the R-atom.
            AromUtil.aromatize(template, member);
            members[i] = member;
        }

        MolAtom[] rgParents = MolImportUtil.getLigandsInOrder(rgAtom);
        // Attachment atoms are taken from the first member only. Where its attachment bond leads
        // to a helper atom, that bond's set number is copied to the root-side bond, so later
        // helper removal pairs them the same way.
        MolAtom[] rgAtoms = MolImportUtil.getAttachments(members[0]);
        MolBond[] rgBonds = new MolBond[rgParents.length];
        for (int i = 0; i < rgParents.length; i++) {
            rgBonds[i] = rgAtom.getBondTo(rgParents[i]);
            if (rgAtoms.length > i) {
                MolBond b = rgAtoms[i].getBond(0);
                if (isHelperAtom(b.getOtherAtom(rgAtoms[i]))) {
                    int parity = b.getSetSeq();
                    assert (parity == 1) || (parity == 2);
                    rgBonds[i].setSetSeq(parity);
                }
            }
        }

        isolate(rgAtom);

        for (int i = 0; i < memberCount; i++) {
            Molecule member = members[i];
            // Member atoms are recorded under the R-atom's ID with the member index as their
            // group.
            collectGraphAtoms(member, rgIndex2, i, helperAtoms);
            try {
                ExpansionUtil.insertRgroupMember(this, rgAtom,
                        member, rgBonds, (MolAtom[][])null, false, null);
            } catch (IllegalArgumentException ex) {
                throw new SupergraphException(
                        ex.getMessage()
                        + "\nmolecule name: " + sourceMolecule.getName(), ex);
            }
        }
    }

    private void expandRgroupMember(Molecule mol, Molecule source,
            MolAtom rgAtom, int memberRep) throws SupergraphException {

        assert source instanceof RgMolecule;

        // The R-group index is looked up in workMolecule, but the member comes from source, the
        // clone whose members were split with helpers in expand.
        RgMolecule rgMolecule = (RgMolecule)workMolecule;
        int rgIndex = rgMolecule.findRgroupIndex(rgAtom.getRgroup());
        if (rgIndex == -1) {
            return;
        }

        Molecule member = ((RgMolecule)source).getRgroupMember(rgIndex, memberRep).
                cloneMolecule();
        AromUtil.aromatize(rgAtom, member);
        collectAtomIds(member, false);

        try {
            ExpansionUtil.insertRgroupMember(mol, rgAtom, member, true);
        } catch (IllegalArgumentException ex) {
            throw new SupergraphException(
                    ex.getMessage()
                    + "molecule name: " + sourceMolecule.getName(), ex);
        }
        if (expansionRecords != null) {
            expansionRecords.add(rgroupMemberRecord(rgAtom, rgIndex, memberRep));
        }
    }


    private int findRgroupIndexOf(MolAtom rgAtom) {
        return rgMolecule.findRgroupIndex(rgAtom.getRgroup());
    }


    private void expandListAtom(MolAtom listAtom) {

        MulticenterSgroup[] multis =
            ExpansionUtil.getMulticenterSgroups(this, listAtom);
        // The list atom leaves its multicenter groups, and each copy joins them instead.
        for (int i = 0; i < multis.length; i++) {
            multis[i].removeAtom(listAtom);
        }

        // Each copy takes one atomic number from the list, and that number is also its group: list
        // {7, 8} gives groups 7 and 8.
        int atomNo = getAtomId(listAtom);
        int masterAtomNo = getUnionID(listAtom);
        int[] list = listAtom.getList();
        MolAtom[] newAtoms = new MolAtom[list.length];
        for (int i = 0; i < list.length; i++) {
            newAtoms[i] = (MolAtom)listAtom.clone();
            newAtoms[i].setList(null);
            newAtoms[i].setAtno(list[i]);

            setUnionID(newAtoms[i], masterAtomNo);
            recordAtom(newAtoms[i], atomNo, list[i]);
            add(newAtoms[i]);

            for (int j = 0; j < multis.length; j++) {
                setSgroupParent(newAtoms[i], multis[j], true);
            }
        }
        redirectBonds(listAtom, newAtoms);
        isolate(listAtom);
    }

    private void expandExpandableBonds() {
        collectExpandableBonds();

        // redirectBonds pushes expandable bond copies here as well, so they are expanded in turn.
        while (!bondStack.empty()) {

            MolBond b = bondStack.pop();
            // Bonds removed by an earlier expansion are skipped.
            if (indexOf(b) == -1) {
                continue;
            }

            expandBond(b);
        }
        bondStack = null;
    }

    private void collectExpandableBonds() {
        bondStack = new Stack<MolBond>();
        for (int i = getBondCount() - 1; i >= 0; i--) {
            MolBond b = getBond(i);
            if ((b != null) && isExpandableBond(b)) {
                bondStack.push(b);
            }
        }
    }

    private void expandBond(MolBond bond) {
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();
        int[] set = BOND_TYPES[bond.getType()];
        MolAtom[] newAtoms = new MolAtom[set.length];

        isolate(bond);

        // a1 will be replicated:
        if (!a2.hasQueryBonds()
                && (a1.hasQueryBonds()
                || (a1.getBondCount() > a2.getBondCount()))) {
            // The ends are swapped so that the end without query bonds is replicated when the
            // other end has query bonds or more bonds.
            MolAtom swapaux = a1;
            a1 = a2;
            a2 = swapaux;
        }

        MulticenterSgroup[] multis =
            ExpansionUtil.getMulticenterSgroups(this, a1);

        for (int i = 0; i < multis.length; i++) {
            multis[i].removeAtom(a1);
        }

        int atomNo = getAtomId(a1);
        int masterAtomNo = getAtomId(a2);

        for (int i = 0; i < newAtoms.length; i++) {

            newAtoms[i] = (MolAtom)a1.clone();
            // Each copy's group is the bond code of the kept atom's ID and one concrete bond type
            // from BOND_TYPES.
            recordAtom(newAtoms[i], atomNo, getBondCode(masterAtomNo, set[i]));
            add(newAtoms[i]);

            for (int j = 0; j < multis.length; j++) {
                setSgroupParent(newAtoms[i], multis[j], true);
            }
        }

        redirectBonds(a1, newAtoms);
        isolate(a1);

        for (int i = 0; i < newAtoms.length; i++) {

            MolBond b = new MolBond(newAtoms[i], a2);
            b.setFlags(set[i], 15);
            add(b);
        }
    }


    private void expandMulticenterGroups() {
        MulticenterSgroup group;
        // The search starts over after each group, because every expansion changes the S-group
        // list; it ends when no multicenter group has a non-coordinate bond.
        while ((group = findMulticenterWithNonCoordinateBond()) != null) {
            boolean linkUsed = false;
            MolAtom center = group.getCentralAtom();
            // Bonds are walked from the end because each expansion isolates the bond being
            // visited.
            for (int i = center.getBondCount() - 1; i >= 0; i--) {
                MolBond bondToMemberAtom = center.getBond(i);
                // Bonds of type 9 are left in place, and the group is kept when any is found.
                if (bondToMemberAtom.getType() == 9) {
                    linkUsed = true;
                    continue;
                }
                MolAtom a = bondToMemberAtom.getOtherAtom(center);
                if (a.getAtno() != 137) {
                    expandMulticenterToAtom(group, a, bondToMemberAtom);
                } else {
                    expandMulticenterPair(
                            group,
                            findContainingMulticenterSgroup(a),
                            bondToMemberAtom);
                }
            }
            if (!linkUsed) {
                ungroupSgroup(group);
            }
        }
    }

    /**
     * Replaces an atom bound to the central atom of a multicenter S-group
     * by copies bound to each member atom of the S-group.
     *
     * @param a atom to replicate
     */
    private void expandMulticenterToAtom(
        MulticenterSgroup multi, MolAtom a, MolBond bond) {
            cloneAtomsForMulticenter(multi, a, bond, null);
    }

    private MolAtom[] cloneAtomsForMulticenter(
        MulticenterSgroup multi, MolAtom a, MolBond bond, MulticenterSgroup dontAdd) {

        MulticenterSgroup[] groups = ExpansionUtil.getMulticenterSgroups(this, a);
        int atomNo = getAtomId(a);
        int bondType = bond.getType();

        MolAtom[] clones = new MolAtom[multi.getAtomCount()];
        for (int j = 0; j < clones.length; j++) {
            clones[j] = (MolAtom)a.clone();
            MolAtom maAtom = multi.getAtom(j);
            int maAtom_atomNo = getAtomId(maAtom);
            // The clone's group is a negative multicenter bond code naming the member atom and the
            // bond type.
            recordAtom(clones[j], atomNo, getMultiBondCode(maAtom_atomNo, bondType));
            add(clones[j]);
            MolBond newBond = bond.cloneBond(maAtom, clones[j]);
            add(newBond);

            for (int i = 0; i < groups.length; i++) {
                // dontAdd is the S-group whose centre is being replicated; its copies get new
                // S-groups instead.
                if (groups[i] != dontAdd) {
                    setSgroupParent(clones[j], groups[i], true);
                }
            }
        }
        isolate(bond);
        redirectBonds(a, clones);
        isolate(a);

        return clones;
    }

    /**
     * Expands two multicenter groups joined by a bond between their central
     * atoms: the second group is copied for each member atom of the first.
     */
    private void expandMulticenterPair(
            MulticenterSgroup multi1, MulticenterSgroup multi2, MolBond bond) {

        MolAtom[] res1 = cloneAtomsForMulticenter(multi1, multi2.getCentralAtom(),
                bond, multi2);

        int count2 = multi2.getAtomCount();

        for (int i = 0; i < res1.length; i++) {
            MulticenterSgroup newMulticenter =
                (MulticenterSgroup)multi2.cloneSgroup(this, null);
            SelectionMolecule mgraph = multi2.cloneStructure();
            newMulticenter.setSgroupGraph(mgraph);
            newMulticenter.setCentralAtom(res1[i]);

            fuse(mgraph, false);

            int atomNo = getAtomId(res1[i]);
            // Atoms of each S-group copy share the parent and group of their new central atom, so
            // they are selected together with it. This works only while building, when the per-ID
            // lists exist.
            int parentId = parentIdList.get(atomNo);
            int group = groupList.get(atomNo);

            for (int j = 0; j < count2; j++) {
                MolAtom a = newMulticenter.getAtom(j);
                recordAtom(a, parentId, group);
                setSgroupParent(a, newMulticenter, true);
                redirectBondsTo(multi2.getAtom(j), a);
            }
        }

        dissolveMulticenter(multi2);
    }


    private MulticenterSgroup findMulticenterWithNonCoordinateBond() {
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg.getType() == 14) {
                MulticenterSgroup multi = (MulticenterSgroup)sg;
                if (multi.hasNonCoordinateBond()) {
                    return multi;
                }
            }
        }
        return null;
    }



    /**
     * Produces a bond code from an atom ID and a bond type.
     */
    private static int getBondCode(int index, int type) {
        // A bond code packs an atom ID and a bond type into one group value. The type must stay
        // below BONDCODE_BASE (16) to be recoverable. Example: ID 5 with type 2 gives 5 * 16 + 2 =
        // 82.
        return index * BONDCODE_BASE + type;
    }

    /**
     * Produces a negative bond code for multicenter expansion.
     */
    private static int getMultiBondCode(int index, int type) {
        // The code is negated and shifted by one more base, so the result is at most -16 and never
        // equals a plain group number of -1 or above. Groups below -1 are read as multicenter
        // codes by expand and isCompatibleByID0. Example: ID 3 with type 1 gives -(49 + 16) = -65.
        return -(getBondCode(index, type) + BONDCODE_BASE);
    }

    private static int getBondAtomID(int bondCode) {
        // The multicenter shift is undone first: -65 becomes 65 - 16 = 49, and 49 / 16 gives atom
        // ID 3.
        if (bondCode < 0) {
            bondCode = -bondCode - BONDCODE_BASE;
        }
        return bondCode / BONDCODE_BASE;
    }

    private static int getBondType(int bondCode) {
        // This uses the same decoding as getBondAtomID: 49 % 16 gives type 1.
        if (bondCode < 0) {
            bondCode = -bondCode - BONDCODE_BASE;
        }
        return bondCode % BONDCODE_BASE;
    }


    /**
     * Splits bonds by helper atoms in the supergraph and in the R-group
     * members.
     */
    private void finishExpansion(ArrayList<MolAtom> helperList) throws SupergraphException {
        expandSgroupRecords(this, helperList);
        expandRgroupMembers(rgMolecule);
    }

    private void expandRgroupMembers(RgMolecule rgMolecule) throws SupergraphException {
        if (rgMolecule != null) {
            for (int rgi = rgMolecule.getRgroupCount() - 1; rgi >= 0; rgi--) {
                for (int memberi = rgMolecule.getRgroupMemberCount(rgi) - 1; memberi >= 0; memberi--) {
                    // Members are split without a helper list, so their helpers are not removed by
                    // removeHelperAtoms2.
                    expandSgroupRecords(rgMolecule.getRgroupMember(rgi, memberi),
                    (ArrayList<MolAtom>) null);
                }
            }
        }
    }

    /**
     * Splits bonds of a structure by temporary helper atoms where needed,
     * taking into account crossing bonds and inner bonds of repeating unit
     * S-groups with two or four crossing bonds.
     *
     * @param mol the structure to process
     */
    private void expandSgroupRecords(Molecule mol, ArrayList<MolAtom> helperList)
            throws SupergraphException {

        Hashtable<MolBond, RepeatingUnitSgroup> crossings =
            new Hashtable<MolBond, RepeatingUnitSgroup>();
        Hashtable<MolBond, RepeatingUnitSgroup> splitBonds =
            new Hashtable<MolBond, RepeatingUnitSgroup>();
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof RepeatingUnitSgroup) {
                if (!PolymerUtil.isPolymerSgroup(sg)) {
                    RepeatingUnitSgroup rsg = (RepeatingUnitSgroup)sg;
                    MolBond[] xbonds = rsg.findCrossingBonds();
                    if ((xbonds.length == 2) || (xbonds.length == 4)) {
                        for (MolBond bond: xbonds) {
                            crossings.put(bond, rsg);
                        }
                        MoleculeGraph mgraph = sg.getSgroupGraph();
                        for (int j = mgraph.getBondCount() - 1; j >= 0; j--) {
                            MolBond b = mgraph.getBond(j);
                            if (isExpandableAtom(b.getAtom1())
                                && isExpandableAtom(b.getAtom2())) {
                                splitBonds.put(b, rsg);
                            }
                        }
                    }
                }
            }
        }
        // Bonds are copied to an array first, so bonds created by splitting are reached only
        // through the next link in splitBondWithHelper.
        MolBond[] bonds = mol.getBondArray();
        for (int i = bonds.length - 1; i >= 0; i--) {
            splitBondWithHelper(mol, bonds[i], crossings, splitBonds, helperList);
        }
    }


    private void splitBondWithHelper(Molecule mol, MolBond b0,
            Hashtable<MolBond, RepeatingUnitSgroup> xbonds,
            Hashtable<MolBond, RepeatingUnitSgroup> splitBonds,
            ArrayList<MolAtom> helperList) {

        RepeatingUnitSgroup xsg = xbonds.get(b0);
        MolBond next;

        // repeat while a split part of the bond is to be processed again
        for (MolBond b = b0; b != null; b = next) {
            next = null;
            MolAtom repAtom = b.getAtom1();
            MolAtom otherRepAtom = b.getAtom2();

            boolean xFrom = isExpandableAtom(repAtom);
            boolean xTo = isExpandableAtom(otherRepAtom);
            // Without a crossing S-group both ends must be expandable; a crossing bond needs at
            // least one expandable end.
            if ((!xFrom || !xTo) && ((xsg == null) || (!xFrom && !xTo))) {
                continue;
            }

            int repAtno = repAtom.getAtno();
            int otherRepAtno = otherRepAtom.getAtno();
            MolAtom[] linkAtoms1 = getLinksIncludingLigand(repAtom, otherRepAtom);
            int minRepetitions1 = repAtom.getMinRepetitions();
            int maxRepetitions1 = repAtom.getMaxRepetitions();

            MolAtom[] linkAtoms2 = getLinksIncludingLigand(otherRepAtom, repAtom);
            int minRepetitions2 = otherRepAtom.getMinRepetitions();
            int maxRepetitions2 = otherRepAtom.getMaxRepetitions();

            boolean isLink2 = (repAtno == 134) || (linkAtoms1 != null);
            boolean isLink3 = (otherRepAtno == 134) || (linkAtoms2 != null);

            // A list atom next to such an end counts as one as well.
            if (isLink2 && otherRepAtno == 128) {
                isLink3 = true;
            } else if (isLink3 && repAtno == 128) {
                isLink2 = true;
            }

            // Outside crossings, a helper is needed only when both ends count.
            if ((!isLink2 || !isLink3) && (xsg == null)) {
                continue;  // no need to create temporary helper atom
            }

            MolAtom rap = createHelperAtom();
            mol.add(rap);
            setID(rap, -1 * mol.indexOf(rap));
            
            MolBond[] xList = null;
            MolBond[] eList = null;
            if (xsg != null) {
                xList = xsg.getHeadCrossingBonds();
                eList = xsg.getTailCrossingBonds();
                // The helper joins the crossing S-group when an expandable end lies inside it.
                if ((xFrom && xsg.hasAtom(repAtom)) || (xTo && xsg.hasAtom(otherRepAtom))) {
                    xsg.add(rap);
                }
            }

            RepeatingUnitSgroup splitsg = splitBonds.get(b);
            if (splitsg != null) {
                splitsg.add(rap);
            }

            splitBondAt(mol, b, rap);

            if (linkAtoms1 != null) {
                // preserve link node endings
                updateLinkNode(
                    repAtom, rap, linkAtoms1, minRepetitions1, maxRepetitions1);
            }

            if (linkAtoms2 != null) {
                updateLinkNode(otherRepAtom, rap, linkAtoms2, minRepetitions2, maxRepetitions2);
            }

            if (xsg != null) {
                updateRepeatingUnit(xsg, rap, b, xList, eList);
                // When both ends are expandable, the outer half is split again in the next pass,
                // so each expandable end gets its own helper.
                if (xFrom && xTo) {
                    next = xsg.hasAtom(repAtom) ? otherRepAtom.getBondTo(rap) : repAtom.getBondTo(rap);
                }
            }
            if (helperList != null) {
                helperList.add(rap);
            }
        }
    }

    private void removeHelperAtoms2(ArrayList<MolAtom> helperAtoms) {
        for (int i = helperAtoms.size() - 1; i >= 0; i--) {
            MolAtom a = helperAtoms.get(i);
            removeHelperAtom(a);
        }
    }

    /**
     * Joins every neighbour on the set-1 side to every neighbour on the set-2 side with a clone of
     * the helper's first bond carrying set number 0, then removes the helper. Example: one set-1
     * and three set-2 neighbours give three bonds.
     */
    private void removeHelperAtom(MolAtom a) {
        if (indexOf(a) == -1) {
            return;
        }
        MolBond b = a.getBond(0);
        ArrayList<MolAtom> masterList = new ArrayList<MolAtom>(a.getBondCount());
        ArrayList<MolAtom> replicas = new ArrayList<MolAtom>(a.getBondCount());

        for (int j = a.getBondCount() - 1; j >= 0; j--) {
            MolBond bond = a.getBond(j);
            MolAtom n = a.getLigand(j);
            int setSeq = bond.getSetSeq();
            // Set number 0 is taken as the complement of the other bond's number, which assumes
            // the helper has exactly two bonds.
            if (setSeq == 0) {
                if (j == 0) {
                    setSeq = 3 - a.getBond(1).getSetSeq();
                } else {
                    setSeq = 3 - a.getBond(0).getSetSeq();
                }
            }
            assert (setSeq == 1) || (setSeq == 2);
            if (setSeq == 1) {
                masterList.add(n);
            } else if (setSeq == 2) {
                replicas.add(n);
            } else {
                System.err.println("removeHelperAtoms()" +
                        " - panic: illegal bond set: " + setSeq);
            }
        }
        isolate(a);

        b.setSetSeq(0);

        int nm = masterList.size();
        int nr = replicas.size();
        for (int j = 0; j < nm; j++) {
            MolAtom newAtom = (MolAtom)masterList.get(j);
            for (int k = 0; k < nr; k++) {
                add(b.cloneBond(newAtom, (MolAtom)replicas.get(k)));
            }
        }

        masterList.clear();
        replicas.clear();
    }

    private void removeRgroupHelpers(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule)mol;
            removeHelpersIn(rgMol.getRoot());
            for (int i = 0; i < rgMol.getRgroupCount(); i++) {
                for (int j = 0; j < rgMol.getRgroupMemberCount(i); j++) {
                    removeHelpersIn(rgMol.getRgroupMember(i, j));
                }
            }
        }
    }

    private void removeHelpersIn(Molecule mol) {
        for (int a = mol.getAtomCount() - 1; a >= 0; a--) {
            MolAtom atom = mol.getAtom(a);
            if (isHelperAtom(atom)) {
                removeHelperIfPresent(mol, atom);
            }
        }
    }

    private void removeHelperIfPresent(Molecule mol, MolAtom helperAtom) {
        if (mol.indexOf(helperAtom) == -1) {
            return;
        }
        unsplitBondAt(mol, helperAtom);
    }

    private static void updateLinkNode(
            MolAtom a, MolAtom split, MolAtom[] linkAtoms,
            int minRep, int maxRep) {
        // Splitting changed the neighbour positions, so the outer atom slots are found again by
        // identity, and the helper fills the slot of the outer atom it replaced. The repetition
        // range read before the split is written back.
        a.setLinkNodeOuterAtom(0, -1);
        a.setLinkNodeOuterAtom(1, -1);
        int splitNbr = -1;
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            MolAtom neig = a.getLigand(i);
            if (neig == linkAtoms[0]) {
                a.setLinkNodeOuterAtom(0, i);
            } else if (neig == linkAtoms[1]) {
                a.setLinkNodeOuterAtom(1, i);
            } else if (neig == split) {
                splitNbr = i;
            }
        }
        if (a.getLinkNodeOuterAtom(0) == -1) {
            a.setLinkNodeOuterAtom(0, splitNbr);
        } else if (a.getLinkNodeOuterAtom(1) == -1) {
            a.setLinkNodeOuterAtom(1, splitNbr);
        }

        a.setMinRepetitions(minRep);
        a.setMaxRepetitions(maxRep);
    }


    /**
     * Modifies the crossing bond arrays of an S-group after a bond has
     * been split by the given atom.
     */
    private static void updateRepeatingUnit(
            RepeatingUnitSgroup sgroup, MolAtom split,
            MolBond split_bond, MolBond[] headCrossings,
            MolBond[] tailCrossings) {

        MolAtom atom0 = split_bond.getAtom1();
        MolAtom atom1 = split_bond.getAtom2();

        // The crossing entry keeps its position but now refers to the half bond whose end lies in
        // the S-group. Head crossings are checked first, and only the first match is replaced.
        if (headCrossings != null) {
            for (int i = 0; i < headCrossings.length; i++) {
                if (headCrossings[i] == split_bond) {
                    if (sgroup.hasAtom(atom0)) {
                        headCrossings[i] = atom0.getBondTo(split);
                    } else {
                        headCrossings[i] = atom1.getBondTo(split);
                    }
                    sgroup.setHeadCrossingBonds(headCrossings);
                    return;
                }
            }
        }

        if (tailCrossings != null) {
            for (int i = 0; i < tailCrossings.length; i++) {
                if (tailCrossings[i] == split_bond) {
                    if (sgroup.hasAtom(atom0)) {
                        tailCrossings[i] = atom0.getBondTo(split);
                    } else {
                        tailCrossings[i] = atom1.getBondTo(split);
                    }
                    sgroup.setTailCrossingBonds(tailCrossings);
                    return;
                }
            }
        }
    }


    /**
     * Gets the supergraph vertex identifier of an atom.
     *
     * @param index atom index in the supergraph
     * @return vertex ID
     * @see #getHomologyConvertedIndex(int)
     * @see #getAtomIndex(int)
     */
    public final int getID(final int index) {
        // While building, ids is null and the ID is read from the atom property; afterwards the
        // array filled by buildSourceIds is used.
        return (ids == null) ? getAtomId(getAtom(index)) : ids[index];
    }

    /**
     * Tells by the genealogy of two atoms whether they are compatible,
     * i.e. their lines meet in the same group.
     * <b>Warning:</b> bond environment is not checked.
     *
     * @param index1 index of atom1
     * @param index2 index of atom2
     */
    public boolean isCompatible(int index1, int index2) {
        return isCompatibleByID(getID(index1), getID(index2));
    }

    /**
     * Tells by the genealogy of two atoms whether they are compatible,
     * i.e. their lines meet in the same group.
     * <b>Warning:</b> bond environment is not checked.
     *
     * @param id1 vertex ID of atom1
     * @param id2 vertex ID of atom2
     */
    public boolean isCompatibleByID(int id1, int id2) {
        return isCompatibleByID0(id1, id2, groups, parentIds);
    }

    /**
     * Two IDs are compatible when the children of their lowest common ancestor that lie on each
     * line share a group. Example: IDs 7 and 9 that reach their common parent 2 through children
     * of groups 1 and 1 are compatible; with groups 1 and 2 they are not. A group below -1 met on
     * either line is a multicenter code, and the atom it names must then be compatible as well.
     */
    static boolean isCompatibleByID0(
            int id1, int id2, int[] groups, int[] parentIds) {

        int walk1 = id1;
        int walk2 = id2;
        int defID1 = walk1;
        int defID2 = walk2;

        // bond atom IDs met on the lines, checked recursively
        int commonParentID1 = (groups[defID1] < -1)
            ? getBondAtomID(groups[defID1]) : -1;
        int commonParentID2 = (groups[defID2] < -1)
            ? getBondAtomID(groups[defID2]) : -1;

        // The walk always climbs from the larger ID. This relies on every parent having a smaller
        // ID than its children, because an atom is recorded before it is expanded. Lines without a
        // common ancestor both end at -1, so defID1 and defID2 are then the two roots, both of
        // group -1.
        while (walk1 != walk2) {
            if (walk1 < walk2) {
                defID2 = walk2;
                walk2 = parentIds[walk2];
                if ((commonParentID2 == -1) && groups[defID2] < -1) {
                    commonParentID2 = getBondAtomID(groups[defID2]);
                }
            } else {
                defID1 = walk1;
                walk1 = parentIds[walk1];
                if ((commonParentID1 == -1) && groups[defID1] < -1) {
                    commonParentID1 = getBondAtomID(groups[defID1]);
                }
            }
        }
        // The recursion runs only when a bond code was met on a line; otherwise both next IDs
        // equal the current ones and the call would repeat itself.
        if (groups[defID1] == groups[defID2]) {
            int nextID1 = (commonParentID1 == -1) ? id1 : commonParentID1;
            int nextID2 = (commonParentID2 == -1) ? id2 : commonParentID2;
            if ((nextID1 != id1) || (nextID2 != id2)) {
                return isCompatibleByID0(nextID1, nextID2,
                    groups, parentIds);
            }
        }
        return (groups[defID1] == groups[defID2]);
    }


    /**
     * Returns the supergraph atom ID of the parent of an atom.
     *
     * @param index atom index in the supergraph
     * @return parent ID in the supergraph
     * @see #getParentIDByID(int)
     * @see #getID(int)
     */
    public int getParentID(int index) {
        return getParentIDByID(getID(index));
    }

    /**
     * Returns the supergraph atom ID of the parent of an atom.
     *
     * @param id atom ID in the supergraph
     * @return parent ID in the supergraph
     * @see #getParentID(int)
     * @see #getID(int)
     * @see #getUserDefParentID(int)
     */
    public int getParentIDByID(int id) {
        return parentIds[id];
    }

    /**
     * Gets the group number of an atom in the supergraph.
     *
     * @param index atom index in the supergraph
     * @return group number
     * @see #getGroupByID(int)
     */
    public int getGroup(int index) {
        return getGroupByID(getID(index));
    }

    /**
     * Gets the group number of an atom in the supergraph.
     *
     * @param id atom ID in the supergraph
     * @return group number the atom belongs to
     */
    public int getGroupByID(int id) {
        return groups[id];
    }

    /**
     * Gets the index of the original source atom corresponding to an atom in
     * the supergraph, via the homology conversion map.
     *
     * @param index index of a supergraph atom
     * @return the atom index in the original source
     */
    public int getOrigAtomIndex(int index) {
        return homologyUtil.getMap()[getHomologyConvertedIndex(index)];
    }

    /**
     * Gets the index of the original source atom corresponding to an atom
     * ID in the supergraph, via the homology conversion map.
     *
     * @param id the ID of the supergraph atom
     * @return the atom index in the original source, or -1 if the
     * homology converted index is negative
     */
    public int getOrigAtomIndexByID(int id) {
        id = getHomologyConvertedIndexByID0(id);
        return (id < 0) ? -1 : homologyUtil.getMap()[id];
    }


    /**
     * Gets the index of the generating atom in the homology converted
     * source structure.
     * @param index a supergraph index
     * @return index of the generating atom in the converted source molecule
     */
    public int getHomologyConvertedIndex(int index) {
        return getHomologyConvertedIndexByID0(getID(index));
    }

    /**
     * Union IDs from unionAtomCount on belong to S-group markers and are mapped to the first atom
     * of their S-group.
     */
    public int getHomologyConvertedIndexByID0(int id) {
        int parentIndex = unionIndexes[id];
        if (parentIndex >= unionAtomCount) {
            // S-group marker: use the first atom of the S-group
            int sgIndex = parentIndex - unionAtomCount;
            MolAtom parentAtom = sgroups[sgIndex].getAtom(0);
            parentIndex = sourceGraphUnion.indexOf(parentAtom);
        }
        return parentIndex;
    }

    /**
     * Returns the ID of the oldest ancestor of an atom from its vertex ID.
     *
     * @see #getRootAtomIndex(int)
     */
    public int getRootAtomIndexByID(int id) {
        int pid = id;
        int root = pid;
        while ((pid = parentIds[pid]) != -1) {
            root = pid;
        }
        return root;
    }

    /**
     * Returns the ID of the oldest ancestor of an atom.
     *
     * @see #getRootAtomIndexByID(int)
     */
    public int getRootAtomIndex(int index) {
        return getRootAtomIndexByID(getID(index));
    }

    private MolAtom getGraphUnionAtom(MolAtom atom) {
        return sourceGraphUnion.getAtom(unionIndexes[getAtomId(atom)]);
    }

    /**
     * Gets the corresponding bond in {@link #sourceGraphUnion} for a bond.
     *
     * @param bond a bond
     * @return the representative bond in {@link #sourceGraphUnion}
     */
    private MolBond getGraphUnionBond(MolBond bond) {
        return getGraphUnionAtom(bond.getAtom1()).getBondTo(
                getGraphUnionAtom(bond.getAtom2()));
    }

    /**
     * Gets the graph union representation of the atom.
     *
     * @param index a supergraph index
     * @return the graph union indices of the atom and its ancestors,
     * oldest ancestor first
     */
    public int[] getGraphUnionWalk(int index) {
        return getGraphUnionWalkByID(getID(index));
    }

    /**
     * Gets the graph union representation of the atom.
     *
     * @param id the atom's supergraph ID
     * @return the graph union indices of the atom and its ancestors,
     * oldest ancestor first
     */
    public int[] getGraphUnionWalkByID(int id) {
        int pid = id;
        IntVector walk = new IntVector();
        walk.add(unionIndexes[pid]);
        while ((pid = parentIds[pid]) != -1) {
            // S-group marker ancestors have no graph union atom and are skipped. The walk is then
            // reversed so the oldest ancestor comes first. Example: an ID with union index 4 whose
            // parent has union index 2 and no grandparent gives {2, 4}.
            if (isHelperId(pid)) {
                // skip S-group marker ancestors
                continue;
            }
            walk.add(unionIndexes[pid]);
        }
        walk.reverse();
        return walk.toArray();
    }


    private boolean isHelperId(int id) {
        return (unionIndexes[id] >= unionAtomCount);
    }

    private boolean isExpandableAtom(MolAtom a) {
        return expansionHelper.isExpandable(a) || isRepeatingUnitMarker(a);
    }

    private boolean isExpandableBond(MolBond b) {
        return expansionHelper.isExpandable(b);
    }

    private static void setUnionID(MolAtom atom, int id) {
        atom.putProperty(SG_UNION_ATOMID, id);
    }

    private static int getUnionID(MolAtom atom) {
        return atom.containsPropertyKey(SG_UNION_ATOMID)
            ? ((Integer)atom.getProperty(SG_UNION_ATOMID)).intValue()
            : -1;
    }

    private int assignAtomId(MolAtom atom) {
        atom.putProperty(SG_ATOMID, atomIdCounter);
        return atomIdCounter++;
    }

    private static void setID(MolAtom atom, int id) {
        atom.putProperty(SG_ATOMID, id);
    }

    private int getAtomId(MolAtom atom) {
        return atom.containsPropertyKey(SG_ATOMID)
            ? ((Integer)atom.getProperty(SG_ATOMID)).intValue()
            : -1;
    }

    private static MolAtom createHelperAtom() {
        return ExpansionUtil.createHelperAtom();
    }

    private static boolean isHelperAtom(MolAtom a) {
        return ExpansionUtil.isHelperAtom(a);
    }


    private void splitBondAt(Molecule mol, MolBond bond, MolAtom rap) {
        ExpansionUtil.splitBond(mol, bond, rap, rgMolecule);
    }

    private void unsplitBondAt(Molecule mol, MolAtom rap) {
        ExpansionUtil.unsplitBond(mol, rap);
    }

    /**
     * Copies the bonds of an atom to a single new atom.
     */
    private void redirectBondsTo(MolAtom a, MolAtom newNeighbor) {
        redirectBonds(a, new MolAtom[] {newNeighbor});
    }

    /**
     * Copies the bonds of an atom to each of the given new atoms,
     * unless they are already bound to the respective neighbor.
     */
    private void redirectBonds(MolAtom atom, MolAtom[] newAtoms) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom neighb = atom.getLigand(i);
            MolBond currentBond = atom.getBond(i);
            boolean again = isExpandableBond(currentBond);

            for (int j = 0; j < newAtoms.length; j++) {
                // A new atom already bound to that neighbour keeps its existing bond.
                if (!newAtoms[j].isBoundTo(neighb)) {
                    MolBond newBond = currentBond.cloneBond(newAtoms[j], neighb);
                    add(newBond);
                    // New expandable bonds are queued only during bond expansion, while bondStack
                    // exists.
                    if (again && bondStack != null) {
                        bondStack.push(newBond);
                    }
                }
            }
        }
    }

    /**
     * Returns the valence of the source atom of a supergraph atom
     * (from property or calculation), or {@link #AMBIGUOUS_VALENCE} if
     * it is ambiguous.
     *
     * @param index the index of the atom
     */
    public int getValence(int index) {
        MolAtom atom = sourceGraphUnion.getAtom(getHomologyConvertedIndex(index));
        int valence = atom.getValenceProp();

        valence = (valence != -1) ? valence
            : (hasAmbiguousValence(atom, sourceMolecule))
            ? AMBIGUOUS_VALENCE
            : atom.getValence();
        return valence;
    }

    /**
     * Tells if an atom may have an ambiguous valence value: it is an atom
     * list, has a bond other than single, double, triple or aromatic,
     * or is in a multicenter S-group.
     */
    private static boolean hasAmbiguousValence(MolAtom a, Molecule mol) {
        if (a.getAtno() == 128) {
            return true;
        } else {
            for (int i = 0, n = a.getBondCount(); i < n; i++) {
                int type = a.getBond(i).getType();
                // Bond types outside 1 to 4 make the valence ambiguous.
                if ((type < 1) || (type > 4)) {
                    return true;
                }
            }
        }
        MulticenterSgroup[] groups = ExpansionUtil.getMulticenterSgroups(mol, a);
        if (groups.length > 0) {
            return true;
        }
        return false;
    }


    /**
     * Gets the parity of the source atom of a supergraph atom.
     *
     * @param index of an atom.
     */
    @Override
    public int getParity(int index) {
        return sourceGraphUnion.getParity(getHomologyConvertedIndex(index));
    }

    /**
     * Gets the local parity of the source atom of a supergraph atom.
     */
    @Override
    public int getLocalParity(int i) {
        return sourceGraphUnion.getLocalParity(getHomologyConvertedIndex(i));
    }

    /**
     * Gets the chirality of the source atom of a supergraph atom.
     */
    @Override
    public int getChirality(int i) {
        return sourceGraphUnion.getChirality(getHomologyConvertedIndex(i));
    }

    @Override
    public boolean isAbsStereo() {
        return sourceMolecule.isAbsStereo();
    }

    @Override
    public void setAbsStereo(boolean asbStereo) {
        sourceMolecule.setAbsStereo(asbStereo);
    }

    /**
     * Valence check propagated to {@link #sourceMolecule}.
     */
    @Override
    public void valenceCheck() {
        sourceMolecule.valenceCheck();
    }

    /**
     * Valence check of the corresponding atoms propagated to
     * {@link #sourceMolecule}.
     */
    public void valenceCheck(Vector<MolAtom> indices) {
        sourceMolecule.valenceCheck(toGraphUnionAtoms(indices));
    }

    /**
     * Query property check of the corresponding atoms propagated to
     * {@link #sourceMolecule}.
     *
     * @see #valenceCheck
     */
    public void qpropCheck(Vector<MolAtom> indices) {
        sourceMolecule.qpropCheck(toGraphUnionAtoms(indices));
    }

    private Vector<MolAtom> toGraphUnionAtoms(Vector<MolAtom> indices) {
        if (indices == null) {
            return null;
        } 
        int n = indices.size();
        Vector<MolAtom> result = new Vector<MolAtom>(n);
        for (int i = 0; i < n; i++) {
            result.add(getGraphUnionAtom(indices.get(i)));
        }
        return result;
    }

    /**
     * Gets the stereo information for the given atoms from the graph union,
     * using the first combination of their walks connected by bonds.
     *
     * @return the stereo value, or -1 if there is no connected combination
     * @see #getStereo2ByID(int, int, int, int)
     */
    @Override
    public int getStereo2(int mai, int n1, int n2, int n3) {
        return getStereo2ByID(getID(mai), getID(n1), getID(n2), getID(n3));
    }

    public int getStereo2ByID(int mai, int n1, int n2, int n3) {
        int[][] map = new int[4][];
        map[0] = getGraphUnionWalkByID(mai);
        map[1] = getGraphUnionWalkByID(n1);
        map[2] = getGraphUnionWalkByID(n2);
        map[3] = getGraphUnionWalkByID(n3);
        BackTrack sc = new BackTrack(map);
        // Combinations of walk positions are tried in BackTrack order, and the first one forming a
        // bonded chain mai-n1-n2-n3 in the graph union is used.
        while (sc.hasMoreElements()) {
            int[] masterInd = (int[])sc.nextElement();
            if (hasWalkBonds(masterInd, map)) {
                return sourceGraphUnion.getStereo2(
                    map[0][masterInd[0]], map[1][masterInd[1]],
                    map[2][masterInd[2]], map[3][masterInd[3]]);
            }
        }
        return -1;
    }

    /**
     * Tells if the selected walk elements form a chain of bonds.
     */
    private boolean hasWalkBonds(int[] masterInds, int[][] walks) {
        BondTable btab = sourceGraphUnion.getBondTable();
        int w0 = walks[0][masterInds[0]];
        int w1 = walks[1][masterInds[1]];
        int w2 = walks[2][masterInds[2]];
        int w3 = walks[3][masterInds[3]];
        return (btab.getBondIndex(w0, w1) != -1) &&
                (btab.getBondIndex(w1, w2) != -1) &&
                (btab.getBondIndex(w2, w3) != -1);
    }



    /**
     * Stereo information propagated to {@link #sourceGraphUnion}.
     */
    @Override
    public int getStereo2(MolAtom mai, int n1, int n2, MolAtom n3) {
        return sourceGraphUnion.getStereo2(
            getGraphUnionAtom(mai),
            getHomologyConvertedIndex(n1),
            getHomologyConvertedIndex(n2),
            getGraphUnionAtom(n3));
    }

    /**
     * Stereo information of a double bond propagated to
     * {@link #sourceGraphUnion}.
     */
    @Override
    public int getStereo2(MolBond b, MolAtom n1, MolAtom n2) {
       return sourceGraphUnion.getStereo2(
           getGraphUnionBond(b),
           getGraphUnionAtom(n1),
           getGraphUnionAtom(n2));
    }

    /**
     * Stereo information of a double bond propagated to
     * {@link #sourceGraphUnion}.
     */
    @Override
    public int getStereo2(MolBond b, MolAtom n1, MolAtom n2, boolean useMirror) {
        return sourceGraphUnion.getStereo2(
            getGraphUnionBond(b), 
            getGraphUnionAtom(n1),
            getGraphUnionAtom(n2),
            useMirror);
    }

    /**
     * Stereo information of a double bond propagated to
     * {@link #sourceGraphUnion}.
     */
    @Override
    public int getStereo2(MolBond b) {
        return sourceGraphUnion.getStereo2(getGraphUnionBond(b));
    }

    /**
     * Tells if the bond between the source atoms can be a cis/trans bond.
     */
    @Override
    public boolean canBeCT(final int i1, final int i2) {
        return sourceGraphUnion.canBeCT(
            getHomologyConvertedIndex(i1),
            getHomologyConvertedIndex(i2));
    }

    /**
     * Tells if the bond between the source atoms can be a cis/trans bond.
     */
    @Override
    public boolean canBeCT(final int i1, final int i2, boolean isCIP) {
        return sourceGraphUnion.canBeCT(
            getHomologyConvertedIndex(i1),
            getHomologyConvertedIndex(i2), isCIP);
    }

    /**
     * Tells if the corresponding graph union bond of the j-th bond is a
     * ring bond.
     *
     * @param j the index of the bond to query
     */
    @Override
    public boolean isRingBond(int j) {
        return sourceGraphUnion.isRingBond(sourceGraphUnion.indexOf(
            getGraphUnionBond(getBond(j))));
    }

    @Override
    public void clonecopy(final MoleculeGraph mol) {
        super.clonecopy(mol);
        if (!(mol instanceof Supergraph)) {
            return;
        }
        Supergraph target = (Supergraph)mol;
        // Source, work and conversion data are shared with the copy. The ID arrays are copied,
        // while the aromatic flag arrays are shared because buildChildLinks replaces rather than
        // edits them.
        target.workMolecule = workMolecule;
        target.rgMolecule = rgMolecule;
        target.origMarkush = origMarkush;
        target.workGraphUnion = workGraphUnion;
        target.unionAtomCount = unionAtomCount;
        target.sgroups = sgroups;
        target.homologyUtil = homologyUtil;
        target.sourceMolecule = sourceMolecule;
        target.sourceGraphUnion = sourceGraphUnion;

        if (parentIds != null) {
            target.parentIds = new int[parentIds.length];
            target.groups = new int[groups.length];
            target.unionIndexes = new int[unionIndexes.length];
            target.firstChildIds = new int[firstChildIds.length];
            target.nextSiblingIds = new int[nextSiblingIds.length];
            target.ids = new int[ids.length];
            System.arraycopy(parentIds, 0, target.parentIds, 0, parentIds.length);
            System.arraycopy(groups, 0, target.groups, 0, groups.length);
            System.arraycopy(unionIndexes, 0, target.unionIndexes, 0, unionIndexes.length);
            System.arraycopy(firstChildIds, 0, target.firstChildIds, 0, firstChildIds.length);
            System.arraycopy(nextSiblingIds, 0, target.nextSiblingIds, 0, nextSiblingIds.length);
            System.arraycopy(ids, 0, target.ids, 0, ids.length);

            target.aromaticState = aromaticState;
            target.ambiguousAtomFlags = ambiguousAtomFlags;
            target.ambiguousBondFlags = ambiguousBondFlags;
        } else {
            target.parentIds = null;
            target.groups = null;
            target.unionIndexes = null;
            target.firstChildIds = null;
            target.nextSiblingIds = null;
            target.ids = null;

            target.aromaticState = HAS_AA_UNKNOWN;
            target.ambiguousAtomFlags = null;
            target.ambiguousBondFlags = null;
        }
    }

    @Override
    public void clonelesscopy(final MoleculeGraph mol) {
        super.clonelesscopy(mol);
        if (!(mol instanceof Supergraph)) {
            return;
        }
        Supergraph target = (Supergraph)mol;
        // This is a shallow variant: the ID arrays are shared with the target.
        target.parentIds = parentIds;
        target.groups = groups;
        target.unionIndexes = unionIndexes;
    }

    @Override
    public Molecule cloneMolecule() {
        Supergraph target = new Supergraph();
        clonecopy(target);
        return target;
    }

    public MoleculeGraph newInstance() {
        MoleculeGraph target = new Supergraph();
        makeItSimilar(target);
        return target;
    }


    public final boolean isAmbiguousAromaticAtom(int atomIndex) {
        // While the state is unknown, an atom is ambiguous if any real union atom on its walk has
        // an ambiguous aromatic ring marker.
        if (aromaticState == HAS_AA_TRUE) {
            return ambiguousAtomFlags[atomIndex];
        } else if (aromaticState == HAS_AA_UNKNOWN) {
            int[] walks = getGraphUnionWalk(atomIndex);
            for (int i = 0; i < walks.length; i++) {
                if (walks[i] < unionAtomCount
                        && AromUtil.hasAmbigAromRingMarker(
                        sourceGraphUnion.getAtom(walks[i]))) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isAmbiguousAromaticBond(int atomIndex1, int atomIndex2) {
        boolean retVal = false;
        switch (aromaticState) {
            case HAS_AA_FALSE: // (default false)
                break;
            case HAS_AA_UNKNOWN:
                if (isAmbiguousAromaticAtom(atomIndex1) && isAmbiguousAromaticAtom(atomIndex2)) {
                    retVal = haveCommonAromaticMarker(atomIndex1, atomIndex2);
                }
                break;
            case HAS_AA_TRUE:
                // Precondition: the two atoms are bonded, since the flag is looked up by bond
                // index.
                int ubidx = indexOf(getAtom(atomIndex1).getBondTo(getAtom(atomIndex2)));
                retVal = ambiguousBondFlags[ubidx];
        }
        return retVal;
    }

    /**
     * Indicates if the graph union atoms connected in the walks of two
     * atoms have a common ambiguous aromatic ring marker.
     */
    private final boolean haveCommonAromaticMarker(int aIdx1, int aIdx2) {
        int[] bondEnds = getOrigConnectedAtoms(aIdx1, aIdx2);
        if (bondEnds == null) {
            // not a union bond
            return false;
        }
        return AromUtil.haveCommonAmbigAromRingMarker(
                sourceGraphUnion.getAtom(bondEnds[0]),
                sourceGraphUnion.getAtom(bondEnds[1]));
    }

    public final boolean isAmbiguousAromaticBond(MolBond b) {
        boolean retVal = false;
        switch (aromaticState) {
            case HAS_AA_FALSE: // (default false)
                break;
            case HAS_AA_UNKNOWN:
                retVal = isAmbiguousAromaticBond(indexOf(b.getAtom1()), indexOf(b.getAtom2()));
                break;
            case HAS_AA_TRUE:
                int ubidx = indexOf(b);
                retVal = ambiguousBondFlags[ubidx];
        }
        return retVal;
    }

    public final boolean isAmbiguousAromaticBond(int bidx) {
        boolean retVal = false;
        switch (aromaticState) {
            case HAS_AA_FALSE: // (default false)
                break;
            case HAS_AA_UNKNOWN:
                MolBond b = getBond(bidx);
                retVal = isAmbiguousAromaticBond(indexOf(b.getAtom1()), indexOf(b.getAtom2()));
                break;
            case HAS_AA_TRUE:
                retVal = ambiguousBondFlags[bidx];
        }
        return retVal;
    }

    /**
     * Gets the aromaticity relation of two bonds of an
     * atom-bond-atom-bond-atom path.
     *
     * @return 0 for original aromaticity, 1 for any, 2 for the same,
     * 3 or 4 for the implication cases, according to the ambiguous aromatic
     * ring markers of the corresponding graph union atoms
     */
    public int getLogicalAromaticity(
            MolAtom mola1, MolAtom mola2, MolAtom mola3,
            MolBond bond1, MolBond bond2) {
        if (!isAmbiguousAromaticBond(bond2)) {
            return 0;
        } else if (bond2.getType() == 4) {
            return 0;
        }
        if (!isAmbiguousAromaticBond(bond1)) {
            return 1;
        } else if ((bond1.getType() == 4) &&
                (bond1.getSetSeq() != 63)) {
            return 1;
        }
        int ga1 = indexOf(mola1);
        int ga2 = indexOf(mola2);
        int ga3 = indexOf(mola3);
        int[] bondEnds1 = getOrigConnectedAtoms(ga1, ga2);
        int[] bondEnds2 = getOrigConnectedAtoms(ga2, ga3);

        if ((bondEnds1 == null) ||
                (bondEnds2 == null)) {
            return 0;
        }
        MolAtom middleAtom = sourceGraphUnion.getAtom(bondEnds1[0]);
        MolAtom vertMostEnd = sourceGraphUnion.getAtom(bondEnds1[1]);
        // Both graph union bonds must share an atom; otherwise no relation is derived.
        if (vertMostEnd != sourceGraphUnion.getAtom(bondEnds2[0])) {
            return 0;
        }
        MolAtom farEnd = sourceGraphUnion.getAtom(bondEnds2[1]);
        Set<?> midMarkers = AromUtil.getAmbigAromRingMarkers(middleAtom);
        Set<?> vmMarkers = AromUtil.getAmbigAromRingMarkers(vertMostEnd);
        if (midMarkers.isEmpty() || vmMarkers.isEmpty()
                || !AromUtil.hasAmbigAromRingMarker(farEnd)) {
            return 0;
        }

        // Marker set relations: equal sets give 2, the middle set inside the other gives 3, the
        // reverse gives 4, and neither gives 1.
        boolean bc1 = vmMarkers.containsAll(midMarkers);
        boolean bc2 = midMarkers.containsAll(vmMarkers);

        if (bc1 && bc2) {
            return 2;
        } else if (bc1) {
            return 3;
        } else if (bc2) {
            return 4;
        } else {
            return 1;
        }
    }

    /**
     * Gets the graph union indexes of two atoms from the walks of two
     * supergraph atoms that are bonded in the graph union (or are the same
     * link node).
     *
     * @return the two graph union indexes, or <code>null</code> if there are
     * no such atoms
     */
    public int[] getOrigConnectedAtoms(int index1, int index2) {
        int[] walk1 = getGraphUnionWalk(index1);
        int[] walk2 = getGraphUnionWalk(index2);
        int[][] array = new int[][] { walk1, walk2 };
        BackTrack scanner = new BackTrack(array);
        while (scanner.hasMoreElements()) {
            int[] nextBranch = (int[])scanner.nextElement();
            int base1 = array[0][nextBranch[0]];
            int base2 = array[1][nextBranch[1]];
            if (isUnionBond(base1, base2)) {
                return new int[] { base1, base2 };
            }
        }
        return null;
    }

    private boolean isUnionBond(int unionIndex1, int unionIndex2) {
        if (unionIndex1 >= unionAtomCount || unionIndex2 >= unionAtomCount) {
            // S-group marker indexes are not graph union atoms
            return false;
        }
        if (unionIndex1 == unionIndex2) {
            // The same union atom counts only for a link node, whose copies are bonded to each
            // other.
            return sourceGraphUnion.getAtom(unionIndex1).isLinkNode();
        }
        return sourceGraphUnion.getAtom(unionIndex1).isBoundTo(
                sourceGraphUnion.getAtom(unionIndex2));
    }


    /**
     * Removes the atom from its multicenter S-groups before isolating it.
     */
    protected void isolate(MolAtom atom) {
        MolAtom a = atom;
        // The atom is removed from its multicenter groups first, so no group keeps an isolated
        // atom.
        MulticenterSgroup[] multis =
            ExpansionUtil.getMulticenterSgroups(this, a);
        for (int i = 0; i < multis.length; i++) {
            multis[i].removeAtom(a);
        }
        super.isolate(atom);
    }

    /**
     * Removes a multicenter S-group with its atoms.
     */
    private void dissolveMulticenter(MulticenterSgroup multi) {
        MolAtom[] atoms = multi.getAtomArray();
        multi.setCentralAtom(null);
        ungroupSgroup(multi);
        for (int i = 0; i < atoms.length; i++) {
            isolate(atoms[i]);
        }
    }


    /**
     * Same as {@link #containsMarkushFeatures(Molecule)}.
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        return containsMarkushFeatures(mol);
    }

    /**
     * Tells if a structure is a Supergraph or contains Markush features.
     */
    public static boolean containsMarkushFeatures(Molecule mol) {
        return (mol instanceof Supergraph)
                ? true
                : (ExpansionUtil.isMarkushMolecule(mol)
                   || SearchUtil.hasMarkushQueryAtom(mol));
    }



    /**
     * Tells if a Supergraph can be created for a Markush structure.
     *
     * @param markush the Markush structure to check
     * @see #errorInSupergraphRepresentation(Molecule)
     */
    public static boolean canSupergraphCreated(Molecule markush) {
        return errorInSupergraphRepresentation(markush) == null;
    }


    /**
     * Tells if a Markush structure can be represented by a Supergraph.
     *
     * @param markush the Markush structure to check
     * @return the error message if a Supergraph cannot be built,
     * <code>null</code> otherwise
     * @see #canSupergraphCreated(Molecule)
     */
    public static String errorInSupergraphRepresentation(Molecule markush) {

        if (markush instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule)markush;
            String msg = errorInSupergraphRepresentation(rgm.getRoot());
            if (msg != null) {
                return msg;
            }
            int rgc = rgm.getRgroupCount();
            for (int i = 0; i < rgc; i++) {
                int mc = rgm.getRgroupMemberCount(i);
                for (int j = 0; j < mc; j++) {
                    msg = errorInSupergraphRepresentation(rgm.getRgroupMember(i, j));
                    if (msg != null) {
                        return msg;
                    }
                }
            }
        }
        // For an R-group molecule this check runs after the root and all members were checked.
        int atomCount = markush.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = markush.getAtom(i);
            switch (atom.getAtno()) {
            case 132:
                return "Hetero atom";
            case 131:
                return "Any atom";
            case 129:
                return "NOT list";
            default:
            }
        }

        return ExpansionCounter.getMarkushErrorMessage(markush);
    }


    /**
     * Gets the bond table matrix if the supergraph has no expanded
     * features.
     *
     * @deprecated
     * @throws IllegalArgumentException otherwise
     */
    @Deprecated
    public int[][] getBtab() {
        if (isUnexpanded(false)) {
            return getBondTable().getMatrixArray();

        } else {
            throw new IllegalArgumentException(
                    "btab creation not allowed for supergraph targets");
        }
    }

    /**
     * Gets the connection table if the supergraph has no expanded features.
     *
     * @throws IllegalArgumentException otherwise
     * @see #getBtab
     */
    public int[][] getCtab() {
        if (isUnexpanded(false)) {
            return super.getCtab();
        } else {
            throw new IllegalArgumentException(
                    "ctab creation not allowed for supergraph targets");
        }
    }

    public int[][] createBHtab() {
        if (isUnexpanded(false)) {
            return super.createBHtab();
        }
        throw new IllegalArgumentException(
                "bhtab creation not allowed for supergraph targets");
    }

    public int[][] createCHtab() {
        if (isUnexpanded(false)) {
            return super.createCHtab();
        }
        throw new IllegalArgumentException(
                "chtab creation not allowed for supergraph targets");
    }

    /**
     * Tells if the supergraph has no expanded features.
     *
     * @see #hasExpandedMarkushFeature(boolean)
     */
    private boolean isUnexpanded(boolean unexpandedPreview) {
        for (int i = 0; i < parentIds.length; i++) {
            if (parentIds[i] != -1) {
                // With unexpandedPreview false, an atom with a parent counts as expanded only when
                // the homology map leaves its converted index in place.
                if (unexpandedPreview || getOrigAtomIndexByID(i) == getHomologyConvertedIndexByID0(i)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean hasExpandedMarkushFeature(boolean unexpandedPreview) {
        return !isUnexpanded(unexpandedPreview);
    }


    public void addSupergraphLayers(MolStack markushSearchTarget) {
        markushSearchTarget.addLayer(MolStack.LayerName.TRANSFORMED_HOMOLOGY
                , sourceMolecule, null, homologyUtil.getMap());

        int[] componentIndexes = new int[getAtomCount()];
        for (int i = 0; i < componentIndexes.length; i++) {
            componentIndexes[i] = getHomologyConvertedIndex(i);
        }
        markushSearchTarget.addLayer(MolStack.LayerName.MARKUSH_SUPERGRAPH,
                this, null, componentIndexes);
    }


    /**
     * Gets the original Markush molecule.
     *
     * @see #getMolecule()
     */
    public Molecule getOrigMarkush() {
        return origMarkush;
    }

    /**
     * The atom index of the respective atom in the original Markush
     * structure belonging to a supergraph atom.
     */
    public int getMarkushUnionIndex(int atomIndex) {
        return getMarkushIndex(getAtom(atomIndex));
    }


    private int getMarkushIndex(MolAtom a) {
        // Returns -1 when the source atom has no ORIG_ATOM_INDEX.
        int unionIndex = getOrigAtomIndexByID(getAtomId(a));
        Object markushIndex =
            sourceMolecule.getAtom(unionIndex).getProperty(ORIG_ATOM_INDEX);
        return (markushIndex instanceof Integer)
            ? ((Integer)markushIndex).intValue()
            : -1;
    }

    private ExpansionRecord rgroupMemberRecord(MolAtom rgAtom, int rgIndex, int mIndex) {
        return new ExpansionRecord(
                6,
                getMarkushIndex(rgAtom),
                rgIndex, mIndex);
    }

    private ExpansionRecord atomRecord(MolAtom a, int i) {
        return new ExpansionRecord(3, getMarkushIndex(a), i);
    }

    private ExpansionRecord repeatRecord(RepeatingUnitSgroup sgroup, int i) {
        return new ExpansionRecord(5, findOrigSgroupIndex(sgroup), i);
    }

    private ExpansionRecord listRecord(MolAtom a, int i) {
        return new ExpansionRecord(1, getMarkushIndex(a), i);
    }

    private ExpansionRecord bondRecord(MolAtom a1, MolAtom a2, int type)
            throws SupergraphException {
        int atomIdx1 = getMarkushIndex(a1);
        int atomIdx2 = getMarkushIndex(a2);
        MolAtom origAtom1 = origMarkush.getAtom(atomIdx1);
        MolAtom origAtom2 = origMarkush.getAtom(atomIdx2);
        MolBond bond = findOrigBond(origAtom1, origAtom2);
        int bondIdx = -1;
        // When the original Markush structure has no direct bond between the two atoms, the bond
        // index comes from an earlier multicenter record that involves either atom.
        // connectExpandedAtoms adds that multicenter record before any bond record, so it is
        // already in the collection here.
        if (bond == null) {
            // take the bond index from a multicenter record of either atom
            for (ExpansionRecord r: expansionRecords) {
                if (r.getFeature().getType() != 4) {
                    continue;
                }
                int valueIdx = r.getValue();
                if (atomIdx1 == valueIdx || atomIdx2 == valueIdx) {
                    bondIdx = r.getFeature().getData()[0];
                    break;
                }
            }
            if (bondIdx == -1) {
                throw new SupergraphException(
                        "panic: bond index not found"
                        + "\nmolecule name: " + sourceMolecule.getName());
            }
        } else {
            bondIdx = origMarkush.indexOf(bond);
        }
        return new ExpansionRecord(2, bondIdx, type);
    }

    private ExpansionRecord multicenterRecord(MulticenterSgroup group,
                                    MolAtom a1, MolAtom a2) {
        int idx1 = getMarkushIndex(group.getCentralAtom());
        int idx2 = getMarkushIndex(a2);

        assert idx1 != -1;
        assert idx2 != -1;
        MolAtom origAtom1 = origMarkush.getAtom(idx1);
        MolAtom origAtom2 = origMarkush.getAtom(idx2);
        MolBond bond = findOrigBond(origAtom1, origAtom2);
        idx1 = origMarkush.indexOf(bond);
        assert idx1 != -1;
        return new ExpansionRecord(
                4,
                idx1, findOrigSgroupIndex(group), getMarkushIndex(a1));
    }

    private MolBond findOrigBond(MolAtom a1, MolAtom a2) {
        MolBond bond = a1.getBondTo(a2);
        // In an R-group molecule, a bond between a member atom and another atom is represented by
        // the bond from the other atom to an R-atom of the member's R-group.
        if (bond == null && (origMarkush instanceof RgMolecule)) {
            RgMolecule rgMolecule = (RgMolecule)origMarkush;
            int rgi1 = rgMolecule.rgroupIdOf(a1);
            int rgi2 = rgMolecule.rgroupIdOf(a2);
            if ((rgi1 == -1) && (rgi2 == -1)) {
                // neither atom is in an R-group member
                return null;
            } else if ((rgi1 != -1) && (rgi2 == -1)) {
                // a1 is in a member, a2 is not
                return getBondToR(a2, rgi1);
            } else if ((rgi1 == -1) && (rgi2 != -1)) {
                // a1 is not in a member, a2 is
                return getBondToR(a1, rgi2);
            } else {
                // both atoms are in R-group members
                bond = getBondToR(a2, rgi1);
                if (bond == null) {
                    bond = getBondToR(a1, rgi2);
                }
                return bond;
            }
        }
        return bond;
    }

    private static MolBond getBondToR(MolAtom a, int rgi) {
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            MolAtom neig = a.getLigand(i);
            if (neig.getAtno() == 134 && neig.getRgroup() == rgi) {
                return a.getBond(i);
            }
        }
        return null;
    }

    private int findOrigSgroupIndex(Sgroup sg) {
        int type = sg.getType();
        int cnt = sg.getAtomCount();
        IntVector vector = new IntVector(cnt);
        for (int i = 0; i < cnt; i++) {
            // Helper atoms are left out; an S-group is matched by type, atom count and sorted
            // Markush indexes.
            if (!isHelperAtom(sg.getAtom(i))) {
                vector.add(getMarkushIndex(sg.getAtom(i)));
            }
        }
        int[] arr = vector.toArray();
        Arrays.sort(arr);
        int[] compArr = new int[arr.length];
        for (int i = origMarkush.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup mark = origMarkush.getSgroup(i);
            if (mark.getType() != type || mark.getAtomCount() != arr.length) {
                continue;
            }
            for (int j = 0; j < compArr.length; j++) {
                compArr[j] = origMarkush.indexOf(mark.getAtom(j));
            }
            Arrays.sort(compArr);
            if (Arrays.equals(arr, compArr)) {
                return i;
            }
        }
        assert false;
        return -1;
    }

    private static void setWithExpansion(IntVector vector, int i, int val) {
        if (i < 0) {
            throw new ArrayIndexOutOfBoundsException("Negative index: " + i);
        } else if (i >= vector.size()) {
            vector.setSize(i + 1);
        }
        vector.set(i, val);
    }

    private boolean notDummy;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println(HELP);
            return;
        }
        // A first argument without a dot is taken as the option string, and the inputs then start
        // at the second argument; otherwise every argument is an input.
        String opts = (args[0].indexOf(".") == -1) ? args[0].toUpperCase() : "";

        boolean writeid = opts.indexOf("I") != -1;
        boolean writeParentId = opts.indexOf("P") != -1;
        boolean writeGroup = opts.indexOf("G") != -1;
        boolean writeRoot = opts.indexOf("R") != -1;

        boolean orig_atom_index = opts.indexOf("O") != -1;
        boolean walk = opts.indexOf("W") != -1;
        boolean saveMolecule = opts.indexOf("S") != -1;
        boolean aromatize = opts.indexOf("A") != -1;

        MolExporter mi = new MolExporter(System.out, "mrv");
        for (int ii = (opts.length() == 0) ? 0 : 1; ii < args.length; ii++) {
            int mcount = 0;
            for (Molecule rest : ConfigUtils.getTargetMolecules(args[ii])) {
                mcount++;

                if (aromatize) {
                    new MarkushAromata().aromatize(rest);
                }

                try {
                    Supergraph supergraph = new Supergraph(rest);
                    String info;

                    for (int i = 0, n = supergraph.getAtomCount(); i < n; i++) {
                        int group, pid, rpid, ogrp;
                        MolAtom a = supergraph.getAtom(i);
                        info = "";

                        if (writeid) {
                            int id = supergraph.getID(i);
                            info += "I:" + id + " ";
                        }
                        if (writeParentId) {
                            pid = supergraph.getParentID(i);
                            info += "P:" + pid + " ";
                        }
                        if (writeGroup) {
                            group = supergraph.getGroup(i);
                            info += "G:" + group + " ";
                        }
                        if (writeRoot) {
                            rpid = supergraph.getRootAtomIndex(i);
                            // Root and original indexes and walk entries are printed 1-based.
                            info += "R:" + (rpid + 1) + " ";
                        }
                        if (orig_atom_index) {
                            ogrp = supergraph.getOrigAtomIndex(i);
                            info += "O:" + (ogrp + 1) + " ";
                        }
                        if (walk) {
                            int[] walks = supergraph.getGraphUnionWalk(i);
                            info += "W:";
                            for (int k = 0; k < walks.length; k++) {
                                if (k > 0) {
                                    info += ",";
                                }
                                info += (walks[k] + 1);
                            }
                        }
                        a.putProperty("SG", info);
                    }
                    if (saveMolecule) {
                        mi.write(supergraph.saveStructure());
                    } else {
                        mi.write(supergraph);
                    }
                } catch (Throwable t) {
                    System.err.println("Error for input: " + args[ii] + ": molceule: " + mcount + "\n" +
                         t.getMessage());
                    t.printStackTrace();
                }
            }
        }
        mi.close();
    }

    public boolean isNotDummy() {
        return notDummy;
    }
}
