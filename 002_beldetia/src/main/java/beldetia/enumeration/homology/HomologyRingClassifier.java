package beldetia.enumeration.homology;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Groups SSSR rings that share at least two atoms into ring systems, then derives per-system bit
 * flags and element counts. All per-system arrays are indexed by the same system index r, from 0
 * to ringNum - 1.
 */
public class HomologyRingClassifier
    implements HomologyPropertyRingClassifier,
               HomologyPropertyStructureClassifier {

    /**
     * For each atom, the index of the ring system that claimed it last, or -1 for an atom in no
     * ring system.
     */
    private int[] ringIndex;
    //contains the atoms of each ring-system
    private int[][] rings = null;
    //stores the types of ring-system
    private int[] ringTypes;
    //the following values stores the position of the specific types in
    //the above array
    private static final int MONOCYC_OFF = 0;
    private static final int FUSED_OFF = 1;
    private static final int ALIPH_OFF = 2;
    private static final int AROM_OFF = 3;
    private static final int CARBO_OFF = 4;
    private static final int HETERO_OFF = 5;
    private static final int SAT_OFF = 6;
    private static final int UNSAT_OFF = 7;
    private static final int HETAROM_OFF = 8;
    
    /**
     * Per system, a count of ring atoms for each atomic number in the 0..118 index range.
     */
    private int[][] ringAtomType = null;
    /**
     * 0x55 sets bits 0, 2, 4 and 6, so a new system reads as monocyclic, aliphatic, carbohydro and
     * saturated until the setters clear those bits.
     */
    private static final int DEFAULT_RING_TYPE = 0x55;

    ///contains the result of ring perception
    private int[][] sssr = null;
    /**
     * Bond indexes for each SSSR ring, in the same order as sssr.
     */
    private int[][] sssrBonds = null;
    //the array of sssr indeces present in ever single ring-system in this molecule
    private int[][] sysSssrInd;
    private static final Logger logger = Logger.getLogger(HomologyRingClassifier.class.getName());


    /** the number od rings **/
    int     ringNum = 0;

    /** the library that handles the molecule **/
    Molecule mol = null;

    public HomologyRingClassifier(){
    }

    /**
     * The molecule must not be null, because setMolecule reads its atom count at once.
     */
    public HomologyRingClassifier(Molecule m){
        setMolecule(m);
    }

    /**
     *
     * @param m the molecule
     */
    public void setMolecule(Molecule m) {
        // Clearing rings makes the next accessor rerun perception; the old sssr and ringAtomType
        // are replaced there rather than here.
        this.mol = m;
        rings = null;
        ringTypes = null;
        ringNum = 0;
        //initialize the ringIndex content
        ringIndex = ArrayTools.createArray(mol.getAtomCount(), -1);
        sysSssrInd = null;
    }

    /**
     * put the fused rings that overlap each other into a one int[]
     */
    private void findFusedRings() {
        // Perception runs at most once per molecule; setMolecule is the only place that resets
        // rings to null.
        if (rings != null ){
            return;
        }
        if (mol == null){
            return;
        }
        //get the sssr of the molecule
        getSssr();

        //e.g: sssrConnections[i][j] gives the number of common atoms in the i-th and j-th sssr ring
        //if sssrConnections[i][j] == 2, then the two rings are connected (with two atoms)
        int[][] sssrConnections = getRingConnections();

        //get the systems of connected sssr rings as arrays of sssr indexes
        sysSssrInd = getSystemsOfSSSR(sssrConnections);
        // ringNum is set by getSystemsOfSSSR, so these arrays can only be allocated after that
        // call.
        rings = new int[ringNum][];
        ringTypes = ArrayTools.createArray(ringNum, DEFAULT_RING_TYPE);
        ringAtomType = new int[ringNum][119];
        for (int i = 0, n = ringAtomType.length; i < n; i++) {
        	Arrays.fill(ringAtomType[i], 0);
        }
        //initialize the ringIndex content
        ringIndex = ArrayTools.createArray(mol.getAtomCount(), -1);
        //specify the actual atoms and indeces for the rings
        boolean[] isInThisSys = null;
        // The SSSR must be read before the connection matrix, and the matrix before grouping,
        // since each step reads the previous one's result.
        for (int r = 0; r < ringNum; r++){
        	//collects the atom indexes of the ring system
            IntVector ringAtoms = new IntVector();
            //ringTypes are used as bit arrays, 0 = monocyc, 1 = fused
            setFused(r, sysSssrInd[r].length > 1 );
            // Fused SSSR rings share atoms, so without this per-system mark a shared atom would be
            // listed twice in rings[r].
            isInThisSys = new boolean[mol.getAtomCount()];
            //the subRing index ~ sssr index ~ ith data structure of sssr
            for (int subR = 0; subR < sysSssrInd[r].length; subR++) {
                //index of sssr structure
                int sssrInd = sysSssrInd[r][subR];
                //a. atom index contained by the ring
                for (int a = 0; a < sssr[sssrInd].length; a++) {
                    int atomInd = sssr[sssrInd][a];
                    //if the actual atom already builded into a ring we can skip this step
                    if (!isInThisSys[atomInd]) {
                        ringAtoms.add(atomInd);
                        // Systems that share only one atom stay separate, so such an atom keeps
                        // the index of the later system.
                        ringIndex[atomInd] = r;
                        //sign that we are done with this atom
                        isInThisSys[atomInd] = true;
                    }
                }
            }
            //write the array of ring atom indeces to the location corresponding to the ring
            rings[r] = ringAtoms.toArray();
            //specify the ring properties according to the actual ringtype
            specifyRingType(r);
        }
    }

    /**
     * Specifies the ring type from the atoms and bonds builded to the ring.
     * @param sysInd the index of the given ring system
     */
    private void specifyRingType(int sysInd) {
        //get all atoms that are builded into the ring
        for (int i = 0; i < rings[sysInd].length; i++) {
            // Hetero flags depend only on atoms; aromatic and unsaturation flags depend only on
            // bonds, below.
            MolAtom atom = mol.getAtom(rings[sysInd][i]);
            //check if the actual ring contains hetero atom or not
            switch (getHeteroType(atom)) {
                case 1: setHetero(sysInd, true, false);        break;
                case 2: setHetero(sysInd, true, true);         break;
                default:                                       break;
            }
            //increment the quantity of the actual atom
            if (atom.getAtno() < 118) {
                // Atomic numbers of 118 or more are not counted, so a query atom never touches the
                // element counts.
                ringAtomType[sysInd][atom.getAtno()]++;
            }
        }

        //check the bonds builded to the ring
        for (int sssrInd : sysSssrInd[sysInd]) {
            // A bond shared by two fused SSSR rings is visited once per ring; this is harmless
            // because the setters only OR or AND fixed bits.
            for (int i = 0; i < sssrBonds[sssrInd].length; i++) {
                MolBond bond = mol.getBond(sssrBonds[sssrInd][i]);
                int bondTyp = bond.getType();
                //to check if the bond is builded from hetero atom(s)
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                boolean possiblyHetero = getHeteroType(atom1) != 0 || getHeteroType(atom2) != 0;
                //the bond type decides the aromatic and unsaturation flags
                switch (bondTyp) {
                // Types 0 and 4 both set the aromatic bit; only 4 clears the aliphatic bit 0x4.
                // Types 2, 3, 4 and 7 clear bit 0x40, which getSaturated reads.
                case 0:
                    setAromatic(sysInd, true, true, possiblyHetero);
                    setUnSaturated(sysInd, true, true);
                    break;
                case 2:
                case 3:
                    setUnSaturated(sysInd, true, false);
                    break;
                case 4:
                    setAromatic(sysInd, true, false, possiblyHetero);
                    setUnSaturated(sysInd, true, false);
                    break;
                case 5:
                    setUnSaturated(sysInd, true, true);
                    break;
                case 6:
                    setAromatic(sysInd, true, true, possiblyHetero);
                    break;
                case 7:
                    setAromatic(sysInd, true, true, possiblyHetero);
                    setUnSaturated(sysInd, true, false);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * @return 1 for a hetero atom, 2 for a possibly hetero query atom, 0 otherwise
     */
    private int getHeteroType(MolAtom atom) {
        // Any element up to 118 other than 6 and 1 counts as hetero; 131 and 132 are the
        // possibly-hetero query values.
        int atNo = atom.getAtno();
        if (atNo != 6 && atNo != 1 && atNo <= 118) {
            return 1;
        }
        if (atNo == 131) {
            return 2;
        }
        if (atNo == 132) {
            return 2;
        }
        return 0;
    }

    /**
     * When ambig is true, bit 0x40 keeps its current value rather than being set.
     */
    private void setUnSaturated(int sysInd, boolean b, boolean ambig) {
        //set/clear bit(7) that represents if the ring contains
        //strong unsaturation or not
        ringTypes[sysInd] = b ? ringTypes[sysInd] | 0x80 : ringTypes[sysInd] & ~0x80;
        //set/clear bit(6), which represents ambiguous unsaturation (aromatic bonds)
        ringTypes[sysInd] = ambig ? ringTypes[sysInd] : ringTypes[sysInd] & ~0x40;
    }

    /**
     * Bit 0x100 is only ever set, never cleared, so one hetero-touching aromatic bond marks the
     * whole system.
     */
    private void setAromatic(int sysInd, boolean b, boolean ambig, boolean possiblyHetero) {
        //set/clear bit(3), that represents if the ring contains
        //aromatic bond(s) or not
        ringTypes[sysInd] = b ? ringTypes[sysInd] | 0x8 : ringTypes[sysInd] & ~0x8;
        //set/clear bit(2), which represents if beside actual aromatic bonds
        //possible aromatic bonds are also designed in the ring
        ringTypes[sysInd] = ambig ? ringTypes[sysInd] : ringTypes[sysInd] & ~0x04;
        //set/clear bit(8) that states if the actual ring system is a hetero one
        ringTypes[sysInd] = possiblyHetero ? ringTypes[sysInd] | 0x100 : ringTypes[sysInd];
    }

    /**
     * A single unambiguous hetero atom clears 0x10 for the system, and no call sets it back.
     */
    private void setHetero(int sysInd, boolean b, boolean ambig) {
        //set/clear bit(5) that represents if the ring contains
        //hetero atom or not
        ringTypes[sysInd] = b ? ringTypes[sysInd] | 0x20 : ringTypes[sysInd] & ~0x20;
        //set/clear bit(4), which represents if beside actual hetero atom
        //possible hetero atom is also built to the ring
        ringTypes[sysInd] = ambig ? ringTypes[sysInd] : ringTypes[sysInd] & ~0x10;
    }

    private void setFused(int r, boolean b) {
        if (b) {
            ringTypes[r] |=  0x2;
            ringTypes[r] &= ~0x1;
        } else {
            ringTypes[r] |=  0x1;
            ringTypes[r] &= ~0x2;
        }
    }

    /**
     * These getters read ringTypes directly, so perception must already have run through getRings,
     * getRingTypes, getRingIndex or getRing.
     */
    public boolean getMonocyclic(int r) {
        return (ringTypes[r] & 0x1) > 0;
    }

    @Override
    public boolean getFused(int r) {
        return (ringTypes[r] & 0x2) > 0;
    }

    public boolean getAliphatic(int r) {
        return (ringTypes[r] & 0x4) > 0;
    }

    public boolean getAromatic(int r) {
        return (ringTypes[r] & 0x8) > 0;
    }
    
    public boolean getHeteroAromatic(int r) {
    	return (ringTypes[r] & 0x100) > 0;
    }

    public boolean getCarboHydro(int r) {
        return (ringTypes[r] & 0x10) > 0;
    }

    public boolean getHetero(int r) {
        return (ringTypes[r] & 0x20) > 0;
    }

    /**
     * Number of atoms from a specific type in the given ring system.
     * @param r
     * @param atNo
     * @return number of atoms of specific type in the given ring system
     */
    public int getAtomNumber(int r, int atNo) {
        // atNo must be in 0..118; values 118 and above always read 0.
        return ringAtomType[r][atNo];
    }

    @Override
    public boolean getSaturated(int r) {
        return (ringTypes[r] & 0x40) > 0;
    }

    @Override
    public boolean getUnsaturated(int r) {
        return (ringTypes[r] & 0x80) > 0;
    }

    /*
     * @param sssrConnections sssr connection matrix
     */
    private int[][] getSystemsOfSSSR(int[][] sssrConnections) {
        //the list of single ring sets forming a sssr
        List<int[]> sysSssrInd = new ArrayList<int[]>();
        //boolean array storing if an sssr have been already used
        boolean[] usedRing = null;
        // Each SSSR ring ends up in exactly one system, found by depth-first search over the fused
        // links.
        usedRing = new boolean[sssr.length];
        /*
         * go through the sssr rings to find fused rings. Sssr[n] cannot connect to sssr[m] if m < n
         */
        for(int i = 0; i < sssr.length; i++) {
            if (usedRing[i]) {
                continue;
            }
            //the coherent fused ring system
            IntVector ringSys = new IntVector();
            //list for processing rings
            IntVector toProcessV = new IntVector();
            toProcessV.add(i);
            while (toProcessV.size() > 0) {
                //get and remove the last element
                int currRing = toProcessV.removeLast();
                // A ring can be pushed more than once through different neighbours; only its first
                // pop counts.
                if (usedRing[currRing]) {
                    continue;
                }
                usedRing[currRing] = true;
                ringSys.add(currRing);
                // Starting at i + 1 is enough because every ring below i already belongs to an
                // earlier system.
                for (int j = i + 1; j < sssr.length; j++) {
                    if (sssrConnections[currRing][j] == CONNECTION_FUSED) {
                        toProcessV.add(j);
                    }
                }
            }
            sysSssrInd.add(ringSys.toArray());
        }
        // One system per start ring that had not been reached, so ringNum equals the number of
        // connected components.
        ringNum = sysSssrInd.size();
        return sysSssrInd.toArray(new int[0][]);
    }

    //constant for the connection-table of rings, indicates that the
    //rings (element[i][j]) are fused, which means that they have two
    //common atom
    public static final int CONNECTION_FUSED = 2;
    /**
     * Finds connections between rings. Rings are connecting if they share at least two atoms.
     * @return int matrix where if the value of the matrix is 2, the two rings are connected (fused), otherwise they are not
     */
    private int[][] getRingConnections() {
        // Each cell counts shared atoms, capped at CONNECTION_FUSED. For example, rings sharing
        // one atom read 1 and are not fused, while rings sharing three atoms stop at 2.
        int[][] sssrConnections = new int[sssr.length][sssr.length];

        for (int i = 0; i < sssr.length; i++) {
            for (int j = 0; j < sssr[i].length; j++) {
                for (int m = i+1; m < sssr.length; m++) {
                    for (int n = 0; n < sssr[m].length; n++) {
                        if ((sssr[i][j] == sssr[m][n]) &&
                            (sssrConnections[i][m] != CONNECTION_FUSED))   {
                            sssrConnections[i][m] += 1;
                            sssrConnections[m][i] += 1;
                        }
                    }
                }
            }
        }
        return sssrConnections;
    }

    /**
     * Get the sssr and the sssr bonds of the current molecule.
     */
    private void getSssr() {
        sssr = mol.getSSSR();
        sssrBonds = mol.getSSSRBonds();
        // The guard skips building the dump string unless FINEST is enabled.
        if (logger.isLoggable(Level.FINEST)) {
        	logger.finest("sssr: " + dumpIntIntArray(sssr));
        }
        if (logger.isLoggable(Level.FINEST)) {
        	logger.finest("sssrBonds: " + dumpIntIntArray(sssrBonds));
        }
    }

    /**
     * Puts each ring on its own line, in sssr order.
     */
    private static String dumpIntIntArray(int[][] sssrArr) {
    	StringBuffer sb = new StringBuffer();
    	for (int[] v : sssrArr) {
    		sb.append("\n");
    		sb.append(Arrays.toString(v));
    	}
    	return sb.toString();
	}

	public int[][] getRings() {
        if(rings == null) {
            findFusedRings();
        }
        return rings;
    }

    public int[] getRingTypes() {
        if(rings == null) {
            findFusedRings();
        }
        return ringTypes;
    }
    
    
    public int getRingIndex(int atomInd){
    	if (rings == null) {
    		findFusedRings();
        }
        return ringIndex[atomInd];
    }
    
    public int[] getRing(int index){
    	if(rings==null){
    		findFusedRings();
    	}
    	return rings[index];	
    }
    /**
     * A neighbour qualifies if it lies in any ring system or has atomic number 1; before
     * perception ringIndex is all -1, so only the atomic-number-1 test applies.
     */
    @Override
    public int[] getHgMappableNeighbours(int atomInd) {
        IntVector neighV = new IntVector();
        MolAtom atom = mol.getAtom(atomInd);
        int n = atom.getBondCount();
        for (int i = 0; i < n; i++) {
            int neighInd = mol.indexOf(atom.getLigand(i));
            if ((ringIndex[neighInd] >= 0 ) ||
                (mol.getAtom(neighInd).getAtno() == 1)) {
                neighV.add(neighInd);
            }
        }
        return neighV.toArray();
    }

    @Override
    public int[] getNeighbours(int atomInd) {
        IntVector neighV = new IntVector();
        MolAtom atom = mol.getAtom(atomInd);
        int n = atom.getBondCount();
        for (int i = 0; i < n; i++) {
            int neighInd = mol.indexOf(atom.getLigand(i));
            neighV.add(neighInd);
        }
        return neighV.toArray();
    }

    /**
     * Like the accessors below, this reads the perception arrays without triggering perception.
     */
    @Override
    public int[] getMatchableAtoms(int critInd) {
        return rings[critInd];
    }

    @Override
    public int getQuantityOfAtomType(int critInd, int type) {
        // Type 1 counts atomic-number-1 neighbours of ring atoms, since such atoms are never ring
        // members.
        if (type == 1) {
            int num = 0;
            for (int a : rings[critInd]) {
                for (int n : getHgMappableNeighbours(a)) {
                    if (mol.getAtom(n).getAtno() == 1) {
                        num++;
                    }
                }
            }
            return num;
        } else {
            return ringAtomType[critInd][type];
        }
    }

    @Override
    public int getAtNoOfAtom(int m) {
        return mol.getAtom(m).getAtno();
    }

    @Override
    public int getIsotopeOfAtom(int m) {
        return mol.getAtom(m).getMassno();
    }

    @Override
    public int getNumberOfRingAtoms(int ringIndex) {
        return rings[ringIndex].length;
    }

    @Override
    public int getNumberOfRings(int ringIndex) {
        return sysSssrInd[ringIndex].length;
    }

    @Override
    public int getQuantityOfBonds(int strIndex, int type) {
        // The BitSet counts a bond shared by fused SSSR rings once. For two six-membered rings
        // sharing one bond of the same type, the count is 11, not 12.
        BitSet bondIndexes = new BitSet(mol.getBondCount());
        int[] sssrIndexes = sysSssrInd[strIndex];
        int bondCount = 0;
        for (int sssrInd : sssrIndexes) {
            for (int b : sssrBonds[sssrInd]) {
                if (mol.getBond(b).getType() == type && !bondIndexes.get(b)) {
                    bondIndexes.set(b);
                    bondCount++;
                }
            }
        }
        return bondCount + HomologyConversionUtil.getAdditionalBondsFromAromatic(strIndex, type, this);
    }

    /**
     * Each ring atom is repeated once per neighbour that is neither in a ring system nor of atomic
     * number 1. For example, 4 neighbours with 3 mappable gives one entry.
     */
    @Override
    public int[] getAttachAtoms(int strIndex) {
        IntVector atoms = new IntVector();
        for (int a : rings[strIndex]) {
            int i = getHgMappableNeighbours(a).length;
            int n = getNeighbours(a).length;
            for (; i < n; i++) {
                atoms.add(a);
            }
        }
        return atoms.toArray();
    }
}
