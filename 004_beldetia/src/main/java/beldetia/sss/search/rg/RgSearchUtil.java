/*
 * Static helpers for R-group search. They store and read a 1-based atom ID kept as a query
 * property, and they interpret and compare cis/trans and chirality codes. They also remove R-nodes
 * from a molecule while returning an old-to-new index map, and compare hit arrays for repeats and
 * overlap. getAtomID returns 0 until setAtomIDs or setAtomID has tagged the atom.
 */
package beldetia.sss.search.rg;

import beldetia.common.util.IntVector;
import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class RgSearchUtil {

	/**
	 * Query property key under which atom IDs are stored.
	 */
	private static final String ID_PROP_NAME = "rgsearch_id";

	/**
	 * Sets 1-based atom index IDs to all atoms.
	 */
	public static void setAtomIDs(final Molecule m) {
		int atomCount = m.getAtomCount();
		for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
			setAtomID(m.getAtom(atomIndex), atomIndex + 1);
		}
	}
	
	/**
	 * Sets atomID to atom.
	 */
	public static void setAtomID(final MolAtom atom, final int id) {
		atom.setQProp(ID_PROP_NAME, id);
	}
	
	/**
	 * Returns atomID of atom. If the atom has no ID it returns 0.
	 */
	public static int getAtomID(final MolAtom atom) {
		final Object prop = atom.getQProp(ID_PROP_NAME);
		if (prop != null) {
			// The cast expects the property to hold an Integer, as setAtomID writes it.
			return (Integer)prop;
		}
		return 0;
	}

	/**
	 * After keeping bits 0x40, 0x80 and 0x100, the flag counts as relevant only when exactly one
	 * of 0x80 and 0x40 is set. For example, 0x80 gives true, while 0xc0 and 0x100 give false.
	 */
	public static boolean isRelevantCT(int flag) {
		flag &= 0x1c0;
		if ((flag & 0x80) > 0 || (flag & 0x40) > 0) {
			if ((flag & 0xc0) != 0xc0) { 
                return true; 
            }
		}
		return false;
	}

	/**
	 * Returns the highest ligand index of the atom at the given index, or -1 if it has no ligands.
	 */
	public static int getHighestLigand(final Molecule m, final int index) {
		// Reads the connection table row, so the result is the largest neighbouring atom index,
		// not a bond index.
		int[] ligs = m.getCtab()[index];
		int max = -1;
		for (int ligIndex = 0; ligIndex < ligs.length; ligIndex++) {
			if (ligs[ligIndex] > max) {
				max = ligs[ligIndex];
			}
		}
		return max;
	}

	public static boolean hasExplicitH(final Molecule m) {
	    // Checks the graph union instead of the root alone.
	    final MoleculeGraph mol = m.getGraphUnion();
		int atomCount = mol.getAtomCount();
		for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
			if (mol.getAtom(atomIndex).getAtno() == 1) {
                return true;
            }
		}
		return false;
	}

	/**
	 * Query code - 0 - Chirality does not matter
	 *             32 - Parity is defined
	 *             64 - Chirality only matters in queries with defined stereo
	 * Target code - 0 - Chirality does not matter
	 *              32 - Parity is defined
	 */
	public static int compareChiralities(
	        final int qPar, final int tPar,
	        final int qSign, final int tSign,
	        final int queryAtomStereo, final int targetAtomStereo,
	        final boolean exactMatch) {
	    // In exact mode, parities are compared only when both codes are 32 and bit 4 of both
	    // parities agrees. Otherwise the result is 2 if the codes are equal and 0 if not.
	    if (exactMatch) {
	        if (queryAtomStereo == 32 &&
                    targetAtomStereo == 32 &&
	                ((qPar & 4) == (tPar & 4))    ) {
	            // A match needs parities and signs to be both equal or both different. For
	            // example, qPar 1, tPar 2, qSign 1 and tSign -1 differ in both, which gives 1.
	            return ((qPar == tPar) == (qSign == tSign)) ? 1 : -1;
	        } else {
	            return (queryAtomStereo == targetAtomStereo) ? 2 : 0; 
	        }
	    }
		switch (queryAtomStereo) {
		case 0:
			return 1;
		case 64:
			return targetAtomStereo != 0 ? 2 : 0;
		default:
			// With bit 4 of the query parity set, a target without code 32 gives 1 instead of the
			// 0 returned below.
			if ((qPar & 4) != 0) {
				if (targetAtomStereo != 32) { 
                    return 1; 
                }
				return ((qPar == tPar) == (qSign == tSign)) ? 1 : -1;
			} 
			if (targetAtomStereo != 32) { 
                return 0; 
            }
			return ((qPar == tPar) == (qSign == tSign)) ? 1 : -1;
		}
	}

	/**
	 * Retrieves the index of the atom in the given molecule which has the given atom ID.
	 */
	public static int getAtomIndexFromID(final Molecule mol, final int atomID) {
		int atomCount = mol.getAtomCount();
		for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
			MolAtom atom = mol.getAtom(atomIndex);
			if (getAtomID(atom) == atomID) {
                return atomIndex;
            }
		}
		return -1;
	}
	
    /**
     * In exact mode, the masked query flag must equal the unmasked target flag. Otherwise it
     * matches when the query has both 0x80 and 0x40, or has 0x100 while the target has 0x200 or no
     * relevant flag, or equals the masked target once 0x100 is dropped.
     */
    public static boolean isMatchingCT(int queryFlag, final int targetFlag, final boolean exactMatch) {
        queryFlag &= 0x1c0;
        if(exactMatch && (queryFlag != targetFlag)) {
            return false;
        }
        if((queryFlag & 0x80) > 0 && (queryFlag & 0x40) > 0) {
            return true;
        }
        if((queryFlag & 0x100) > 0 && (((targetFlag & 0x200) > 0) || !RgSearchUtil.isRelevantCT(targetFlag))) {
            return true;
        }
        if(((queryFlag & ~0x100) == (targetFlag & 0x1c0))) {
            return true;
        }
        return false;
    }

    /**
     * The map is built before anything is removed. The stack pops R-nodes from the highest index
     * down, so the indices still waiting stay valid. For example, five atoms with R-nodes at 1 and
     * 3 give map {0,-1,1,-1,2} and are removed in the order 3, then 1.
     */
    public static int[] removeRgroups(final Molecule m) {
        int atomCount = m.getAtomCount();
        IntVector map = new IntVector(atomCount);

        Stack<Integer> atomsToRemove = new Stack<Integer>();

        int newIndex = 0;
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            MolAtom atom = m.getAtom(atomIndex);
            if (atom.getAtno() == 134) {
                atomsToRemove.push(atomIndex);
                map.add(-1);
            } else {
                map.add(newIndex++);
            }
        }

        while (!atomsToRemove.isEmpty()) {
            Integer atomInd = atomsToRemove.pop();
            MolAtom atom = m.getAtom(atomInd.intValue());
            // Cis/trans bonds that may change are gathered before removal and corrected after it.
            List<ExpansionUtil.CTBond> possiblyChangingCTBonds = ExpansionUtil.collectPossiblyChangingCTBonds(atom, m);
            m.removeAtom(atomInd.intValue());
            ExpansionUtil.correctCTFlag(possiblyChangingCTBonds, atom, new Molecule());
        }

        return map.toArray();
    }

	public static int getRNodeLigandsCount(final MolAtom atom) {
		int ligands = atom.getBondCount();
		int result = 0;
		for (int ligandIndex = 0; ligandIndex < ligands; ligandIndex++) {
			MolAtom ligand = atom.getLigand(ligandIndex);
			if (ligand.getAtno() == 134) {
                result++;
            }
		}
		return result;
	}

	/**
	 * Returns false when a stored hit already covers this one, meaning each row of hit has a
	 * same-length row in that stored hit that contains all of its values in any order. Returns
	 * true otherwise, including for an empty list.
	 */
	public static boolean isNewHit(final List<int[][]> list, final int[][] hit) {
		for (int i = 0; i < list.size(); i++) {
			boolean exists = true;
			for (int j = 0; exists && j < hit.length; j++) {
				boolean found = false;
				for (int k = 0; !found && k < list.get(i).length; k++) {
					if (list.get(i)[k].length == hit[j].length) {
						found = true;
						for (int l = 0; l < hit[j].length; l++) {
							if (!Ints.contains(list.get(i)[k], hit[j][l])) {
                                found = false;
                            }
						}
					}
				}
				if (!found) {
                    exists = false;
                }
			}
			if (exists) {
                return false;
            }
		}
		return true;
	}

    public static boolean containsRgroupReference(final Molecule mol) {
        int atomCount = mol.getAtomCount();
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            if (mol.getAtom(atomIndex).getAtno() == 134) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of rgHit in hitList , or -1 if it doesn't exist in the list.
     */
    public static int getIndexIn2DArray(final int[] rgHit, final int[][] hitList) {
        for (int i = 0; i < hitList.length; i++) {
            if (Arrays.equals(rgHit, hitList[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true if the two R-group hits share a non-negative atom index.
     */
    public static boolean areConflictingHits(final int[][] groupHit, final int[][] groupHit2) {
        // Ints.concat builds new arrays, so the sorting below leaves the callers' hits unchanged.
        return haveCommonNonNegativeNumber(Ints.concat(groupHit), Ints.concat(groupHit2));
    }
    
    /**
     * Merge walk over both sorted arrays in which shared negative values are skipped. For example,
     * {-1,2,5} and {-1,3,5} skip -1, reach 5 and return true.
     */
    private static boolean haveCommonNonNegativeNumber(final int[] rgHit1Merge, final int[] rgHit2Merge) {
        Arrays.sort(rgHit1Merge);
        Arrays.sort(rgHit2Merge);
        int i = 0;
        int j = 0;
        while (i < rgHit1Merge.length && j < rgHit2Merge.length) {
            if (rgHit1Merge[i] < rgHit2Merge[j]) {
                i++;
            } else if (rgHit2Merge[j] < rgHit1Merge[i]) {
                j++;
            } else { // rgHit1Merge[i] == rgHit2Merge[j]
                if (rgHit1Merge[i] >= 0) {
                    return true;
                }
                i++;
                j++;
            }
        }
        return false;
    }
    
    /**
     * Checks if the molecule contains link node, which is adjacent to attachment atom.
     */
    public static boolean containsLinkNodeAdjacentToAttachmentAtom(final RgMolecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        // Returns at the first link node found with an atomic-number-138 neighbour.
        for (MolAtom atom : union.getAtomArray()) {
            if (atom.isLinkNode()) {
                for (MolAtom neighbor : atom.ligands()) {
                    if (neighbor.getAtno() == 138) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
