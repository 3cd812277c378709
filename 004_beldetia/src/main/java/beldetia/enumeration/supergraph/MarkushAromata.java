/*
 * Aromatizes a Markush structure and settles rings whose aromaticity the Daylight rule cannot
 * decide on its own. First the root and every R-group member get general aromatization. Then each
 * SSSR ring of the graph union is checked. An unknown or ambiguous ring, when enumeration is
 * allowed, is cut down to the fragment that holds it and enumerated breadth-first, and the
 * verdicts of the enumerates are combined. The maxCount and currentCount fields are set during
 * each aromatize call and read by the enumeration step, so calls on one instance must not overlap.
 */
package beldetia.enumeration.supergraph;

import beldetia.common.util.IntVector;
import beldetia.core.calculations.Aromata;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.SearchEnumerator;
import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.StringUtil;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Aromatizes Markush structures. Rings whose aromaticity cannot be decided
 * directly (unknown or ambiguous) are resolved by enumerating a base structure
 * down to the atoms of the ring of interest.
 *
 * Ring aromaticity values used here: 0 initial, -1 aliphatic, -2 aromatic,
 * -3 unknown, -4 ambiguous.
 */
public class MarkushAromata {

    /**
     * Shared by all instances for creating enumerators; the static block below configures it once
     * at class load.
     */
    private static MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory(6201);

    static {
        factory.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
    }

    /**
     * Reused for every aromatization this instance performs; the constructor switches off
     * ambiguous general aromatization and query aromatization.
     */
    private Aromata aromata = null;

    private static final Logger LOGGER = Logger.getLogger(MarkushAromata.class.getName());

    /**
     * Default maximum enumeration count used when resolving ring aromaticity.
     */
    public static final long MAX_ENUMERATION_COUNT = 100;

    public static final int AROM_ORIG = 0;

    public static final int AROM_ANY = 1;

    public static final int AROM_SAME = 2;

    public static final int AROM_IMPLIES_AROM = 3;

    public static final int NONAROM_IMPLIES_NONAROM = 4;

    /**
     * Property key for atoms that still need enumeration; it is also passed to isDaylightAromatic
     * as the mark name.
     */
    private static final String ENUMERATE = "ENUMERATE";

    /**
     * Counts the expansions of a molecule before enumerating it, so the enumeration budget can be
     * checked first.
     */
    private final ExpansionCounter expansionCounter = new ExpansionCounter();

    /**
     * Overwritten by every aromatize call with its enumerationCount argument.
     */
    private long maxCount = MAX_ENUMERATION_COUNT;

    /**
     * Running estimate of the enumerates produced for the ring being resolved; it is reset to 1
     * for each ring that goes to enumeration.
     */
    private long currentCount = 0;

    public MarkushAromata() {
        aromata = new Aromata();
        aromata.setAmbiguousGeneralAromatization(false);
        aromata.setQueryAromatization(false);

        expansionCounter.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
    }

    /**
     * Aromatizes a molecule with general aromatization.
     * 
     * @param mol
     */
    private void generalAromatize(Molecule mol) {
        // Contracted groups are expanded while aromatizing, and the finally block restores them
        // even if aromatization throws.
        boolean hascg = mol.isGUIContracted();
        if (hascg) {
            mol.setGUIContracted(false);
        }
        try {
            aromata.setMol(mol);
            aromata.generalAromatize();
        } finally {
            if (hascg) {
                mol.setGUIContracted(true);
            }
        }
    }

    /**
     * Aromatizes with the default enumeration count.
     * 
     * @see aromatize(Molecule mol, long enumerationCount)
     * 
     * @param mol
     *            molecule to arom
     * @return atom indexes of the rings for which the arom is ambiguous.
     */
    public int[][] aromatize(Molecule mol) {
        return aromatize(mol, MAX_ENUMERATION_COUNT);
    }

    /**
     * @param mol
     * @param enumerationCount
     *            maximum number of enumerations for resolving a ring. 0 or less disables enumeration.
     * @return atom indexes of the rings for which the arom is ambiguous.
     */
    public int[][] aromatize(Molecule mol, long enumerationCount) {

        // The root and each R-group member are aromatized as separate molecules.
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            generalAromatize(rgmol.getRoot());
            // arom rgroup members
            for (int i = rgmol.getRgroupCount() - 1; i >= 0; i--) {
                for (int j = rgmol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                    generalAromatize(rgmol.getRgroupMember(i, j));
                }
            }
        } else {
            generalAromatize(mol);
        }
        // A value of 0 or less keeps the enumeration branch below from ever running, so unknown
        // and ambiguous rings are returned undecided.
        maxCount = enumerationCount;
        // Ring indexes, bond types and marks in the loop all refer to this union.
        MoleculeGraph union = mol.getGraphUnion();
        ArrayList<int[]> ambiguousList = new ArrayList<int[]>();
        int atomCount = union.getAtomCount();
        int[][] sssr = AromUtil.getSSSR(union);
        BitSet allRingBondIdxes = union.getSSSRBondSet();
        // Rings are handled in SSSR order, and a ring that is set aromatic here changes bond types
        // that later ring checks read.
        for (int i = 0; i < sssr.length; i++) {
            int r[] = sssr[i];
            if (LOGGER.isLoggable(Level.FINEST)) {
                try {
                    LOGGER.finest("Processing:\n" + MolExporter.exportToFormat(mol, "mrv"));
                } catch (IOException e) {
                    LOGGER.finest("Error during MRV export: " + e);
                }
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Processing ring: " + StringUtil.arrayToString(r, 1, " "));
            }
            // A ring whose bonds all became aromatic during general aromatization needs no further
            // work.
            if (isAromatic(union, r)) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("ring is aromatic");
                }
            } else {
                BitSet s = new BitSet(atomCount);
                for (int j = 0; j < r.length; j++) {
                    s.set(r[j]);
                }
                // Position this ring will take in the returned array; it is used as the mark when
                // the ring stays undecided.
                int k = ambiguousList.size();
                int[] edonation = new int[atomCount];
                // edonation is a scratch array. The result is one of the codes in the class
                // comment.
                int dlArom = Aromata.isDaylightAromatic(s, union, allRingBondIdxes, edonation, ENUMERATE);
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("Aromata.isDaylightAromatic(): " + getAromString(dlArom));
                }
                // unknown or ambiguous
                if (maxCount > 0 && (dlArom == -3 || dlArom == -4)) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        logEnumIndexes(mol);
                    }
                    // Counts the base structure itself. Each dequeued molecule later subtracts one
                    // and adds its expansion count.
                    currentCount = 1;
                    // Work on a clone so that cutting to the base structure and marking atoms
                    // leave mol untouched.
                    Molecule m = mol.clone();
                    // buildBaseStructure rewrites r0 to fragment indexes, while r must keep union
                    // indexes for setAromatic and the returned array.
                    int[] r0 = new int[r.length];
                    System.arraycopy(r, 0, r0, 0, r.length);
                    int[] atomIndexesToEnumerate = buildBaseStructure(m, union, r0);
                    // The result is empty only when the union has several fragments and no atom of
                    // the ring's fragment carries an ENUMERATE mark.
                    if (atomIndexesToEnumerate.length > 0) {
                        AromUtil.markAtoms(m, r0);
                        dlArom = isDaylightAromaticByEnumeration(atomIndexesToEnumerate, m);
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.fine("isDaylightAromaticByEnumeration(): " + getAromString(dlArom));
                        }
                    } else {
                        // With nothing to enumerate, an isolated ring counts as aliphatic, and a
                        // ring sharing atoms with another SSSR ring stays unknown.
                        if (!isOverlappingRing(r, sssr)) {
                            dlArom = -1;
                            LOGGER.fine("Isolated ring considered aliphatic.");
                        } else {
                            AromUtil.markAtoms(m, r0);
                            dlArom = -3;
                            LOGGER.fine("Unknown.");
                        }
                    }
                }
                // Clears the ENUMERATE marks from the union before the next ring is examined.
                AromUtil.unmarkMol(union, ENUMERATE);
                // A resolved aliphatic verdict (-1) or an empty result (0) leaves the ring
                // unchanged and unreported.
                if (dlArom == -2) {
                    setAromatic(union, r);
                    LOGGER.fine("Aromatic.");
                } else if (dlArom == -3 || dlArom == -4) {
                    // Passes k, the ring's position in the returned array.
                    AromUtil.markAtoms(union, r, k);
                    ambiguousList.add(r);
                    LOGGER.fine("Unknown.");
                }
            }
        }
        AromUtil.unmarkMol(union);
        int[][] ambiguous = new int[ambiguousList.size()][];
        ambiguousList.toArray(ambiguous);

        if (mol instanceof RgMolecule) {
            AromUtil.markAmbigAromPathsInRgroupMembers((RgMolecule) mol);
        }
        return ambiguous;
    }

    /**
     * Queue element that pairs a molecule with the atom indexes still to be expanded in it.
     */
    private interface MolWithIndexes {
        Molecule getMolecule();

        int[] getIndexes();
    }

    private MolWithIndexes getMolWithIndexes(final int[] indexes, final Molecule mol) {
        return new MolWithIndexes() {
                public Molecule getMolecule() {
                    return mol;
                }

                public int[] getIndexes() {
                    return indexes;
                }
            };
    }

    /**
     * Decides the aromaticity of the marked ring by enumerating the molecule.
     * 
     * @param indexes
     *            atom indexes to expand.
     * @param mol
     *            molecule to enumerate
     * @return aromaticity of the ring: -1 aliphatic, -2 aromatic, -3 unknown.
     */
    private int isDaylightAromaticByEnumeration(final int[] indexes, final Molecule mol) {
        // Breadth-first queue, seeded with the base structure and its enumeration indexes.
        Queue<MolWithIndexes> molWithIndexesList =
            new LinkedList<MolWithIndexes>(Arrays.asList(getMolWithIndexes(indexes, mol)));

        // Starts at 0 (initial) so that updateAromaticity takes the first combined verdict as it
        // is.
        int result = 0;
        while (!molWithIndexesList.isEmpty()) {
            MolWithIndexes currentElement = molWithIndexesList.remove();
            Molecule currentMolecule = currentElement.getMolecule();
            int[] currentIndexes = currentElement.getIndexes();

            if (LOGGER.isLoggable(Level.FINEST)) {
                Molecule m =
                    currentMolecule instanceof RgMolecule ? ((RgMolecule) currentMolecule).getRoot() : currentMolecule;
                try {
                    LOGGER.finest("Processing:\n" + MolExporter.exportToFormat(m, "mrv"));
                } catch (IOException e) {
                    LOGGER.finest("Error during MRV export: " + e);
                }
            }

            expansionCounter.setMolecule(currentMolecule, currentIndexes);
            // Replaces this molecule in the running count by its expansions. For example, a base
            // expanding to 6 gives 1 - 1 + 6 = 6, and one of those expanding to 3 gives 6 - 1 + 3
            // = 8.
            currentCount--;
            try {
                long count;
                // A count of 1 on a molecule the enumerator cannot handle is turned into an
                // exception, so the ring ends up unknown.
                if ((count = expansionCounter.countExpansions()) == 1
                    && !SearchEnumerator.isEnumerable(currentMolecule, currentIndexes, 6201, false)) {
                    throw new SupergraphException("Molecule is not enumerable.");
                }
                currentCount += count;
            } catch (ExpansionException e) {
                LOGGER.fine("Catching ExpansionException, returning DL_UNKNOWN");
                LOGGER.throwing("MarkushAromata", "isDaylightAromaticByEnumeration", e);
                return -3;
            } catch (SupergraphException e) {
                LOGGER.fine("Catching SupergraphException, returning DL_UNKNOWN");
                LOGGER.throwing("MarkushAromata", "isDaylightAromaticByEnumeration", e);
                return -3;
            } catch (ExpansionCounter.ArithmeticOverflowException e) {
                LOGGER.fine("Catching ExpansionCounter.ArithmeticOverflowException, returning DL_UNKNOWN");
                LOGGER.throwing("MarkushAromata", "isDaylightAromaticByEnumeration", e);
                return -3;
            }
            // Over budget, the ring is reported unknown without enumerating. With maxCount 100, a
            // count of 120 returns -3 here.
            if (currentCount > maxCount) {
                return -3;
            }

            MolEnumerator enumerator = factory.createEnumerator(currentMolecule, currentIndexes);
            while (enumerator.hasMoreElements()) {
                Molecule eMol = enumerator.nextElement();
                if (LOGGER.isLoggable(Level.FINEST)) {
                    Molecule m = eMol instanceof RgMolecule ? ((RgMolecule) eMol).getRoot() : eMol;
                    try {
                        LOGGER.finest("Enumerate before arom:\n" + MolExporter.exportToFormat(m, "mrv"));
                    } catch (IOException e) {
                        LOGGER.finest("Error during MRV export: " + e);
                    }
                }

                // Each enumerate is aromatized on its own before its ring is judged.
                generalAromatize(eMol);
                if (LOGGER.isLoggable(Level.FINEST)) {
                    Molecule m = eMol instanceof RgMolecule ? ((RgMolecule) eMol).getRoot() : eMol;
                    try {
                        LOGGER.finest("Enumerate after arom:\n" + MolExporter.exportToFormat(m, "mrv"));
                    } catch (IOException e) {
                        LOGGER.finest("Error during MRV export: " + e);
                    }
                }

                // Returns the atoms marked before enumeration. It is null when they no longer form
                // a ring in this enumerate, and that case counts as aliphatic.
                int[] eRing = AromUtil.getMarkedRing(eMol);
                boolean markedAtomsFormARing = (eRing != null);
                if (!markedAtomsFormARing) {
                    result = updateAromaticity(result, -1);
                    LOGGER.finer("Disconnected rgroup was enumerated.");
                    continue;
                } else {
                    if (isAromatic(eMol, eRing)) {
                        LOGGER.finer("Ring in enumerate: aromatic.");
                        result = updateAromaticity(result, -2);
                    } else {
                        int atomCount = eMol.getAtomCount();
                        BitSet allRingBondIdxes = eMol.getSSSRBondSet();
                        BitSet s = new BitSet(atomCount);
                        for (int j = 0; j < eRing.length; j++) {
                            s.set(eRing[j]);
                        }
                        int[] edonation = new int[atomCount];
                        int aromaticityOfEnumerate =
                            Aromata.isDaylightAromatic(s, eMol, allRingBondIdxes, edonation, ENUMERATE);
                        if (LOGGER.isLoggable(Level.FINER)) {
                            LOGGER.finer("Ring in enumerate: " + getAromString(aromaticityOfEnumerate));
                        }
                        int[] eIndexes;
                        // An enumerate that still carries ENUMERATE atoms is queued for further
                        // expansion with those marks cleared; its verdict is not combined yet.
                        if ((eIndexes = getEnumIndexes(eMol)).length > 0) {
                            LOGGER.finer("Enumerate further: " + eMol);
                            AromUtil.unmarkAtoms(eMol, eIndexes, ENUMERATE);
                            molWithIndexesList.add(getMolWithIndexes(eIndexes, eMol));
                        } else {
                            // Same rule as in aromatize: a fully expanded ring that is still
                            // unknown counts as aliphatic when it shares no atom with another
                            // ring.
                            if (aromaticityOfEnumerate == -3) {
                                int[][] sssr = eMol.getSSSR();
                                if (!isOverlappingRing(eRing, sssr)) {
                                    // isolated ring is considered aliphatic
                                    aromaticityOfEnumerate = -1;
                                }
                            }
                            result = updateAromaticity(result, aromaticityOfEnumerate);
                        }
                    }
                }
                // Once the result is unknown it cannot change, because updateAromaticity maps -3
                // combined with anything to -3, so stop early.
                if (result == -3) {
                    LOGGER.finer("Returning: unknown.");
                    return -3;
                }
            }
        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Returning: " + getAromString(result));
        }
        // If no enumerate reached the combine step, this is still 0, and aromatize then neither
        // sets nor records the ring.
        return result;
    }

    /**
     * True when some atom of eRing appears in two or more SSSR rings. Since eRing is itself an
     * SSSR ring, this means it shares an atom with another ring, like the fusion atoms of two
     * fused rings.
     */
    private static boolean isOverlappingRing(int[] eRing, int[][] sssr) {
        for (int ringAtom : eRing) {
            boolean alreadyFound = false;
            for (int[] otherRing : sssr) {
                if (Ints.contains(otherRing, ringAtom)) {
                    if (alreadyFound) {
                        return true;
                    }
                    alreadyFound = true;
                }
            }
        }
        return false;
    }

    /**
     * Unknown or ambiguous input gives unknown; the first verdict is taken as it is; an equal
     * verdict is kept; a differing one gives unknown. For example, -2 and then -1 gives -3. The
     * finally block logs the incoming result, not the returned value.
     */
    private static int updateAromaticity(int result, int dlArom) {
        try {
            if (dlArom == -3 || dlArom == -4) {
                return -3;
            }
            if (result == 0) {
                return dlArom;
            }
            if (result == dlArom) {
                return result;
            }
            return -3;
        } finally {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Result: " + getAromString(result));
            }
        }
    }

    /**
     * Take the connected graph containing the ring given by {@param r}. Set
     * {@param mol}'s structure to this part of the original structure.
     * 
     * @param mol
     *            EDIT: the arrangement of the graph union
     * @param union
     *            graph union of {@param mol}
     * @param r
     *            EDIT: new indexes of ring atoms
     * @return indexes of the atoms marked for enumeration, or {@param r} if the
     *         union is a single fragment
     */
    private int[] buildBaseStructure(Molecule mol, MoleculeGraph union, int[] r) {
        // For a single fragment nothing is cut, and the ring atoms themselves become the indexes
        // to enumerate.
        if (union.getFragCount(2) == 1) {
            return r;
        }

        SelectionMolecule structure = new SelectionMolecule();
        // Collects the fragment that holds the first ring atom.
        union.findFrag(r[0], 2, structure);
        for (int i = 0; i < r.length; i++) {
            // Remaps the ring to positions inside the fragment so that marking the clone hits the
            // right atoms.
            r[i] = structure.indexOf(union.getAtom(r[i]));
        }

        structure = structure.clone();

        // For an R-group molecule only the root is replaced, and the R-group definitions stay as
        // they were.
        if (mol instanceof RgMolecule) {
            Molecule root = new Molecule();
            root.fuse(structure);
            ((RgMolecule) mol).setRoot(root);
        } else {
            mol.clear();
            mol.fuse(structure);
        }
        AromUtil.unmarkMol(mol);
        // The indexes are read first, then their ENUMERATE marks are removed, matching the queue
        // step in isDaylightAromaticByEnumeration.
        int[] indexes = getEnumIndexes(mol);
        AromUtil.unmarkAtoms(mol, indexes, ENUMERATE);

        return indexes;
    }

    /**
     * @param mol
     *            molecule to scan
     * @return the indexes of the atoms marked with "ENUMERATE"
     */
    private static int[] getEnumIndexes(Molecule mol) {
        // Returns the indexes in ascending order, or an empty array when no atom is marked.
        final int count = mol.getAtomCount();
        final IntVector v = new IntVector(count);
        for (int i = 0; i < count; i++) {
            final MolAtom a = mol.getAtom(i);
            if (AromUtil.isMarkedAtom(a, ENUMERATE)) {
                v.add(i);
            }
        }
        return v.toArray();
    }

    /**
     * Checks whether all bonds of the ring are aromatic.
     * 
     * @param union
     * @param r
     * @return true if every ring bond has the aromatic bond type.
     */
    private static boolean isAromatic(final MoleculeGraph union, final int[] r) {
		// Pairs each atom with its predecessor, with j starting at the last atom. Ring [a,b,c]
		// checks c-a, a-b and b-c, so consecutive entries and the last and first entries must be
		// bonded.
		final int n=r.length;
		for(int i=0,j=n-1; i<n; j=i++){
			MolBond bond=union.getAtom(r[j]).getBondTo(union.getAtom(r[i]));
			// 4: aromatic bond type
			if(bond.getType()!=4){
				return false;
			}
		}
		return true;
    }

    /**
     * Sets the aromatic bond type for consecutive ring atoms.
     * 
     * @param union
     * @param r
     */
    private static void setAromatic(final MoleculeGraph union, final int[] r) {
		final int n=r.length;
		// Same cyclic walk as isAromatic, setting each ring bond to the aromatic type 4.
		for(int i=0,j=n-1; i<n; j=i++){
			MolBond bond=union.getAtom(r[j]).getBondTo(union.getAtom(r[i]));
			bond.setType(4);
		}
    }

    /**
     * Sets the bit of every atom in every ring. Bits already set stay set, and atoms shared by
     * rings are just set again.
     */
    public static final void setAllRingAtomIdxes(final BitSet aAidxes, final int[][] sssr) {
        int sssrL = sssr.length;
        for (int i = 0; i < sssrL; i++) {
            int[] r = sssr[i];
            int rl = r.length;
            for (int j = 0; j < rl; j++) {
                int idx = r[j];
                aAidxes.set(idx);
            }
        }
    }

    /**
     * Returns null for codes other than 0 to -4.
     */
    private static String getAromString(int dlArom) {
        switch (dlArom) {
        case -4:
            return "Ambiguous";
        case -3:
            return "Unknown";
        case -2:
            return "Aromatic";
        case -1:
            return "Aliphatic";
        case 0:
            return "Initial";
        default:
            return null;
        }
    }

    /**
     * Logs the 1-based indexes of atoms that have the ENUMERATE property key, without checking its
     * value.
     */
    private static void logEnumIndexes(Molecule mol) {
        StringBuilder b = new StringBuilder();
        final int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            if (mol.getAtom(i).containsPropertyKey(ENUMERATE)) {
                b.append(" " + (i + 1));
            }
        }
        LOGGER.fine("Enum indexes: " + b.toString());
    }
}
