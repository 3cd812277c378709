package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * A utility class for bond serialization.
 * 
 */
public class MolBondSerializer {

	private final ByteVectorBuffer buffer;
	private final MoleculeGraph graph;
	private final IntegerSerializer integerSerializer;

	public MolBondSerializer(ByteVectorBuffer buffer, MoleculeGraph graph, IntegerSerializer integerSerializer) {
		this.buffer = buffer;
		this.graph = graph;
		this.integerSerializer = integerSerializer;
	}

	/**
	 * Adds the bond to the vector.
	 * 
	 * @param bond
	 *            the bond to add
	 */
	public void writeBond(MolBond bond) {
		int flags = bond.getFlags();
		buffer.putInt(flags);
		// Atom indexes go through the shared integerSerializer and must lie within its range, or
		// writing throws.
		integerSerializer.write(graph.indexOf(bond.getAtom1()));
		integerSerializer.write(graph.indexOf(bond.getAtom2()));
		if (bond.propertyCount() > 0) {
			throw new IllegalArgumentException("Bond properties are not supported yet.");
		}
	}

	/**
	 * Reads the next bond from the vector.
	 * 
	 * @return the bond
	 */
	public MolBond readBond() {
		int flags = buffer.getInt();
		// The atoms must already be in the graph at these indexes, so the reader's atoms have to
		// be read before its bonds.
		MolAtom atom1 = graph.getAtom(integerSerializer.read());
		MolAtom atom2 = graph.getAtom(integerSerializer.read());
		return new MolBond(atom1, atom2, flags);
	}

}
