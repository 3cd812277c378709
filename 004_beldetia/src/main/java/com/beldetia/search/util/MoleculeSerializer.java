/*
 * Converts whole molecules to and from a byte format that starts with a one-byte header holding
 * the version and the molecule type, followed by a body. A plain molecule body is a content-flags
 * byte, then its atoms and bonds through MolAtomSerializer, then optional properties, name and
 * s-groups, in that fixed order. The reader mirrors the same order and builds an identical count
 * serializer from the same flags. An R-group molecule reuses that body for its root and for every
 * member. Reaction molecules and supergraphs are rejected on write, and reading fails on any other
 * version or type.
 */
package com.beldetia.search.util;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

/**
 * Utility class for serializing/deserializing molecule instances.
 * This class supports all {@link Molecule} instances except {@link RxnMolecule} and
 * {@link beldetia.enumeration.supergraph.Supergraph}.
 */
public final class MoleculeSerializer {

    /**
     * The format version sits in the upper six bits of the header, and readHeader rejects any
     * other value, so data written under a different number stops being readable.
     */
    private static final byte VERSION = 9;

    /** The type byte of {@link Molecule} instances. */
    private static final byte SIMPLE_MOLECULE_TYPE = 0;

    /** The type byte of {@link RgMolecule} instances. */
    private static final byte RG_MOLECULE_TYPE = 1;

    /** Bit mask of the flag indicating if the molecule has properties. */
    private static final int PROPERTIES_MASK = 0x0001;

    /** Bit mask of the flag indicating if the molecule has a name. */
    private static final int NAME_MASK = 0x0002;

    /** Bit mask of the flag indicating if the molecule has s-groups. */
    private static final int SGROUP_MASK = 0x0004;

    /** Bit mask of the flag indicating if the molecule is 2D. */
    private static final int DIM2_MASK = 0x0008;

    /** Bit mask of the flag indicating if the molecule is 3D. */
    private static final int DIM3_MASK = 0x0010;

    /** Bit mask of the flag indicating if the molecule is large. */
    private static final int LARGE_MOL_MASK = 0x0020;

    /** Bit mask of the flag indicating if the molecule has absolute stereo annotation. */
    private static final int ABSOLUTE_STEREO_MASK = 0x0040;

    /** Bit mask of the flag indicating if the molecule valences have been checked. */
    private static final int VALENCE_CHECKED_MASK = 0x0080;

    /** Minimum atom or bond count for a large molecule. */
    private static final int LARGE_MOL_MIN_COUNT = 256;

    private MoleculeSerializer() { }

    // -------------------------------------------------------------------------
    // ---------------------------- Serialization methods ----------------------
    // -------------------------------------------------------------------------

    /** Serializes the given {@link Molecule} instance into a byte array. */
    public static byte[] writeMol(Molecule mol) {
        ByteVectorBuffer buffer = new ByteVectorBuffer();
        writeMol(buffer, mol);
        return buffer.toArray();
    }

    /** Serializes the given {@link Molecule} instance into the specified byte buffer. */
    public static void writeMol(ByteVectorBuffer buffer, Molecule mol) {
        if (mol instanceof RxnMolecule || mol instanceof Supergraph) {
            throw new IllegalArgumentException("Unsupported molecule type: " + mol.getClass().getCanonicalName());
        } else if (mol instanceof RgMolecule) {
            writeHeader(buffer, RG_MOLECULE_TYPE);
            writeRgMol(buffer, (RgMolecule) mol);
        } else {
            writeHeader(buffer, SIMPLE_MOLECULE_TYPE);
            writeSimpleMol(buffer, mol);
        }
    }

    private static void writeHeader(ByteVectorBuffer buffer, int type) {
        // Version 9 shifted left by two gives 0x24, so a plain molecule starts with 0x24 and an
        // R-group molecule with 0x25. The type must fit in the two low bits.
        buffer.putByte((byte) ((VERSION << 2) | type));
    }

    /** Deserializes the specified byte array to a {@link Molecule} instance. */
    public static Molecule readMol(byte[] data) {
        ByteVectorBuffer buffer = new ByteVectorBuffer(data);
        Molecule result = readMol(buffer);
        // Unread bytes after the molecule make the read fail, so the array must hold exactly one
        // molecule.
        if (buffer.position() != data.length) {
            throw new IllegalArgumentException("The array contains further data.");
        }
        return result;
    }

    /** Deserializes the specified byte buffer to a {@link Molecule} instance. */
    public static Molecule readMol(ByteVectorBuffer buffer) {
        byte type = readHeader(buffer);
        if (type == SIMPLE_MOLECULE_TYPE) {
            return readSimpleMol(buffer);
        } else if (type == RG_MOLECULE_TYPE) {
            return readRgMol(buffer);
        } else {
            throw new IllegalArgumentException("Unknown molecule type: " + type);
        }
    }

    private static byte readHeader(ByteVectorBuffer buffer) {
        byte header = buffer.getByte();
        // Masking with 0xFF before the shift stops a header with its top bit set from being
        // sign-extended into a negative version.
        byte version = (byte) ((header & 0xFF) >> 2);
        byte type = (byte) (header & 0x03);
        if (version != VERSION) {
            throw new IllegalArgumentException("Illegal version ID. Expected: " + VERSION + ", but found: " + version);
        }
        return type;
    }

    // -------------------------------------------------------------------------
    // ------------------------ Simple molecule ser/deser ----------------------
    // -------------------------------------------------------------------------

    private static void writeSimpleMol(ByteVectorBuffer buffer, Molecule mol) {
        int sGroupCount = mol.getSgroupCount();
        int dim = mol.getDim();
        MPropertyContainer propContainer = mol.properties();
        // The flags tell the reader which optional sections follow and which count range to use.
        // They are written as one byte, so every mask must stay within 0xFF.
        int contentFlags = 0;
        if (propContainer.size() > 0) {
            contentFlags |= PROPERTIES_MASK;
        }
        // An empty name is not written.
        if (mol.getName() != null && mol.getName().length() > 0) {
            contentFlags |= NAME_MASK;
        }
        if (sGroupCount > 0) {
            contentFlags |= SGROUP_MASK;
        }
        // Only dimensions 2 and 3 are recorded; any other value reads back as 0.
        if (dim == 2) {
            contentFlags |= DIM2_MASK;
        }
        if (dim == 3) {
            contentFlags |= DIM3_MASK;
        }
        if (mol.isAbsStereo()) {
            contentFlags |= ABSOLUTE_STEREO_MASK;
        }
        // Reaching 256 atoms or 256 bonds switches every count and index in this molecule to the
        // wide range. For example, 200 atoms with 300 bonds still sets the flag.
        if (mol.getAtomCount() >= LARGE_MOL_MIN_COUNT || mol.getBondCount() >= LARGE_MOL_MIN_COUNT) {
            contentFlags |= LARGE_MOL_MASK;
        }
        if (isValenceChecked(mol)) {
            contentFlags |= VALENCE_CHECKED_MASK;
        }
        buffer.putByte((byte) contentFlags);
        IntegerSerializer countSerializer = createCountSerializer(buffer, contentFlags);
        MolAtomSerializer atomSerializer = new MolAtomSerializer(buffer, mol, countSerializer);
        atomSerializer.writeAtomsAndBonds();
        if ((contentFlags & PROPERTIES_MASK) != 0) {
            PropertySerializer propSerializer = new PropertySerializer(buffer);
            // Entries with null values are skipped, because PropertySerializer throws on null. A
            // null key string ends the list. The flag stays set even when every value was null,
            // which leaves only the terminator.
            for (String key : propContainer.getKeys()) {
                Object value = propContainer.getObject(key);
                if (value != null) {
                    buffer.putString(key);
                    propSerializer.writeProperty(value);
                }
            }
            buffer.putString(null);
        }
        if ((contentFlags & NAME_MASK) != 0) {
            buffer.putString(mol.getName());
        }
        if ((contentFlags & SGROUP_MASK) != 0) {
            // S-groups are written last and share the count serializer, so their numbers use the
            // same range as the atoms.
            SgroupSerializer.writeSgroups(buffer, mol, countSerializer);
        }
    }

    /**
     * True only when valence checking is on and every atom has bit 0x4000 set in its flags. A
     * molecule with no atoms and checking on counts as checked.
     */
    private static boolean isValenceChecked(Molecule mol) {
        if (!mol.isValenceCheckEnabled()) {
            return false;
        }
        for (MolAtom atom : mol.atoms()) {
            if ((atom.getFlags() & 0x4000) == 0) {
                return false;
            }
        }
        return true;
    }

    private static Molecule readSimpleMol(ByteVectorBuffer buffer) {
        Molecule mol = new Molecule();
        // getByte returns a signed byte, so with VALENCE_CHECKED_MASK set this int is negative.
        // The low eight bits are unchanged, so the mask tests still work.
        int contentFlags = buffer.getByte();
        boolean valenceChecked = (contentFlags & VALENCE_CHECKED_MASK) != 0;
        // Valence checking stays off while atoms, bonds, properties and s-groups are added. It is
        // turned back on at the end, after bit 0x4000 is restored on every atom. Without the flag,
        // the new Molecule keeps its own setting.
        if (valenceChecked) {
            mol.setValenceCheckEnabled(false);
        }
        int dim = 0;
        // DIM2 wins if both bits are set, a case writeSimpleMol never produces.
        if ((contentFlags & DIM2_MASK) != 0) {
            dim = 2;
        } else if ((contentFlags & DIM3_MASK) != 0) {
            dim = 3;
        }
        mol.setDim(dim);
        if ((contentFlags & ABSOLUTE_STEREO_MASK) != 0) {
            mol.setAbsStereo(true);
        }
        IntegerSerializer countSerializer = createCountSerializer(buffer, contentFlags);
        MolAtomSerializer atomSerializer = new MolAtomSerializer(buffer, mol, countSerializer);
        atomSerializer.readAtomsAndBonds();
        // Ligand orders refer to atoms by index, so they are set only after all atoms exist. Atoms
        // with atomic number 134 get positions 1, 2, ... in the order that getLigandOrder returns.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 134) {
                int[] ligandOrder = atomSerializer.getLigandOrder(atom);
                for (int k = 0; k < ligandOrder.length; k++) {
                    atom.setLigandOrder(k + 1, mol.getAtom(ligandOrder[k]));
                }
            }
        }
        if ((contentFlags & PROPERTIES_MASK) != 0) {
            PropertySerializer propSerializer = new PropertySerializer(buffer);
            String key;
            // Pairs are read until the null string written as the terminator.
            while ((key = buffer.getString()) != null) {
                Object value = propSerializer.readProperty();
                mol.properties().setObject(key, value);
            }
        }
        if ((contentFlags & NAME_MASK) != 0) {
            mol.setName(buffer.getString());
        }
        if ((contentFlags & SGROUP_MASK) != 0) {
            SgroupSerializer.readSgroups(buffer, mol, countSerializer);
        }
        if (valenceChecked) {
            mol.atoms().forEach(a -> a.setFlags(a.getFlags() | 0x4000));
            mol.setValenceCheckEnabled(true);
        }
        return mol;
    }

    private static IntegerSerializer createCountSerializer(ByteVectorBuffer buffer, int contentFlags) {
        // Small molecules limit counts and indices to 0..255, and the large flag lifts the limit
        // to Integer.MAX_VALUE. Writer and reader get the same range because both derive it from
        // the same flags.
        int maxValue = (contentFlags & LARGE_MOL_MASK) == 0 ? 0x00FF : Integer.MAX_VALUE;
        return new IntegerSerializer(buffer, 0, maxValue);
    }

    // -------------------------------------------------------------------------
    // --------------------------- RgMolecule ser/deser ------------------------
    // -------------------------------------------------------------------------

    private static void writeRgMol(ByteVectorBuffer buffer, RgMolecule mol) {
        Molecule root = mol.getRoot();
        // The root comes first, as a body without a header. Each body has its own flags byte, so
        // the root and each member choose their own count range.
        writeSimpleMol(buffer, root);
        int rgCount = mol.getRgroupCount();
        // R-group counts, IDs and member counts are written as fixed ints, not through the count
        // serializer.
        buffer.putInt(rgCount);
        for (int i = 0; i < rgCount; i++) {
            buffer.putInt(mol.getRgroupId(i));
            int memberCount = mol.getRgroupMemberCount(i);
            buffer.putInt(memberCount);
            for (int j = 0; j < memberCount; j++) {
                Molecule memberMol = mol.getRgroupMember(i, j);
                writeSimpleMol(buffer, memberMol);
            }
        }
    }

    private static Molecule readRgMol(ByteVectorBuffer buffer) {
        RgMolecule mol = new RgMolecule();
        Molecule root = readSimpleMol(buffer);
        mol.setRoot(root);
        int rgCount = buffer.getInt();
        for (int i = 0; i < rgCount; i++) {
            int rgroupId = buffer.getInt();
            int memberCount = buffer.getInt();
            // The reader adds one member at a time under the group's ID, so a group written with
            // zero members leaves nothing in the result.
            for (int j = 0; j < memberCount; j++) {
                Molecule memberMol = readSimpleMol(buffer);
                mol.addRgroup(rgroupId, memberMol);
            }
        }
        return mol;
    }

}
