/*
 * Decides, ring by ring, whether each smallest-set ring of a possibly R-group Markush molecule is
 * aromatic. It returns the rings that stay Unknown or Ambiguous. Each molecule is first
 * general-aromatized and the rings are read from its union graph. Rings that are not yet aromatic
 * are judged with isDaylightAromatic. Ambiguous or Unknown results are retried by enumerating the
 * flagged atoms of a clone, recursively when enumerated molecules still carry such atoms. The
 * enumeration limit and the running expansion total are per-instance fields, set by aromatize and
 * read by the recursive enumeration. Results of all enumerated molecules are merged so that any
 * disagreement gives Unknown.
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
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.StringUtil;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MarkushAromata {

    /**
     * Shared by all instances and configured once in the static block; each undecided ring gets
     * its enumerator from here.
     */
    private static MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory(6201);
    private Aromata aromata = null;

    /**
     * A logger.
     */
    private static final Logger LOGGER = Logger.getLogger(MarkushAromata.class.getName());

    public static final long MAX_ENUMERATION_COUNT = 100;
    public static final int AROM_ORIG = 0;
    public static final int AROM_ANY = 1;
    public static final int AROM_SAME = 2;
    public static final int AROM_IMPLIES_AROM = 3;
    public static final int NONAROM_IMPLIES_NONAROM = 4;

    /**
     * Property key that flags atoms to enumerate; it is set by the Daylight check and read back by
     * getEnumIndexes and logEnumIndexes.
     */
    private static final String ENUMERATE = "ENUMERATE";

    /**
     * Counts expansions before any enumeration, so oversized cases are rejected without generating
     * molecules.
     */
    private final ExpansionCounter expansionCounter = new ExpansionCounter();

    /**
     * Max. number of possible solutions.
     */
    private long enumerationLimit = MAX_ENUMERATION_COUNT;

    /**
     * Running count of the molecules the nested enumeration of the current ring would produce;
     * aromatize resets it to 1 per ring.
     */
    private long expansionTotal = 0;

    static {
        factory.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
    }

    public MarkushAromata() {
        this.aromata = new Aromata();
        this.aromata.setAmbiguousGeneralAromatization(false);
        this.aromata.setQueryAromatization(false);
        this.expansionCounter.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
    }

    /**
     * The GUI-contracted flag is cleared only for the aromatization and is restored in finally,
     * even if aromatization throws, and only when it was set before.
     */
    private void generalAromatize(Molecule mol) {
        boolean guiContracted = mol.isGUIContracted();
        if (guiContracted) {
            mol.setGUIContracted(false);
        }
        try {
            this.aromata.setMol(mol);
            this.aromata.generalAromatize();
        } finally {
            if (guiContracted) {
                mol.setGUIContracted(true);
            }
        }
    }

    /**
     * Uses MAX_ENUMERATION_COUNT (100) as the enumeration cap.
     */
    public int[][] aromatize(Molecule mol) {
        return this.aromatize(mol, MAX_ENUMERATION_COUNT);
    }

    /**
     * Aromatizes the molecule and returns the rings whose aromaticity could not be decided.
     */
    public int[][] aromatize(Molecule mol, long enumMax) {
        // For an R-group molecule the root and every R-group member are aromatized one by one
        // before the union graph is taken.
        Molecule molWithRGroups = null;
        if (mol instanceof RgMolecule) {
            molWithRGroups = mol;
            RgMolecule rgMol = (RgMolecule) molWithRGroups;
            this.generalAromatize(rgMol.getRoot());
            for (int i = rgMol.getRgroupCount() - 1; i >= 0; i--) {
                for (int j = rgMol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                    this.generalAromatize(rgMol.getRgroupMember(i, j));
                }
            }
        } else {
            this.generalAromatize(mol);
        }
        // Stored in a field because the recursive enumeration compares expansionTotal against it
        // at each level.
        this.enumerationLimit = enumMax;

        // Ring index arrays below refer to atoms of this union graph, not to mol's own numbering.
        MoleculeGraph molFused = mol.getGraphUnion();

        List<int[]> ambigRings = new ArrayList<int[]>();

        int atomCnt = molFused.getAtomCount();
        int[][] ringIdxArrays = AromUtil.getSSSR(molFused);

        BitSet ringBonds = molFused.getSSSRBondSet();

        for (int r = 0; r < ringIdxArrays.length; ++r) {
            int[] ring = ringIdxArrays[r];

            if (LOGGER.isLoggable(Level.FINEST)) {
                try {
                    LOGGER.finest("Processing:\n" + MolExporter.exportToFormat(mol, "mrv"));

                } catch (IOException ioEx) {
                    LOGGER.finest("Error during MRV export: " + ioEx);
                }
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Processing ring: " + StringUtil.arrayToString(ring, 1,
                        " "));
            }

            // Rings whose bonds all have type 4 are skipped: they are neither changed nor
            // reported.
            if (isAromatic(molFused, ring)) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("ring is aromatic");
                }
                continue;
            }

            BitSet ringAtomsSet = new BitSet(atomCnt);
            for (int i = 0; i < ring.length; ++i) {
                ringAtomsSet.set(ring[i]);
            }

            // Captured before a possible add, so that the k-th returned ring is marked with index
            // k.
            int nAmbigRings = ambigRings.size();
            int dlAromValue = Aromata.isDaylightAromatic(ringAtomsSet,
                        molFused, ringBonds, new int[atomCnt], ENUMERATE);

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Aromata.isDaylightAromatic(): " + getAromString(dlAromValue));
            }

            // Enumeration runs only for Unknown (-3) or Ambiguous (-4) results and a positive
            // limit. With enumMax 0 such rings are reported as they are.
            if (enumMax > 0L
                    && (dlAromValue == -3
                    || dlAromValue == -4)) {

                if (LOGGER.isLoggable(Level.FINE)) {
                    logEnumIndexes(mol);
                }
                // Starting at 1 makes the first enumeration level's "subtract one, add count"
                // leave exactly its count. For example, 1 - 1 + 5 = 5.
                this.expansionTotal = 1;
                // The work happens on a clone, so restrictToFragment can rebuild it without
                // touching mol or molFused.
                Molecule newMol = mol.cloneMolecule();
                // restrictToFragment rewrites indexes in place, while ring must keep the
                // union-graph numbering for markAtoms and ambigRings below.
                int[] ringIdx = new int[ring.length];
                System.arraycopy(ring, 0, ringIdx, 0, ring.length);
                int[] ringEnumIdx = restrictToFragment(newMol, molFused, ringIdx);
                // With no atoms to enumerate, a ring that shares no atom with another ring is
                // taken as Aliphatic. A fused ring stays Unknown.
                if (ringEnumIdx.length > 0) {
                    AromUtil.markAtoms(newMol, ringIdx);
                    dlAromValue = isDaylightAromaticByEnumeration2(ringEnumIdx, newMol);

                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.fine("isDaylightAromaticByEnumeration(): " + getAromString(dlAromValue));
                    }
                } else {
                    if (!isOverlappingRing(ring, ringIdxArrays)) {
                        dlAromValue = -1;
                        LOGGER.fine("Isolated ring considered aliphatic.");
                    } else {
                        AromUtil.markAtoms(newMol, ringIdx);
                        dlAromValue = -3;
                        LOGGER.fine("Unknown.");
                    }
                }

            }

            // Every branch clears the ENUMERATE flags, so the next ring's Daylight check starts
            // without them. Only Aromatic changes bond types, and only Unknown or Ambiguous adds
            // to the result.
            if (dlAromValue == -2) {
                AromUtil.unmarkMol(molFused, ENUMERATE);
                setAromatic(molFused, ring);
                LOGGER.fine("Aromatic.");
            } else if (dlAromValue == -3 || dlAromValue == -4) {
                AromUtil.unmarkMol(molFused, ENUMERATE);
                AromUtil.markAtoms(molFused, ring, nAmbigRings);
                ambigRings.add(ring);
                LOGGER.fine("Unknown.");
            } else {
                AromUtil.unmarkMol(molFused, ENUMERATE);
            }
        }

        AromUtil.unmarkMol(molFused);

        // Rows keep processing order and the union-graph atom numbering.
        int[][] graphRings = new int[ambigRings.size()][];
        ambigRings.toArray(graphRings);

        if (molWithRGroups != null) {
            AromUtil.markAmbigAromPathsInRgroupMembers((RgMolecule) molWithRGroups);
        }

        return graphRings;
    }

    /**
     * Decides the aromaticity of the marked ring by enumerating the given atoms.
     */
    private int isDaylightAromaticByEnumeration2(int[] ringIdx, Molecule pat) {
        // MRV export is done only when FINEST logging is on, since it is costly.
        if (LOGGER.isLoggable(Level.FINEST)) {
            Molecule patcopy = pat;
            if (pat instanceof RgMolecule) {
                patcopy = ((RgMolecule) pat).getRoot();
            }
            try {
                LOGGER.finest("Processing:\n" + MolExporter.exportToFormat(patcopy, "mrv"));
            } catch (IOException ioEx) {
                LOGGER.finest("Error during MRV export: " + ioEx);
            }
        }
        // The molecule being expanded is replaced by its expansions, hence minus one plus count.
        // For example, a total of 5 followed by a nested count of 30 gives 5 - 1 + 30 = 34.
        this.expansionCounter.setMolecule(pat, ringIdx);
        expansionTotal -= 1;
        try {
            long count = this.expansionCounter.countExpansions();
            // A count of 1 is accepted only if the atoms are really enumerable; otherwise the
            // thrown SupergraphException is caught just below.
            if (count == 1) {
                if (!SearchEnumerator.isEnumerable(pat, ringIdx, 6201, false)) {
                    throw new SupergraphException("Molecule is not enumerable.");
                }
            }
            expansionTotal += count;
        } catch (ExpansionException ex) {
            LOGGER.fine("Catching ExpansionException, returning DL_UNKNOWN");
            LOGGER.throwing("MarkushAromata", "isDaylightAromaticByEnumeration", ex);
            return -3;
        } catch (SupergraphException ex) {
            LOGGER.fine("Catching SupergraphException, returning DL_UNKNOWN");
            LOGGER.throwing("MarkushAromata", "isDaylightAromaticByEnumeration", ex);
            return -3;
        } catch (ExpansionCounter.ArithmeticOverflowException ex) {
            LOGGER.fine("Catching ExpansionCounter.ArithmeticOverflowException, returning DL_UNKNOWN");
            LOGGER.throwing("MarkushAromata", "isDaylightAromaticByEnumeration", ex);
            return -3;
        }

        // The limit applies to the total over all nesting levels, not only to this call's count.
        if (expansionTotal > enumerationLimit) {
            return -3;
        }

        // 0 is the Initial state, so the first real result replaces it in updateAromaticity.
        int dlAromResult = 0;

        // Enumerated molecules that still contain ENUMERATE atoms are kept here and resolved
        // recursively after this loop.
        List<int[]> ringIdxs = new ArrayList<int[]>();
        List<Molecule> mols = new ArrayList<Molecule>();

        MolEnumerator enumerator = factory.createEnumerator(pat, ringIdx);

        while (enumerator.hasMoreElements()) {
            Molecule enumMol = enumerator.nextElement();

            if (LOGGER.isLoggable(Level.FINEST)) {
                Molecule patcopy = enumMol;
                if (enumMol instanceof RgMolecule) {
                    patcopy = ((RgMolecule) enumMol).getRoot();
                }
                try {
                    LOGGER.finest("Enumerate before arom:\n" + MolExporter.exportToFormat(patcopy, "mrv"));
                } catch (IOException ioEx) {
                    LOGGER.finest("Error during MRV export: " + ioEx);
                }
            }
            generalAromatize(enumMol);
            if (LOGGER.isLoggable(Level.FINEST)) {
                Molecule patcopy = enumMol;
                if (enumMol instanceof RgMolecule) {
                    patcopy = ((RgMolecule) enumMol).getRoot();
                }
                try {
                    LOGGER.finest("Enumerate after arom:\n" + MolExporter.exportToFormat(patcopy, "mrv"));
                } catch (IOException ioEx) {
                    LOGGER.finest("Error during MRV export: " + ioEx);
                }
            }

            // The ring marked by markAtoms before enumeration is found again here, because atom
            // numbering can differ in each enumerated molecule.
            int[] atomIdxs = AromUtil.getMarkedRing(enumMol);

            if (isAromatic(enumMol, atomIdxs)) {
                int tmp = -2;
                LOGGER.finer("Ring in enumerate: aromatic.");
                dlAromResult = updateAromaticity(dlAromResult, tmp);
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("Result: " + getAromString(dlAromResult));
                }

                // Unknown absorbs every later result in updateAromaticity, so returning early
                // cannot change the answer.
                if (dlAromResult == -3) {
                    LOGGER.finer("Returning: unknown.");
                    return dlAromResult;
                }
                continue;
            } else {
                int cnt = enumMol.getAtomCount();
                int[][] rings = enumMol.getSSSR();
                BitSet ringBonds = enumMol.getSSSRBondSet();
                BitSet ringAtomsSet = new BitSet(cnt);
                for (int j = 0; j < atomIdxs.length; ++j) {
                    ringAtomsSet.set(atomIdxs[j]);
                }

                int[] marks = new int[cnt];
                int tmp = Aromata.isDaylightAromatic(ringAtomsSet, enumMol,
                        ringBonds, marks, ENUMERATE);

                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("Ring in enumerate: " + getAromString(tmp));                    
                }

                // When flagged atoms remain, this molecule's own result tmp is dropped. Its flags
                // are cleared and it waits for nested enumeration over those atoms.
                int[] enumIdx = getEnumIndexes(enumMol);
                if (enumIdx.length > 0) {
                    AromUtil.unmarkAtoms(enumMol, enumIdx, ENUMERATE);
                    mols.add(enumMol);
                    ringIdxs.add(enumIdx);
                    LOGGER.finer("Enumerate further: " + enumMol);
                    continue;
                }

                // This matches the isolated-ring rule in aromatize: an Unknown ring sharing no
                // atom with another ring counts as Aliphatic.
                if (tmp == -3 && !isOverlappingRing(atomIdxs, rings)) {
                    tmp = -1;
                }
                dlAromResult = updateAromaticity(dlAromResult, tmp);
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("Result: " + getAromString(dlAromResult));                    
                }
                if (dlAromResult == -3) {                    
                    LOGGER.finer("Returning: unknown.");                                        
                    return dlAromResult;
                }
            }
        }

        // Each recursive call updates expansionTotal again, so deeper levels can still trip the
        // limit and return Unknown.
        for (int j = mols.size() - 1; j >= 0; --j) {
            Molecule mol = mols.get(j);
            int[] ringAtomIdxs = ringIdxs.get(j);
            LOGGER.finer("Calling isDaylightAromaticByEnumeration() for " + mol);
            int tmp = isDaylightAromaticByEnumeration2(ringAtomIdxs, mol);
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("isDaylightAromaticByEnumeration() RESULT for " + mol + ": " + getAromString(tmp));
            }

            dlAromResult = updateAromaticity(dlAromResult, tmp);

            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Result: " + getAromString(dlAromResult));
            }

            if (dlAromResult == -3) {
                LOGGER.finer("Returning unknown.");
                return dlAromResult;
            }

        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Returning: " + getAromString(dlAromResult));
        }
        return dlAromResult;
    }

    /**
     * Returns true when some atom of ring lies in two or more arrays of rings. When ring is itself
     * among them, this means another ring shares that atom.
     */
    private static boolean isOverlappingRing(int[] ring, int[][] rings) {
        for (int idx : ring) {
            boolean found = false;
            for (int[] ring2 : rings) {
                if (Ints.contains(ring2, idx)) {
                    if (found) {
                        return true;
                    }
                    found = true;
                }
            }
        }
        return false;
    }

    /**
     * Combines results: unknown or ambiguous, or two different results, give unknown.
     */
    private static int updateAromaticity(int oldArom, int newArom) {
        // Unknown and Ambiguous both become Unknown, and Unknown never changes back. Traces: (0,
        // -2) gives -2, (-2, -2) gives -2, (-2, -1) gives -3, and (-1, -4) gives -3.
        if (newArom == -3 || newArom == -4) {
            return -3;
        }
        if (oldArom == 0) {
            return newArom;
        }
        if (oldArom != newArom) {
            return -3;
        }
        return oldArom;
    }

    /**
     * If the fused molecule has more than one fragment, mol is
     * refragmented to the fragment containing the given ring. In that case
     * the given ring indexes are also fixed. The enumeration index atoms
     * will be verified and given back.
     *
     * @param mol
     * @param molFused the fused molecule.
     * @param ringAtomIdxs the ring atom indexes, rewritten to the fragmented molecule.
     * @return the enumeration atom indexes in the fragmented molecule, or the
     *         given ring indexes if the fused molecule has a single fragment.
     */
    private int[] restrictToFragment(Molecule mol, MoleculeGraph molFused, int[] ringAtomIdxs) {
        // With a single fragment, the ring indexes themselves serve as the enumeration atoms and
        // mol is left as cloned.
        if (molFused.getFragCount(2) == 1) {
            return ringAtomIdxs;
        }
        // The fragment is found from the first ring atom, and all ring atoms lie in it. Each index
        // is then rewritten by looking up the same atom object in the selection.
        SelectionMolecule sm = new SelectionMolecule();
        molFused.findFrag(ringAtomIdxs[0], 2, sm);
        for (int i = 0; i < ringAtomIdxs.length; ++i) {
            ringAtomIdxs[i] = sm.indexOf(molFused.getAtom(ringAtomIdxs[i]));
        }
        sm = (SelectionMolecule) sm.clone();
        // For an R-group molecule only the root is replaced by the fragment; any other molecule is
        // emptied and refilled with it.
        if (mol instanceof RgMolecule) {
            Molecule newRoot = new Molecule();
            newRoot.fuse(sm);
            ((RgMolecule) mol).setRoot(newRoot);
        } else {
            mol.clear();
            mol.fuse(sm);
        }
        AromUtil.unmarkMol(mol);
        // Flagged atoms are collected in the fragment's numbering, and their ENUMERATE flag is
        // then removed.
        int[] enumIdx = getEnumIndexes(mol);
        AromUtil.unmarkAtoms(mol, enumIdx, ENUMERATE);
        return enumIdx;
    }

    /**
     * Returns the indexes in ascending order, and an empty array when no atom is flagged.
     */
    private static int[] getEnumIndexes(Molecule mol) {
        IntVector enumIndexes = new IntVector(mol.getAtomCount());
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (AromUtil.isMarkedAtom(mol.getAtom(i), ENUMERATE)) {
                enumIndexes.add(i);
            }
        }
        return enumIndexes.toArray();
    }

    /**
     * Pairs are checked in cyclic order, including the closing pair. For ring {0, 1, 2} the pairs
     * are (2, 0), (0, 1) and (1, 2), so the array must list the atoms in ring order. An empty
     * array yields true.
     */
    private static boolean isAromatic(MoleculeGraph mgraph, int[] ring) {
        int prev = ring.length - 1;
        for (int i = 0; i < ring.length; ++i) {
            if (mgraph.getAtom(ring[prev]).getBondTo(mgraph.getAtom(ring[i])).getType() != 4) {
                return false;
            }
            prev = i;
        }
        return true;
    }

    /**
     * Uses the same cyclic walk as isAromatic, setting each ring bond to type 4.
     */
    private static void setAromatic(MoleculeGraph mgraph, int[] ring) {
        int prev = ring.length - 1;
        for (int i = 0; i < ring.length; ++i) {
            mgraph.getAtom(ring[prev]).getBondTo(mgraph.getAtom(ring[i])).setType(4);
            prev = i;
        }
    }

    /**
     * Sets the bit of every atom in any of the rings. Bits already set are kept.
     */
    public static final void setAllRingAtomIdxes(BitSet molAtomsSet, int[][] ringAtomIdxArr) {
        for (int[] curRingAtomIdxArr : ringAtomIdxArr) {
            for (int i = 0; i < curRingAtomIdxArr.length; ++i) {
                molAtomsSet.set(curRingAtomIdxArr[i]);
            }
        }
    }

    /**
     * Used only for log text. Codes outside -4..0, other than those listed, give null, which the
     * callers' string concatenation prints as "null".
     */
    private static String getAromString(int aromMode) {

        switch (aromMode) {
            case -1:
                return "Aliphatic";

            case -2:
                return "Aromatic";

            case -3:
                return "Unknown";

            case -4:
                return "Ambiguous";
            case 0:
                return "Initial";

            default:
                break;
        }
        return null;
    }

    /**
     * Indexes are logged 1-based, as i + 1.
     */
    private static void logEnumIndexes(Molecule pat) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, icnt = pat.getAtomCount(); i < icnt; ++i) {
            if (pat.getAtom(i).containsPropertyKey(ENUMERATE)) {
                sb.append(" " + (i + 1));
            }
        }
        LOGGER.fine("Enum indexes: " + sb.toString());
    }
}
