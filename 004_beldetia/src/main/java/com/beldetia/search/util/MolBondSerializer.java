/*
 * Encodes each bond of a molecule graph into a compact byte form in a shared buffer, and rebuilds
 * bonds from that form when reading. A bond is written from its higher-indexed atom, so the reader
 * needs only a backward reference. A known type code with an index gap of up to 7 packs into one
 * byte. Other bonds use a marker byte, then either a type code byte or the raw flags, then the
 * lower atom index through the shared integer serializer. Before encoding, the cis/trans bits of
 * some double bonds are swapped so that they refer to neighbours chosen by atom index.
 */
package com.beldetia.search.util;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/** Performs the molecule bond ser/deser process. */
public class MolBondSerializer {

    private final ByteVectorBuffer buffer;
    private final MoleculeGraph mol;
    /**
     * Writes and reads the lower atom index for bonds that do not fit the one-byte form.
     */
    private final IntegerSerializer countSerializer;

    /**
     * Type and stereo codes fit in four bits, stored either in the high nibble of a one-byte bond
     * or in a separate byte. 0 means the flags have no code. A nonzero high nibble is what tells
     * the reader the one-byte form is in use, so a code of 0 never goes into that form.
     */
    private static final byte BOND_OTHER = 0;
    private static final byte BOND_SINGLE = 1;
    private static final byte BOND_SINGLE_UP = 2;
    private static final byte BOND_SINGLE_DOWN = 3;
    private static final byte BOND_SINGLE_UP_DOWN = 4;
    private static final byte BOND_DOUBLE = 5;
    private static final byte BOND_DOUBLE_CIS = 6;
    private static final byte BOND_DOUBLE_TRANS = 7;
    private static final byte BOND_DOUBLE_CIS_TRANS = 8;
    private static final byte BOND_TRIPLE = 9;
    private static final byte BOND_AROMATIC = 10;
    private static final byte BOND_COORDINATE = 11;
    private static final byte BOND_ANY = 12;
    private static final byte BOND_SINGLE_OR_DOUBLE = 13;
    private static final byte BOND_SINGLE_OR_AROMATIC = 14;
    private static final byte BOND_DOUBLE_OR_AROMATIC = 15;

    public MolBondSerializer(ByteVectorBuffer buffer, MoleculeGraph mol, IntegerSerializer atomIdSerializer) {
        this.buffer = buffer;
        this.mol = mol;
        this.countSerializer = atomIdSerializer;
    }

    /** Writes the given bond to the buffer. */
    public void writeBond(int atomId, MolBond bond) {
        // From here on every step uses this value rather than bond.getFlags(), since the cis/trans
        // bits of some double bonds may already be swapped.
        int flags = switchCTIfNeeded(bond);
        int atomId1 = mol.indexOf(bond.getAtom1());
        int atomId2 = mol.indexOf(bond.getAtom2());
        // The caller must pass the higher of the two indices, because the one-byte form stores
        // only a backward offset from it.
        if (Math.max(atomId1, atomId2) != atomId) {
            throw new IllegalStateException("Illegal atom IDs.");
        }
        // Example: a double bond (flags 2, code 5) between atom1 = 3 and atom2 = 5, written for
        // atom 5, gives offset 2 and dir 1. The byte is then 0x50 | 0x04 | 0x01 = 0x55.
        if (isTrivialBond(flags, atomId1, atomId2)) {
            int offset = Math.abs(atomId2 - atomId1);
            // dir records whether the current atom is the bond's first atom, so readBond can
            // restore the original atom order.
            int dir = atomId == atomId1 ? 0 : 1;
            byte b = (byte) (((getTypeAndStereo(flags) & 0xF) << 4) | (offset << 1) | dir);
            buffer.putByte(b);
        } else {
            // The marker keeps the high nibble zero. Bit 1 is clear when a type code byte follows
            // (known code, gap above 7), and set when the flags have no code and their low ten
            // bits follow as a short.
            int dir = atomId == atomId1 ? 0 : 1;
            int typeFlag = getTypeAndStereo(flags) != 0 ? 0 : 2;
            byte marker = (byte) (typeFlag | dir);
            buffer.putByte(marker);
            if (typeFlag == 0) {
                buffer.putByte(getTypeAndStereo(flags));
            } else {
                buffer.putShort((short) (flags & 0x03FF));
            }
            // The lower index is written in full because the gap may not fit in three bits.
            countSerializer.write(Math.min(atomId1, atomId2));
        }
        if (bond.propertyCount() > 0) {
            throw new IllegalArgumentException("Bond properties are not supported yet.");
        }
    }

    /**
     * Switches the cis/trans flags of an sp2 bond if it's neighbor CTs have been swapped.
     * Without this swap the cis/trans flags are ambiguous.
     */
    private int switchCTIfNeeded(MolBond bond) {
        int flags = bond.getFlags();
        // Bits 0xC0 hold the cis/trans information. Only a double bond with exactly one of the two
        // bits set (0x40 or 0x80) and both CT atoms present is considered.
        int cisTransFlag = flags & 0xC0;
        boolean createdFromSmiles =
                bond.getBondType() == BondType.DOUBLE &&
                cisTransFlag != 0  &&
                cisTransFlag != 0xC0 &&
                bond.getCTAtom1() != null &&
                bond.getCTAtom4() != null;
        if (!createdFromSmiles) {
            return flags;
        }
        // Each end compares its stored CT atom with the reference neighbour that getNewCTAtom
        // picks. If exactly one end matches, both bits are flipped, e.g. 130 (0x82) becomes 66
        // (0x42). If both ends match, or neither does, the flags are kept.
        boolean ct1Flipped = bond.getCTAtom1() == getNewCTAtom(bond, bond.getAtom1());
        boolean ct4Flipped = bond.getCTAtom4() == getNewCTAtom(bond, bond.getAtom2());
        return ct1Flipped ^ ct4Flipped ? switchCT(flags) : flags;
    }

    private int switchCT(int flags) {
        return flags ^ 0xC0;
    }

    /**
     * Picks the reference neighbour for one end of the double bond. For atomic number 134 it is
     * the bond's own CT atom on that side, so that end always matches. With two bonds it is the
     * neighbour through the other bond. Otherwise it is the lowest-indexed neighbour reached
     * through any other bond; if there is none, get() throws NoSuchElementException.
     */
    private MolAtom getNewCTAtom(MolBond doubleBond, MolAtom atom) {
        if (atom.getAtno() == 134) {
            return doubleBond.getAtom1() == atom ? doubleBond.getCTAtom1() : doubleBond.getCTAtom4();
        } else if (atom.getBondCount() == 2) {
            MolBond[] bonds = atom.getBondArray();
            return bonds[0] == doubleBond ? bonds[1].getOtherAtom(atom) : bonds[0].getOtherAtom(atom);
        } else {
            int firstNeighborIndex = atom.bonds().stream()
                .filter(b -> b != doubleBond)
                .map(b -> b.getOtherAtom(atom))
                .map(mol::indexOf)
                .sorted()
                .findFirst()
                .get();
            return mol.getAtom(firstNeighborIndex);
        }
    }

    /** Reads the next bond from the buffer by the given start atom ID. */
    public MolBond readBond(int atomId) {
        byte b = buffer.getByte();
        // A nonzero high nibble marks the one-byte form, and the neighbour is atomId minus the
        // offset. Example: 0x55 read for atom 5 gives code 5 (flags 2), offset 2 and dir 1, so the
        // result is the bond (3, 5).
        if ((b & 0xF0) != 0) {
            int flags = getFlags((b & 0xF0) >> 4);
            int offset = (b & 0x0E) >> 1;
            int dir = b & 0x01;
            MolAtom atom = mol.getAtom(atomId);
            MolAtom neighborAtom = mol.getAtom(atomId - offset);
            return dir == 0 ? new MolBond(atom, neighborAtom, flags) : new MolBond(neighborAtom, atom, flags);
        } else {
            int dir = b & 0x01;
            int typeFlag = b & 0x02;
            // Bit 1 of the marker chooses between a code byte, which getFlags maps back, and a raw
            // short of flags.
            int flags = typeFlag == 0 ? getFlags(buffer.getByte()) : buffer.getShort();
            MolAtom atom = mol.getAtom(atomId);
            // The lower atom index follows the type data, in the same order writeBond put them.
            MolAtom neighborAtom = mol.getAtom(countSerializer.read());
            return dir == 0 ? new MolBond(atom, neighborAtom, flags) : new MolBond(neighborAtom, atom, flags);
        }
    }

    /**
     * The one-byte form needs a known code and an index gap of at most 7, the largest value three
     * bits can hold.
     */
    private static boolean isTrivialBond(int flags, int atomId1, int atomId2) {
        return getTypeAndStereo(flags) != 0 && Math.abs(atomId2 - atomId1) <= 0x07;
    }

    /**
     * Only exact flag values match, so any extra bit yields BOND_OTHER and sends the bond to the
     * raw-flags form. Flags 0 map to BOND_ANY rather than to 0, e.g. 130 is the 0x80 bit plus
     * double (2).
     */
    private static byte getTypeAndStereo(int flags) {
        switch (flags) {
            case 0:
                return BOND_ANY;
            case 1:
                return BOND_SINGLE;
            case 2:
                return BOND_DOUBLE;
            case 3:
                return BOND_TRIPLE;
            case 4:
                return BOND_AROMATIC;
            case 5:
                return BOND_SINGLE_OR_DOUBLE;
            case 6:
                return BOND_SINGLE_OR_AROMATIC;
            case 7:
                return BOND_DOUBLE_OR_AROMATIC;
            case 9:
                return BOND_COORDINATE;
            case 130:
                return BOND_DOUBLE_CIS;
            case 66:
                return BOND_DOUBLE_TRANS;
            case 194:
                return BOND_DOUBLE_CIS_TRANS;
            case 17:
                return BOND_SINGLE_UP;
            case 33:
                return BOND_SINGLE_DOWN;
            case 49:
                return BOND_SINGLE_UP_DOWN;
            default:
                return BOND_OTHER;
        }
    }

    /**
     * Inverse of getTypeAndStereo; the two tables must change together. BOND_OTHER and unknown
     * codes throw, so a corrupt code byte makes the read fail.
     */
    private static int getFlags(int typeAndStereo) {
        switch (typeAndStereo) {
            case BOND_SINGLE:
                return 1;
            case BOND_DOUBLE:
                return 2;
            case BOND_TRIPLE:
                return 3;
            case BOND_AROMATIC:
                return 4;
            case BOND_ANY:
                return 0;
            case BOND_COORDINATE:
                return 9;
            case BOND_DOUBLE_CIS:
                return 130;
            case BOND_DOUBLE_TRANS:
                return 66;
            case BOND_DOUBLE_CIS_TRANS:
                return 194;
            case BOND_SINGLE_OR_DOUBLE:
                return 5;
            case BOND_SINGLE_OR_AROMATIC:
                return 6;
            case BOND_DOUBLE_OR_AROMATIC:
                return 7;
            case BOND_SINGLE_UP:
                return 17;
            case BOND_SINGLE_DOWN:
                return 33;
            case BOND_SINGLE_UP_DOWN:
                return 49;
            default:
                throw new IllegalArgumentException("Illegal type and stereo information: " + typeAndStereo + ".");
        }
    }

}
