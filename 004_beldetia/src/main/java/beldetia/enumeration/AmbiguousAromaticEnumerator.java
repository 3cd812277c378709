/*
 * Enumerates query-molecule variants of a structure whose five-membered rings can be read both in
 * their original bond types and as aromatic. After setMol, init keeps the rings that pass two
 * filterRings passes: the first uses the original types, the second compares them with an
 * aromatized clone. It then trims bonds fused to aromatic rings and builds a BackTrack with two
 * choices per ring. Depending on the mode, it also collects bonds outside rings that join two ring
 * atoms or a ring atom and a one-bond atom. nextElement applies one ring configuration, or gives a
 * single combined result, and then changes the collected outside bonds on it.
 */
package beldetia.enumeration;

import beldetia.calculations.stereo.StereoRecognizer;
import beldetia.common.util.IntVector;
import beldetia.common.util.TernaryBoolean;
import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.FindAllRings;
import beldetia.core.util.BondTable;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.util.BackTrack;

import com.beldetia.search.util.AtomTypeClassifier;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generates all possible cases for structures
 * containing ambiguous aromatics, showing both their kekule forms and aromatic
 * structures too.
 */

public class AmbiguousAromaticEnumerator extends QueryMolEnumerator {
    /**
     * Property key under which nextElement stores the source molecule on every returned result.
     */
    public static final String PRE_AAENUM = "PRE_AAENUM";
    
    private Molecule mol = null;

    /**
     * Walks the ring configurations, one choice index per ambiguous ring; null when no ring
     * qualifies.
     */
    private BackTrack bt = null;
    /**
     * Set by init and cleared by nextElement on the single-result paths, so those paths give
     * exactly one result; the backtracking path relies on bt instead.
     */
    private boolean isFirst = false;
    private int ambigRingsNo = 0;
    /**
     * Atom index arrays of the ambiguous rings, each rotated by isAmbigRing so the chosen atom
     * sits at index 0, the atom generateOutMolFast marks with DO_NOT_AROMATIZE.
     */
    private int[][] ambigRings;
    /**
     * Bond indexes of each ring, parallel to ambigRings; removeFusedToAromatic may shorten an
     * entry below five.
     */
    private int[][] ambigRingBonds = null;

    /**
     * Cleared only by the feature combination 68; when false, no outside bonds are collected or
     * changed.
     */
    private boolean ligandsNeeded = true;
    
    /**Enumerate only ambiguous aromatic ring bonds*/
    private static final int LEVEL_AMBIGAROM = 0;

    /**Enumerate into atoms in other rings*/
    private static final int LEVEL_ONE = 1;
    /**Enumerate bond-orders*/
    private static final int LEVEL_TWO = 2;
    
    /**
     * Holds a LEVEL constant when setFeatures maps a known combination; other masked values stay
     * as they are, and a masked value of zero coincides with LEVEL_AMBIGAROM.
     */
    private int mode = LEVEL_ONE;

    /**Feature bits relevant for this enumerator*/
    private static final int MASK = 16452;

    /**
     * Identified by its two atom indexes and looked up by that pair in whichever molecule is
     * passed, so it works on clones. It overrides neither equals nor hashCode, so sets of Bond
     * match by instance.
     */
    private static class Bond {
        public int node1;
        public int node2;

        
        public Bond(int node1, int node2) {
            this.node1 = node1;
            this.node2 = node2;
        }
        public MolBond getBond(Molecule r) {
            return r.getAtom(node1).getBondTo(r.getAtom(node2));
        }
    }
    
    /**
     * getStartPoint returns node1 and getSingleLigand returns node2; findExtraVagueBonds stores
     * the one-bond atom as node1 and the ring atom as node2.
     */
    private static class SingleLigand extends Bond {

        public SingleLigand(int startPoint, int singleLigand) {
            super(startPoint, singleLigand);
        }
        public int getSingleLigand(){
            return node2;
        }
        public int getStartPoint(){
            return node1;
        }
    }
    private ArrayList<SingleLigand> singleLigands = null;
    
    /**which bond can be changed to ":" and "-"*/
    private ArrayList<Bond> bridgeBonds = null;
    
    /**enumerable bonds of single-or-double type, replaced by query bonds*/
    private Set<Bond> singleOrDoubleBond = null;
    
    /**
     * Set only in LEVEL_TWO, where it replaces the SSSR as the source of ring atoms and ring
     * bonds.
     */
    private BondClassifier bc = null; 

    private static final int RING_SIZE = 5;
    /**
     * With this many ambiguous rings or more, nextElement gives one combined result from
     * createCommon instead of backtracking.
     */
    private static final int MAX_RINGS = RING_SIZE;
    /**
     * True during the first filterRings pass, which sees only mol; false in the second, which also
     * reads molAr. hasAromatic, containsNonAromaticAtomType and matchingOrArom all depend on it.
     */
    private boolean preCheck = false;

    private static final int NUM_OF_AMBIG_FOR_REMOVAL = 1;
    /**
     * Aromatized clone of mol, built lazily by getAromatizedMolecule; backtracking results are
     * cloned from it.
     */
    private Molecule molAr;
    /**
     * Scratch arrays filled by setBondTypes for the ring being checked: entry i is the type of the
     * bond from ring atom i to atom i+1, in mol and in molAr.
     */
    private int[] bondTypes = new int[RING_SIZE];
    private int[] bondTypesAr = new int[RING_SIZE];

    /**
     * Cached per init and computed on first use by isAtropStereo.
     */
    private int[][] stereoDefinitions = null;

    public AmbiguousAromaticEnumerator() {}

    /**
     * Create an enumerator for enumerating query structures of the given
     * molecule.
     * @param molP
     */
    public AmbiguousAromaticEnumerator(Molecule molP) {
        setMol(molP);
    }

    /**
     * Passing the same instance returns early, so features changed after setMol take effect only
     * once a different molecule is set. molAr is cleared so that init rebuilds it from the new
     * molecule.
     */
    @Override
    public void setMol(Molecule molP) {
        if (mol == molP)
            return;
        mol = molP;
        molAr = null;
        init();
    }

    /**
     * The copy shares the ring arrays, bond lists and classifier, but gets its own bondTypes,
     * bondTypesAr and a clone of the backtracker. On CloneNotSupportedException the trace is
     * printed and null is returned.
     */
    @Override
    public Object clone() {
        AmbiguousAromaticEnumerator aae = null;

        try {
            aae = (AmbiguousAromaticEnumerator)super.clone();
            aae.mol = mol;
            aae.molAr = molAr;
            aae.ambigRings = ambigRings;
            aae.ambigRingBonds = ambigRingBonds;
            aae.ambigRingsNo = ambigRingsNo;
            aae.bondTypes = bondTypes.clone();
            aae.bondTypesAr = bondTypesAr.clone();
            aae.isFirst = isFirst;
            aae.bt = bt == null ? null : (BackTrack)bt.clone();
            aae.preCheck = preCheck;
            aae.ligandsNeeded = ligandsNeeded;
            aae.singleLigands = singleLigands;
            aae.bridgeBonds = bridgeBonds;
            aae.singleOrDoubleBond = singleOrDoubleBond;
            aae.bc = bc;
            aae.mode = mode;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return aae;
    }

    /**
     * Collects the ambiguous aromatic five membered rings and, depending on
     * the mode, the enumerable bonds outside of rings.
     */
    private void init() {
        if (mol == null)
            return;
        // The single-result paths start available; the block at the end resets this when there is
        // nothing to give.
        isFirst = true;

        bridgeBonds = null;
        singleLigands = null;
        stereoDefinitions = null;
        
        boolean[] ringBonds = null;
        boolean[] ringAtoms = null;

        final int bondCount = mol.getBondCount();

        if (mode > LEVEL_AMBIGAROM) {
            ringAtoms = new boolean[mol.getAtomCount()];
            ringBonds = new boolean[bondCount];
        }
        int[][] rings = null;
        boolean found = false;

        if (mode < LEVEL_TWO) {
            rings = (int[][])mol.getSSSR().clone();
            // In LEVEL_ONE the SSSR rings also mark ring bonds and atoms for the outside-bond
            // scan; ring bond i joins atoms i and i+1 modulo the ring size.
            if (mode == LEVEL_ONE) {
                BondTable btab = mol.getBondTable();
                for (int ring = 0; ring < rings.length; ring++) {
                    for (int atom = 0; atom < rings[ring].length; atom++) {
                        ringBonds[btab.getBondIndex(rings[ring][atom],
                                rings[ring][(atom + 1) % rings[ring].length])] = true;
                        ringAtoms[rings[ring][atom]] = true;
                    }
                }
            }

            // First pass: keeps five-membered rings by the original bond and atom types alone.
            preCheck = true;
            ambigRings = filterRings(rings);
            found = ambigRings != null;
            if (found) {
                // Built only now, because the second pass reads bond types from it.
                if (molAr == null) {
                    molAr = getAromatizedMolecule(mol);
                }
                // Second pass: rechecks the survivors against molAr; filterRings nulls rejected
                // entries in the array it receives.
                preCheck = false;
                ambigRings = filterRings(ambigRings);
                found = ambigRings != null;
                if (found) {
    
                    ambigRingsNo = ambigRings.length;
                    ambigRingBonds = new int[ambigRingsNo][];
                    for (int i = 0; i < ambigRingsNo; i++)
                        ambigRingBonds[i] = getBondIndexes(ambigRings[i]);
    
                    // If every ring is dropped here, bt is still built, but the block at the end
                    // discards it.
                    found = removeFusedToAromatic();
                    // Two choices per ring: 0 restores the original types in generateOutMolFast,
                    // any other value sets the ring's bonds to 4.
                    int[] ringChoices = new int[ambigRingsNo];
                    for (int i = 0; i < ambigRingsNo; i++)
                        ringChoices[i] = 2;
                    bt = new BackTrack(ringChoices);
                    // isFirst is initially true
                }
            }
        }
        // The lists are created whenever mode is above LEVEL_AMBIGAROM, even without
        // ligandsNeeded, so later size checks can read them.
        if (mode > LEVEL_AMBIGAROM) {
            bridgeBonds = new ArrayList<Bond>();
            singleLigands = new ArrayList<SingleLigand>();
            singleOrDoubleBond = new HashSet<Bond>();
            MolAtom a1, a2;
            int node1, node2;
            if (ligandsNeeded) {
                // In LEVEL_TWO ringBonds stays unfilled, so the ring test below uses bc.isRingBond
                // instead.
                if (mode == LEVEL_TWO) {
                    bc = new BondClassifier();
                    bc.classify(mol);
                    for (int i = 0; i < mol.getAtomCount(); i++)
                        ringAtoms[i] = bc.isRingAtom(i);
                }
                MolBond bond = null;
                for (int i = 0; i < bondCount; i++) {
                    bond = mol.getBond(i);
    
                    final int type = bond.getType();
                    a1 = bond.getAtom1();
                    a2 = bond.getAtom2();
                    node1 = mol.indexOf(a1);
                    node2 = mol.indexOf(a2);
    
                    // Bonds inside rings are left to the backtracking; for mode values other than
                    // LEVEL_ONE and LEVEL_TWO neither test holds and nothing is collected.
                    if ((mode == LEVEL_TWO && !bc.isRingBond(node1, node2)) ||
                            (mode == LEVEL_ONE && !ringBonds[i])) { 
                        // only bonds outside of rings can change
                        // ring bonds handled by backtracking
                        findExtraVagueBonds(type, a1, a2, node1, node2,
                                ringAtoms[node1], ringAtoms[node2]);
                    }
                }
                if (hasBondsChangingToSA() && molAr == null) {
                    molAr = getAromatizedMolecule(mol);
                }
            }
        }
        // Without ambiguous rings, one result is still given in LEVEL_TWO or when outside bonds
        // were found; otherwise isFirst is cleared so nothing is returned.
        if (!found) {
            ambigRings = null;
            ambigRingsNo = 0;
            bt = null;
            if (mode == LEVEL_TWO || (mode != LEVEL_AMBIGAROM  && (singleLigands.size() != 0
                || bridgeBonds.size() != 0))) {
            } else {
                isFirst = false;
            }
        }
    }

    /**
     * Reads AROMATIZATION_METHOD from mol rather than source and defaults to 2; method 0 returns a
     * plain clone. For method 2 the SSSR of source is computed before cloning, and only the clone
     * is aromatized.
     */
    private Molecule getAromatizedMolecule(Molecule source) {
        Integer aromMeth = (Integer) mol.getPropertyObject("AROMATIZATION_METHOD");
        if(aromMeth == null) {
            aromMeth = 2;
        } else if(aromMeth.intValue() == 0) {
            return source.clone();
        }
        if(aromMeth.intValue() == 2) {
            source.getSSSR();
        }
        Molecule arom = source.clone();
        arom.aromatize(aromMeth.intValue());
        return arom;
    }

    /**
     * Handles one non-ring bond whose atoms both pass isPossibleAromaticAtom: it tries a bridge
     * first, then a ligand with a1 as the ring atom, then with a2. Example: ring atom node1 bonded
     * to one-bond atom node2 gives SingleLigand(node1, node2). Each kept bond is also registered
     * in singleOrDoubleBond when its type is 5.
     */
    private final void findExtraVagueBonds(int bondType, MolAtom a1, MolAtom a2,
            int node1, int node2, boolean isRingAtom1, boolean isRingAtom2) {
        if (arePossibleAromaticAtoms(a1, a2)) {
            if (isEnumerableBridgeBond(bondType, a1, node1, node2, isRingAtom1, isRingAtom2, a2)) {
                Bond bondData = new Bond(node1, node2);
                bridgeBonds.add(bondData);
                setSorDBond(bondData, bondType);
            } else if (isEnumerableSingleLigand(bondType, a1, a2,
                    isRingAtom1)) {
                SingleLigand bondData = new SingleLigand(node2, node1);
                singleLigands.add(bondData);
                setSorDBond(bondData, bondType);
            } else if (isEnumerableSingleLigand(bondType, a2, a1,
                    isRingAtom2)) {
                SingleLigand bondData = new SingleLigand(node1, node2);
                singleLigands.add(bondData);
                setSorDBond(bondData, bondType);
            }
        }
    }

    /**
     * a1 must be a ring atom with fewer than four bonds, a2 must have exactly one bond, and the
     * bond type must be 1 or 5.
     */
    private boolean isEnumerableSingleLigand(int bondType, MolAtom a1,
            MolAtom a2, boolean isRingAtom1) {
        return isRingAtom1 && a1.getBondCount() < 4
                && a2.getBondCount() == 1
                && (bondType == 1 || bondType == 5)
                && isPossibleAromaticAtom(a2);
    }

    private boolean arePossibleAromaticAtoms(MolAtom a1, MolAtom a2) {
        return isPossibleAromaticAtom(a1) && isPossibleAromaticAtom(a2);
    }

    /**
     * Accepts atoms in the aromatic SMILES subset, or with atno above 118 except 134. It then
     * rejects them when the "s" query property is 0 or 1, or -2 on an atom with one bond, or when
     * the query aromaticity is 2.
     */
    private boolean isPossibleAromaticAtom(MolAtom atom) {
        final int atno = atom.getAtno();
        boolean isAromaticAtomType = MolAtom.isAromaticSMILESSubset(atno);
        isAromaticAtomType = isAromaticAtomType || atno > 118 && atno != 134;
        if (!isAromaticAtomType)
            return false;
        final int sProp = atom.getQPropAsInt("s");
        if (sProp == 0 || sProp == 1
                        || (sProp == -2 && atom.getBondCount() == 1))
            return false;
        return atom.getQueryAromaticity() != 2;
    }

    /**
     * Needs two ring atoms with fewer than four bonds each and a type 1 bond whose atom pair is
     * not matched by isAtropStereo.
     */
    private boolean isEnumerableBridgeBond(int bondType, MolAtom a1, int node1, int node2,
            boolean isRingAtom1, boolean isRingAtom2, MolAtom a2) {
        return isRingAtom1 && isRingAtom2 && a1.getBondCount() < 4
               && a2.getBondCount() < 4
               && bondType == 1
               && !isAtropStereo(node1, node2);
    }

    /**
     * Runs StereoRecognizer once per init. A definition matches when it has at least six entries,
     * starts with 3, and holds the two atoms at positions 2 and 3 in either order.
     */
    private boolean isAtropStereo(int node1, int node2) {
        if (stereoDefinitions == null) {
            StereoRecognizer stereoRecognizer = new StereoRecognizer();
            stereoRecognizer.calculateStereoAtoms(mol);
            stereoDefinitions = stereoRecognizer.getStereoDefinitions();
        }
        for (int[] def : stereoDefinitions) {
            if (def.length >= 6 && def[0] == 3
                    && (def[2] == node1 || def[2] == node2)
                    && (def[3] == node1 || def[3] == node2)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Type 5 bonds are later replaced by a query bond in changeBondToOrAromatic; because Bond
     * matches by instance, the remove branch only affects this very object.
     */
    private void setSorDBond(Bond bondData, int bondType) {
        if (bondType == 5)
            singleOrDoubleBond.add(bondData);
        else
            singleOrDoubleBond.remove(bondData);
    }
    
    /**
     * Removes from the ambiguous rings those bonds which are fused to aromatic
     * rings and belong to no other ambiguous ring, then drops the rings left
     * with a single bond.
     * @return true if any ambiguous ring remains
     */
    private final boolean removeFusedToAromatic() {
        // Counts how many ambiguous rings contain each bond; a bond shared by two of them is never
        // removed.
        int[] ambigCount = new int[mol.getBondCount()];
        for (int i = 0; i < ambigRingsNo; i++) {
            int[] ringBonds = ambigRingBonds[i];
            for (int j = 0; j < ringBonds.length; j++) {
                ambigCount[ringBonds[j]]++;
            }
        }
        
        boolean hasRingAllBondsRemoved = false;
        for (int i = 0; i < ambigRingsNo; i++) {
            int[] ringBonds = ambigRingBonds[i];
            IntVector toDelete = new IntVector(RING_SIZE);
            for (int j = 0; j < ringBonds.length; j++) {
                int b = ringBonds[j];
                MolBond bondAr = molAr.getBond(b);
                // Only a bond in exactly one ambiguous ring that is a fuse bond in molAr leaves
                // that ring's list. Example: a ring fused along bond b to a ring of type 4 bonds
                // loses b and keeps four bonds.
                if (ambigCount[b] == 1 && isAromaticFuseBond(bondAr, molAr, ringBonds)) {
                    toDelete.add(b);
                }
            }
            if (!toDelete.isEmpty()) {
                int newL = ringBonds.length - toDelete.size();
                // The cleanup below runs only when some ring is left with exactly one bond. It
                // then drops every ring with at most one bond and keeps ambigRings aligned with
                // ambigRingBonds.
                hasRingAllBondsRemoved |= newL == 1;
                int[] newRingBonds = new int[newL];
                int k = 0;
                for (int j = 0; j < ringBonds.length; j++) {
                    if (!toDelete.contains(ringBonds[j]))
                        newRingBonds[k++] = ringBonds[j];
                }
                ambigRingBonds[i] = newRingBonds;
            }
        }
        if (hasRingAllBondsRemoved) {
            ArrayList<int[]> nonRemovedRings = new ArrayList<int[]>();
            ArrayList<int[]> nonRemovedRingBonds = new ArrayList<int[]>();

            for (int i = 0; i < ambigRingsNo; i++)
                if (ambigRingBonds[i].length > 1) {
                    nonRemovedRings.add(ambigRings[i]);
                    nonRemovedRingBonds.add(ambigRingBonds[i]);
                }
            ambigRingsNo = nonRemovedRings.size();
            ambigRings = listToArray(nonRemovedRings);
            ambigRingBonds = listToArray(nonRemovedRingBonds);
        }
        return ambigRingsNo != 0;
    }

    private int[][] listToArray(List<int[]> list) {
        int[][] ret = new int[list.size()][];
        final int n = list.size();
        for (int i = 0; i < n; i++)
            ret[i] = list.get(i);
        return ret;
    }

    /**
     * Checks whether an aromatic bond has both atoms fused to aromatic bonds
     * outside of the given ring.
     * @param bondAr
     * @param molAr
     * @param ringBonds
     * @return true if the bond is an aromatic fuse bond
     */
    private boolean isAromaticFuseBond(MolBond bondAr, Molecule molAr, int[] ringBonds) {
        // A bond whose type in molAr is not 4 never counts.
        if (bondAr.getType() != 4) {
            return false;
        }
        MolAtom atom1 = bondAr.getAtom1();
        MolAtom atom2 = bondAr.getAtom2();
        return isAromaticFusedAtom(atom1, bondAr, molAr, ringBonds) &&
                isAromaticFusedAtom(atom2, bondAr, molAr, ringBonds);
    }

    private boolean isAromaticFusedAtom(MolAtom atom1, MolBond bondAr,
            Molecule molAr, int[] ringBonds) {
        // The atom needs exactly three bonds, and each of its other bonds must be in ringBonds or
        // have type 4. Example: at a junction, the fuse bond, one bond in ringBonds and one type 4
        // bond outside qualify.
        boolean fused = true;
        if (atom1.getBondCount() != 3) {
            fused = false;
        }
        for (int i = 0; i < atom1.getBondCount(); i++) {
            MolBond otherBond = atom1.getBond(i);
            if (otherBond != bondAr) {
                // This index is taken in molAr and compared with ringBonds, which holds indexes
                // computed on mol.
                int bi = molAr.indexOf(otherBond);
                if (!Ints.contains(ringBonds, bi) && otherBond.getType() != 4)
                    fused = false;
            }
        }
        return fused;
    }

    private int[][] filterRings(int[][] rings) {
        if (rings == null || rings.length == 0)
            return null;

        // The && chain short-circuits, so hasAromatic, which fills bondTypes through setBondTypes,
        // runs before isAmbigRing reads them, and only for five-membered rings.
        int ambigs = 0;
        for (int i = 0; i < rings.length; i++) {
            int[] ring = rings[i];
            boolean isAmbig = true;
            isAmbig = ring.length == RING_SIZE;
            isAmbig = isAmbig && !hasAromatic(ring);

            isAmbig = isAmbig && !containsNonAromaticAtomType(ring);
            isAmbig = isAmbig && isAmbigRing(ring);

            if (isAmbig) {
                ambigs++;
            } else {
                rings[i] = null;
            }
        }
        final int[][] ret;
        // Returns the same array when all rings pass, null when none do, and otherwise a compacted
        // copy in the original order.
        if (ambigs == rings.length) {
            ret = rings;
        } else if (ambigs == 0) {
            ret = null;
        } else {
            ret = new int[ambigs][];
            int retI = 0;
            for (int i = 0; i < rings.length; i++)
                if (rings[i] != null)
                    ret[retI++] = rings[i];
        }
        return ret;
    }

    /**
     * Among the positions whose atom passes both checks, picks the atom with fewest bonds (the
     * first on ties) and rotates it to the front. Example: qualifying positions 1 with three bonds
     * and 3 with two bonds give idx 3, so [a0,a1,a2,a3,a4] becomes [a3,a4,a0,a1,a2].
     */
    private boolean isAmbigRing(int[] ring) {
        int idx = -1;
        int minBonds = 100;
        for (int shift = 0; shift < RING_SIZE; shift++) {

            if (isAmbiguousAromaticRingAtom(mol.getAtom(ring[shift])) &&
                    hasAmbigBondTypes(bondTypes, bondTypesAr, shift)) {
                int bondCount = mol.getAtom(ring[shift]).getBondCount();
                if (bondCount < minBonds) {
                    minBonds = bondCount;
                    idx = shift;
                }
            }
        }
        if (idx > 0)
            shift(ring, idx);

        return idx >= 0;
    }

    /**
     * In the first pass molAr may not exist yet, so only bondTypes is filled.
     */
    private void setBondTypes(int[] ring) {
        BondTable btab = mol.getBondTable();
        int bondIdx;
        for (int i = 0; i < ring.length; i++) {
            bondIdx = btab.getBondIndex(ring[i], ring[(i + 1) % ring.length]);
            if (preCheck) {
                bondTypes[i] = mol.getBond(bondIdx).getType();
            } else {
                bondTypes[i] = mol.getBond(bondIdx).getType();
                bondTypesAr[i] = molAr.getBond(bondIdx).getType();
            }
        }
    }

    private int[] getBondIndexes(int[] ring) {
        int[] idxs = new int[ring.length];
        BondTable btab = mol.getBondTable();
        for (int i = 0; i < ring.length; i++) {
            idxs[i] = btab.getBondIndex(ring[i], ring[(i + 1) % ring.length]);
        }
        return idxs;
    }

    /**
     * Expects a five membered ring; checks the bond types around the atom
     * at the given position.
     * @param bondTypesP
     * @param bondTypesArP
     * @param shift
     * @return true if the bond types allow an ambiguous aromatic ring
     */
    private boolean hasAmbigBondTypes(int[] bondTypesP, int[] bondTypesArP, int shift) {
        // For the atom at shift s, bonds s and s-1 touch it and must match query type 1. Bonds s+1
        // and s+3 must match 7, and bond s+2 must match 6, unless their type in molAr is 4.
        // Example s=0: bonds 0 and 4 against 1, bonds 1 and 3 against 7, bond 2 against 6.
        final int len = RING_SIZE;
        return SearchUtil.areMatchingBondTypes(1,
                    bondTypesP[shift]) &&
                    SearchUtil.areMatchingBondTypes(1, 
                    bondTypesP[(RING_SIZE - 1 + shift) % len]) &&
                    matchingOrArom(bondTypesArP, bondTypesP, (1 + shift) % len, 7) &&
                    matchingOrArom(bondTypesArP, bondTypesP, (3 + shift) % len, 7) &&
                    matchingOrArom(bondTypesArP, bondTypesP, (2 + shift) % len, 6);
    }

    private boolean matchingOrArom(int[] bondTypesArP, int[] bondTypesP, int i, int qBondType) {
        // In the first pass the check always passes, since molAr types are not yet read.
        return preCheck || bondTypesArP[i] == 4 || SearchUtil.areMatchingBondTypes(qBondType, bondTypesP[i]);
    }

    /**
     * Fills bondTypes in both passes; only the first pass looks for types 4, 6 or 7, and the
     * second always answers false.
     */
    private boolean hasAromatic(int[] ring) {
        setBondTypes(ring);

        if (!preCheck)
            return false;

        for (int i = 0; i < RING_SIZE; i++)
            if (canBeAromaticBond(bondTypes[i], false))
                return true;
        return false;
    }

    private static boolean isAmbiguousAromaticRingAtom(MolAtom a) {
        TernaryBoolean isC = AtomTypeClassifier.isSpecifiedAtom(a, 6);
        TernaryBoolean isS = AtomTypeClassifier.isSpecifiedAtom(a, 16);
        // && binds tighter than ||, so an atom for which isSpecifiedAtom with 16 can be true
        // qualifies at any bond count, while one for 6 needs at most three bonds.
        return isS.canBeTrue() || isC.canBeTrue() && a.getBondCount() <= 3;
    }

    /**
     * Rotates left in place: ring[i] takes the old ring[(i+idx) % length].
     */
    private void shift(int[] ring, int idx) {
        if (idx == 0)
            return;
        int[] ac = (int[])ring.clone();
        for (int i = 0; i < ring.length; i++) {
            ring[i] = ac[(i + idx) % ring.length];
        }
    }

    private boolean containsNonAromaticAtomType(int[] ring) {
        // Only the first pass rejects rings by atom type: an atom counts when
        // FindAllRings.aromElements rejects an atno below 128, or when its query aromaticity is 2.
        if (!preCheck)
            return false;

        for (int i = 0; i < ring.length; i++) {
            MolAtom ma = mol.getAtom(ring[i]);
            final int atno = ma.getAtno();
            if (!FindAllRings.aromElements(atno) && atno < 128)
                return true;
            if (ma.getQueryAromaticity() == 2)
                return true;
        }
        return false;
    }

    @Override
    public boolean hasMoreElements() {
        // With one to four rings the backtracker decides. With none or five or more, one result is
        // given while isFirst holds, except when there are no rings and no outside bonds.
        // LEVEL_TWO and higher mode values only change outside bonds, so they need ligandsNeeded
        // and at least one such bond.
        if (mode < LEVEL_TWO)
        {
            if (ambigRingsNo != 0 && ambigRingsNo < MAX_RINGS)
            {
                return bt.hasMoreElements();
            }            
            else
            {
                if (ambigRingsNo < MAX_RINGS && !hasBondsChangingToSA())
                {
                    return false;
                }
                else
                {
                    return isFirst;
                }
            }
        }
        else
        {
            return isFirst && ligandsNeeded && hasBondsChangingToSA();
        }
    }

    private boolean hasBondsChangingToSA()
    {
        return singleLigands != null && singleLigands.size() != 0
            || bridgeBonds != null && bridgeBonds.size() != 0;
    }

    @Override
    public Molecule nextElement() {
        // Must follow a true hasMoreElements.
        Molecule result = null;

        if (hasMoreElements()) {
            // Five or more rings give one result from createCommon. No rings give a plain clone,
            // from molAr below LEVEL_TWO and from mol otherwise. Any other case takes the next
            // ring configuration.
            if (bt == null || ambigRingsNo >= MAX_RINGS) {
                if (ambigRingsNo >= MAX_RINGS) {
                    isFirst = false;
                    result = createCommon();
                } else {
                    isFirst = false;
                    if (molAr == null) { // just changing ligands
                        molAr = getAromatizedMolecule(mol);
                    }
                    result = mode < LEVEL_TWO ? molAr.clone() : mol.clone();
                }
            } else {
                int[] nextConfig = bt.nextElement();
                result = generateOutMol(nextConfig);
            }
        } 
        // In LEVEL_TWO every collected bond changes. In lower modes a ligand changes only when its
        // ring atom has another bond of type 4, 6, 7 or 0 in this result, and a bridge only when
        // both atoms do, so the ring choices above decide which bonds change.
        if (mode > LEVEL_AMBIGAROM && ligandsNeeded) {
            if (mode == LEVEL_TWO) {
                for (int i = 0; i < singleLigands.size(); i++) {
                    SingleLigand si = singleLigands.get(i);
                    changeBondToOrAromatic(result, si);
                    changeOtherAtomToOrAromatic(result, si);
                }
                for (int i = 0; i < bridgeBonds.size(); i++) {
                    changeBondToOrAromatic(result, bridgeBonds.get(i));
                }
            } else {
                for (int i = 0; i < singleLigands.size(); i++) {
                    SingleLigand si = singleLigands.get(i);
                    if (canBeAromaticAtom(result, si.getSingleLigand(), si.getStartPoint())) {
                        changeBondToOrAromatic(result, si);
                        changeOtherAtomToOrAromatic(result, si);
                    }
                }
                for (int i = 0; i < bridgeBonds.size(); i++) {
                    Bond b = bridgeBonds.get(i);
                    if (canBeAromaticAtom(result, b.node1, b.node2) &&
                            canBeAromaticAtom(result, b.node2, b.node1)) {
                        changeBondToOrAromatic(result, bridgeBonds.get(i));
                    }
                }
            }
        }
        result.setPropertyObject(PRE_AAENUM, mol);
        return result;
    }

    /**
     * Acts on the one-bond atom: atno 134 is skipped, query aromaticity 0 becomes 3, values 1 to 3
     * stay, and any other value throws IllegalArgumentException.
     */
    private void changeOtherAtomToOrAromatic(Molecule m, SingleLigand ligand) {
        MolAtom otherAtom = m.getAtom(ligand.getStartPoint());
        if (otherAtom.getAtno() == 134) {
            return;
        }
        int aromaticity = otherAtom.getQueryAromaticity();
        switch (aromaticity) {
        case 0:
            otherAtom.setQueryAromaticity(3);
            break;
        case 1:
        case 2:
        case 3:
            break;
        default:
            throw new IllegalArgumentException("Invalid aromaticity: " + aromaticity);
        }
    }

    private void changeBondToOrAromatic(Molecule r, Bond bond) {
        if (singleOrDoubleBond.contains(bond))
            insertQueryBond(r, bond);
        else
            addAromToBond(bond.getBond(r), true);
    }
    
    private final void insertQueryBond(Molecule r, Bond bond2) {
        MolBond bond = bond2.getBond(r);

        // The replacement keeps both atoms and the flags and takes type 0; an existing query
        // string q becomes q + ";-,=,:".
        QueryBond qb = new QueryBond(bond.getAtom1(), bond.getAtom2(), bond.getFlags());
        qb.setType(0);
        String qstr = bond.getQuerystr();
        if (qstr == null)
            qb.setQuerystr("-,=,:");
        else
            qb.setQuerystr(qstr + ";-,=,:");
        r.removeBond(bond);
        r.add(qb);
    }

    /**
     * Returns true when any bond of the atom, other than one whose index in m equals ligandIndex,
     * has type 4, 6, 7 or 0; false when none does.
     */
    private final boolean canBeAromaticAtom(Molecule m, int atom, int ligandIndex) {
        // todo: extend to complex bonds!
        MolAtom a = m.getAtom(atom);
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond bond = a.getBond(i);
            if (m.indexOf(bond) != ligandIndex)
                if (canBeAromaticBond(bond.getType(), true)) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Type 0 counts only when isValidANY is set, as canBeAromaticAtom does; hasAromatic passes
     * false.
     */
    private final boolean canBeAromaticBond(int type, boolean isValidANY) {
        return type == 4 || type == 6 || type == 7 ? true : (
                (isValidANY && type == 0));
    }

    private Molecule generateOutMol(int[] nextConfig) {
        return generateOutMolFast(nextConfig);
    }

    private Molecule generateOutMolFast(int[] nextConfig) {
        // Rings with choice 0 are restored first; rings with another choice are set to type 4
        // afterwards, so a bond shared by a restored ring and a type 4 ring ends as 4. Bonds taken
        // out by removeFusedToAromatic keep their molAr type.
        Molecule r = molAr.clone();
        r.setValenceCheckEnabled(false);
        if (ambigRingsNo != 0) {
            for (int i = 0; i < ambigRingsNo; i++) {
                final int[] ring = ambigRings[i];
                final int[] ringBonds = ambigRingBonds[i];
                if (nextConfig[i] == 0) {
                    r.getAtom(ring[0]).putProperty("DO_NOT_AROMATIZE", 1);
                    changeToOriginal(r, ringBonds);
                }
            }
            
            for (int i = 0; i < ambigRingsNo; i++) {
                final int[] ringBonds = ambigRingBonds[i];
                if (nextConfig[i] != 0) {
                    changeToAromaticByBonds(r, ringBonds, false);
                }
            }
        }
        return r;
    }
    
    private Molecule createCommon() {
        // Works on mol rather than molAr and applies the or mapping to every remaining ring bond,
        // so types 1 and 2 become 6 and 7.
        Molecule mol1 = mol.clone();
        if (ambigRingBonds != null) {
            for (int i = 0; i < ambigRingBonds.length; i++)  {
                final int[] ringBonds = ambigRingBonds[i];
                changeToAromaticByBonds(mol1, ringBonds, true);                
            }
        }
        return mol1;
    }

    /**
     * Writes each original type from mol into the low four bits of the flags and keeps the other
     * bits. Example: flags 0x34 with original type 2 become 0x32.
     */
    private void changeToOriginal(Molecule mol1, int[] ringBonds) {
        for (int j = 0; j < ringBonds.length; j++) {
            final int origBt = mol.getBond(ringBonds[j]).getType();
            MolBond b = mol1.getBond(ringBonds[j]);
            final int flags = b.getFlags();
            final int otherFlags = flags & ~0xf;
            b.setFlags(otherFlags | origBt);
        }
    }

    private void changeToAromaticByBonds(Molecule mol1, int[] ringBonds,
            boolean or) {
        for (int b : ringBonds) {
            addAromToBond(mol1.getBond(b), or);
        }
    }

    /**
     * Without or, the type becomes 4. With or, 1 maps to 6, 2 to 7, and 3 and 5 to 0; every other
     * type, 4 included, is kept.
     */
    private final void addAromToBond(MolBond b, boolean or) {
        final int flags = b.getFlags();
        int newBt;
        if (!or) {
            newBt = 4;
        } else {
            newBt = flags & 0xf;
            switch (newBt) {
            case 1:
                newBt = 6;
                break;
            case 2:
                newBt = 7;
                break;
            case 3:
                newBt = 0;
                break;
            case 5:
                newBt = 0;
                break;
            default:
                break;                
            }
        }
        b.setFlags((flags & ~0xf) | newBt);
    }
    
    @Override
    public void setFeatures(int features) {
        ligandsNeeded = true;
        mode = features & MASK;
        // other feature combinations keep the masked value as mode
        switch (mode) {
        case 4:
            mode = LEVEL_AMBIGAROM; break;
        case 68:
            mode = LEVEL_TWO; ligandsNeeded = false; break;
        case 16388:
            mode = LEVEL_ONE; break;
        case MASK:
            mode = LEVEL_TWO; break;
        default:
            break;
        }
    }

    /**
     * Uses a fresh instance in the default LEVEL_ONE mode and reports whether any ring survives
     * both filter passes and fuse removal.
     */
    public static boolean hasAmbiguousRing(Molecule mol) {
        return new AmbiguousAromaticEnumerator(mol).ambigRingsNo > 0;
    }

    /**
     * Returns null when no ring passes filterRings and an empty array when removeFusedToAromatic
     * drops every ring; entries hold bond indexes of mol.
     */
    public static int[][] getAmbigousAromaticRingBonds(Molecule mol) {
        return new AmbiguousAromaticEnumerator(mol).ambigRingBonds;
    }
}
