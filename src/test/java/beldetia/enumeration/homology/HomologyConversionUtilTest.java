package beldetia.enumeration.homology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.RgMolecule;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomologyConversionUtilTest {

    private static final String QUERY = "src/test/resources/beldetia/enumeration/homology/query.mrv";

    private static RgMolecule convert(String file, boolean enumerate) throws Exception {
        HomologyConversionUtil hcu = new HomologyConversionUtil();
        hcu.setMol(new MolImporter(file).read(), enumerate);
        return (RgMolecule) hcu.getConvertedMol();
    }

    @Test
    void mainPrintsTheMrvWithTheNewRgroupsAndTheMap() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            HomologyConversionUtil.main(new String[] {"e", QUERY});
        } finally {
            System.setOut(out);
        }
        String s = buf.toString();
        assertTrue(s.contains("mrvAlias=\"Alkyl (R1)\"") && s.contains("mrvAlias=\"Aryl (R2)\""), s);
        assertTrue(s.contains("<Rgroup rgroupID=\"3\""), s);
        assertTrue(s.contains("Map:") && s.trim().endsWith("5"), s);
    }

    @Test
    void withoutEnumerationOnlyConvertibleGroupsBecomeRgroups() throws Exception {
        RgMolecule m = convert(QUERY, false);
        assertEquals("Alkyl", m.getRoot().getAtom(3).getAliasstr()); // searched as it is
        assertEquals(1, m.getRgroupCount());
        // F, Cl, Br, I and the Halogen atom itself
        assertEquals(5, m.getRgroupMemberCount(0));
        assertEquals(MolAtom.RGROUP, m.getRoot().getAtom(5).getAtno());
    }

    @Test
    void enumerationConvertsEveryHomologyAndMapsMembersToTheirAtom() throws Exception {
        HomologyConversionUtil hcu = new HomologyConversionUtil(new MolImporter(QUERY).read(), true);
        RgMolecule m = (RgMolecule) hcu.getConvertedMol();
        assertEquals(3, m.getRgroupCount());
        assertEquals(3, m.getRgroupMemberCount(m.findRgroupIndex(1))); // Alkyl: methyl, ethyl, isobutyl
        assertEquals(3, hcu.getMap()[6]); // the first atom of the first Alkyl member comes from atom 3
        assertEquals(m.getGraphUnion().getAtomCount(), hcu.getMap().length);
    }

    @Test
    void userDefinitionsTakePrecedenceAndAnUnreadableOneIsUnhandled(@TempDir Path home) throws Exception {
        Path dir = Files.createDirectories(home.resolve(".beldetia/homology/user_def_groups"));
        Files.copy(Path.of("src/main/resources/beldetia/enumeration/homology/user_def_groups/halogen.mrv"),
                dir.resolve("hydroxyalkyl.mrv"));
        Files.writeString(dir.resolve("haloalkyl.mrv"), "<cml><broken></cml>\n");
        String old = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            Path q = home.resolve("q.mrv");
            Files.writeString(q, Files.readString(Path.of(QUERY)).replace("Halogen", "Hydroxyalkyl"));
            assertEquals(5, convert(q.toString(), false).getRgroupMemberCount(0)); // the user's four halogens
            Files.writeString(q, Files.readString(Path.of(QUERY)).replace("Halogen", "Haloalkyl"));
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> convert(q.toString(), false));
            assertEquals("Unhandled homology used:Haloalkyl", e.getMessage());
        } finally {
            System.setProperty("user.home", old);
        }
    }
}
