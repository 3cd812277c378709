package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * The membership of cyclic bonds to their smallest rings can be found with
 * {@link SmallestRingMembershipFinder}. If a given cyclic bond is a member of
 * several smallest rings, only one of them can be found. The smallest ring size
 * must be below a given threshold. The search can be limited to a subset of the
 * bonds of the molecule.
 * 
 */
public final class SmallestRingMembershipFinder {
	
	private final boolean[] selection;
	private final int[] smallestRingSizes;
	private final int maxRingSize;
	
	/**
	 * @see #SmallestRingMembershipFinder(beldetia.struc.Molecule, int)
	 */
	public SmallestRingMembershipFinder(Molecule mol) {
		// A simple ring cannot have more atoms than the molecule, so this limit excludes no ring.
		this(mol, mol.getAtomCount());
	}
	
	/**
	 * For this constructor, the search is the same as if a selection of all
	 * bonds was given in the constructor.
	 * 
	 * @see #SmallestRingMembershipFinder(beldetia.struc.Molecule, int,
	 *      boolean[])
	 */
	public SmallestRingMembershipFinder(Molecule mol, int maxRingSize) {
		this(mol, maxRingSize, createArrayOfTrueValues(mol.getBondCount()));
	}
	
	private static boolean[] createArrayOfTrueValues(int len) {
		boolean[] b = new boolean[len];
		Arrays.fill(b, true);
		return b;
	}
	
	
	/**
	 * Find any smallest ring of each bond in a given {@link Molecule}, if the
	 * ring size is not more than max.
	 * 
	 * @param mol
	 *            {@link Molecule} where the membership for the bonds is
	 *            determined.
	 * @param maxRingSize
	 *            The maximum size of the smallest ring for which the
	 *            {@link SmallestRingMembershipFinder} looks for smallest rings.
	 * @param selection
	 *            Indicates for which cyclic bonds to look for a smallest ring.
	 *            True values in this boolean array correspond to cyclic bonds
	 *            to look for smallest rings and false values in this boolean
	 *            array correspond to acyclic bonds ot other bonds that should
	 *            be ignored in this search. The array should contain true value
	 *            whenever the corresponding bond is a member of a ring of size
	 *            not more than maxRingSize in the original molecule, but it may
	 *            contain false values in other cases. However, any error caused
	 *            by false values in the boolean array may affect other bonds
	 *            too.
	 */
	public SmallestRingMembershipFinder(Molecule mol, int maxRingSize, boolean[] selection) {
		this.maxRingSize = maxRingSize;
		// Copied so later changes to the caller's array do not alter the results.
		this.selection = selection.clone();
		if (this.selection.length != mol.getBondCount()) {
			throw new IllegalArgumentException("Given selection should contain one element for each bond");
		}
		final int atoms = mol.getAtomCount();
		final int bonds = mol.getBondCount();
		smallestRingSizes = new int[bonds];
		// No ring has fewer than three atoms, so every size stays 0 and no bond counts as a ring
		// bond.
		if (maxRingSize < 3) {
			return;
		}
		// Atom indexes in a breadth first search.
		final int[] queue = new int[atoms];
		// Root atom index for each atom in a breadth first search.
		final int[] roots = new int[atoms];
		// Distance to root atom.
		final int[] distance = new int[atoms];
		
		for(int i=0; i<bonds; ++i){
			if(!this.selection[i]){
				continue;
			}
			// Search radius per bond. Atoms at this distance still expand. With maxRingSize 6 the
			// bound is 3, so rings up to 3 + 3 = 6 are reached. Larger sums are filtered below.
			int bound = maxRingSize / 2;
			// breadth first search to find an arbitrary smallest ring of each
			// bond.
			int start = 0, end = 0;
			final int ii = mol.indexOf(mol.getBond(i).getAtom1());
			final int j = mol.indexOf(mol.getBond(i).getAtom2());
			// Both ends start at 1, so distance 0 means unvisited. Each atom is queued at most
			// once, which keeps the queue within the atom count.
			distance[ii] = distance[j] = 1;
			roots[ii] = ii;
			roots[j] = j;
			queue[end++] = ii;
			queue[end++] = j;
			
			while(start < end){
				int idx = queue[start++];
				MolAtom atm = mol.getAtom(idx);
				if(distance[idx] > bound){
					break;
				}
				for(int k = 0; k < atm.getBondCount(); ++k){
					// Unselected bonds are never traversed, so only rings made entirely of
					// selected bonds are found.
					if (!this.selection[mol.indexOf(atm.getBond(k))]) {
						continue;
					}
					int nextIdx = mol.indexOf(atm.getLigand(k));
					if(distance[nextIdx] == 0){
						queue[end++] = nextIdx;
						roots[nextIdx] = roots[idx];
						distance[nextIdx] = distance[idx] + 1;
					}else if(distance[nextIdx] != 1 && distance[idx] <= distance[nextIdx] && roots[idx] != roots[nextIdx]){
						int d = distance[idx] + distance[nextIdx];
						if(d <= maxRingSize
								&& (smallestRingSizes[i] == 0 || smallestRingSizes[i] > d)){
							smallestRingSizes[i] = d;
							// After a ring is found, no level deeper than the current one is
							// expanded. Other atoms at the same level can still find a ring one
							// smaller, such as 2k against 2k + 1.
							bound = distance[idx];
						}
					}
				}
			}
			// revert the distance array to all zeros
			while(end > 0){
				distance[queue[--end]] = 0;
			}
		}
	}
	
	/**
	 * 
	 * @param i
	 *            The index of the bond of the molecule that is checked if it is
	 *            in the selection.
	 * @return True if and only if the bond is in the selection.
	 */
	public boolean isInSelection(int i) {
		if ( i < 0 || i >= smallestRingSizes.length) {
			throw new IllegalArgumentException("Invalid bond index");
		}
		return selection[i];
	}
	
	/**
	 * @param i
	 *            Index of a bond of {@link Molecule} that was given in the
	 *            constructor of this {@link SmallestRingMembershipFinder}.
	 * @return True if and only if the bond is a ring bond consistent with the
	 *         constructor parameters(See documentation of the constructor
	 *         {@link #SmallestRingMembershipFinder(beldetia.struc.Molecule,
	 *         int, boolean[])} ).
	 */
	public boolean isRingBond(int i) {
		if ( i < 0 || i >= smallestRingSizes.length) {
			throw new IllegalArgumentException("Invalid bond index");
		}
		if(!selection[i]){
			throw new IllegalArgumentException("Index is not part of the selection");
		}
		// A size of 0 means no ring within maxRingSize was found for this bond.
		return smallestRingSizes[i] != 0;
	}
	
	/**
	 * @param i
	 *            Index of a bond of {@link Molecule} that was given in the
	 *            constructor of this {@link SmallestRingMembershipFinder}.
	 * @return The size of the smallest ring of the bond i.
	 */
	public int smallestRingContainingBond(int i) {
		if (!isRingBond(i)) {
			throw new IllegalArgumentException("Atom " + i
					+ " is not a member of any ring of size at most "
					+ maxRingSize);
		}
		return smallestRingSizes[i];
	}
	
	/**
	 * 
	 * @return The constructor parameter(maxringsize).
	 */
	public int maxConsideredRingSize() {
		return maxRingSize;
	}
	
}
