package com.beldetia.search.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

class MoleculeSerializerTest {

    /** Atoms, bond set (bond direction and order are the format's choice), S-groups, R-group members. */
    private static String describe(Molecule m) {
        List<String> s = new ArrayList<>();
        m.atoms().forEach(a -> s.add(a.getSymbol() + a.getCharge() + "/" + a.getMassno() + "/" + a.getRgroup()));
        TreeSet<String> bonds = new TreeSet<>();
        for (MolBond b : m.getBondArray()) {
            int x = m.indexOf(b.getAtom1());
            int y = m.indexOf(b.getAtom2());
            bonds.add(Math.min(x, y) + "-" + Math.max(x, y) + ":" + b.getType());
        }
        s.add(bonds.toString());
        for (Sgroup sg : m.getSgroupArray()) {
            s.add(sg.getType() + ":" + sg.getSubscript() + ":" + java.util.Arrays.stream(sg.getAtomArray()).map(m::indexOf).toList()
                    + (sg instanceof DataSgroup ? ((DataSgroup) sg).getFieldName() + "=" + ((DataSgroup) sg).getData() : ""));
        }
        if (m instanceof RgMolecule) {
            RgMolecule r = (RgMolecule) m;
            s.set(0, describe(r.getRoot()));
            for (int i = 0; i < r.getRgroupCount(); i++) {
                for (int k = 0; k < r.getRgroupMemberCount(i); k++) {
                    s.add("R" + r.getRgroupId(i) + " " + describe(r.getRgroupMember(i, k)));
                }
            }
        }
        return s.toString();
    }

    private static Molecule roundTrip(Molecule m) {
        return MoleculeSerializer.readMol(MoleculeSerializer.writeMol(m));
    }

    @Test
    void aMoleculeWithStereoComesBackEqual() throws Exception {
        Molecule m = MolImporter.importMol("[13CH3]/C=C/[C@H](N)C(=O)[O-]");
        Molecule r = roundTrip(m);
        assertEquals(describe(m), describe(r));
        assertEquals(MolExporter.exportToFormat(m, "smiles"), MolExporter.exportToFormat(r, "smiles"));
    }

    @Test
    void anRgMoleculeComesBackWithItsMembers() throws Exception {
        Molecule m = new MolImporter("src/test/resources/beldetia/enumeration/rgroup.mrv").read();
        Molecule r = roundTrip(m);
        assertTrue(r instanceof RgMolecule);
        assertEquals(describe(m), describe(r));
    }

    @Test
    void sgroupsComeBackEqualAndUnsupportedOnesAreRefused() throws Exception {
        Molecule m = new MolImporter("src/test/resources/beldetia/markush/markush.mrv").read();
        DataSgroup d = new DataSgroup(m);
        d.setFieldName("origin");
        d.setData("test");
        d.add(m.getAtom(0));
        m.addSgroup(d, false);
        assertEquals(describe(m), describe(roundTrip(m)));
        d.setXState(2); // a contracted group
        assertThrows(IllegalArgumentException.class, () -> MoleculeSerializer.writeMol(m));
    }
}
