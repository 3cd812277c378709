/*
 * Writes and reads a molecule's S-groups inside the molecule stream, referring to atoms, bonds and
 * other S-groups by their index in the molecule. After a count, each S-group has a flags byte, a
 * type code, the fields the flags announce, its atom indices through the shared IntegerSerializer,
 * and a payload chosen by type. Child links follow in a second pass, so that on reading every
 * referenced S-group already exists. Atoms and bonds must already be in the molecule, because
 * their indices are resolved with getAtom and getBond.
 */
package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Class responsible to write and read S-groups of a Molecule.
 * 
 * The class throws IllegalArgumentException with Sgroups not expanded or not supported or unknown.
 * 
 * Several types of Sgroups are supported but with some limitation in some cases.
 * DataSgroups::
 *     Query specific features are not supported.
 *     Field name, field type, units, context, data should be set but display coordinates are ignored (not serialized).
 * 
 * Sgroups handled::
 *     SgroupType.SUPERATOM 
 *     SgroupType.SRU
 *     SgroupType.MONOMER
 *     SgroupType.COPOLYMER
 *     SgroupType.CROSSLINK 
 *     SgroupType.MODIFICATION 
 *     SgroupType.ANY 
 *     SgroupType.GRAFT
 *     SgroupType.MULTICENTER
 *     SgroupType.DATA
 * 
 * Features not stored::
 *     multibond flag for bonds of S-groups with attachment atom.
 *     Plus sign next to bracket
 *     Bracket type (the type is inferred)
 *     Label position offsets
 *     Style of atom set for MULTICENTER S-groups
 *     Other unknown/custom properties of s-groups 
 */
public final class SgroupSerializer {

	private static final int SUBTYPE_MASK = 1;
	private static final int XSTATE_MASK = 2;
	private static final int CONNECTIVITY_MASK = 4;
	private static final int SUBSCRIPT_MASK = 8;
	private static final int CHILDREN_MASK = 16;

	private SgroupSerializer() {
	}

	public static void writeSgroups(ByteVectorBuffer bb, Molecule mol, IntegerSerializer is) {
		int numSgroups = mol.getSgroupCount();
		bb.putInt(numSgroups);
		// Records which S-groups get a child list, so the second pass writes lists for exactly
		// those.
		boolean[] hasChildren = new boolean[numSgroups];
		for (int i = 0; i < numSgroups; ++i) {
			Sgroup sgroup = mol.getSgroup(i);
			// Each S-group is checked only as it is reached, so a failure can leave earlier
			// S-groups already in the buffer.
			checkSgroup(sgroup);

			int flags = 0;
			if (sgroup.getSubType() != 0) {
				flags |= SUBTYPE_MASK;
			}
			// 1 is the expanded state
			if (sgroup.getXState() != 1) {
				flags |= XSTATE_MASK;
			}
			if (sgroup.getConnectivity() != 0) {
				flags |= CONNECTIVITY_MASK;
			}
			if (sgroup.getSubscript() != null) {
				flags |= SUBSCRIPT_MASK;
			}
			if (sgroup.getChildSgroupCount() > 0) {
				flags |= CHILDREN_MASK;
				hasChildren[i] = true;
			}

			int type = sgroup.getType();
			bb.putByte((byte)flags);
			bb.putByte((byte)type);
			if ((flags & SUBTYPE_MASK) != 0) {
				// Subtype, state and connectivity are each cast to one byte and must fit in a
				// signed byte; for example, 200 would read back as -56.
				bb.putByte((byte)sgroup.getSubType());
			}
			if ((flags & XSTATE_MASK) != 0) {
				bb.putByte((byte)sgroup.getXState());
			}
			if ((flags & CONNECTIVITY_MASK) != 0) {
				bb.putByte((byte)sgroup.getConnectivity());
			}
			if ((flags & SUBSCRIPT_MASK) != 0) {
				bb.putString(sgroup.getSubscript());
			}

			int numAtoms = sgroup.getAtomCount();
			// The atom count and atom indices go through the IntegerSerializer, while the central
			// atom and bond indices below are plain ints.
			is.write(numAtoms);
			for (int j = 0; j < numAtoms; ++j) {
				is.write(mol.indexOf(sgroup.getAtom(j)));
			}

			// At most one type-specific payload is written; codes 0 and 3, which createSgroup maps
			// to superatom and monomer, have none.
			if (type == 14) { // multicenter
				bb.putInt(mol.indexOf(((MulticenterSgroup)sgroup).getCentralAtom()));
			} else if (isRepeatingUnitVariant(type)) {
				RepeatingUnitSgroup rgs = (RepeatingUnitSgroup)sgroup;
				bb.putBoolean(rgs.isFlipped());
				boolean ladder = rgs.containsLadderTypePolymer();
				bb.putBoolean(ladder);
				if (ladder) {
					MolBond[] headBonds = rgs.getHeadCrossingBonds();
					MolBond[] tailBonds = rgs.getTailCrossingBonds();
					// A ladder needs exactly two head and two tail crossing bonds, written head
					// first, which readSgroups mirrors.
					if (headBonds.length != 2 || tailBonds.length != 2) {
						throw new IllegalArgumentException("Inconsitent ladder type repeating unit.");
					}
					bb.putInt(mol.indexOf(headBonds[0]));
					bb.putInt(mol.indexOf(headBonds[1]));
					bb.putInt(mol.indexOf(tailBonds[0]));
					bb.putInt(mol.indexOf(tailBonds[1]));
				}
			} else if (type == 10) { // data
				DataSgroup ds = (DataSgroup)sgroup;
				// Only the field name, field type, units, context and data are stored.
				if (ds.getQueryCode() != null || ds.getQueryOp() != null) {
					throw new IllegalArgumentException("Query specific data S-groups are not supported");
				}
				bb.putString(ds.getFieldName());
				bb.putInt(ds.getFieldType());
				bb.putString(ds.getUnits());
				bb.putString(ds.getContext());
				bb.putString(ds.getData());
			}
		}
		for (int i = 0; i < numSgroups; ++i) {
			if (!hasChildren[i]) {
				continue;
			}
			Sgroup sgroup = mol.getSgroup(i);
			int numChildren = sgroup.getChildSgroupCount();
			bb.putInt(numChildren);
			for (int j = 0; j < numChildren; ++j) {
				bb.putInt(mol.indexOf(sgroup.getChildSgroup(j)));
			}
		}
	}

	// SRU, ANY, COPOLYMER, CROSSLINK, MODIFICATION, GRAFT
	private static boolean isRepeatingUnitVariant(int type) {
		// These codes carry the flipped and ladder payload in both directions, and each of them is
		// accepted by createSgroup.
		return (type == 2
			|| type == 11
			|| type == 5
			|| type == 6
			|| type == 7
			|| type == 15);
	}

	/**
	 * Must run after the molecule's atoms and bonds are read. The second pass looks up S-groups by
	 * position, so the i-th S-group read must be mol.getSgroup(i).
	 */
	public static void readSgroups(ByteVectorBuffer bb, Molecule mol, IntegerSerializer is) {
		int numSgroups = bb.getInt();
		boolean[] hasChildren = new boolean[numSgroups];
		for (int i = 0; i < numSgroups; ++i) {
			int flags = bb.getByte();
			hasChildren[i] = ((flags & CHILDREN_MASK) != 0);

			int type = bb.getByte();
			// The type code comes before the other fields because it selects the concrete S-group
			// class that the type-specific casts below need.
			Sgroup sgroup = createSgroup(mol, type);
			if ((flags & SUBTYPE_MASK) != 0) {
				sgroup.setSubType(bb.getByte());
			}
			// The writer leaves this field out for expanded S-groups, so a missing field means 1.
			if ((flags & XSTATE_MASK) != 0) {
				sgroup.setXState(bb.getByte());
			} else {
				// It is the default but set it explicitly.
				sgroup.setXState(1);
			}
			if ((flags & CONNECTIVITY_MASK) != 0) {
				sgroup.setConnectivity(bb.getByte());
			}
			if ((flags & SUBSCRIPT_MASK) != 0) {
				sgroup.setSubscript(bb.getString());
			}

			int numAtoms = is.read();
			for (int j = 0; j < numAtoms; ++j) {
				sgroup.add(mol.getAtom(is.read()));
			}

			if (type == 14) { // multicenter
				MolAtom centralAtom = mol.getAtom(bb.getInt());
				((MulticenterSgroup)sgroup).setCentralAtom(centralAtom);
			} else if (isRepeatingUnitVariant(type)) {
				RepeatingUnitSgroup rgs = (RepeatingUnitSgroup)sgroup;
				rgs.setFlipped(bb.getBoolean());
				boolean ladder = bb.getBoolean();
				if (ladder) {
					MolBond[] headBonds = new MolBond[2];
					MolBond[] tailBonds = new MolBond[2];
					headBonds[0] = mol.getBond(bb.getInt());
					headBonds[1] = mol.getBond(bb.getInt());
					tailBonds[0] = mol.getBond(bb.getInt());
					tailBonds[1] = mol.getBond(bb.getInt());
					rgs.setHeadCrossingBonds(headBonds);
					rgs.setTailCrossingBonds(tailBonds);
				}
			} else if (type == 10) { // data
				DataSgroup ds = (DataSgroup)sgroup;
				ds.setFieldName(bb.getString());
				ds.setFieldType(bb.getInt());
				ds.setUnits(bb.getString());
				ds.setContext(bb.getString());
				ds.setData(bb.getString());
			}

			// Children are linked only in the second pass, because a child may come later in the
			// list than its parent.
			mol.addSgroup(sgroup, true);
		}
		for (int i = 0; i < numSgroups; ++i) {
			if (!hasChildren[i]) {
				continue;
			}
			Sgroup sgroup = mol.getSgroup(i);
			int numChildren = bb.getInt();
			for (int j = 0; j < numChildren; ++j) {
				sgroup.addChildSgroup(mol.getSgroup(bb.getInt()));
			}
		}
	}

	/**
	 * Rejects S-groups that are not expanded, and any type code outside the set createSgroup can
	 * rebuild, so every S-group that passes can be read back.
	 */
	private static void checkSgroup(Sgroup sgroup) {
		if (sgroup.getXState() != 1) {
			throw new IllegalArgumentException("Only expanded Sgroups are supported.");
		}
		int type = sgroup.getType();
		if (!(type == 14 
			|| isRepeatingUnitVariant(type)
			|| type == 3
			|| type == 0
			|| type == 10)) {
			throw new IllegalArgumentException("Unsupported Sgroup type: " + type);
		}
	}

	/**
	 * Maps each stored type code back to an SgroupType; any other code throws.
	 */
	private static Sgroup createSgroup(Molecule mol, int type) {
		switch (type) {
		case 0:
			return SgroupFactory.createSgroup(mol, SgroupType.SUPERATOM);
		case 2:
			return SgroupFactory.createSgroup(mol, SgroupType.SRU);
		case 3: 
			return SgroupFactory.createSgroup(mol, SgroupType.MONOMER);
		case 5:
			return SgroupFactory.createSgroup(mol, SgroupType.COPOLYMER);
		case 6:
			return SgroupFactory.createSgroup(mol, SgroupType.CROSSLINK);
		case 7:
			return SgroupFactory.createSgroup(mol, SgroupType.MODIFICATION);
		case 10:
			return SgroupFactory.createSgroup(mol, SgroupType.DATA);
		case 11:
			return SgroupFactory.createSgroup(mol, SgroupType.ANY);
		case 14:
			return SgroupFactory.createSgroup(mol, SgroupType.MULTICENTER);
		case 15:
			return SgroupFactory.createSgroup(mol, SgroupType.GRAFT);
		default:
			throw new IllegalArgumentException("Unsupported Sgroup type: " + type);
		}
	}

}
