/*
 * Builds query-molecule variants of an input molecule in which five-atom rings and bonds between
 * aromatic-capable atoms get aromatic or relaxed bond types. setMol stores the molecule and runs
 * initialize, which reads the level chosen by setFeatures. Below level two, SSSR rings are
 * filtered against the input and then against an aromatized clone, trimmed by pruneRings, and
 * driven by a BackTrack with two options per ring. Above the lowest level, bonds outside rings
 * whose atoms can be aromatic are collected as ambiguous pairs and triples. nextElement builds a
 * molecule from the current choices, then relaxes or replaces those ambiguous bonds.
 */
package beldetia.enumeration;

import beldetia.calculations.stereo.StereoRecognizer;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.FindAllRings;
import beldetia.core.util.BondTable;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.util.BackTrack;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

public class AmbiguousAromaticEnumerator extends QueryMolEnumerator {
    
    /**
     * Input molecule; each produced variant is built on a clone of it or of aromatizedMol.
     */
    private Molecule molecule = null;
    /**
     * Aromatized clone made by aromatize(); its bonds are addressed with the same bond indices as
     * molecule.
     */
    private Molecule aromatizedMol;
    private BackTrack backTrack = null;
    /**
     * Gate for the single-result paths of hasMoreElements; nextElement clears it after producing
     * the one default or plain molecule.
     */
    private boolean ready = false;

    private int ringCount = 0;
    /**
     * Accepted five-atom rings as atom index arrays, rotated by alignRing so index 0 is the chosen
     * ambiguous atom.
     */
    private int[][] rings;
    /**
     * Bond indices per ring, where entry i joins ring atoms i and i+1; pruneRings may shorten
     * these arrays.
     */
    private int[][] ringBonds = null;
    
    private boolean useBondClassifier = true;
    private static final int LEVEL_AMBIGAROM = 0;
    private static final int LEVEL_ONE = 1;
    private static final int LEVEL_TWO = 2;
    /**
     * Defaults to LEVEL_ONE until setFeatures changes it.
     */
    private int level = LEVEL_ONE;

    /**
     * setFeatures ANDs its argument with this value before matching it against the known feature
     * values.
     */
    private static final int MASK = 16452;
    
    // constants to define the inner structure of the ambiguous bond data 
    private ArrayList<int[]> ambigPairs = null; // bondidx, atomidx
    /**
     * Entries 1 and 2 are the indices of the bond's two atoms, as read from getAtom1 and getAtom2.
     */
    private ArrayList<int[]> ambigTriples = null; // bondidx, atomidx, atomidx+1 
    /**
     * Filled by setRingFlag: true only when the input bond has type 5; applyBond then swaps the
     * bond for a query bond.
     */
    private boolean[] ringBondFlags = null; // true where the bond is replaced by a query bond
    /**
     * Old bonds that replaceWithQueryBond has swapped out; nextElement removes them after all
     * ambiguous bonds are applied, then clears the list.
     */
    private List<MolBond> replacedBonds = new ArrayList<>(); // bonds removed after enumeration
    private BondClassifier bondClassifier = null;
    
    private static final int RING_SIZE = 5;
    /**
     * With this many rings or more, no BackTrack enumeration is used and a single default molecule
     * is produced.
     */
    private static final int MAX_RINGS = 5;
    /**
     * True during the first filterValidRings pass, which looks only at input bond types; false on
     * the second pass, which also compares aromatized types.
     */
    private boolean firstPass = false;
    private static final int NUM_OF_AMBIG_FOR_REMOVAL = 1;

    /**
     * The input bond type pattern which defines what is aromatic and what is
     *  not in this iteration.
     */
    private int[] bondTypes = new int[RING_SIZE];
    /**
     * Types of the same ring bonds in aromatizedMol; recorded only on the second pass.
     */
    private int[] aromatizedBondTypes = new int[RING_SIZE];
    /**
     * Stereo definitions computed once per initialize by isStereoBond.
     */
    private int[][] stereoDefs = null;

    public AmbiguousAromaticEnumerator() {
        super();
    }

    /**
     * Uses the default features (LEVEL_ONE, bond classifier on), because setMol initializes
     * immediately.
     */
    public AmbiguousAromaticEnumerator(Molecule mol) {
        super();
        setMol(mol);
    }

    @Override
    public void setMol(Molecule mol) {
        // The same instance passed again is not reinitialized, so edits made to it afterwards are
        // not picked up.
        if (molecule == mol) {
            return;
        }
        molecule = mol;
        initialize();
    }

    @Override
    public Object clone() {
        AmbiguousAromaticEnumerator aae = null;
        try {
            aae = (AmbiguousAromaticEnumerator) super.clone();
            aae.molecule = molecule;
            aae.aromatizedMol = aromatizedMol;
            aae.rings = rings;
            aae.ringBonds = ringBonds;
            aae.ringCount = ringCount;
            aae.bondTypes = bondTypes.clone();
            aae.aromatizedBondTypes = aromatizedBondTypes.clone();
            aae.ready = ready;
            aae.backTrack = (backTrack == null) ? null : (BackTrack)backTrack.clone();
            aae.firstPass = firstPass;
            aae.useBondClassifier = useBondClassifier;
            aae.ambigPairs = ambigPairs;
            aae.ambigTriples = ambigTriples;
            aae.ringBondFlags = ringBondFlags;
            aae.bondClassifier = bondClassifier;
            aae.level = level;
            aae.replacedBonds = new ArrayList<>();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return aae;
    }

    private void initialize() {
        // A null molecule leaves all previous state in place.
        if (molecule == null) { return; }

        // Set first and cleared at the end only when nothing can be enumerated.
        ready = true;

        ambigTriples = null;
        ambigPairs = null;
        aromatizedMol = null;
        stereoDefs = null;
        boolean[] ringBondFlag = null;
        boolean[] ringAtomFlag = null;
        int bondCount = molecule.getBondCount();

        // Ring atom and bond flags are needed only by levels that collect ambiguous bonds.
        if (level > LEVEL_AMBIGAROM) {
            ringAtomFlag = new boolean[molecule.getAtomCount()];
            ringBondFlag = new boolean[bondCount];
        }

        int[][] sssr = null;
        boolean patternSearch = false;
        
        if (level < LEVEL_TWO) {
            // Only the outer array is copied, because filterValidRings writes null into rejected
            // slots; the ring arrays themselves are still rotated in place.
            sssr = (int[][]) molecule.getSSSR().clone();

            if (level == LEVEL_ONE) {
                // mark the bonds and atoms of the SSSR rings
                BondTable bt = molecule.getBondTable();
                int stop;
                for (int ring = 0; ring < sssr.length; ring++) {
                    stop = sssr[ring].length;
                    for (int i = 0; i < stop; i++) {
                        // The modulo closes the ring: for a five-atom ring, i = 4 pairs atom 4
                        // with atom 0.
                        ringBondFlag[bt.getBondIndex(sssr[ring][i], sssr[ring][(i + 1) % stop])] = true;
                        ringAtomFlag[sssr[ring][i]] = true;
                    }
                }
                
            }

            firstPass = true;
            // The first pass rejects rings that are not five atoms long, that already hold a bond
            // of type 4, 6 or 7, that hold atoms which cannot be aromatic, or that have no
            // position fitting matchesPyrrolePattern.
            rings = filterValidRings(sssr);
            patternSearch = rings != null;
        }

        if (patternSearch) {
            // get the aromatized molecule so the enumeration can be started !
            if (aromatizedMol == null) {
                aromatizedMol = aromatize(molecule);
            }

            // assert that it can be enumerated somehow
            firstPass = false;
            // On this pass hasAmbiguousBond and hasNonAromaticAtom always return false, so only
            // alignRing decides. It now also accepts positions where the aromatized bond is type
            // 4.
            rings = filterValidRings(rings);
            
            patternSearch = rings != null;
            int ri = 0;
            if (patternSearch) {
                ringCount = rings.length;

                // store the ring bond indices as well
                ringBonds = new int[ringCount][];
                for (ri = 0; ri < ringCount; ri++) {
                    ringBonds[ri] = ringBondIndices(rings[ri]);
                }

                // filter the rings according to the dangling bonds in aromatized mol
                patternSearch = pruneRings();
                
                int[] options = new int[ringCount];
                for (ri = 0; ri < ringCount; ri++) {
                    // Two options per ring: buildEnumeratedMolecule reads choice 0 as keeping the
                    // input bond types and any other choice as making the ring aromatic.
                    options[ri] = 2;
                }
                backTrack = new BackTrack(options);
            }
        }

        if (level > LEVEL_AMBIGAROM) {
            ambigTriples = new ArrayList<>();
            ambigPairs = new ArrayList<>();
            ringBondFlags = new boolean[bondCount];

            // setFeatures turns this off only for feature value 68, which leaves the ambiguous
            // lists empty.
            if (useBondClassifier) {

                if (level == LEVEL_TWO) {
                    bondClassifier = new BondClassifier();
                    bondClassifier.classify(molecule);

                    // ring atoms
                    for (int ai = 0; ai < molecule.getAtomCount(); ai++) {
                        // At level two, ring membership comes from BondClassifier instead of the
                        // SSSR marks.
                        ringAtomFlag[ai] = bondClassifier.isRingAtom(ai);
                    }
                }

                int atomIdx;
                int atomIdx1;
                Object stereoRecognizer = null;

                // the non-ring bonds are the potentially ambiguous bonds
                for (int i = 0; i < bondCount; i++) {
                    MolBond bond = molecule.getBond(i);
                    int bondType = bond.getType();

                    MolAtom a0 = (MolAtom) bond.getAtom1();
                    MolAtom a1 = (MolAtom) bond.getAtom2();
                    atomIdx = molecule.indexOf(a0);
                    atomIdx1 = molecule.indexOf(a1);

                    // Level two asks the classifier; level one uses the SSSR bond marks set above.
                    boolean nonRingBond = (level == LEVEL_TWO && !bondClassifier.isRingBond(atomIdx, atomIdx1))
                            || (level == LEVEL_ONE && !ringBondFlag[i]);
                    
                    if (nonRingBond) {
                        classifyBond(i, bondType, a0, a1, atomIdx, atomIdx1, ringAtomFlag[atomIdx], ringAtomFlag[atomIdx1]);
                    }
                }

                // ambiguous bonds are applied on the aromatized molecule
                if (hasAmbiguousBonds() && aromatizedMol == null) {
                    aromatizedMol = aromatize(molecule);
                }
            }
        }

        if (!patternSearch) {
            // no rings found in the molecule so        
            // we can finish the initialization
            rings = null;
            ringCount = 0;
            backTrack = null;
            // Nothing to enumerate below level two when the level is the lowest one, or when no
            // ambiguous bonds were found. Level two keeps ready, and hasMoreElements then checks
            // the ambiguous lists.
            if (level != LEVEL_TWO && (level == LEVEL_AMBIGAROM ||
                    (ambigPairs.size() == 0 && ambigTriples.size() == 0))) {
                ready = false;
            }
        }
    }

    /**
     * Performing the aromatization of the Molecule object, 
     * based on the AROMATIZATION_METHOD property of the input molecule.
     * @param mol The given Molecule object which should be aromatized.
     * @return The aromatized (cloned) Molecule object.
     */
    private Molecule aromatize(Molecule mol) {
        // The method is read from the field molecule, not from mol; every call in this class
        // passes molecule, so both give the same value. A missing property means method 2.
        Integer aromMethod = (Integer) molecule.getPropertyObject("AROMATIZATION_METHOD");
        if (aromMethod == null) {
            aromMethod = 2;
        }

        if (aromMethod.intValue() == 2) {
            // For method 2 the SSSR of the input is computed before cloning. Aromatization is then
            // done on the clone.
            mol.getSSSR();
        }
        Molecule tmp = mol.cloneMolecule();
        tmp.aromatize(aromMethod);
        return tmp;
    }

    private final void classifyBond(int bondIdx, int bondType, MolAtom a0, MolAtom a1, int atomIdx, int atomIdx1, boolean ringAtom0, boolean ringAtom1) {

        // Bonds whose atoms cannot both be aromatic are ignored. Of the three cases the
        // ring-to-ring test runs first, then a0 as the ring side, then a1.
        if (isAromaticBondPair(a0, a1)) {

            if (isAmbiguousRingBond(bondType, a0, atomIdx, atomIdx1, ringAtom0, ringAtom1, a1)) {
                // Example: a single bond between two ring atoms that each have three bonds and are
                // not a stereo pair is stored as {bondIdx, atomIdx, atomIdx1}.
                ambigTriples.add(new int[] {bondIdx, atomIdx, atomIdx1});
                setRingFlag(bondIdx, bondType);
            } else if (isSubstituentBond(bondType, a0, a1, ringAtom0)) {
                // Pairs store the ring-side atom; markAromaticAtom later reaches the terminal atom
                // through the bond.
                ambigPairs.add(new int[] {bondIdx, atomIdx});
                setRingFlag(bondIdx, bondType);
            } else if (isSubstituentBond(bondType, a1, a0, ringAtom1)) {
                ambigPairs.add(new int[] {bondIdx, atomIdx1});
                setRingFlag(bondIdx, bondType);
            }
        }
    }

    private boolean isSubstituentBond(int bondType, MolAtom a0, MolAtom a1, boolean ringAtom0) {
        // a0 must be a ring atom with fewer than four bonds, a1 a terminal atom with one bond that
        // can be aromatic, and the bond must be of type 1 or 5.
        return ringAtom0 && a0.getBondCount() < 4 && a1.getBondCount() == 1 && (bondType == 1 || bondType == 5) && isAromaticAtom(a1);
    }

    private boolean isAromaticBondPair(MolAtom a0, MolAtom a1) {
        return isAromaticAtom(a0) && isAromaticAtom(a1);
    }

    private boolean isAromaticAtom(MolAtom a) {
        int an = a.getAtno();

        // Accepts elements of the aromatic SMILES subset and atom numbers above 109 except 134.
        boolean aromAtMapped = MolAtom.isAromaticSMILESSubset(an) || (an > 109) && (an != 134);

        if (!aromAtMapped) {
            return false;
        }

        // Values 0 and 1 of the "s" query property reject the atom, and -2 rejects it only when
        // the atom is terminal. Other values fall through to the aromaticity test.
        int subs = a.getQPropAsInt("s");
        
        switch (subs) {
            case 0:
            case 1: return false;
            case -2:
                if (a.getBondCount() == 1) {
                    return false;
                }
                break;
        }
        
        // Query aromaticity 2 rejects the atom.
        return a.getQueryAromaticity() != 2;
    }

    private boolean isAmbiguousRingBond(int bondType, MolAtom a0, int atomIdx, int atomIdx1, boolean ringAtom0, boolean ringAtom1, MolAtom a1) {
        // Both atoms must be ring atoms with fewer than four bonds, the bond must have type 1, and
        // the pair must not be a stereo bond.
        return ringAtom0 && ringAtom1 && a0.getBondCount() < 4 && a1.getBondCount() < 4 && bondType == 1 && !isStereoBond(atomIdx, atomIdx1);
    }

    private boolean isStereoBond(int atomIdx, int atomIdx1) {
        if (stereoDefs == null) {
            StereoRecognizer recognizer = new StereoRecognizer();
            recognizer.calculateStereoAtoms(molecule);
            stereoDefs = recognizer.getStereoDefinitions();
        }

        /* central atom  a  b  c  d 
         * 3,     ebc, 0, 0, 3, 4, 5 */
        for (int[] stdef : stereoDefs) {
            // Matches only definitions of kind 3 with at least six entries whose entries 2 and 3
            // are exactly this bond's two atoms, in either order.
            if (stdef.length >= 6 && stdef[0] == 3 &&
                    (stdef[2] == atomIdx || stdef[2] == atomIdx1) &&
                    (stdef[3] == atomIdx || stdef[3] == atomIdx1)) {
                return true;
            }
        }
        return false;
    }

    private void setRingFlag(int bondIdx, int bondType) {
        // Any bond type other than 5 clears the flag, so applyBond rewrites that bond's flags
        // instead of replacing it.
        if (bondType == 5) {
            ringBondFlags[bondIdx] = true;
        } else {
            ringBondFlags[bondIdx] = false;
        }
    }

    /**
     * Removes SSSR rings if there are aromatic dangling bonds. Aromatization
     *  of the molecule causes to aromatic query bonds on the walls of the rings,
     *  so if these bonds are on the sides of rings, they should be removed.
     * @return True if there are still rings left after filtering.
     */
    private final boolean pruneRings() {
        // Counts how many ring bond lists hold each bond; a bond shared by two rings has count 2
        // and is never removed.
        int[] bondCount = new int[molecule.getBondCount()];
        for (int ring = 0; ring < ringCount; ring++) {
            int[] ringBondIdxs = ringBonds[ring];
            for (int bond = 0; bond < ringBondIdxs.length; bond++) {
                bondCount[ringBondIdxs[bond]]++;
            }
        }
        
        boolean removed = false;
        for (int ring = 0; ring < ringCount; ring++) {
            int[] ringBondIdxs = ringBonds[ring];
            IntVector bondsToRemove = new IntVector(RING_SIZE);
            // find the bonds which are aromatic
            for (int bond = 0; bond < ringBondIdxs.length; bond++) {
                int bondIdx = ringBondIdxs[bond];
                MolBond b = aromatizedMol.getBond(bondIdx);
                // they should be dangling too
                if (bondCount[bondIdx] == 1 && isAromaticRingBond(b, aromatizedMol, ringBondIdxs)) {
                    bondsToRemove.add(bondIdx);
                }
            }
            
            if (!bondsToRemove.isEmpty()) {
                int availableBonds = ringBondIdxs.length - bondsToRemove.size();
                // Example: removing four of five bonds leaves one, which sets removed; removing
                // three leaves two and does not set it on its own.
                removed |= availableBonds == 1;
                int[] newRingBondIdxs = new int[availableBonds];
                int nr = 0;
                for (int bond = 0; bond < ringBondIdxs.length; bond++) {
                    if (!bondsToRemove.contains(ringBondIdxs[bond])) {
                        newRingBondIdxs[nr++] = ringBondIdxs[bond];
                    }
                }
                // Only the bond list shrinks; rings[ring] keeps all five atoms.
                ringBonds[ring] = newRingBondIdxs;
            }
        }
        if (removed) {
            ArrayList<int[]> newRings = new ArrayList<>();
            ArrayList<int[]> newRingBonds = new ArrayList<>();

            // if at least one ring has only one type bond, that could be used to enumerate pairs
            //   so those rings should be filtered out too so the enumerator won't miss the 
            //   pair possibilities, now ambiguous rings is a better name for these bond-sets
            for (int ring = 0; ring < ringCount; ring++) {
                // Keeps only rings with more than one remaining bond, so rings and ringBonds stay
                // index-aligned.
                if (ringBonds[ring].length > 1) {
                    newRings.add(rings[ring]);
                    newRingBonds.add(ringBonds[ring]);
                }
            }

            ringCount = newRings.size();
            rings = toIntMatrix(newRings);
            ringBonds = toIntMatrix(newRingBonds);
        }
        return ringCount != 0;
    }

    private int[][] toIntMatrix(List<int[]> aRings) {
        // The inner arrays are reused as they are, not copied.
        int[][] newMatrix = new int[aRings.size()][];
        int sz = aRings.size();
        for (int i = 0; i < sz; i++) {
            newMatrix[i] = aRings.get(i);
        }
        return newMatrix;
    }

    private boolean isAromaticRingBond(MolBond b, Molecule mol, int[] ringBondIdxs) {
        if (b.getType() != 4) {
            return false;
        }

        MolAtom a0 = (MolAtom) b.getAtom1();
        MolAtom a1 = (MolAtom) b.getAtom2();

        return hasOnlyRingNeighbors(a0, b, mol, ringBondIdxs) && hasOnlyRingNeighbors(a1, b, mol, ringBondIdxs);
    }

    private boolean hasOnlyRingNeighbors(MolAtom a, MolBond bond, Molecule mol, int[] ringBondIdxs) {
        boolean result = true;
        // An atom without exactly three bonds fails, but the loop still runs; no early exit is
        // needed since result only goes from true to false.
        if (a.getBondCount() != 3) {
            result = false;
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = (MolBond) a.getBond(i);
            // A neighbouring bond fails the test only if it is outside this ring's bond list and
            // is not type 4.
            if (b != bond && !Ints.contains(ringBondIdxs, mol.indexOf(b)) && b.getType() != 4) {
                result = false;
            }
        }
        return result;
    }

    private int[][] filterValidRings(int[][] r) {
        // Null or empty input yields null, which initialize treats as no pattern search.
        if (r == null || r.length == 0) {
            return null;
        }

        int countAccepted = 0;
        for (int i = 0; i < r.length; i++) {
            int[] ring = r[i];
            boolean removedRing = false;
            // The size check comes first so the later checks, which write and read arrays of
            // RING_SIZE length, run only on five-atom rings.
            if (ring.length != RING_SIZE) {
                removedRing = true;
            }

            // hasAmbiguousBond must run before alignRing, because its recordBondTypes call fills
            // the bond type arrays that matchesPyrrolePattern reads.
            removedRing = removedRing || hasAmbiguousBond(ring);
            removedRing = removedRing || hasNonAromaticAtom(ring);
            removedRing = removedRing || !alignRing(ring);

            if (removedRing) {
                // Rejected entries are nulled in the caller's array, so the input array is changed
                // even when a new one is returned.
                r[i] = null;
            } else {
                countAccepted++;
            }
        }

        int[][] ret;
        // Returns the same array when all rings pass, null when none pass, and otherwise a
        // compacted copy that keeps the order.
        if (countAccepted == r.length) {
            ret = r;
        } else if (countAccepted == 0) {
            ret = null;
        } else {
            ret = new int[countAccepted][];
            int idx = 0;
            for (int i = 0; i < r.length; i++) {
                if (r[i] != null) {
                    ret[idx] = r[i];
                    idx++;
                }
            }
        }
        return ret;
    }

    private boolean alignRing(int[] ring) {
        int choose = -1;
        int minbc = 100;

        // find a ring position which
        //  1./ holds an atom that can be ambiguous, 
        //  2./ has single bonds to its neighbors in the ring
        //  3./ has the lowest bond count
        for (int i = 0; i < RING_SIZE; i++) {
            if (isAmbiguousAtom(ring, i) && matchesPyrrolePattern(bondTypes, aromatizedBondTypes, i)) {
                int bc = molecule.getAtom(ring[i]).getBondCount();
                // A strict comparison keeps the first position on ties; minbc starts at 100 so any
                // real bond count wins.
                if (bc < minbc) {
                    minbc = bc;
                    choose = i;
                }
            }
        }

        // rotate the ring based on the chosen position
        if (choose > 0) {
            // Example: choose 2 turns [r0,r1,r2,r3,r4] into [r2,r3,r4,r0,r1], moving the chosen
            // atom to index 0.
            rotateArray(ring, choose);
        }
        return choose >= 0;
    }

    private void recordBondTypes(int[] ring) {
        BondTable bt = molecule.getBondTable();
        for (int i = 0; i < ring.length; i++) {
            // bondTypes[i] is the type of the bond from ring[i] to the next atom, wrapping from
            // the last atom to the first.
            int bondIdx = bt.getBondIndex(ring[i], ring[(i + 1) % ring.length]);
            if (firstPass) {
                bondTypes[i] = molecule.getBond(bondIdx).getType();
            } else {
                bondTypes[i] = molecule.getBond(bondIdx).getType();
                aromatizedBondTypes[i] = aromatizedMol.getBond(bondIdx).getType();
            }
        }
    }

    private int[] ringBondIndices(int[] ring) {
        int[] ret = new int[ring.length];
        BondTable bt = molecule.getBondTable();
        for (int i = 0; i < ring.length; i++) {
            // Because rings are already rotated, entry 0 is the bond leaving the chosen atom.
            int bondIdx = bt.getBondIndex(ring[i], ring[(i + 1) % ring.length]);
            ret[i] = bondIdx;
        }
        return ret;
    }

    private boolean matchesPyrrolePattern(int[] bonds, int[] abonds, int nitpos) {
        int stop = RING_SIZE;
        // For chosen position p, the bonds at p and p-1 (both touching the atom) must match type
        // 1, bonds p+1 and p+3 must match type 7, and bond p+2 must match type 6. Example p=0:
        // bonds 0 and 4 match type 1, bonds 1 and 3 type 7, bond 2 type 6.
        return SearchUtil.areMatchingBondTypes(1, bonds[nitpos]) && SearchUtil.areMatchingBondTypes(1, bonds[(stop - 1 + nitpos) % stop]) && matchesBondType(abonds, bonds, (nitpos + 1) % stop, 7) && matchesBondType(abonds, bonds, (nitpos + stop - 2) % stop, 7) && matchesBondType(abonds, bonds, (nitpos + 2) % stop, 6);
    }

    private boolean matchesBondType(int[] abonds, int[] bonds, int idx, int type) {
        // On the first pass only the two type-1 checks count; later an aromatized bond of type 4
        // also passes.
        return firstPass || abonds[idx] == 4 || SearchUtil.areMatchingBondTypes(type, bonds[idx]);
    }

    private boolean hasAmbiguousBond(int[] ring) {
        // Types are recorded on both passes, even though the rejection below applies only to the
        // first.
        recordBondTypes(ring);
        if (!firstPass) {
            return false;
        }
        for (int i = 0; i < RING_SIZE; i++) {
            if (isAromaticBondType(bondTypes[i], false)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAmbiguousAtom(int[] ring, int i) {
        MolAtom a = molecule.getAtom(ring[i]);
        switch (a.getAtno()) {
            case 6:
                // Atomic number 6 qualifies only with at most three bonds; 16, 131, 132 and 134
                // always qualify.
                return a.getBondCount() > 3 ? false : true;
            case 16:
            case 131:
            case 132:
            case 134: {
                return true;
            }
            case 128: {
                // atom list
                int[] items = a.getList();
                // will create a strange question 
                return Ints.contains(items, 6) || Ints.contains(items, 16);
            }
            case 129: {
                // negated atom list
                int[] items = a.getList();
                // the list misses atomic number 6 or 16 -> it could become one of them !
                return !Ints.contains(items, 6) || !Ints.contains(items, 16);
            }
        }
        return false;
    }

    private void rotateArray(int[] arr1, int steps) {
        if (steps == 0) {
            return;
        }
        int[] arr0 = (int[]) arr1.clone();
        for (int s = 0; s < arr1.length; s++) {
            // Left rotation: the element at index steps moves to index 0.
            arr1[s] = arr0[(s + steps) % arr1.length];
        }
    }

    private boolean hasNonAromaticAtom(int[] ring) {
        if (!firstPass) {
            return false;
        }

        for (int i = 0; i < ring.length; i++) {
            MolAtom a = molecule.getAtom(ring[i]);
            // not an element which can be aromatic, and not a query atom
            int an = a.getAtno();
            // Atom numbers of 128 and above pass the element test, but query aromaticity 2 still
            // rejects them below.
            if (!FindAllRings.aromElements(an) && an < 128) {
                return true;
            }
            if (a.getQueryAromaticity() == 2) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasMoreElements() {
        if (level < LEVEL_TWO) {
            // Below level two with no rings, one molecule is offered while ready if ambiguous
            // bonds exist. With MAX_RINGS or more rings, one default molecule is offered while
            // ready. Otherwise the BackTrack decides.
            if (ringCount == 0 || ringCount >= MAX_RINGS) {
                return (ringCount >= MAX_RINGS) ?
                        ready : (this.hasAmbiguousBonds()) ? ready : false;
            }

            return backTrack.hasMoreElements();
        }
        // Level two gives at most one molecule, and only when the classifier was used and found
        // ambiguous bonds.
        return ready && useBondClassifier && hasAmbiguousBonds();
    }
    
    /**
     * true if there are bonds which can be enumerated somehow
     */
    private boolean hasAmbiguousBonds() {
        return (ambigPairs != null && ambigPairs.size() != 0) ||
                (ambigTriples != null && ambigTriples.size() != 0);
    }

    @Override
    public Molecule nextElement() {
        Molecule nextMol = null, m = null;
        if (hasMoreElements()) {
            
            // The ring-count check is needed because backTrack is still set when ringCount reaches
            // MAX_RINGS.
            if (backTrack != null && ringCount < MAX_RINGS) {                
                nextMol = buildMolecule((int[]) backTrack.nextElement());
            } else if (ringCount >= MAX_RINGS) {
                ready = false;
                nextMol = buildDefaultMolecule();
            } else {
                this.ready = false;
                if (aromatizedMol == null) {
                    aromatizedMol = aromatize(molecule);
                }
                // Below level two the plain result starts from the aromatized clone; level two
                // starts from the input.
                nextMol = (level < LEVEL_TWO) ? aromatizedMol.cloneMolecule() : molecule.cloneMolecule();
            }
        }

        if (level > LEVEL_AMBIGAROM && useBondClassifier) {
            m = null;
            int[] bondpair;
            int[] bondtriple;
            if (level == LEVEL_TWO) {
                // Level two applies every collected ambiguous bond without further checks.
                for (int i = 0; i < ambigPairs.size(); i++) {
                    bondpair = ambigPairs.get(i);
                    // relax the bond type, or replace it with a query bond
                    applyBond(nextMol, bondpair[0]);
                    markAromaticAtom(nextMol, bondpair[1], bondpair[0]);
                }
                for (int i = 0; i < ambigTriples.size(); i++) {
                    applyBond(nextMol, ambigTriples.get(i)[0]);
                }
            } else {
                for (int i = 0; i < ambigPairs.size(); i++) {
                    bondpair = ambigPairs.get(i);
                    // second time it is possible to check if there are any other aromatic bonds at this atom, 
                    // as the corresponding bonds were enumerated as well in the previous step
                    if (hasOtherAromaticBond(nextMol, bondpair[1], (int) bondpair[0])) {
                        // relax the bond type, or replace it with a query bond
                        applyBond(nextMol, bondpair[0]);
                        markAromaticAtom(nextMol, bondpair[1], bondpair[0]);
                    }
                }
                for (int i = 0; i < ambigTriples.size(); i++) {
                    bondtriple = ambigTriples.get(i);
                    // A triple bond is relaxed only when both its atoms keep another
                    // aromatic-typed bond in the molecule built above.
                    if (hasOtherAromaticBond(nextMol, bondtriple[1], bondtriple[0]) && hasOtherAromaticBond(nextMol, bondtriple[2], bondtriple[0])) {
                        applyBond(nextMol, ambigTriples.get(i)[0]);
                    }
                }
            }
            // Removal waits until every ambiguous bond is applied, because the stored indices
            // refer to the bond list before any removal.
            for (MolBond oldbond : replacedBonds) {
                nextMol.removeBond(nextMol.indexOf(oldbond));
            }
            replacedBonds.clear();
        }
        return nextMol;
    }

    /**
     * Sets the query aromaticity of the substituent atom of the bond when it has none yet.
     */
    private void markAromaticAtom(Molecule nextMol, int atomIdx, int bondIdx) {
        MolBond bond = nextMol.getBond(bondIdx);
        MolAtom a = (MolAtom) bond.getOtherAtom(nextMol.getAtom(atomIdx));
        // Atom number 134 is left unchanged.
        if (a.getAtno() == 134) {
            return;
        }

        int qa = a.getQueryAromaticity();
        // Only 0 is raised to 3; values 1 to 3 are kept, and any other value throws.
        switch (qa) {
            case 0:
                a.setQueryAromaticity(3);
                break;
            case 1:
            case 2:
            case 3:
                break;
            default:
                throw new IllegalArgumentException("Invalid aromaticity: " + qa);
        }
    }

    private void applyBond(Molecule nextMol, int bondIdx) {
        // Type-5 input bonds become query bonds; all others keep their bond and get relaxed types
        // through setBondFlags.
        if (ringBondFlags[bondIdx]) {
            replaceWithQueryBond(nextMol, bondIdx);
        } else {
            setBondFlags(nextMol.getBond(bondIdx), true);
        }
    }

    private final void replaceWithQueryBond(Molecule nextMol, int bondIdx) {
        MolBond oldbond = nextMol.getBond(bondIdx);
        // Keeps both atoms and the old flags; type 0 leaves the match to the query string.
        QueryBond qbond = new QueryBond(oldbond.getAtom1(), oldbond.getAtom2(), oldbond.getFlags());
        qbond.setType(0);
        String qs = oldbond.getQuerystr();

        if (qs == null) {
            qbond.setQuerystr("-,=,:");
        } else {
            // An existing query is joined with ';' so that, in SMARTS, both the old query and the
            // new bond list must match.
            qbond.setQuerystr(qs + ";-,=,:");
        }
        replacedBonds.add(oldbond);
        // The old bond stays in the molecule until nextElement removes it, so bondIdx still points
        // to it while other bonds are processed.
        nextMol.add(qbond);
    }    

    private final boolean hasOtherAromaticBond(Molecule nextMol, int atomIdx, int bondIdx) {
        MolAtom a = (MolAtom) nextMol.getAtom(atomIdx);

        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond otherBond = (MolBond) a.getBond(i);
            // The bond under test is skipped by index; any other bond of type 4, 6, 7 or 0 counts.
            if (nextMol.indexOf(otherBond) != bondIdx && isAromaticBondType(otherBond.getType(), true)) {
                return true;
            }
        }

        return false;
    }

    private final boolean isAromaticBondType(int type, boolean anyOK) {
        // True for types 4, 6 and 7, and also for 0 when anyOK is set.
        return !(type != 4 && type != 6 && type != 7) || anyOK && type == 0;
    }

    private Molecule buildMolecule(int[] choices) {
        return buildEnumeratedMolecule(choices);
    }

    /**
     * Enumerates a Molecule based on the given choices: a ring with choice 0
     *  keeps its original bond types and is not aromatized, the other rings
     *  get aromatic bonds.
     * @param choices one choice for each ring
     * @return the enumerated molecule
     */
    private Molecule buildEnumeratedMolecule(int[] choices) {
        // The valence check is turned off because rings get bond types that may not fit normal
        // valences.
        Molecule m = (Molecule) aromatizedMol.clone();
        m.setValenceCheckEnabled(false);
        int[] ringBondIdxs;
        int[] ring;
        if (ringCount != 0) {
            for (int i = 0; i < ringCount; i++) {
                ring = rings[i];
                ringBondIdxs = ringBonds[i];
                if (choices[i] == 0) {
                    // Marks the ring's chosen atom (index 0 after alignment) and writes back the
                    // input bond types.
                    m.getAtom(ring[0]).putProperty("DO_NOT_AROMATIZE", 1);
                    setBondFlagsFromType(m, ringBondIdxs);
                }
            }

            // Aromatic rings are set in a second loop, so a bond shared with a ring that kept its
            // types ends up as type 4.
            for (int i = 0; i < ringCount; i++) {
                ringBondIdxs = ringBonds[i];
                if (choices[i] != 0) {
                    applyBonds(m, ringBondIdxs, false);
                }
            }
        }
        return m;
    }

    private Molecule buildDefaultMolecule(){
        // Starts from the input molecule, not the aromatized one, and relaxes every ring bond with
        // the dangling mapping.
        Molecule m = (Molecule) molecule.clone();
        if (ringBonds != null) {
            for (int i = 0; i < ringBonds.length; i++) {
                applyBonds(m, ringBonds[i], true);
            }
        }
        return m;
    }
    
    private void setBondFlagsFromType(Molecule m, int[] ringbonds) {
        for (int i = 0; i < ringbonds.length; i++) {
            int type = molecule.getBond(ringbonds[i]).getType();
            MolBond b = m.getBond(ringbonds[i]);
            // The low four bits hold the bond type; the other flag bits are preserved.
            b.setFlags((b.getFlags() & ~0xf) | type);
        }
    }

    private void applyBonds(Molecule m, int[] ringbonds, boolean dangling) {
        for (int i : ringbonds) {
            setBondFlags(m.getBond(i), dangling);
        }
    }

    private final void setBondFlags(MolBond b, boolean dangling) {
        int flags = b.getFlags();
        int type = 4;

        // A non-dangling bond always becomes type 4.
        if (!dangling) {
            type = 4;
        } else {
            type = flags & 0xf;
            // Dangling mapping: 1 becomes 6, 2 becomes 7, 3 and 5 become 0, and any other type is
            // kept. Example: flags 0x21 become 0x26.
            switch (type) {
                case 1:
                    type = 6;
                    break;
                case 2:
                    type = 7;
                    break;
                case 3:
                    type = 0;
                    break;
                case 5:
                    type = 0;
                    break;
            }
        }
        flags = (flags & ~0xf) | type;
        b.setFlags(flags);
    }

    @Override
    public void setFeatures(int feat) {
        useBondClassifier = true;
        // Values not matched below are stored as the masked value itself. The level is read only
        // by initialize, so a change applies after the next setMol with a different molecule.
        level = feat & MASK;
        switch (level) {
            case 4:
                level = LEVEL_AMBIGAROM;
                break;
            case 68:
                level = LEVEL_TWO;
                useBondClassifier = false;
                break;
            case 16388:
                level = LEVEL_ONE;
                break;
            case MASK:
                level = LEVEL_TWO;
                break;
        }
    }
}
