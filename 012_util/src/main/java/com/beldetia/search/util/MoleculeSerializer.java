/*
 * Converts a Molecule or RgMolecule to a byte array and back. The output begins with a version
 * byte and a type byte. A plain molecule then holds a flags byte, its dimension, counted atoms and
 * bonds, and then properties, name and S-groups, each present only when its flag bit is set. An
 * RgMolecule is its root followed by its R-groups, whose members are written as plain molecules
 * without their own version and type bytes. The readers must consume fields in exactly the order
 * the writers produce them.
 */
package com.beldetia.search.util;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

/**
 * Class responsible for Molecule serialization and deserialization.
 * 
 */
public final class MoleculeSerializer {

	/**
	 * Readers reject any stream whose first byte differs from this value.
	 */
	private static final byte VERSION = 2;
	private static final byte SIMPLE_MOLECULE_TYPE = 0;
	private static final byte RG_MOLECULE_TYPE = 1;
	
	/**
	 * Bits of the per-molecule flags byte; for example, a molecule with properties and S-groups
	 * but no name writes 1 | 4 = 5.
	 */
	private static final int PROPERTIES_MASK = 1;
	private static final int NAME_MASK = 2;
	private static final int SGROUP_MASK = 4;

	private MoleculeSerializer() {
	}

	public static byte[] writeMol(Molecule mol) {
		ByteVectorBuffer bb = new ByteVectorBuffer();
		writeMol(bb, mol);
		return bb.toArray();
	}

	public static void writeMol(ByteVectorBuffer bb, Molecule mol) {
		// The type check comes before any byte is written, so on this failure the buffer is left
		// unchanged.
		if (mol instanceof RxnMolecule || mol instanceof Supergraph) {
			throw new IllegalArgumentException("Unsupported molecule type: " + mol.getClass().getCanonicalName());
		}
		writeVersion(bb);
		if (mol instanceof RgMolecule) {
			bb.putByte(RG_MOLECULE_TYPE);
			writeRgMol(bb, (RgMolecule)mol);
		} else {
			bb.putByte(SIMPLE_MOLECULE_TYPE);
			writeSimpleMol(bb, mol);
		}
	}

	private static void writeVersion(ByteVectorBuffer bb) {
		bb.putByte(VERSION);
	}

	/**
	 * The molecule must fill the whole array; any bytes left after it cause an
	 * IllegalArgumentException.
	 */
	public static Molecule readMol(byte[] byteArray) {
		ByteVectorBuffer bb = new ByteVectorBuffer(byteArray);
		Molecule mol = readMol(bb);
		if (bb.position() != byteArray.length) {
			throw new IllegalArgumentException("The array contains further data.");
		}
		return mol;
	}

	/**
	 * Unlike the array overload, this does not check for remaining data, so consecutive molecules
	 * can be read from one buffer.
	 */
	public static Molecule readMol(ByteVectorBuffer bb) {
		readAndCheckVersion(bb);
		byte moleculeType = bb.getByte();
		if (moleculeType == SIMPLE_MOLECULE_TYPE) {
			return readSimpleMol(bb);
		} else if (moleculeType == RG_MOLECULE_TYPE) {
			return readRgMol(bb);
		} else {
			throw new IllegalArgumentException("Unknown molecule type: " + moleculeType);
		}
	}

	private static void readAndCheckVersion(ByteVectorBuffer bb) {
		byte version = bb.getByte();
		if (version != VERSION) {
			throw new IllegalArgumentException("Illegal version ID. Expected: " + VERSION + ", but found: " + version);
		}
	}

	private static void writeSimpleMol(ByteVectorBuffer bb, Molecule mol) {
		int numAtoms = mol.getAtomCount();
		int numBonds = mol.getBondCount();
		int numSgroups = mol.getSgroupCount();
		int dim = mol.getDim();

		//flags
		MPropertyContainer pc = mol.properties();
		// The flags byte is written first so the reader knows which sections follow; a name counts
		// only when it is non-empty.
		int flags = 0;
		if (pc.size() > 0) {
			flags |= PROPERTIES_MASK;
		}
		if (mol.getName() != null && mol.getName().length() > 0) {
			flags |= NAME_MASK;
		}
		if (numSgroups > 0) {
			flags |= SGROUP_MASK;
		}
		bb.putByte((byte)flags);

		bb.putByte((byte)dim);
		bb.putInt(numAtoms);
		// One IntegerSerializer, built from the atom count, is shared by the atom, bond and
		// S-group writers; the reader builds it with the same arguments.
		IntegerSerializer is = new IntegerSerializer(bb, 0, numAtoms);
		MolAtomSerializer as = new MolAtomSerializer(bb, mol, is);
		for (int i = 0; i < numAtoms; ++i) {
			MolAtom atom = mol.getAtom(i);
			as.writeAtom(atom);
		}

		MolBondSerializer bs = new MolBondSerializer(bb, mol, is);
		bb.putInt(numBonds);
		for (int i = 0; i < numBonds; ++i) {
			MolBond bond = mol.getBond(i);
			bs.writeBond(bond);
		}

		// Entries with null values are skipped, and a null key ends the list, which stops the
		// reader's loop.
		if ((flags & PROPERTIES_MASK) != 0) {
			PropertySerializer ps = new PropertySerializer(bb);

			for (String key : pc.getKeys()) {
				Object val = pc.getObject(key);
				if (val != null) {
					bb.putString(key);
					ps.writeProperty(val);
				}
			}
			bb.putString(null);
		}

		if ((flags & NAME_MASK) != 0) {
			bb.putString(mol.getName());
		}
		
		if ((flags & SGROUP_MASK) != 0) {
			SgroupSerializer.writeSgroups(bb, mol, is);
		}
	}

	private static Molecule readSimpleMol(ByteVectorBuffer bb) {
		Molecule mol = new Molecule();
		// The fields are read in the writer's order.
		byte flags = bb.getByte();
		int dim = bb.getByte();
		mol.setDim(dim);
		int numAtoms = bb.getInt();
		IntegerSerializer is = new IntegerSerializer(bb, 0, numAtoms);
		MolAtomSerializer as = new MolAtomSerializer(bb, mol, is);
		for (int i = 0; i < numAtoms; ++i) {
			MolAtom atom = as.readAtom();
			mol.add(atom);
			atom.setFlags(atom.getFlags() & ~0x4000);
		}
		MolBondSerializer bs = new MolBondSerializer(bb, mol, is);
		int numBonds = bb.getInt();
		for (int i = 0; i < numBonds; ++i) {
			MolBond bond = bs.readBond();
			mol.add(bond);
		}
		// restore the ligand order of atoms with atomic number 134
		for (int i = 0; i < numAtoms; ++i) {
			MolAtom atom = mol.getAtom(i);
			if (atom.getAtno() == 134) {
				int[] ligands = as.getLigandOrder(atom);
				// Ligand positions start at 1: stored indices {4, 2} put atom 4 at position 1 and
				// atom 2 at position 2. This runs after every atom has been added, so each stored
				// index resolves through getAtom.
				for (int j = 0; j < ligands.length; ++j) {
					atom.setLigandOrder(j + 1, mol.getAtom(ligands[j]));
				}
			}
		}

		if ((flags & PROPERTIES_MASK) != 0) {
			PropertySerializer ps = new PropertySerializer(bb);
			String key;
			// Reads key and value pairs until the null key that the writer puts at the end.
			while ((key = bb.getString()) != null) {
				Object val = ps.readProperty();
				mol.properties().setObject(key, val);
			}
		}

		if ((flags & NAME_MASK) != 0) {
			mol.setName(bb.getString());
		}

		if ((flags & SGROUP_MASK) != 0) {
			SgroupSerializer.readSgroups(bb, mol, is);
		}
		
		return mol;
	}

	private static void writeRgMol(ByteVectorBuffer bb, RgMolecule mol) {
		// The root comes first, then the R-group count; each group writes its id and member count,
		// then each member as a plain molecule.
		writeSimpleMol(bb, mol.getRoot());
		int numRgroups = mol.getRgroupCount();
		bb.putInt(numRgroups);
		for (int i = 0; i < numRgroups; ++i) {
			bb.putInt(mol.getRgroupId(i));
			int numRgroupMembers = mol.getRgroupMemberCount(i);
			bb.putInt(numRgroupMembers);
			for (int j = 0; j < numRgroupMembers; ++j) {
				Molecule rgroup = mol.getRgroupMember(i, j);
				writeSimpleMol(bb, rgroup);
			}
		}
	}

	private static Molecule readRgMol(ByteVectorBuffer bb) {
		RgMolecule mol = new RgMolecule();
		mol.setRoot(readSimpleMol(bb));
		int numRgroups = bb.getInt();
		for (int i = 0; i < numRgroups; ++i) {
			int label = bb.getInt();
			int numRg = bb.getInt();
			for (int j = 0; j < numRg; ++j) {
				// Each member is added under the label read for its group, in the order it was
				// written.
				mol.addRgroup(label, readSimpleMol(bb));
			}
		}
		return mol;
	}

}
