package com.beldetia.search.mcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseHandler;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McsApplicationTest {

    @BeforeAll
    static void grant() {
        LicenseHandler.grantForTests("MCES");
    }

    /** Runs the program; returns {stdout, stderr}. */
    private static String[] run(String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            McsApplication.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {o.toString(), e.toString()};
    }

    @Test
    void printsMcsOfTwoSmiles() {
        String out = run("-q", "c1ccccc1C", "-t", "c1ccccc1N", "-v")[0];
        assertTrue(out.contains("Atom count:         6"), out);
        assertTrue(out.contains("Bond count:         6"), out);
        assertTrue(out.contains("Fragment count:     1"), out);
        assertTrue(out.contains("Similarity score:   0.7500"), out);
        assertTrue(out.contains("Atom mapping (query -> target):"), out);
    }

    @Test
    void aromatizedMcsKeepsPyrroleHydrogen() {
        String out = run("-q", "CN1C=NC2=C1C(=O)N(C)C(=O)N2C", "-t", "CN1C=NC2=C1C(=O)NC(=O)N2C")[0];
        assertTrue(out.contains("MCS:                Cn1cnc2c1c(=O)[nH]c(=O)n2C"), out);
    }

    @Test
    void fastModeCsvWithoutCommonPart() {
        String[] lines = run("-q", "CCC", "-t", "O=O", "-x", "fast", "-f", "csv")[0].split("\\R");
        assertTrue(lines[0].startsWith("Query ID,Query,"));
        assertTrue(lines[1].endsWith(",0,0,0,0.0000"), lines[1]);
    }

    @Test
    void everyPairOfAFileToAnOutputFile(@TempDir Path dir) throws Exception {
        Path q = Files.writeString(dir.resolve("q.smi"), "CCO\nCCCN\n");
        Path o = dir.resolve("out.txt");
        run("-q", q.toString(), "-t", "CCCO", "-x", "n", "-o", o.toString());
        String out = Files.readString(o);
        assertEquals(2, out.split("MCS:").length - 1, out);
        assertTrue(out.contains("Query    2:"), out);
    }

    @Test
    void viewWindowLeavesTheSearchedMoleculesUnmarked(@TempDir Path dir) throws Exception {
        Path q = Files.writeString(dir.resolve("q.smi"), "c1ccccc1C\nCc1ccccc1O\n");
        String[] plain = run("-q", q.toString(), "-t", "c1ccccc1N", "-m", "m+", "-f", "csv");
        String[] shown = run("-q", q.toString(), "-t", "c1ccccc1N", "-m", "m+", "-f", "csv", "-w", "-a");
        assertEquals(plain[0], shown[0]);
        assertEquals("", shown[1]);
    }

    @Test
    void reportsMistakes() {
        assertTrue(run("-q", "CCO")[1].contains("Missing target structure."));
        assertTrue(run("-q", "CCO", "-t", "CC", "-m", "z+")[1].contains("Invalid flag 'z+' in --match option"));
        assertTrue(run("-q", "CCO", "-t", "CC", "-x", "slow")[1].contains("Invalid flag 'slow' in --mode option"));
        assertTrue(run("-q", "no_such_file", "-t", "CC")[1].contains("could not be parsed as a molecule or opened as a file"));
    }
}
