/*
 * Turns an R-group query into the pieces a search needs and keeps them for callers through
 * getters. The constructor clones the query and runs init once, which tags atoms with 1-based IDs,
 * clones the root, records each R-node's connections and cis/trans surroundings, and builds one
 * RgGroup per referenced R-group definition. It then collects chirality of atoms bonded to
 * R-nodes, rewrites s* and rb* query properties on the root, and strips R-nodes from the root
 * while keeping an index map. The order matters: IDs must exist before any collector reads them,
 * and rgnodes must be filled before group and chirality collection look nodes up.
 */
package beldetia.sss.search.rg;

import beldetia.common.util.IntVector;
import beldetia.core.calculations.BondClassifier;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import com.beldetia.search.util.rgmol.RGroupLogic;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RgSearchQuery {

	/**
	 * Largest R-group number found on any R-node; stays 0 when the query has no R-nodes.
	 */
	private int maxRGroupId = 0;

	private Molecule root;
	private Map<Integer, RgGroup> rgroups;
	private List<RgNode> rgnodes;

	/**
	 * Sized by the query atom count and indexed by atom ID minus one; entries stay 0 for atoms
	 * without s* handling.
	 */
	private int[] sCounts = null;
	/**
	 * One 10-entry array per chiral atom with an R-node ligand; stays null when the stereo search
	 * type is 1.
	 */
	private ArrayList<int[]> chirality = null;
	private IntVector chiralAtomIndices = null;

	private RgMolecule query;
	private MolSearchOptions searchOptions;
	/**
	 * For each root atom index before R-node removal, its index after removal, or -1 for an
	 * R-node.
	 */
	private int[] query2RootMap;

    /**
     * True when no R-group definition is used by any R-node, which includes a query with no
     * definitions at all.
     */
    private boolean hasUnusedRGroupsOnly;
    private RgMolecule originalQuery;

	/**
	 * The uncloned query is kept for getOriginalQuery, while init changes bond flags and stereo
	 * groups only on the clone.
	 */
	public RgSearchQuery(RgMolecule query, MolSearchOptions options) throws SearchException {
	    this.originalQuery = query;
		this.query = query.clone();
		this.searchOptions = options;
		this.init();
	}

	private void init() throws SearchException {
		// IDs go on before the root is cloned and before any collector reads them through
		// getAtomID.
		RgSearchUtil.setAtomIDs(query);
		root = query.getRoot().clone();

		collectRNodeInformation(query);
		collectRgroupInformation();

		chiralAtomIndices = null;
		ArrayList<MolAtom> atoms = null;
		// With stereo search type 1 no chirality is collected, so getChirality and
		// getChiralAtomIndices return null.
		if (searchOptions.getStereoSearchType() != 1) {
			atoms = collectChiralityInformation(query);
		}
		collectSStarInfoAndRemoveSStarFromRoot();
		convertRbStarToRbNInRoot();

		// Remove R-groups from root and store indices map
		query2RootMap = RgSearchUtil.removeRgroups(root);

		if (atoms != null) {
			// Indices of the collected chiral atoms in the R-group-free root, in reverse collection order
			chiralAtomIndices = new IntVector();
			// Walks the collected atoms backwards, so the vector holds them in reverse order
			// relative to the chirality list.
			for (int atomIndex = atoms.size()-1; atomIndex >= 0; atomIndex--) {
				MolAtom atom = atoms.get(atomIndex);
				int index = root.indexOf(atom);
				chiralAtomIndices.add(index);
			}
		}
	}

	/**
	 * Uses two passes: the first numbers R-nodes 1..n in atom order and leaves 0 elsewhere,
	 * because the second pass must already know the numbers of neighbouring R-nodes. Example: five
	 * atoms with R-nodes at 1 and 3 give rgIndex {0,1,0,2,0}.
	 */
	private void collectRNodeInformation(Molecule mol) {
		int atomCount = mol.getAtomCount();
		final int[] rgIndex = new int[atomCount];
		rgnodes = new ArrayList<RgNode>();
		sCounts = new int[atomCount];

		int found = 0;
		for (int atomIdx = 0; atomIdx < atomCount; atomIdx++) {
			MolAtom atom = mol.getAtom(atomIdx);
			if (atom.getAtno() == 134) { // R-group node
				if (!isDefinedRgroup(mol, atom)) {
				    // An R-node whose group number has no definition in the query stops the whole
				    // search setup.
				    throw new UnsupportedQueryException("Undefined R-groups are not supported in complex R-group search");
				}
				maxRGroupId = Math.max(maxRGroupId, atom.getRgroup());
				rgIndex[atomIdx] = ++found;
			}
		}

		for (int atomIdx = 0; atomIdx < atomCount; atomIdx++) {
			if (rgIndex[atomIdx] > 0) {
				collectRNodeAtomInformation(mol, atomIdx, rgIndex);
			}
		}
	}

    private boolean isDefinedRgroup(Molecule mol, MolAtom atom) {
        return ((RgMolecule)mol).findRgroupIndex(atom.getRgroup()) != -1;
    }

    /**
     * For each bond of the R-node, this records the ligand index, a ligand ID and the bond type.
     * When stereo is searched, it also follows every path R–a=b–c made of a single, a double and a
     * single bond and stores the relevant cis/trans flag from getStereo2.
     */
    private void collectRNodeAtomInformation(Molecule mol, int atomIdx, final int[] rgIndex) {
		MolAtom rgAtom = mol.getAtom(atomIdx);
		int connectionCount = rgAtom.getBondCount();
		RgNode rgnode = new RgNode(rgAtom.getRgroup(), atomIdx, connectionCount);

		for (int attIndex = 0; attIndex < connectionCount; attIndex++) {
			MolBond bond = rgAtom.getBond(attIndex);
			MolAtom ligand = rgAtom.getLigand(attIndex);

			int bondType = bond.getType();
			int ligandIndex = mol.indexOf(ligand);

			int ligandId;
			if (ligand.getAtno() == 134) {
				// Neighbouring R-nodes are stored as minus their R-node number, so they never
				// clash with atom IDs, which are positive. For example, the second R-node becomes
				// -2.
				ligandId = -rgIndex[mol.indexOf(ligand)];
			} else {
				ligandId = RgSearchUtil.getAtomID(ligand);
			}
			rgnode.setConnection(attIndex, ligandIndex, ligandId, bondType);

			// Collect CT information for relevant CT atoms
			if ((searchOptions.getStereoSearchType() != 1) &&
						(2 != searchOptions.getDoubleBondStereoMatchingMode())) {
				// Double bond
				if (bondType == MolBond.SINGLE) { 

					int indexCT2 = ligandIndex;
					// The path is skipped when the first ligand is itself an R-node.
					if (rgIndex[indexCT2] > 0) { continue; }
					for (int j = 0; j < ligand.getBondCount(); j++) {
						MolBond bond2 = ligand.getBond(j);
						if (bond2.getType() == MolBond.DOUBLE) {
							// In matching mode 1, double bonds with neither of the two flag bits
							// set are not followed.
							if (1 == searchOptions.getDoubleBondStereoMatchingMode()) {
								int flags = bond2.getFlags();
								if ((flags & 0x200) == 0 && (flags & 0x100) == 0) { 
									continue; 
								}
							}

							MolAtom ligand2 = ligand.getLigand(j);
							int indexCT3 = mol.indexOf(ligand2);
							if (rgIndex[indexCT3] > 0) { continue; }
							for (int k = 0; k < ligand2.getBondCount(); k++) {
								MolBond bond3 = ligand2.getBond(k);
								if (bond3.getType() == MolBond.SINGLE) {
									MolAtom ligand3 = ligand2.getLigand(k);
									int indexCT4 = mol.indexOf(ligand3);
									int ct = mol.getStereo2(atomIdx, indexCT2, indexCT3, indexCT4);
									if (RgSearchUtil.isRelevantCT(ct)) { 
										// Layout: {cis/trans flag, ID of a, ID of b, ID or R-node
										// number of c, prisecOther}.
										int[] ctInfo = new int[5];
										ctInfo[0] = ct;
										ctInfo[1] = RgSearchUtil.getAtomID(mol.getAtom(indexCT2));
										ctInfo[2] = RgSearchUtil.getAtomID(mol.getAtom(indexCT3));
										int prisecOther = 0;
										// prisecOther is 1 only when c has more than one bond and
										// its highest-index ligand is b.
										if (mol.getAtom(indexCT4).getBondCount() > 1) {
											if (RgSearchUtil.getHighestLigand(mol, indexCT4) == indexCT3) {
												prisecOther = 1;
											}
										}
										ctInfo[4] = prisecOther;
										// Entries whose far end is another R-node go to rNodeCT,
										// and all others go to rootCT, both listed by attachment
										// position.
										if (rgIndex[indexCT4] > 0) {
											ctInfo[3] = rgIndex[indexCT4];
											rgnode.rNodeCT.get(attIndex).add(ctInfo);
										} else {
											ctInfo[3] = RgSearchUtil.getAtomID(mol.getAtom(indexCT4));
											rgnode.rootCT.get(attIndex).add(ctInfo);
										}
									}
								}
							}
						}
					}
				}
			} 
		}

		rgnodes.add(rgnode);
	}

	/**
	 * For each definition used by at least one R-node, this builds an RgGroup with its logic and
	 * members. All members share one converter per attachment point, so every R-node of the group
	 * must have the same bond count. Groups are keyed by id minus 1.
	 */
	private void collectRgroupInformation() throws SearchException {
	    hasUnusedRGroupsOnly = true;
		rgroups = Maps.newHashMap();
		int rCount = query.getRgroupCount();

		for (int rgroupIndex = 0; rgroupIndex < rCount; rgroupIndex++) {
			int id = query.getRgroupId(rgroupIndex);
			List<RgNode> rgNodes = findNodesForRGroup(id);
			// R-group definitions without any R-node in the query are skipped
			if (rgNodes.isEmpty()) {
                continue;
            }
			hasUnusedRGroupsOnly = false;

			RgGroup rgGroup = new RgGroup();
			rgGroup.setRgGroupLogic(new RGroupLogic(query, rgroupIndex));

			// The first node sets the converter count, and the loop below rejects any node that
			// differs.
			RgAttachmentConverter[] attConverters = new RgAttachmentConverter[rgNodes.get(0).connectionCount];
			for (int i = 0; i < attConverters.length; i++) {
				attConverters[i] = new RgAttachmentConverter();
			}
			for (RgNode rgNode : rgNodes) {
				if (rgNode.connectionCount != attConverters.length) {
					throw new UnsupportedQueryException("Number of attachment points are not consistent for R-group R" + id);
				}
				// Converter i sees the outer atom at position i of every R-node of the group.
				for (int i = 0; i < rgNode.connectionCount; i++) {
					MolAtom outerAtom = query.getAtom(rgNode.outerAtomIndex[i]);
					attConverters[i].processOuterAtom(outerAtom);
				}
			}

			int mCount = query.getRgroupMemberCount(rgroupIndex);
			for (int y = 0; y < mCount; y++) {
				Molecule memberMol = query.getRgroupMember(rgroupIndex, y);
				// A member that itself contains R-nodes is extracted with its query context
				// instead of being used as stored.
				if (RgSearchUtil.containsRgroupReference(memberMol)) {
				    Molecule extendedMol = RgMolSplitter.extractRgroupMember(query, rgroupIndex, y);
					rgGroup.addMember(new RgMember(extendedMol, attConverters)); 
				} else {
					rgGroup.addMember(new RgMember(memberMol, attConverters));
				}
			}

			// The key id-1 must be unique; a second definition with the same id is refused.
			if (rgroups.get(id - 1) != null) {
				throw new UnsupportedQueryException("Duplicate R-group definition.");
			}
			rgroups.put(id - 1, rgGroup);
		}
	}

	private List<RgNode> findNodesForRGroup(final int id) {
		List<RgNode> result = new ArrayList<RgNode>();
		for (RgNode rgNode : rgnodes) {
			if (rgNode.groupID == id) {
				result.add(rgNode);
			}
		}
		return result;
	}

	/**
	 * For every atom whose parity gives a non-zero stereo code and that has at least one R-node
	 * ligand, this stores a 10-entry array. It also clears bits 0x30 on the atom's bonds and
	 * resets its stereo group type. It returns those atoms in the same order as the chirality
	 * list.
	 */
	private ArrayList<MolAtom> collectChiralityInformation(final Molecule query) {
		ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
		chirality = new ArrayList<int[]>();

		int atomCount = query.getAtomCount();
		for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
			MolAtom atom = query.getAtom(atomIndex);
			int par = query.getLocalParity(atomIndex);
			
			int atomStereo = getAtomStereo(atom, par);
			if (atomStereo == 0) { 
			    continue; // Only relevant chirality information is stored
			}
			
			boolean hasRligand = false;
			int bondCount = atom.getBondCount();
			// Ligand atom indices used for paritySign; explicit and implicit hydrogens are set to
			// Integer.MAX_VALUE.
			int chiralAtomIndex[] = new int[4];
			int[] chiralInfo = new int[10]; // Entries: {atomID, ligandID, ligandID, ligandID, ligandID, localParity, paritySign, atomStereo, stereoGroupType, stereoGroupNumber}

			for (int y = 0; y < bondCount; y++) {
				MolAtom ligand = atom.getLigand(y);
				final int atno = ligand.getAtno();
				chiralAtomIndex[y] = query.indexOf(ligand);

				if (atno == 134) { // That is Rnode
					hasRligand = true;
					// An R-node ligand is stored as minus its position in rgnodes plus one, and
					// 1000 more is subtracted when this atom is that R-node's highest-index
					// ligand. For example, the second R-node gives -2, or -1002.
					chiralInfo[y + 1] = -(getRNodeIndex(chiralAtomIndex[y]) + 1);
					// -1000 marks R-nodes whose highest-index ligand is this chiral atom
					if (query.getAtom(chiralAtomIndex[y]).getBondCount() > 1) {
						if (RgSearchUtil.getHighestLigand(query, chiralAtomIndex[y]) == atomIndex) { 
							chiralInfo[y + 1] -= 1000;	
						} 
					}
				} else {
					if (atno == 1) {
						chiralAtomIndex[y] = Integer.MAX_VALUE;
					}
					chiralInfo[y + 1] = RgSearchUtil.getAtomID(ligand);
				}
			}

			if (hasRligand) {
				// An implicit hydrogen fills the fourth slot in both arrays.
				if (atom.getImplicitHcount() > 0) {
					chiralAtomIndex[3] = Integer.MAX_VALUE;
					chiralInfo[4] = Integer.MAX_VALUE;
				}
				int parSign = MolAtom.paritySign(chiralAtomIndex[0], chiralAtomIndex[1], chiralAtomIndex[2], chiralAtomIndex[3]);

				// Switching off parity information in query, so Target atoms will choose the right branch
				for (int y = 0; y < bondCount; y++) {
					MolBond bond = atom.getBond(y);
					bond.setFlags(bond.getFlags() & ~0x30);
				}
				// Retrieving the original information
				chiralInfo[5] = par;
				chiralInfo[6] = parSign;
				chiralInfo[7] = atomStereo;
				chiralInfo[8] = atom.getStereoGroupType();
				chiralInfo[9] = atom.getStereoGroupNumber();
				// Ignoring stereogroup membership
				atom.setStereoGroupType(0);

				chiralInfo[0] = RgSearchUtil.getAtomID(atom);
				// Storing the atom location and the chirality flag on the other hand
				atoms.add(atom);
				chirality.add(chiralInfo);
			}
		}
		return atoms;
	}

	/**
	 * Linear search of rgnodes by atom index; returns -1 when no node sits at that index.
	 */
	private int getRNodeIndex(int idx) {
		int rgnodeCount = rgnodes.size();
		for (int rgnodeIndex = 0; rgnodeIndex < rgnodeCount; rgnodeIndex++) {
			if (rgnodes.get(rgnodeIndex).atomIndex == idx) {
				return rgnodeIndex;
			}
		}
		return -1;
	}

	/**
	 * For root atoms with s* query property and R-node neighbors, replaces s* and stores
	 * sCounts[atomID - 1] = number of neighbors that are neither explicit hydrogens nor R-nodes.
	 */
	private void collectSStarInfoAndRemoveSStarFromRoot() {
		int atomCount = root.getAtomCount();
		for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
			MolAtom atom = root.getAtom(atomIndex);
			int rNodeLigands = RgSearchUtil.getRNodeLigandsCount(atom);
			if (rNodeLigands != 0) {
				if (atom.getQPropAsInt("s") == -2) {
					atom.setQProp("s", -1);
					// For example, an atom with three bonds, one explicit hydrogen and one R-node
					// neighbour gets sCount 1.
					int sCount = atom.getBondCount() - atom.getExplicitHcount();
					sCount -= rNodeLigands;
					sCounts[RgSearchUtil.getAtomID(atom) - 1] = sCount;
				}
			}
		}
	}

    /**
     * Search with actual ringbond count instead of rb* property.
     */
    private void convertRbStarToRbNInRoot() {
        // The classifier is built once, lazily, only when some atom carries rb -2, and it sees the
        // root after the s* step.
        BondClassifier qbc = null;

        int atomCount = root.getAtomCount();
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            MolAtom atom = root.getAtom(atomIndex);
            if (atom.getQPropAsInt("rb") == -2) {
                if (qbc == null) {
                    qbc = new BondClassifier();
                    qbc.classify(root);
                }
                atom.setQProp("rb", SearchUtil.getActualQueryRingBondCount(qbc, atom, root));
            }
        }
    }

	/**
	 * Parities 1, 2, 5 and 6 give 0x20 (32). Parity 3 gives 0x40 (64) only if some bond has
	 * stereo1 value 0x30 seen from this atom. Every other case gives 0.
	 */
	private static int getAtomStereo(final MolAtom atom, final int parity) {
		switch (parity) {
		case 1:
		case 2:
		case 5:
		case 6:
		    return 0x20;
		case 3:
			int bondCount = atom.getBondCount();
			for (int i = 0; i < bondCount; i++) {
				if (atom.getBond(i).getStereo1(atom) == 0x30) {
				    return 0x40;
				}
			}
			break;
		}
		return 0;
	}

	/**
	 * The getters return the fields themselves, so callers share and can change this object's
	 * state.
	 */
	public int[] getQuery2RootMap() {
		return query2RootMap;
	}

	public boolean hasExplicitH() {
		return RgSearchUtil.hasExplicitH(query);
	}

	public IntVector getChiralAtomIndices() {
		return chiralAtomIndices;
	}

	public int getMaxRGroupId() {
		return maxRGroupId;
	}

	public List<RgNode> getRgnodes() {
		return rgnodes;
	}

	public Map<Integer, RgGroup> getRgroups() {
		return rgroups;
	}

	public Molecule getRoot() {
		return root;
	}

	public int[] getSCounts() {
		return sCounts;
	}

	public MoleculeGraph getQuery() {
		return query;
	}

	public List<int[]> getChirality() {
		return chirality;
	}

    public boolean hasUnusedRGroupsOnly() {
        return hasUnusedRGroupsOnly;
    }

    public RgMolecule getOriginalQuery() {
        return originalQuery;
    }

}
