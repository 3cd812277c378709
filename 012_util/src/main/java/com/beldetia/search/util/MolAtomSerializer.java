/*
 * Writes one atom of a molecule into a ByteVectorBuffer and reads it back in the same layout. The
 * layout has no field tags, so writeAtom and readAtom call their steps in the same order. A
 * leading mask byte and the atomic number tell the reader which optional fields follow. The number
 * of coordinates depends on the molecule's getDim, so the reading side must use a molecule of the
 * same dimension. Ligand counts and indexes go through the shared IntegerSerializer, and ligand
 * orders read back are kept in a map that getLigandOrder exposes.
 */
package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A utility class for atom property serialization.
 * 
 */
public class MolAtomSerializer {

	/**
	 * Bit flags of the mask byte; the eight flags fill exactly one byte, which writeBasics stores
	 * first.
	 */
	private static final int MASSNO_MASK = 1;
	private static final int CHARGE_MASK = 1 << 1;
	private static final int PROPERTIES_MASK = 1 << 2;
	private static final int VALENCE_PROP_MASK = 1 << 3;
	private static final int ALIAS_STR_MASK = 1 << 4;
	private static final int QUERY_STR_MASK = 1 << 5;
	private static final int LINKNODE_MASK = 1 << 6;
	private static final int STEREO_GROUP_MASK = 1 << 7;

	private final ByteVectorBuffer buffer;
	private final Molecule molecule;
	private final IntegerSerializer integerSerializer;

	/**
	 * Filled only by readLigands, keyed by the newly created atom instance, and never cleared, so
	 * it grows with every atom read that has atomic number 134.
	 */
	private final Map<MolAtom, int[]> ligandOrders = new HashMap<MolAtom, int[]>();

	/**
	 * Creates a new atom serializer.
	 * 
	 * @param buffer
	 *            the buffer used for serialization
	 * @param molecule
	 *            the molecule for which this serializer builds the byte vector
	 * @param integerSerializer
	 *            the intger serializer used for writing values
	 */
	public MolAtomSerializer(ByteVectorBuffer buffer, Molecule molecule, IntegerSerializer integerSerializer) {
		this.buffer = buffer;
		this.molecule = molecule;
		this.integerSerializer = integerSerializer;
	}

	/**
	 * Adds the atom to the byte vector
	 * 
	 * @param atom
	 *            the atom to add
	 */
	public void writeAtom(MolAtom atom) {
		// Runs before anything is written, so an atom with query properties throws without leaving
		// a partial record in the buffer.
		checkSupported(atom);
		int mask = computeMask(atom);
		// The write order here must match the read order in readAtom step for step; swapping two
		// steps shifts every later field.
		writeBasics(atom, mask);
		writeCoordinates(atom);
		writeProperties(atom, mask);
		writeAttributes(atom, mask);
		writeLinkNodes(atom, mask);
		writeLigands(atom);
		writeStereoGroup(atom, mask);
	}

	private void checkSupported(MolAtom atom) {
		if (atom.hasQProps()) {
			throw new IllegalArgumentException("Query atom properties are not supported.");
		}
	}

	private void writeStereoGroup(MolAtom atom, int mask) {
		if ((mask & STEREO_GROUP_MASK) != 0) {
			// Type and number are narrowed to byte and short, so larger values do not round-trip.
			buffer.putByte((byte) atom.getStereoGroupType());
			buffer.putShort((short) atom.getStereoGroupNumber());
		}
	}

	private void writeLigands(MolAtom atom) {
		 // Save ligand order as a list of atom indexes
                if (atom.getAtno() == 134) {
                    // The count and each ligand's molecule index pass through integerSerializer,
                    // which throws if a value falls outside its [min..max]; the reader needs a
                    // serializer with the same range.
                    int n = atom.getBondCount();
                    this.integerSerializer.write(n);
                    for (int i = 0; i < n; ++i) {
                        this.integerSerializer.write(molecule.indexOf(atom.getLigand(i)));
                    }
                }
	}

	private void writeLinkNodes(MolAtom atom, int mask) {
		 if ((mask & LINKNODE_MASK) != 0) {
             // Maximum repetitions is narrowed to a short, while both outer atom values are stored
             // as full ints.
             this.buffer.putShort((short)atom.getMaxRepetitions());
             this.buffer.putInt(atom.getLinkNodeOuterAtom(0));
             this.buffer.putInt(atom.getLinkNodeOuterAtom(1));
     }
	}

	private void writeAttributes(MolAtom atom, int mask) {
		 if ((mask & VALENCE_PROP_MASK) != 0) {
         this.buffer.putByte((byte)atom.getValenceProp());
		 }
         // Saves the atom list
         if (atom.getAtno() == 128 || atom.getAtno() == 129) {
             // Written whenever the atomic number is 128 or 129, with no mask bit; a null list is
             // stored as NULL_INDICATOR and read back as null.
             this.buffer.putIntArray(atom.getList());
         }
         if ((mask & ALIAS_STR_MASK) != 0) {
        	 this.buffer.putString(atom.getAliasstr());
         }
         if ((mask & QUERY_STR_MASK) != 0) {
        	 this.buffer.putString(atom.getQueryString());
         }
         if (atom.getAtno() == 134) {
	            buffer.putShort((short)atom.getRgroup());
         }
         if (atom.getAtno() == 138) {
                     this.buffer.putByte((byte)atom.getRgroupAttachmentPointOrder());
         }
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void writeProperties(MolAtom atom, int mask) {
		if ((mask & PROPERTIES_MASK) != 0) {
			// Entries with a null value are skipped, so the mask bit may be set while only the
			// null terminator is written; readProperties then reads no pairs.
			PropertySerializer propertySerializer = new PropertySerializer(buffer);
			for (String property : (Set<String>) (Set) atom.propertyKeySet()) {
				Object value = atom.getProperty(property);
				if (value == null) {
					continue;
				}
				buffer.putString(property);
				propertySerializer.writeProperty(value);
			}
			// A null key terminates the property list
			buffer.putString(null);
        }
	}

	private void writeCoordinates(MolAtom atom) {
		// Coordinates are narrowed from double to float; a dimension below 2 writes none, 2 writes
		// x and y, and 3 adds z.
		int dim = molecule.getDim();
		if (dim >= 2) {
			buffer.putFloat((float)atom.getX());
			buffer.putFloat((float)atom.getY());
		}
		if (dim == 3) {
			buffer.putFloat((float)atom.getZ());
		}
	}

	private void writeBasics(MolAtom atom, int mask) {
		// The atomic number is cast to a byte; readAtom masks it with 0xFF, so 0 to 255
		// round-trip, e.g. 134 is stored as -122 and read back as 134.
		buffer.putByte((byte)mask);
		buffer.putByte((byte) atom.getAtno());
		if ((mask & MASSNO_MASK) != 0) {
            buffer.putShort((short) atom.getMassno());
        }
		if ((mask & CHARGE_MASK) != 0) {
            buffer.putByte((byte) atom.getCharge());
        }
		buffer.putByte((byte) atom.getImplicitHcount());
		buffer.putInt(atom.getFlags());
	}

	private int computeMask(MolAtom atom) {
		int mask = 0;
		// Each flag is set only when its field differs from the value tested here; fields without
		// a flag are neither written nor set on read.
		if (atom.getMassno() != 0) {
			mask |= MASSNO_MASK;
		}
		if (atom.getCharge() != 0) {
			mask |= CHARGE_MASK;
		}
		if (atom.propertyCount() > 0) {
			mask |= PROPERTIES_MASK;
		}
		// A valence property of -1 counts as absent and is not written.
		if (atom.getValenceProp() != -1) {
			mask |= VALENCE_PROP_MASK;
		}
		if (atom.getAliasstr() != null) {
			mask |= ALIAS_STR_MASK;
		}
		if (atom.getQueryString() != null) {
			mask |= QUERY_STR_MASK;
		}
		if (atom.isLinkNode()) {
			mask |= LINKNODE_MASK;
		}
		if (atom.getStereoGroupType() != 0) {
			mask |= STEREO_GROUP_MASK;
		}
		return mask;
	}

	/**
	 * Reads the next atom from the byte vector.
	 * 
	 * @return the atom
	 */
	public MolAtom readAtom() {
		// The mask is a signed byte, but sign extension keeps its low eight bits, so a stored 0x81
		// reads as -127 and both the mass-number and stereo-group tests still succeed.
		byte mask = buffer.getByte();
		// The atomic number is stored as an unsigned byte
		MolAtom newAtom = new MolAtom(buffer.getByte() & 0xFF);
		readBasics(mask, newAtom);
		readCoordinates(newAtom);
		readProperties(mask, newAtom);
		readAttributes(mask, newAtom);
		readLinkNodes(mask, newAtom);
		readLigands(newAtom);
		readStereoGroup(mask, newAtom);
		return newAtom;
	}

	private void readStereoGroup(int mask, MolAtom newAtom) {
		if ((mask & STEREO_GROUP_MASK) != 0) {
			newAtom.setStereoGroupType(buffer.getByte());
			newAtom.setStereoGroupNumber(buffer.getShort());
		}
	}

	private void readLigands(MolAtom newAtom) {
		 // Read the stored ligand order
        if (newAtom.getAtno() == 134) {
            // Reads the count and then that many indexes, and stores them under the new atom
            // rather than resolving them to atoms here.
            int n = this.integerSerializer.read();
            int[] indexes = new int[n];
            for (int index = 0; index < n; ++index) {
            	indexes[index] = integerSerializer.read();
            }
            ligandOrders.put(newAtom, indexes);
        }
	}

	private void readLinkNodes(int mask, MolAtom newAtom) {
		// link node properties
        if ((mask & LINKNODE_MASK) != 0) {
            newAtom.setMaxRepetitions(buffer.getShort());
            newAtom.setLinkNodeOuterAtom(0, buffer.getInt());
            newAtom.setLinkNodeOuterAtom(1, buffer.getInt());
        }
	}

	private void readAttributes(int mask, MolAtom newAtom) {
		 // valence property
        if ((mask & VALENCE_PROP_MASK) != 0) {
            newAtom.setValenceProp(buffer.getByte());
        }
        // atom list
        if (newAtom.getAtno() == 128 || newAtom.getAtno() == 129) {
            newAtom.setList(buffer.getIntArray());
        }
        if ((mask & ALIAS_STR_MASK) != 0) {
            newAtom.setAliasstr(buffer.getString());
        }
        if ((mask & QUERY_STR_MASK) != 0) {
            newAtom.setQueryString(buffer.getString());
        }
        if (newAtom.getAtno() == 134) {
            newAtom.setRgroup(buffer.getShort());
        }
        if (newAtom.getAtno() == 138) {
        	newAtom.setRgroupAttachmentPointOrder(buffer.getByte());
        }
	}

	private void readProperties(int mask, MolAtom newAtom) {
		if ((mask & PROPERTIES_MASK) != 0) {
        	PropertySerializer propertySerializer = new PropertySerializer(buffer);
            String key;
            // Reads key and value pairs until the null key written by writeProperties.
            while ((key = buffer.getString()) != null) {
            	newAtom.putProperty(key, propertySerializer.readProperty());
            }
        }
	}

	private void readCoordinates(MolAtom newAtom) {
		int dim = molecule.getDim();
		if (dim >= 2) {
			 newAtom.setX(buffer.getFloat());
			 newAtom.setY(buffer.getFloat());
		}
		if (dim == 3) {
			newAtom.setZ(buffer.getFloat());
		}
	}

	private void readBasics(int mask, MolAtom newAtom) {
		if ((mask & MASSNO_MASK) != 0) {
            newAtom.setMassno(buffer.getShort());
        }
		if ((mask & CHARGE_MASK) != 0) {
            newAtom.setCharge(buffer.getByte());
        }
		newAtom.setImplicitHcount(buffer.getByte());
		newAtom.setFlags(buffer.getInt());
	}

	/**
	 * Returns null for an atom that was not created by this serializer's readAtom with atomic
	 * number 134.
	 */
	public int[] getLigandOrder(MolAtom atom) {
		return ligandOrders.get(atom);
	}

}
