package com.beldetia.search.transformation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import com.beldetia.search.AromatizationMethod;
import org.junit.jupiter.api.Test;

class TransformerFactoryTest {

    private static String smiles(Molecule m) throws Exception {
        return MolExporter.exportToFormat(m, "smiles");
    }

    @Test
    void aromatizerKeepsIndexes() throws Exception {
        Molecule m = MolImporter.importMol("C1=CC=CC=C1O");
        AtomIndexMapper map = TransformerFactory.getAromatizer(AromatizationMethod.GENERAL).transform(m);
        assertEquals(MolBond.AROMATIC, m.getBond(0).getType());
        assertEquals(6, map.getOldToNew().map(6));
    }

    @Test
    void dehydrogenizerMapsRemovedAtomsToMinusOne() throws Exception {
        Molecule m = MolImporter.importMol("[H]OC([H])([H])C");
        AtomIndexMapper map = TransformerFactory.getDehydrogenizer().transform(m);
        assertEquals("OCC", smiles(m));
        assertArrayEquals(new int[] {-1, 0, 1, -1, -1, 2}, map.getOldToNew().getMap());
        assertArrayEquals(new int[] {1, 2, 5}, map.getNewToOld().getMap());
    }

    @Test
    void dehydrogenizerKeepsStereo() throws Exception {
        Molecule m = MolImporter.importMol("[H][C@](N)(C)O");
        TransformerFactory.getDehydrogenizer().transform(m);
        assertEquals("[C@H](N)(C)O", smiles(m));
        m = MolImporter.importMol("[H]/C(F)=C/F");
        TransformerFactory.getDehydrogenizer().transform(m);
        assertEquals("C(\\F)=C\\F", smiles(m));
    }

    @Test
    void chainedTransformerComposesMaps() throws Exception {
        Molecule m = MolImporter.importMol("[H]C1=CC=CC=C1[H]");
        Transformer t = TransformerFactory.chainTransformers(TransformerFactory.getDehydrogenizer(),
                TransformerFactory.getAromatizer(AromatizationMethod.BASIC));
        AtomIndexMapper map = t.transform(m);
        assertEquals("c1ccccc1", smiles(m));
        assertArrayEquals(new int[] {-1, 0, 1, 2, 3, 4, 5, -1}, map.getOldToNew().getMap());
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, map.getNewToOld().getMap());
    }
}
