package com.beldetia.search.mcs.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Calculates Extended Connectivity Fingerprint like atom hash codes.
 */
public class EcfpCalculator {
            
    /**
     * Calculates hash code arrays from the initial hash codes that
     * characterize the local environment of atoms up to the given
     * maximum radius. Hash codes with radii from 1 up to the 
     * maximum radius are calculated. Radius 0 is not calculated
     * because it corresponds to the atom itself and must be provided
     * externally as input. 
     * 
     * @param mol The input molecule.
     * @param atomHashCodes The hash codes of atoms characterizing 
     * the atoms themselves.
     * @param bondHashCodes The hash codes of bonds characterizing bond
     * properties.
     * @param maxRadius The maximum radius to consider for each atom.
     * Must not be larger than the number of atoms in the molecule divided 
     * by 2 rounded down. Odd and even maximum radii are both allowed.
     * 
     * @return An integer array indexed by [atom, radius]. The radius is
     * less than or equal to the maximum radius.  
     */
            
    public static int[][] calculateHashCodes(Molecule mol, 
            int[] atomHashCodes, int[] bondHashCodes, int maxRadius) {
        
        if(atomHashCodes == null || atomHashCodes.length != mol.getAtomCount()) {
            throw new IllegalArgumentException("Illegal atom hash code array.");
        }
        if(bondHashCodes == null || bondHashCodes.length != mol.getBondCount()) {
            throw new IllegalArgumentException("Illegal bond hash code array.");            
        }
        if(maxRadius > mol.getAtomCount()/2) {
            throw new IllegalArgumentException("Maximum radius must not be "
                    + "larger than atomCount/2.");
        }
        final int aCount = mol.getAtomCount();
        int[][] hashCodes = new int[aCount][maxRadius+1];
        
        // start with the atom hash codes
        for(int i=0; i<aCount; i++) {
            hashCodes[i][0] = atomHashCodes[i];
        }
        
        final int hashFactor = 0x2b3; // 691
        
        // Radius k is built only from the radius k-1 codes of the atom and its ligands. The radius
        // loop must therefore stay outermost, so that every atom has its k-1 code before any k
        // code is computed.
        for(int k=1; k<=maxRadius; k++) {
            for(int i=0; i<aCount; i++) {
                MolAtom a = mol.getAtom(i);
                LigandData[] ldata = new LigandData[a.getBondCount()];
                for(int j=0; j!= a.getBondCount(); j++) {
                    int ligandIndex = mol.indexOf(a.getLigand(j));
                    int bondHashCode = bondHashCodes[mol.indexOf(a.getBond(j))];                    
                    ldata[j] = new LigandData(bondHashCode, 
                            hashCodes[ligandIndex][k-1]);
                }
                // Sorting makes the hash independent of the order in which the atom lists its
                // bonds.
                Arrays.sort(ldata);
                
                // The hash starts with the ligand count, then mixes in the radius, the atom's own
                // previous code and each sorted (bond, ligand) pair. Each step is h*691 xor x, and
                // int overflow wraps silently. For example, with two ligands at radius 1: 2*691 =
                // 1382, and xor 1 gives 1383.
                int h = ldata.length;
                h = h *hashFactor ^ k;
                h = h *hashFactor ^ hashCodes[i][k-1];
                for(int j=0; j!=ldata.length; j++) {
                    h = h *hashFactor ^ ldata[j].bondHashCode;
                    h = h *hashFactor ^ ldata[j].atomHashCode;
                }
                hashCodes[i][k] = h;
            }
        }
        return hashCodes;
    }
    
    /**
     * Calculates the number of bonds within the radius with respect to each
     * atom. As opposed to the hash codes, there is a circular environment
     * of each atom including its own bonds. For example the atom with
     * radius 0 have no bonds, but has one atom (including itself).
     * <p>
     * Note that index 0 is worthless unless there exists a self loop at
     * the current atom.
     * 
     * @param mol The input molecule.
     * @param maxRadius The maximum radius to consider for each atom.
     * Must not be larger than the number of atoms in the molecule divided 
     * by 2 rounded down. Odd and even maximum radii are both allowed.
     * 
     * @return An integer array indexed by [atom, radius]. Radius is
     * less than or equal to the maximum radius, but index 0 is worthless as
     * described above.  
     */
    public static int[][] calculateBondCounts(Molecule mol, 
            int maxRadius) {
        
        if(maxRadius > mol.getAtomCount()/2) {
            throw new IllegalArgumentException("Maximum radius must not be "
                    + "larger than atomCount/2.");
        }
        final int aCount = mol.getAtomCount();
        int[][] bondCounts = new int[aCount][maxRadius+1];
        
        // radius 0
        for(int i=0; i<aCount; i++) {
            bondCounts[i][0] = 0;
        }
        
        // Holds the bond set of each atom for the previous radius. It is empty at radius 0, so
        // radius 1 yields only the atom's own bonds.
        BitSet[] currBonds = newBitSetArray(aCount);        
        
        for(int k=1; k<=maxRadius; k++) {
            BitSet[] prevBonds = currBonds;
            currBonds = newBitSetArray(aCount);
            
            for(int i=0; i<aCount; i++) {
                MolAtom a = mol.getAtom(i);
                BitSet bonds = currBonds[i];
                
                for(int j=0; j!= a.getBondCount(); j++) {
                    int bondIndex = mol.indexOf(a.getBond(j));
                    int ligandIndex = mol.indexOf(a.getLigand(j));
                    
                    bonds.set(bondIndex);
                    // The atom's own bonds plus every bond within k-1 of each ligand give all
                    // bonds within radius k. For the chain A-B-C-D, A counts 1 bond at radius 1
                    // and {AB, BC} = 2 at radius 2.
                    bonds.or(prevBonds[ligandIndex]);
                }
                
                bondCounts[i][k] = bonds.cardinality();
            }
        }
        
        return bondCounts;
    }
    
    private static BitSet[] newBitSetArray(int count) {
        BitSet[] result = new BitSet[count];
        for(int i=0; i<result.length; i++)
            result[i] = new BitSet();
        return result;
    }
    
    /**
     * Ordered by bond hash, then atom hash. equals agrees with compareTo, so equal pairs sort next
     * to each other.
     */
    private static class LigandData implements Comparable<LigandData>{
        int bondHashCode;
        int atomHashCode;

        private LigandData(int bondHashCode, int atomHashCode) {
            this.bondHashCode = bondHashCode;
            this.atomHashCode = atomHashCode;
        }
        
        @Override
        public int compareTo(LigandData o) {
            // Uses an explicit comparison rather than subtraction, which could overflow for int
            // values far apart.
            if(bondHashCode != o.bondHashCode) 
                return (bondHashCode < o.bondHashCode) ? -1 : 1;
            if(atomHashCode != o.atomHashCode) 
                return (atomHashCode < o.atomHashCode) ? -1 : 1;            
            return 0;
        }
        
        @Override
        public boolean equals(Object o) {
            return (o instanceof LigandData && compareTo((LigandData)o) == 0);
        }

        @Override
        public int hashCode() {
            return bondHashCode ^ atomHashCode;
        } 
    }
}
