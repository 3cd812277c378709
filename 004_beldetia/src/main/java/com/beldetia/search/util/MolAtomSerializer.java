/*
 * Writes a molecule's atoms and bonds into a byte buffer and reads them back, as one record per
 * atom in index order. writeAtomsAndBonds writes the atom count and then each atom's record, which
 * carries the bonds to lower-index neighbors. readAtomsAndBonds must consume the same sequence,
 * adding atoms and bonds to the molecule as it goes. Each record uses the first of four layouts
 * the atom fits, from most compact: a one-byte trivial form, two simple forms, or a full form led
 * by a content flag byte. Optional sections then follow in a fixed order that writer and reader
 * share. Counts and indices go through the shared IntegerSerializer and bonds through a
 * MolBondSerializer.
 */
package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MolAtomSerializer {

    /**
     * Bits of the per-atom content flag byte. Each set bit means the matching optional section
     * follows, and the reader tests the same bits to know what to consume. All eight bits of the
     * byte are in use.
     */
    private static final int CHARGE_MASK = 0x1;
    private static final int MASSNO_MASK = 0x2;
    private static final int PROPERTIES_MASK = 0x4;
    private static final int VALENCE_PROP_MASK = 0x8;
    private static final int ALIAS_STR_MASK = 0x10;
    private static final int QUERY_STR_MASK = 0x20;
    private static final int LINKNODE_MASK = 0x40;
    private static final int STEREO_GROUP_MASK = 0x80;

    /**
     * Atom flag bits that may be set in the trivial and simple forms; any other set flag forces a
     * larger layout.
     */
    private static final int VALENCE_CHECK_FLAGS = 0x14000;

    /**
     * Atom flag bits that the simple-with-stereo form stores in its extra byte.
     */
    private static final int ATOM_STEREO_FLAGS = 0x7F;

    /**
     * Compact 4-bit element codes. Zero means none of the listed elements, so only atoms with a
     * nonzero code can use the trivial or simple forms. A nonzero high nibble is also how the
     * reader tells a trivial byte from a marker byte.
     */
    private static final byte ATOM_OTHER = 0;
    private static final byte ATOM_H = 1;
    private static final byte ATOM_C = 2;
    private static final byte ATOM_N = 3;
    private static final byte ATOM_O = 4;
    private static final byte ATOM_S = 5;
    private static final byte ATOM_P = 6;
    private static final byte ATOM_F = 7;
    private static final byte ATOM_CL = 8;
    private static final byte ATOM_BR = 9;
    private static final byte ATOM_I = 10;
    private static final byte ATOM_SI = 11;
    private static final byte ATOM_B = 12;
    private static final byte ATOM_NA = 13;
    private static final byte ATOM_K = 14;
    private static final byte ATOM_FE = 15;

    private final ByteVectorBuffer buffer;
    private final Molecule mol;
    private final IntegerSerializer countSerializer;
    /**
     * Ligand index arrays collected while reading atoms with atomic number 134, keyed by atom
     * instance; writing leaves it empty.
     */
    private final Map<MolAtom, int[]> ligandOrder = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(MolAtomSerializer.class.getName());


    /**
     * The same integer serializer writes the atom count, bond counts above two and ligand indices,
     * and is passed on to each MolBondSerializer.
     */
    public MolAtomSerializer(ByteVectorBuffer buffer, Molecule mol,
                             IntegerSerializer atomIdSerializer) {
        this.buffer = buffer;
        this.mol = mol;
        this.countSerializer = atomIdSerializer;
    }

    public void writeAtomsAndBonds() {
        final int[][] directedCtab = getDirectedCtab();
        final MolBondSerializer bondSerializer =
                new MolBondSerializer(buffer, mol, countSerializer);
        // The count goes first so the reader knows how many records follow.
        countSerializer.write(directedCtab.length);
        int trivialAtomCount = 0;
        for (int i = 0; i < directedCtab.length; i++) {
            if (writeAtomAndBonds(i, directedCtab, bondSerializer)) {
                trivialAtomCount++;
            }
        }
        // With zero atoms the float division gives NaN rather than throwing.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Ratio of trivial atoms: " + ((float) trivialAtomCount / directedCtab.length));
        }
    }

    /**
     * Methods returns the atom neighbors. Instead of the standard ctab, where
     * both (a1, a2), and (a2, a1) references are stored and duplicated. In
     * directedCtab only one of them is stored: each atom keeps only its
     * neighbors with a lower index, sorted. This way the serialized size
     * of the ctab is almost halved.
     *
     * @return directed ctab.
     */
    private int[][] getDirectedCtab() {
        final int[][] ctab = mol.getCtab();
        int i = 0;
        final int[][] directedCtab = new int[ctab.length][];
        for (int[] neighborhood: ctab) {
            int cnt = 0;
            for(int neighbor: neighborhood) {
                // Only lower-index neighbors are kept, so each bond is stored once, at its
                // higher-index atom, and atom 0 always gets an empty list. Example: atom 3 with
                // ctab row {5, 1, 2} counts two and fills {1, 2}.
                if (neighbor < i) {
                    cnt++;
                }
            }
            int[] neighbors = new int[cnt];
            int k = 0;
            for (int neighbor: neighborhood) {
                if (neighbor < i) {
                    neighbors[k++] =  neighbor;
                }
            }
            if (neighbors.length > 1) {
                // Sorting fixes the bond write order to ascending neighbor index, whatever order
                // the ctab row had.
                Arrays.sort(neighbors);
            }
            directedCtab[i] = neighbors;
            i++;
        }
        return directedCtab;
    }

    private boolean writeAtomAndBonds(int i, int[][] directedCtab,
                                      MolBondSerializer bondSerializer) {
        final MolAtom atom = mol.getAtom(i);
        // Throws before any byte of this atom is written, but earlier atoms' records are already
        // in the buffer.
        checkForUnsupportedFeatures(atom);
        int contentFlags = computeContentFlags(atom);
        final int[] neighbors = directedCtab[i];
        boolean isTrivial = false;
        if (isTrivialAtomAndBond(i, atom, contentFlags, neighbors)) {
            isTrivial = true;
            // One byte holds the element code in bits 4–7, the H count in bits 2–3 and the bond
            // type in bits 0–1. Example: carbon (2) with 3 H, single-bonded to the previous atom,
            // gives (2<<4)|(3<<2)|1 = 0x2D.
            byte compactAtomType = getCompactAtomType(atom.getAtno());
            int bondType = 0;
            if (neighbors.length == 1) {
                MolBond bond = atom.getBondTo(mol.getAtom(neighbors[0]));
                // isTrivialBond admits only flags 1, 2 and 4, so the else branch encodes flag 4 as
                // 3, and the reader maps 3 back to 4.
                bondType = bond.getFlags() == 1 ? 1:
                        bond.getFlags() == 2 ? 2 : 3;
            }
            byte b = (byte) ((compactAtomType << 4)
                    | atom.getImplicitHcount() << 2 | bondType);
            buffer.putByte(b);
        } else {
            // 0 selects the simple form, 1 the simple form plus a stereo byte, and 2 the full
            // form.
            int atomStorageMarker = isSimpleAtom(atom, contentFlags) ? 0 :
                    isSimpleAtomWithStereo(atom, contentFlags) ? 1 : 2;
            // Counts 0–2 fit the marker directly; 3 means the real count follows. Example: five
            // neighbors give marker 3 and then a written 5.
            int bondCountMarker = neighbors.length <= 2 ? neighbors.length : 3;
            // The storage marker is at most 2, so this byte is at most 0x0B and its high nibble is
            // zero, unlike any trivial byte.
            byte marker = (byte) ((atomStorageMarker << 2) | bondCountMarker);
            buffer.putByte(marker);
            if (atomStorageMarker == 0 || atomStorageMarker == 1) {
                byte compactAtomType = getCompactAtomType(atom.getAtno());
                // The simple forms allow charges −1..2, and the +1 offset maps them to 0..3 so
                // they fit two bits. Example: −1 → 0 and 2 → 3.
                final int charge = atom.getCharge() + 1;
                byte b = (byte) ((compactAtomType << 4)
                        | (atom.getImplicitHcount() << 2) | charge);
                buffer.putByte(b);
                if (atomStorageMarker == 1) {
                    buffer.putByte((byte) (atom.getFlags() & 0x7F));
                }
            } else {
                // Full form: content flags, atomic number and H count one byte each, the whole
                // flag int, then charge and mass number only when flagged.
                buffer.putByte((byte) contentFlags);
                buffer.putByte((byte) atom.getAtno());
                buffer.putByte((byte) atom.getImplicitHcount());
                buffer.putInt(atom.getFlags());
                if ((contentFlags & CHARGE_MASK) != 0) {
                    buffer.putByte((byte) atom.getCharge());
                }
                if ((contentFlags & MASSNO_MASK) != 0) {
                    buffer.putShort((short) atom.getMassno());
                }
            }
            /*
              writing the neighbors
             */
            if (bondCountMarker == 3) {
                countSerializer.write(neighbors.length);
            }
            for (int k: neighbors) {
                final MolBond bond = atom.getBondTo(mol.getAtom(k));
                // The bond serializer receives this atom's index i; the neighbor k is always
                // lower, so the reader already holds it.
                bondSerializer.writeBond(i, bond);
            }
        }
        /*
            Extra atom attributes
         */
        writeCoordinates(atom);
        writeProperties(atom, contentFlags);
        writeExtraFeatures(atom, contentFlags);
        writeLinkNodeInformation(atom, contentFlags);
        writeLigandOrderForRgroupAtoms(atom);
        writeStereoGroupInformation(atom, contentFlags);
        return isTrivial;
    }

    private boolean isTrivialAtomAndBond(int i, MolAtom atom,
                                         int contentFlags, int[] neighbors) {
        // The one-byte form can carry at most one bond, and only to the immediately preceding
        // atom.
        return isTrivialAtom(atom, contentFlags) &&
                (neighbors.length == 0
                        || (neighbors.length == 1 && isTrivialBond(i, neighbors[0])));
    }

    private boolean isTrivialAtom(MolAtom atom, int contentFlags) {
        // contentFlags of zero means zero charge and no optional sections, so nothing beyond the
        // one byte is needed.
        return getCompactAtomType(atom.getAtno()) != 0
                && (atom.getFlags() & ~ VALENCE_CHECK_FLAGS) == 0
                && contentFlags == 0
                && atom.getImplicitHcount() <= 3;
    }

    private boolean isSimpleAtom(MolAtom atom, int contentFlags) {
        // Only the charge bit may be set, and the charge must fit the 2-bit offset encoding.
        return (contentFlags & ~CHARGE_MASK) == 0
                && (atom.getFlags() & ~VALENCE_CHECK_FLAGS) == 0
                && getCompactAtomType(atom.getAtno()) != 0
                && atom.getImplicitHcount() <= 3
                && atom.getCharge() >= -1 && atom.getCharge() <= 2;
    }

    private boolean isSimpleAtomWithStereo(MolAtom atom, int contentFlags) {
        // Same as isSimpleAtom, except the bits in ATOM_STEREO_FLAGS may also be set.
        return (contentFlags & ~CHARGE_MASK) == 0
                && (atom.getFlags() & ~(VALENCE_CHECK_FLAGS | ATOM_STEREO_FLAGS)) == 0
                && getCompactAtomType(atom.getAtno()) != 0
                && atom.getImplicitHcount() <= 3
                && atom.getCharge() >= -1 && atom.getCharge() <= 2;
    }

    private boolean isTrivialBond(int i, int j) {
        // The reader attaches a trivial bond to the atom added just before, so only a bond to
        // index i−1 qualifies.
        if (j != i - 1) {
            return false;
        }
        final MolBond bond = mol.getAtom(i).getBondTo(mol.getAtom(j));
        return ((bond.getFlags() == 0x01)
                || (bond.getFlags() == 0x02)
                || (bond.getFlags() == 0x04));
    }

    public void readAtomsAndBonds() {
        // Atoms are added to mol in record order, and each record's bonds refer to already added
        // atoms.
        final int atomCount = countSerializer.read();
        final MolBondSerializer bondSerializer = new
                MolBondSerializer(buffer, mol, countSerializer);
        for (int i = 0; i < atomCount; i++) {
            readAtomAndBonds(i, bondSerializer);
        }
    }

    private void readAtomAndBonds(int i, MolBondSerializer bondSerializer) {
        MolAtom atom = null;
        int contentFlags = 0;
        byte b = buffer.getByte();
        // A nonzero high nibble is an element code, so this is a trivial record; a marker byte
        // always has a zero high nibble.
        if ((b & 0xF0) != 0) {
            int atno = getAtomicNumber((b & 0xF0) >> 4);
            int implicitHCount = (b & 0xC) >> 2;
            int bondType = (b & 0x3);
            atom = new MolAtom(atno);
            atom.setImplicitHcount(implicitHCount);
            mol.add(atom);
            // After the add, this is the atom added just before; it equals i−1 when the molecule
            // held no atoms before reading.
            int neighborIndex = mol.getAtomCount() - 2;
            if (bondType > 0) {
                // Encoded type 3 stands for bond flag 4.
                bondType = bondType == 3 ? 4 : bondType;
                MolBond bond = new MolBond(atom, mol.getAtom(neighborIndex), bondType);
                mol.add(bond);
            }
        } else {
            int atomStorageMarker = (b & 0xC) >> 2;
            int bondCountMarker = (b & 0x3);
            if (atomStorageMarker == 0 || atomStorageMarker == 1) {
                b = buffer.getByte();
                int atno = getAtomicNumber((b & 0xF0) >> 4);
                int implicitHCount = (b & 0xC) >> 2;
                int charge = (b & 0x3) - 1; /* range -1 .. 2 */
                // The content flags are rebuilt so the later section reads see the same bits the
                // writer had; the simple forms allow only the charge bit.
                contentFlags = charge == 0 ? 0 : CHARGE_MASK;
                atom = new MolAtom(atno);
                atom.setImplicitHcount(implicitHCount);
                atom.setCharge(charge);
                if (atomStorageMarker == 1) {
                    atom.setFlags(buffer.getByte() & 0xFF);
                }
            } else {
                // The byte is sign-extended, so a set 0x80 bit gives −128, but the mask tests
                // still see each bit correctly.
                contentFlags = buffer.getByte();
                int atno = buffer.getByte() & 0xFF;
                atom = new MolAtom(atno);
                atom.setImplicitHcount(buffer.getByte());
                atom.setFlags(buffer.getInt());
                if ((contentFlags & CHARGE_MASK) != 0) {
                    atom.setCharge(buffer.getByte());
                }
                if ((contentFlags & MASSNO_MASK) != 0) {
                    atom.setMassno(buffer.getShort());
                }
            }
            mol.add(atom);
            // Marker 3 means the real count was written with the count serializer.
            int bondCount = bondCountMarker == 3 ?
                    countSerializer.read() : bondCountMarker;
            for (int k = 0; k < bondCount; k++) {
                // Each bond links atom i to an atom already added, because only lower-index
                // neighbors were written.
                mol.add(bondSerializer.readBond(i));
            }
        }
        // Same order as the writer's section calls; any change must be made on both sides.
        readCoordinates(atom);
        readProperties(contentFlags, atom);
        readExtraFeatures(contentFlags, atom);
        readLinkNodeInformation(contentFlags, atom);
        readLigandOrderForRgroupAtoms(atom);
        readStereoGroupInformation(contentFlags, atom);
    }

    private void checkForUnsupportedFeatures(MolAtom atom) {
        // Called before the atom's record starts, so a rejected atom leaves no partial record of
        // its own.
        if (atom.hasQProps()) {
            throw new IllegalArgumentException("Query atom properties"
                    + " are not supported.");
        }
        if (atom.bonds().stream().anyMatch(this::isUnsupportedQueryBond)) {
            throw new IllegalArgumentException("Smarts bond "
                    + "properties and topology property is not supported.");
        }
    }

    private boolean isUnsupportedQueryBond(MolBond b) {
        if (b.getQuerystr() != null) {
            return true;
        }
        final int flags = b.getFlags();
        // Any bond with a query string, or with the bits the code names topology or stereo care,
        // is rejected.
        boolean hasTopology = (flags & 0xC00) != 0;
        boolean hasStereoCare = (flags & 0x200) != 0;
        return hasTopology || hasStereoCare;
    }

    private void writeStereoGroupInformation(MolAtom atom, int contentFlags) {
        // Writes a type byte and a short group number, only when the stereo group type is nonzero.
        if ((contentFlags & STEREO_GROUP_MASK) != 0) {
            buffer.putByte((byte) atom.getStereoGroupType());
            buffer.putShort((short) atom.getStereoGroupNumber());
        }
    }

    private void writeLigandOrderForRgroupAtoms(MolAtom atom) {
        // For atoms with atomic number 134, writes the bond count, then the molecule index of each
        // ligand in getLigand order.
        if (atom.getAtno() == 134) {
            int ligandCount = atom.getBondCount();
            countSerializer.write(ligandCount);
            for (int i = 0; i < ligandCount; i++) {
                countSerializer.write(mol.indexOf(atom.getLigand(i)));
            }
        }
    }

    private void writeLinkNodeInformation(MolAtom atom, int contentFlags) {
        // Writes the maximum repetitions as a short, then both outer atom values as ints.
        if ((contentFlags & LINKNODE_MASK) != 0) {
            buffer.putShort((short) atom.getMaxRepetitions());
            buffer.putInt(atom.getLinkNodeOuterAtom(0));
            buffer.putInt(atom.getLinkNodeOuterAtom(1));
        }
    }

    private void writeExtraFeatures(MolAtom atom, int contentFlags) {
        // The sections for atomic numbers 128, 129, 134 and 138 need no flag bit, because the
        // reader already knows the atomic number when it reaches them.
        if ((contentFlags & VALENCE_PROP_MASK) != 0) {
            buffer.putByte((byte) atom.getValenceProp());
        }
        if (atom.getAtno() == 128
                || atom.getAtno() == 129) {
            buffer.putIntArray(atom.getList());
        }
        if ((contentFlags & ALIAS_STR_MASK) != 0) {
            buffer.putString(atom.getAliasstr());
        }
        if ((contentFlags & QUERY_STR_MASK) != 0) {
            buffer.putString(atom.getQueryString());
        }
        if (atom.getAtno() == 134) {
            buffer.putShort(((short) atom.getRgroup()));
        }
        if (atom.getAtno() == 138) {
            int attachmentPoint = atom.getRgroupAttachmentPointOrder();
            buffer.putByte((byte) attachmentPoint);
        }
    }

    private void writeProperties(MolAtom atom, int contentFlags) {
        // Writes key/value pairs, skipping null values, and ends with a null string that
        // readProperties uses to stop.
        if ((contentFlags & PROPERTIES_MASK) != 0) {
            final PropertySerializer propSerializer = new
                    PropertySerializer(buffer);
            for (String key: atom.propertyKeySet()) {
                Object value = atom.getProperty(key);
                if (value != null) {
                    buffer.putString(key);
                    propSerializer.writeProperty(value);
                }
            }
            buffer.putString(null);
        }
    }

    private void writeCoordinates(MolAtom atom) {
        // Dimension 2 writes x and y, dimension 3 adds z, and any other dimension writes no
        // coordinates; values are narrowed to float.
        int dim = mol.getDim();
        if (dim >= 2) {
            buffer.putFloat((float) atom.getX());
            buffer.putFloat((float) atom.getY());
        }
        if (dim == 3) {
            buffer.putFloat((float) atom.getZ());
        }
    }

    private int computeContentFlags(MolAtom atom) {
        // Each set bit here must match a section that the writer emits and the reader consumes.
        int contentFlags = 0;
        if (atom.getCharge() != 0) {
            contentFlags |= CHARGE_MASK;
        }
        if (atom.getMassno() != 0) {
            contentFlags |= MASSNO_MASK;
        }
        if (atom.propertyCount() > 0) {
            contentFlags |= PROPERTIES_MASK;
        }
        // −1 is the value taken as no valence property.
        if (atom.getValenceProp() != -1) {
            contentFlags |= VALENCE_PROP_MASK;
        }
        if (atom.getAliasstr() != null) {
            contentFlags |= ALIAS_STR_MASK;
        }
        if (atom.getQueryString() != null) {
            contentFlags |= QUERY_STR_MASK;
        }
        if (atom.isLinkNode()) {
            contentFlags |= LINKNODE_MASK;
        }
        if (atom.getStereoGroupType() != 0) {
            contentFlags |= STEREO_GROUP_MASK;
        }
        return contentFlags;
    }

    private void readStereoGroupInformation(int contentFlags, MolAtom atom) {
        if ((contentFlags & STEREO_GROUP_MASK) != 0) {
            atom.setStereoGroupType(buffer.getByte());
            atom.setStereoGroupNumber(buffer.getShort());
        }
    }

    private void readLigandOrderForRgroupAtoms(MolAtom atom) {
        if (atom.getAtno() == 134) {
            int ligandCount = countSerializer.read();
            int[] order = new int[ligandCount];
            for (int i = 0; i < ligandCount; i++) {
                order[i] = countSerializer.read();
            }
            // getLigandOrder later returns these indices for the atom instance.
            ligandOrder.put(atom, order);
        }
    }

    private void readLinkNodeInformation(int contentFlags, MolAtom atom) {
        if ((contentFlags & LINKNODE_MASK) != 0) {
            // Reads in the order written: a short, then two ints.
            atom.setMaxRepetitions(buffer.getShort());
            atom.setLinkNodeOuterAtom(0, buffer.getInt());
            atom.setLinkNodeOuterAtom(1, buffer.getInt());
        }
    }

    private void readExtraFeatures(int contentFlags, MolAtom atom) {
        // Mirrors writeExtraFeatures step for step; the atomic number set in readAtomAndBonds
        // selects the atno-based sections.
        if ((contentFlags & VALENCE_PROP_MASK) != 0) {
            atom.setValenceProp(buffer.getByte());
        }
        if (atom.getAtno() == 128
                || atom.getAtno() == 129) {
            atom.setList(buffer.getIntArray());
        }
        if ((contentFlags & ALIAS_STR_MASK) != 0) {
            atom.setAliasstr(buffer.getString());
        }
        if ((contentFlags & QUERY_STR_MASK) != 0) {
            atom.setQueryString(buffer.getString());
        }
        if (atom.getAtno() == 134) {
            atom.setRgroup(buffer.getShort());
        }
        if (atom.getAtno() == 138) {
            atom.setRgroupAttachmentPointOrder(buffer.getByte());
        }
    }

    private void readProperties(int contentFlags, MolAtom atom) {
        if ((contentFlags & PROPERTIES_MASK) != 0) {
            final PropertySerializer propSerializer =
                    new PropertySerializer(buffer);
            String key;
            // A null key is the terminator written by writeProperties.
            while ((key = buffer.getString()) != null) {
                Object value = propSerializer.readProperty();
                atom.putProperty(key, value);
            }
        }
    }

    private void readCoordinates(MolAtom atom) {
        // The molecule's dimension must already match the writer's, or the float count read here
        // differs.
        int dim = mol.getDim();
        if (dim >= 2) {
            atom.setX(buffer.getFloat());
            atom.setY(buffer.getFloat());
        }
        if (dim == 3) {
            atom.setZ(buffer.getFloat());
        }
    }

    /* --------------------         getters      --------------------------- */

    public int[] getLigandOrder(MolAtom atom) {
        // Returns null for atoms that this instance has not read as atomic number 134.
        return ligandOrder.get(atom);
    }

    /* ------------------------        static methods   ---------------------- */

    private static byte getCompactAtomType(int atno) {
        // Must stay the exact inverse of getAtomicNumber; the codes are not in atomic number order
        // (S is 5, P is 6).
        switch (atno) {
            case 1:
                return ATOM_H;
            case 6:
                return ATOM_C;
            case 7:
                return ATOM_N;
            case 8:
                return ATOM_O;
            case 9:
                return ATOM_F;
            case 15:
                return ATOM_P;
            case 16:
                return ATOM_S;
            case 17:
                return ATOM_CL;
            case 35:
                return ATOM_BR;
            case 53:
                return ATOM_I;
            case 14:
                return ATOM_SI;
            case 5:
                return ATOM_B;
            case 11:
                return ATOM_NA;
            case 19:
                return ATOM_K;
            case 26:
                return ATOM_FE;
            default:
                return ATOM_OTHER;
        }
    }

    private static byte getAtomicNumber(int compactAtomType) {
        // Code 0 throws; the writer uses the compact forms only for nonzero codes.
        switch (compactAtomType) {
            case 1:
                return 1;
            case 2:
                return 6;
            case 3:
                return 7;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
                return 15;
            case 7:
                return 9;
            case 8:
                return 17;
            case 9:
                return 35;
            case 10:
                return 53;
            case 11:
                return 14;
            case 12:
                return 5;
            case 13:
                return 11;
            case 14:
                return 19;
            case 15:
                return 26;
            default:
                throw new IllegalArgumentException("Illegal compact atom type: "
                        + compactAtomType + ".");
        }
    }

}
