/*
 * Encodes a molecule's S-groups into a ByteVectorBuffer and rebuilds them from it. writeSgroups
 * and readSgroups walk the same field order, so each read mirrors a write. Each S-group is stored
 * as a flag byte, a type byte, the optional fields the flags announce, and its atom indexes
 * through the supplied IntegerSerializer, followed by extra fields for the multicenter,
 * repeating-unit and data types. Child links are written in a second pass after all S-groups,
 * because they are stored as S-group indexes that the reader can resolve only once every S-group
 * has been added.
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
 * Helper class for writing/reading the S-groups of a molecule to/from a byte buffer.
 *
 * <p>Properties serialized: <ul> <li><em>Type and subtype</em></li> <li><em>XState</em></li> <li><em>Bond
 * connectivity</em></li> <li><em>Subscript</em></li> <li><em>IDs of atoms</em></li> <li><em>Special
 * attributes for static Sgroup subclasses</em></li> <li><em>Parent-child relationships</em></li>
 * </ul>
 *
 */
public final class SgroupSerializer {

    /**
     * Bits of the per-S-group flag byte. Each set bit means the matching optional value follows in
     * the stream, and CHILDREN_MASK means the S-group has an entry in the child-link pass. For
     * example, a subtype, a subscript and children give 0x1 | 0x8 | 0x10 = 0x19.
     */
    private static final int SUBTYPE_MASK = 0x1;
    private static final int XSTATE_MASK = 0x2;
    private static final int CONNECTIVITY_MASK = 0x4;
    private static final int SUBSCRIPT_MASK = 0x8;
    private static final int CHILDREN_MASK = 0x10;

    private SgroupSerializer() {
    }

    /**
     * Writes the S-group count as an int, then one record per S-group in molecule order, then
     * child lists for the flagged S-groups. Throws IllegalArgumentException for an S-group that
     * fails checkSgroup, for an inconsistent ladder repeating unit, or for a data S-group with a
     * query code or operator. Earlier S-groups may already be in the buffer when that happens.
     */
    public static void writeSgroups(ByteVectorBuffer buffer, Molecule mol,
            IntegerSerializer atomIdSerializer) {

        int sgCount = mol.getSgroupCount();
        buffer.putInt(sgCount);
        // Remembers which S-groups got CHILDREN_MASK so that the second pass writes child lists
        // for exactly those, in the order the reader expects.
        boolean[] hasChild = new boolean[sgCount];

        for (int k = 0; k < sgCount; k++) {
            Sgroup sg = mol.getSgroup(k);
            checkSgroup(sg);

            int contentFlags = 0;
            // Values at their defaults (subtype 0, XState 1, connectivity 0, no subscript) are
            // left out of the record and signalled only by an unset bit.
            if (sg.getSubType() != 0) {
                contentFlags |= SUBTYPE_MASK;
            }
            if (sg.getXState() != 1) {
                contentFlags |= XSTATE_MASK;
            }
            if (sg.getConnectivity() != 0) {
                contentFlags |= CONNECTIVITY_MASK;
            }
            if (sg.getSubscript() != null) {
                contentFlags |= SUBSCRIPT_MASK;
            }
            if (sg.getChildSgroupCount() > 0) {
                contentFlags |= CHILDREN_MASK;
                hasChild[k] = true;
            }
            int sgType = sg.getType();
            // Flags and type go out as single bytes, so the type code and each optional byte field
            // keep only their low eight bits after the cast.
            buffer.putByte((byte) contentFlags);
            buffer.putByte((byte) sgType);

            if ((contentFlags & SUBTYPE_MASK) != 0) {
                buffer.putByte((byte) sg.getSubType());
            }
            if ((contentFlags & XSTATE_MASK) != 0) {
                buffer.putByte((byte) sg.getXState());
            }
            if ((contentFlags & CONNECTIVITY_MASK) != 0) {
                buffer.putByte((byte) sg.getConnectivity());
            }
            if ((contentFlags & SUBSCRIPT_MASK) != 0) {
                buffer.putString(sg.getSubscript());
            }

            int sgAtomCount = sg.getAtomCount();
            // Atom references are positions in mol, so the reader needs a molecule whose atoms sit
            // at the same indexes.
            atomIdSerializer.write(sgAtomCount);
            for (int i = 0; i < sgAtomCount; i++) {
                atomIdSerializer.write(mol.indexOf(sg.getAtom(i)));
            }

            // Type 14 is the code createSgroup maps to MULTICENTER. Its central atom index is
            // written as a plain int, not through atomIdSerializer.
            if (sgType == 14) {
                MolAtom centralAtom = ((MulticenterSgroup) sg).getCentralAtom();
                buffer.putInt(mol.indexOf(centralAtom));
            } else if (isRepeatingUnitVariant(sgType)) {
                RepeatingUnitSgroup repGroup = (RepeatingUnitSgroup) sg;
                buffer.putBoolean(repGroup.isFlipped());

                // A ladder repeating unit is stored as four bond indexes, head pair first. Any
                // head or tail bond count other than two is rejected before these bonds are
                // written.
                boolean ladder = repGroup.containsLadderTypePolymer();
                buffer.putBoolean(ladder);
                if (ladder) {
                    MolBond[] headBonds = repGroup.getHeadCrossingBonds();
                    MolBond[] tailBonds = repGroup.getTailCrossingBonds();
                    if (headBonds.length != 2 || tailBonds.length != 2) {
                        throw new IllegalArgumentException("Inconsitent ladder type repeating "
                                + "unit.");
                    }
                    buffer.putInt(mol.indexOf(headBonds[0]));
                    buffer.putInt(mol.indexOf(headBonds[1]));
                    buffer.putInt(mol.indexOf(tailBonds[0]));
                    buffer.putInt(mol.indexOf(tailBonds[1]));
                }
            } else if (sgType == 10) {
                // Type 10 maps to DATA. Its five fields are written in the fixed order field name,
                // field type, units, context, data, and readSgroups reads them in that same order.
                DataSgroup dataGroup = (DataSgroup) sg;
                if (dataGroup.getQueryCode() != null || dataGroup.getQueryOp() != null) {
                    throw new IllegalArgumentException("Query specific data S-groups are not "
                            + "supported");
                }
                buffer.putString(dataGroup.getFieldName());
                buffer.putInt(dataGroup.getFieldType());
                buffer.putString(dataGroup.getUnits());
                buffer.putString(dataGroup.getContext());
                buffer.putString(dataGroup.getData());
            }
        }

        // Second pass: for each flagged S-group, write its child count and then the index of each
        // child within mol.
        for (int k = 0; k < sgCount; k++) {
            if (!hasChild[k]) {
                continue;
            }
            Sgroup sg = mol.getSgroup(k);
            int sgChildCount = sg.getChildSgroupCount();
            buffer.putInt(sgChildCount);
            for (int j = 0; j < sgChildCount; j++) {
                buffer.putInt(mol.indexOf(sg.getChildSgroup(j)));
            }
        }
    }

    /**
     * Type codes that createSgroup maps to SRU, ANY, COPOLYMER, CROSSLINK, MODIFICATION and GRAFT.
     * Both read and write treat all of them as RepeatingUnitSgroup.
     */
    private static boolean isRepeatingUnitVariant(int sgType) {
        return (sgType == 2 || sgType == 11
                || sgType == 5 || sgType == 6
                || sgType == 7 || sgType == 15);
    }

    /**
     * Reads the format produced by writeSgroups. Each S-group is created through createSgroup,
     * filled, and added to mol before the next one is read. Child links are restored afterwards
     * through mol.getSgroup(k), which relies on the k-th S-group read sitting at index k of mol.
     */
    public static void readSgroups(ByteVectorBuffer buffer, Molecule mol,
            IntegerSerializer atomIdSerializer) {

        int sgCount = buffer.getInt();
        boolean[] hasChild = new boolean[sgCount];

        for (int k = 0; k < sgCount; k++) {
            int contentFlags = buffer.getByte();
            // Only the flag is kept here; the child data itself comes after all S-group records.
            hasChild[k] = ((contentFlags & CHILDREN_MASK) != 0);
            int sgType = buffer.getByte();

            Sgroup sg = createSgroup(mol, sgType);
            if ((contentFlags & SUBTYPE_MASK) != 0) {
                sg.setSubType(buffer.getByte());
            }
            if ((contentFlags & XSTATE_MASK) != 0) {
                sg.setXState(buffer.getByte());
            } else {
                // An absent XState bit stands for the default 1 that writeSgroups omits, so the
                // value is set explicitly rather than left to the new S-group.
                sg.setXState(1);
            }
            if ((contentFlags & CONNECTIVITY_MASK) != 0) {
                sg.setConnectivity(buffer.getByte());
            }
            if ((contentFlags & SUBSCRIPT_MASK) != 0) {
                sg.setSubscript(buffer.getString());
            }

            // The atom count and indexes use the same IntegerSerializer as the write side, and
            // each index is resolved against atoms already in mol.
            int sgAtomCount = atomIdSerializer.read();
            for (int i = 0; i < sgAtomCount; i++) {
                sg.add(mol.getAtom(atomIdSerializer.read()));
            }

            if (sgType == 14) {
                MolAtom centralAtom = mol.getAtom(buffer.getInt());
                ((MulticenterSgroup) sg).setCentralAtom(centralAtom);
            } else if (isRepeatingUnitVariant(sgType)) {
                RepeatingUnitSgroup repGroup = (RepeatingUnitSgroup) sg;
                repGroup.setFlipped(buffer.getBoolean());

                boolean ladder = buffer.getBoolean();
                if (ladder) {
                    // The four bond indexes come back in written order: two head bonds, then two
                    // tail bonds.
                    MolBond[] headBonds = new MolBond[2];
                    MolBond[] tailBonds = new MolBond[2];
                    headBonds[0] = mol.getBond(buffer.getInt());
                    headBonds[1] = mol.getBond(buffer.getInt());
                    tailBonds[0] = mol.getBond(buffer.getInt());
                    tailBonds[1] = mol.getBond(buffer.getInt());
                    repGroup.setHeadCrossingBonds(headBonds);
                    repGroup.setTailCrossingBonds(tailBonds);
                }
            } else if (sgType == 10) {
                DataSgroup dataGroup = (DataSgroup) sg;
                dataGroup.setFieldName(buffer.getString());
                dataGroup.setFieldType(buffer.getInt());
                dataGroup.setUnits(buffer.getString());
                dataGroup.setContext(buffer.getString());
                dataGroup.setData(buffer.getString());
            }
            // Adding each S-group before reading the next keeps mol's S-group indexes in stream
            // order, which the child pass below depends on.
            mol.addSgroup(sg, true);
        }

        for (int k = 0; k < sgCount; k++) {
            if (!hasChild[k]) {
                continue;
            }
            Sgroup sg = mol.getSgroup(k);
            int sgChildCount = buffer.getInt();
            for (int j = 0; j < sgChildCount; j++) {
                int otherSgroup = buffer.getInt();
                // Child indexes refer to S-groups already added above, so nothing is created here.
                sg.addChildSgroup(mol.getSgroup(otherSgroup));
            }
        }
    }

    /**
     * Rejects an S-group whose XState is not 1, or whose type is outside the set that createSgroup
     * can rebuild.
     */
    private static void checkSgroup(Sgroup sg) {
        if (sg.getXState() != 1) {
            throw new IllegalArgumentException("Only expanded Sgroups are supported.");
        }
        int sgType = sg.getType();
        if (sgType != 14 && !isRepeatingUnitVariant(sgType) && sgType != 3
                && sgType != 0 && sgType != 10) {
            throw new IllegalArgumentException("Unsupported Sgroup type: " + sgType);
        }
    }

    /**
     * Maps a stored type code to the SgroupType passed to SgroupFactory, for ten codes. Any other
     * code throws IllegalArgumentException, which also stops a read on an unknown type byte.
     */
    private static Sgroup createSgroup(Molecule mol, int sgType) {
        Sgroup sgroup = null;
        switch (sgType) {
            case 3:
                sgroup = SgroupFactory.createSgroup(mol, SgroupType.MONOMER);
                break;
            case 0:
                sgroup = SgroupFactory.createSgroup(mol, SgroupType.SUPERATOM);
                break;
            case 2:
                sgroup = SgroupFactory.createSgroup(mol, SgroupType.SRU);
                break;
            case 14:
                sgroup = SgroupFactory.createSgroup(mol, SgroupType.MULTICENTER);
                break;
            case 10:
                sgroup = SgroupFactory.createSgroup(mol, SgroupType.DATA);
                break;
            case 11:
                sgroup = SgroupFactory.createSgroup(mol, SgroupType.ANY);
                break;
            case 5:
                sgroup = SgroupFactory.createSgroup(mol, SgroupType.COPOLYMER);
                break;
            case 6:
                sgroup = SgroupFactory.createSgroup(mol, SgroupType.CROSSLINK);
                break;
            case 7:
                sgroup = SgroupFactory.createSgroup(mol, SgroupType.MODIFICATION);
                break;
            case 15:
                sgroup = SgroupFactory.createSgroup(mol, SgroupType.GRAFT);
                break;
            default:
                throw new IllegalArgumentException("Unsupported Sgroup type: " + sgType);
        }
        return sgroup;
    }
}
