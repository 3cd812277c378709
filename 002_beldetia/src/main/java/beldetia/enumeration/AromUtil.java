/*
 * Tags atoms with string property keys that mark ambiguous aromatic rings, using either the bare
 * prefix or the prefix followed by a number, and uses those tags across R-group members.
 * markAmbigAromPathsInRgroupMembers starts from atoms with atno 134 in an RgMolecule. For each
 * pair of their ligands that share tags, it marks the breadth-first shortest path between the
 * matching attachment points in every member. The same tags are pushed on into nested R-groups met
 * along that path. aromatize and markushAromatize work on one R-atom and one member: they set path
 * bonds to AROMATIC or tag path atoms. getMarkedRing walks a closed cycle of tagged atoms, and
 * getSSSR splits large molecules into fragments before ring perception.
 */
package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

import com.beldetia.util.search.MolBreadthFirstSearch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

public class AromUtil {
	/**
	 * Prefix of every marker key; a numbered marker is this prefix followed by decimal digits, and
	 * every prefix test below relies on that.
	 */
	private static final String AMBIG_RING = "AMBIG_RING";
	private static final int AMBIG_RING_LEN = AMBIG_RING.length();
	/**
	 * Property value stored under a marker key; only whether the key is present is ever checked,
	 * so the value itself carries no meaning.
	 */
	private static final String MARKER = "1";
	
	
	/**
	 * Appends k to the prefix, so k = 3 gives "AMBIG_RING3".
	 */
	public static String createAmbigAromRingMarker(int k) {
		return AMBIG_RING + k;
	}
	
	/**
	 * Reverses createAmbigAromRingMarker: "AMBIG_RING3" gives 3, and the bare prefix gives -1. Any
	 * suffix that is not an integer makes parseInt throw.
	 */
	public static int getAmbigAromRingMarkerIndex(String marker) {
		assert marker.startsWith(AMBIG_RING);
		return marker.length() > AMBIG_RING_LEN ? Integer.parseInt(marker.substring(AMBIG_RING_LEN)) : -1;
	}
	
	public static void markAtom(MolAtom atom, String marker) {
		atom.putProperty(marker, MARKER);
	}
	
	public static boolean isMarkedAtom(MolAtom atom, String marker) {
		return atom.containsPropertyKey(marker);
	}
	
	public static void unmarkAtom(MolAtom atom, String marker) {
		atom.removeProperty(marker);
	}
	
	/**
	 * Returns null when the atom has no marker key. When it has several, the iteration order of
	 * the property key set decides which one is returned.
	 */
	public static String getFirstAmbigAromRingMarker(MolAtom atom) {
		Set<String> props = atom.propertyKeySet();
		for (String prop : props) {
			if (prop.startsWith(AMBIG_RING)) {
				return prop;	
			}
		}
		
		return null;
	}
	
	public static boolean hasAmbigAromRingMarker(MolAtom atom) {
		return getFirstAmbigAromRingMarker(atom) != null;
	}
	
	public static boolean haveCommonAmbigAromRingMarker(MolAtom atom1, MolAtom atom2) {
		Set<String> props = atom1.propertyKeySet();
		for (String prop : props) {
			if (prop.startsWith(AMBIG_RING) && atom2.containsPropertyKey(prop)) {
				return true;
			}
		}
		
		return false;
	}
	
	
	public static Set<String> getAmbigAromRingMarkers(MolAtom atom) {
		Set<String> props = atom.propertyKeySet();
		Set<String> markers = new HashSet<String>();
		
		for (String prop : props) {
			if (prop.startsWith(AMBIG_RING)) {
				markers.add(prop);
			}
		}
		
		return markers;
	}
	
	/**
	 * Builds a new set holding the intersection of the two atoms' marker keys; for example,
	 * {AMBIG_RING1, AMBIG_RING2} and {AMBIG_RING2} give {AMBIG_RING2}.
	 */
	public static Set<String> getCommonAmbigAromRingMarkers(MolAtom atom1, MolAtom atom2) {
		Set<String> props = atom1.propertyKeySet();
		Set<String> markers = new HashSet<String>();
		
		for (String prop : props) {
			if (prop.startsWith(AMBIG_RING) && atom2.containsPropertyKey(prop)) {
				markers.add(prop);
			}
		}
		
		return markers;
	}
	
	
	/**
	 * Marks the shortest paths between attachment points in the R-group members
	 * whose R-atom ligands share ambiguous aromatic ring markers.
	 * @param rgmol
	 */
	public static void markAmbigAromPathsInRgroupMembers(RgMolecule rgmol) {
		MoleculeGraph union = rgmol.getGraphUnion();
		int count = union.getAtomCount();
		
		for (int i = 0; i < count; i++) {
		    MolAtom atom = union.getAtom(i);

			// Only atoms with atno 134, at least two bonds and an R-group index that the
			// RgMolecule can resolve take part; every member of that R-group is processed.
			if (atom.getAtno() == 134 && atom.getBondCount() >= 2) {
				int rgIndex = rgmol.findRgroupIndex(atom.getRgroup());
				
				if (rgIndex != -1) {
					int memberCount = rgmol.getRgroupMemberCount(rgIndex);
					
					for (int j = 0; j < memberCount; j++) {
						Molecule rgroup = rgmol.getRgroupMember(rgIndex, j);
						markShortestPaths(rgmol, atom, rgroup);
					}
				}
			}
		}
	}
	
	/**
	 * Looks at each unordered pair of attachment points once (i < j). A path is marked only when
	 * the R-atom's ligands at the same two positions share at least one marker.
	 */
	private static void markShortestPaths(RgMolecule rgmol, MolAtom ratom, Molecule rgroup) {
		if (ratom.getBondCount() <= 1) {
			return;
		}
		
		MolAtom[] rligands = MolImportUtil.getLigandsInOrder(ratom);
		MolAtom[] attachments = MolImportUtil.getAttachments(rgroup);
	
		for (int i = 0; i < attachments.length; i++) {
			for (int j = i + 1; j < attachments.length; j++) {
				// Assumes the i-th ligand in ligand order corresponds to the i-th attachment point
				// of the member.
				Set<String> markers = getCommonAmbigAromRingMarkers(rligands[i], rligands[j]);
				
				if (!markers.isEmpty()) {
					int[] path = findShortestPath(rgroup, attachments[i], attachments[j]);
					markShortestPath(rgmol, rgroup, path, markers);
				}
			}
		}
	}

	/**
	 * Runs a breadth-first search from atom1. It yields an empty array when atom2 cannot be
	 * reached, so callers then mark nothing.
	 */
	private static int[] findShortestPath(Molecule rgroup, MolAtom atom1, MolAtom atom2) {
		MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(rgroup);
		bfs.run(atom1, atom2);
		return bfs.getPath(atom2).orElse(ArrayUtils.EMPTY_INT_ARRAY);
	}
	
	/**
	 * Tags every atom on the path with every given marker. An inner path atom with atno 134 and a
	 * resolvable R-group makes this method recurse through markShortestPathsInRgroupMembers.
	 */
	private static void markShortestPath(RgMolecule rgmol, Molecule rgroup, int[] path, Set<String> markers) {
		for (int k = 0; k < path.length; k++) {
			MolAtom patom = rgroup.getAtom(path[k]);
			
			for (String marker : markers) {
				markAtom(patom, marker);
			}
			
			if (patom.getAtno() == 134) {
				int rgindex = rgmol.findRgroupIndex(patom.getRgroup());
				
				if (rgindex != -1) {
					// Turns the 1-based ligand order of the previous and next path atoms into
					// 0-based attachment positions; for example, ligand orders 1 and 3 give the
					// pair {0, 2}.
					int[] pair = new int[] {patom.getLigandOrder(rgroup.getAtom(path[k - 1])) - 1,
											patom.getLigandOrder(rgroup.getAtom(path[k + 1])) - 1};
					markShortestPathsInRgroupMembers(rgmol, rgindex, pair, markers);
				}
			}
		}	
	}
	
	
	/**
	 * Marks, in each member of the nested R-group, the shortest path between the two attachment
	 * points chosen by the pair. This lets markers pass through R-atoms that sit on a path.
	 */
	private static void markShortestPathsInRgroupMembers(RgMolecule rgmol, int rgindex, int[] pair, Set<String> markers) {
		int memberCount = rgmol.getRgroupMemberCount(rgindex);
		
		for (int j = 0; j < memberCount; j++) {
			Molecule rgroup = rgmol.getRgroupMember(rgindex, j);
			MolAtom[] attachments = MolImportUtil.getAttachments(rgroup);
			int[] path = findShortestPath(rgroup, attachments[pair[0]], attachments[pair[1]]);
			markShortestPath(rgmol, rgroup, path, markers);
		}	
	}
	    
	
	/**
	 * Gives `to` only the markers that both source atoms carry; if they share none, `to` is left
	 * unchanged.
	 */
	static void copyAmbigAromRingMarkers(MolAtom to, MolAtom from1, MolAtom from2) {
		Set<String> commonMarkers = getCommonAmbigAromRingMarkers(from1, from2);
		
		for (String marker : commonMarkers) {
			markAtom(to, marker);
		}
	}
	
	public static void clearAmbigAromRingMarkers(Molecule mol) {
		MoleculeGraph union = mol.getGraphUnion();
		int count = union.getAtomCount();

		for (int i = 0; i < count; i++) {
			clearAmbigAromRingMarkers(union.getAtom(i));	
		}
	}
	
	
	/**
	 * Removes every prefixed marker, numbered or bare. Removal iterates the new set built by
	 * getAmbigAromRingMarkers rather than the atom's key set.
	 */
	public static void clearAmbigAromRingMarkers(MolAtom atom) {
		Set<String> markers = getAmbigAromRingMarkers(atom);
		
		for (String marker : markers) {
			unmarkAtom(atom, marker);
		}
	}
	
	/**
	 * Only the bare prefix key counts here. The scan runs from the highest atom index downward,
	 * and the first tagged atom found becomes the start of the ring walk.
	 */
	public static int[] getMarkedRing(Molecule mol) {
		for (int i = mol.getAtomCount()-1; i >=0; i--) {
			MolAtom atom = mol.getAtom(i);
			
			if (isMarkedAtom(atom, AMBIG_RING)) {
				return getMarkedRing(mol, atom);
			}
		}
		
		return null;
	}
	
	
	/**
	 * Follows tagged neighbours without stepping straight back until the start atom is reached
	 * again. For example, six tagged atoms in a cycle give their six indices in walking order. Any
	 * dead end returns null.
	 */
	private static int[] getMarkedRing(Molecule mol, MolAtom atom) {
		IntVector ringIndexes = new IntVector();
		MolAtom currentRingAtom = atom; 
		ringIndexes.add(mol.indexOf(currentRingAtom));
		MolAtom head = currentRingAtom;
		MolAtom prev = null;
		MolAtom next = null;
		
		while ((next = getNextMarkedAtom(currentRingAtom, prev)) != head) {
			if (next == null) {
				return null;
			}
			
			prev = currentRingAtom;
			currentRingAtom = next;
			ringIndexes.add(mol.indexOf(currentRingAtom));
		}
		
		return ringIndexes.toArray();
	}
	
	/**
	 * Checks ligands from the last bond down and returns the first tagged neighbour other than
	 * prev, so the direction of the walk depends on bond order.
	 */
	private static MolAtom getNextMarkedAtom(MolAtom atom, MolAtom prev) {
		for (int i = atom.getBondCount() - 1; i >= 0; i--) {
			MolAtom next = atom.getLigand(i);
			
			if (next != prev && isMarkedAtom(next, AMBIG_RING)) {
				return next;
			}
		}
		
		return null;
	}
	
	/**
	 * Writes the bare prefix key; the overload below writes the numbered key for markerIndex.
	 */
	public static void markAtoms(MoleculeGraph union, int[] indexes) {
		markAtoms(union, indexes, AMBIG_RING);
	}
	
	public static void markAtoms(MoleculeGraph union, int[] indexes, int markerIndex) {
		markAtoms(union, indexes, createAmbigAromRingMarker(markerIndex));
	}
	
	private static void markAtoms(MoleculeGraph union, int[] indexes, String marker) {
		for (int i = 0; i < indexes.length; i++) {
			markAtom(union.getAtom(indexes[i]), marker);
		}
	}
	
	
	public static void unmarkAtoms(MoleculeGraph union, int[] indexes, String marker) {
		for (int i = 0; i < indexes.length; i++) {
			unmarkAtom(union.getAtom(indexes[i]), marker);
		}
	}	
	
	/**
	 * Removes only the bare prefix key. Numbered markers stay, unlike with
	 * clearAmbigAromRingMarkers.
	 */
	public static void unmarkMol(MoleculeGraph union) {
		unmarkMol(union, AMBIG_RING);
	}
	
	public static void unmarkMol(MoleculeGraph union, String marker) {
		for (int i = union.getAtomCount()-1; i >= 0; i--) {
			unmarkAtom(union.getAtom(i), marker);
		}
	}
	
	/**
	 * Small molecules use the molecule's own SSSR. Large ones are split into basic fragments,
	 * whose ring atom indices are local to each fragment.
	 */
	public static int[][] getSSSR(MoleculeGraph mol) {
		if (!mol.isLargeMolecule()) {
			return mol.getSSSR();
		}
		
		String ATOMINDEX = "ATOMINDEX";
		
		// Stores each atom's index in a temporary property before the split, so that
		// fragment-local ring indices can be translated back.
		for (int i = mol.getAtomCount()-1; i >= 0; i--) {
			mol.getAtom(i).putProperty(ATOMINDEX, i);
		}
		
		
		MoleculeGraph[] frags = mol.findBasicFrags(SelectionMolecule.class);
		ArrayList<int[]> sssrList = new ArrayList<int[]>();
		
		for (MoleculeGraph frag : frags) {
			int[][] sssr = frag.getSSSR();
			
			for (int[] r : sssr) {
				for (int i = 0; i < r.length; i++) {
					// Overwrites the fragment's ring array in place with the parent indices read
					// from the temporary property.
					r[i] = (Integer) frag.getAtom(r[i]).getProperty(ATOMINDEX);
				}
				
				sssrList.add(r);
			}
		}
		
		// Removes the temporary property only after every ring has been translated; removing it
		// earlier would leave getProperty returning nothing to cast.
		for (int i = mol.getAtomCount()-1; i >= 0; i--) {
			mol.getAtom(i).removeProperty(ATOMINDEX);
		}
		
		return sssrList.toArray(new int[sssrList.size()][]);
	}
	

	/**
	 * Sets the bonds on the shortest paths between aromatic attachment pairs
	 * of the R-group member to aromatic.
	 * @param ratom
	 * @param rgroup
	 */
	public static void aromatize(MolAtom ratom, Molecule rgroup) {
		// Does nothing when getAromaticAttachmentPairs returns null. Otherwise, for a path of n
		// atoms, the n - 1 bonds between neighbouring path atoms become AROMATIC.
		int[][] attachmentPairs = getAromaticAttachmentPairs(ratom, rgroup);
		
		if (attachmentPairs == null) {
			return;
		}	
		
		MolAtom[] attachments = MolImportUtil.getAttachments(rgroup);
		
		for (int[] pair : attachmentPairs) {
			int[] path = findShortestPath(rgroup, attachments[pair[0]], attachments[pair[1]]);
			
			for (int k = path.length - 1; k >= 1; k--) {
				MolBond bond = rgroup.getAtom(path[k]).getBondTo(rgroup.getAtom(path[k - 1]));
				bond.setType(MolBond.AROMATIC);
			}
		}
	}

	
	/**
	 * @param ratom
	 * @param rgroup
	 */
	private static int[][] getAromaticAttachmentPairs(MolAtom ratom, Molecule rgroup) {
		// Returns attachment positions, meaning indices into the R-atom's ligand order, of
		// aromatic bonds paired two by two. Null means there is nothing to aromatize: the member
		// has no bonds, or the R-atom has fewer than two aromatic bonds.
		if (rgroup.getBondCount() == 0) {
			return null;
		}
		
		if (!hasAromaticBond(ratom)) {
			return null;
		}
		
		final MolAtom[] rligands = MolImportUtil.getLigandsInOrder(ratom);
		final IntVector aromAttachments = new IntVector();
		
		for (int i = 0; i < rligands.length; i++) {
			final MolBond bond = ratom.getBondTo(rligands[i]);
			
			if (bond.getType() == MolBond.AROMATIC) {
				aromAttachments.add(i);
			}
		}
		
		final int size = aromAttachments.size();
		
		if (size < 2) {
			return null;
		} 
		
		// With exactly two aromatic ligands the single pair is returned without a ring check.
		if (size == 2) {
			return new int[][] {{aromAttachments.get(0), aromAttachments.get(1)}};
		}
		
		final ArrayList<int[]> pairs = new ArrayList<int[]>();
		final MoleculeGraph mol = ratom.getParent();
		assert mol != null;
		// With three or more, a pair is kept only if both ligands lie in one ring of the parent's
		// SSSR. For example, aromatic positions 0, 2 and 3 test the pairs (0,2), (0,3) and (2,3).
		final int[][] sssr = mol.getSSSR();
		
		for (int i = 0; i < size; i++) {
			final int attach1 = aromAttachments.get(i);
			final int index1 = mol.indexOf(rligands[attach1]);
			
			for (int j = i+1; j < size; j++) {
				final int attach2 = aromAttachments.get(j);
				final int index2 = mol.indexOf(rligands[attach2]);
				
				if (sameRing(index1, index2, sssr)) {
					pairs.add(new int[] {attach1, attach2});
				}
			}
		}
		
		return pairs.toArray(new int[pairs.size()][]);
	}
	
	
	/**
	 * Tells if two atom belongs to the same ring. 
	 * @param index1 index of first atom
	 * @param index2 index of second atom
	 * @param sssr the SSSR
	 * @return true if a ring of the SSSR contains both atoms
	 */
	private static boolean sameRing(int index1, int index2, int[][] sssr) {
		// Counts how many times the two indices occur in each ring; a count of 2 in any single
		// ring returns true.
		for (int[] r : sssr) {
			int k = 0;
			
			for (int x : r) {
				if (x == index1) {
					k++;
				}
				
				if (x == index2) {
					k++;
				}
			}
			
			if (k == 2) {
				return true;
			}
		}
		
		return false;
	}
	

	/**
	 * Enables the symbolic usage of aromaticity in Markush-molecules. 
	 * Ambigous aromatic Markush-rings specified by marking atoms with an AMBIG_RING 
	 * property will be aromatized. An assertion error is raised if fewer than two
	 * marked ligands of the R-atom are found.
	 * @param ratom the R-atom
	 * @param rgroup R-group for which aromatic pieces will be identified and marked.
	 */
	public static void markushAromatize(MolAtom ratom, Molecule rgroup) {
		// Works only on an R-atom that carries the bare prefix key; numbered markers are ignored
		// here.
		if (!isMarkedAtom(ratom, AMBIG_RING)) {
			return;
		}
		
		// A one-atom member has no path to find, so its only atom is tagged directly.
		if (rgroup.getAtomCount() == 1) {
			markAtom(rgroup.getAtom(0), AMBIG_RING);
			return;
		}
		
		MolAtom[] attachments = MolImportUtil.getAttachments(rgroup);
		MolAtom[] rligands = MolImportUtil.getLigandsInOrder(ratom);
		MolAtom a1 = null, a2 = null;
		
		// Takes the attachment points matching the first two tagged ligands in ligand order; any
		// later tagged ligands are ignored.
		for (int i = 0; i < rligands.length; i++) {
			if (isMarkedAtom(rligands[i], AMBIG_RING)) {
				if (a1 != null) {
					a2 = attachments[i];
					break;
				}
				
				a1 = attachments[i];
			} 
		}
		
		assert a1 != null;
		assert a2 != null;
		
		int[] path = findShortestPath(rgroup, a1, a2);
		
		for (int k = 0; k < path.length; k++) {
			markAtom(rgroup.getAtom(path[k]), AMBIG_RING);
		}
	}

	
	private static boolean hasAromaticBond(MolAtom atom) {
		for (int i = atom.getBondCount() - 1; i >= 0; i--) {
			if (atom.getBond(i).getType() == MolBond.AROMATIC) {
				return true;
			}
		}
		
		return false;
	}
}
