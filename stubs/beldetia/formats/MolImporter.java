// Stand-in for the outside toolkit (not this project's code): reads structures from strings and
// streams. SMILES, SMARTS, MDL molfiles/SDF and RGfiles are read through CDK, MRV by our own MrvFormat.
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.NoSuchElementException;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.RGroupQueryReader;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.isomorphism.matchers.RGroupQuery;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.smiles.SmilesParser;

public class MolImporter implements Iterable<Molecule>, AutoCloseable {
    private final BufferedReader reader;
    private String format;
    private boolean queryMode;

    public MolImporter(MolInputStream in) {
        this.reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.format = in.getFormat();
    }

    public MolImporter(java.io.InputStream in) {
        this(in instanceof MolInputStream ? (MolInputStream) in : new MolInputStream(in));
    }

    public MolImporter(String fileName) throws IOException {
        this(new MolInputStream(new java.io.FileInputStream(fileName)));
    }

    public MolImporter(java.io.File file) throws IOException {
        this(file.getPath());
    }

    public void setQueryMode(boolean b) {
        queryMode = b;
    }

    /** Reads a structure from a SMILES, SMARTS, molfile or MRV string. */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, null);
    }

    public static Molecule importMol(String s, String fmt) throws MolFormatException {
        try (MolImporter imp = new MolImporter(new MolInputStream(
                new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), fmt))) {
            Molecule m = imp.read();
            if (m == null) {
                throw new MolFormatException("No structure in \"" + s + "\"");
            }
            return m;
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    /** Reads the next structure, or null at the end. */
    public Molecule read() throws IOException {
        if (format == null) {
            reader.mark(1 << 16);
            StringBuilder head = new StringBuilder();
            char[] buf = new char[4096];
            int n = reader.read(buf);
            if (n <= 0) {
                return null;
            }
            head.append(buf, 0, n);
            reader.reset();
            String h = head.toString();
            format = h.trim().startsWith("<") ? "mrv"
                    : h.contains("V2000") || h.contains("V3000") || h.contains("M  END") ? "sdf" : "smiles";
        }
        String f = format.toLowerCase();
        if (f.startsWith("mrv")) {
            return MrvFormat.read(reader);
        } else if (f.startsWith("sdf") || f.startsWith("mol") || f.startsWith("rgf")) {
            return readMolfile();
        } else {
            return readLine(f.startsWith("smarts"));
        }
    }

    private Molecule readLine(boolean smarts) throws IOException {
        String line;
        do {
            line = reader.readLine();
            if (line == null) {
                return null;
            }
            line = line.trim();
        } while (line.isEmpty());
        String[] parts = line.split("\\s+", 2);
        if (parts.length > 1 && parts[1].startsWith("|") && parts[1].indexOf('|', 1) > 0) {
            int end = parts[1].indexOf('|', 1) + 1;
            String rest = parts[1].substring(end).trim();
            parts = rest.isEmpty() ? new String[] {parts[0] + " " + parts[1].substring(0, end)}
                    : new String[] {parts[0] + " " + parts[1].substring(0, end), rest};
        }
        Molecule m = smarts ? SmartsReader.read(parts[0]) : parseSmiles(parts[0]);
        if (parts.length > 1) {
            m.setName(parts[1]);
        }
        return m;
    }

    /** SMILES through CDK, aromatic bonds kept; a text that is not SMILES is tried as SMARTS. */
    static Molecule parseSmiles(String s) throws MolFormatException {
        if (s.matches(".*(\\[[^\\]]*[#,;!&$][^\\]]*\\]|~).*")) {
            return SmartsReader.read(s);
        }
        try {
            SmilesParser sp = new SmilesParser(CdkBridge.BUILDER);
            sp.kekulise(false);
            Molecule m = CdkBridge.fromCdk(sp.parseSmiles(s), true);
            m.setInputFormat("smiles");
            // SMILES stereo is absolute; with CXSMILES AND/OR groups the other centres form the ABS group
            boolean groups = m.atoms().stream().anyMatch(a -> a.getStereoGroupType() > 1);
            m.setAbsStereo(!groups);
            m.atoms().stream().filter(a -> groups && a.getStereoGroupType() == 0 && (a.getFlags() & 3) != 0)
                    .forEach(a -> a.setStereoGroupType(1));
            return m;
        } catch (InvalidSmilesException e) {
            try {
                return SmartsReader.read(s);
            } catch (MolFormatException e2) {
                throw new MolFormatException("Cannot read \"" + s + "\": " + e.getMessage(), e);
            }
        }
    }

    private Molecule readMolfile() throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        boolean any = false;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("$$$$")) {
                break;
            }
            sb.append(line).append('\n');
            any = any || !line.isBlank();
        }
        if (!any) {
            return null;
        }
        String text = sb.toString();
        if (text.startsWith("$MDL")) {
            return readRgfile(text);
        }
        int end = text.indexOf("M  END");
        String ctab = end < 0 ? text : text.substring(0, end + 6) + "\n";
        try (MDLV2000Reader r = new MDLV2000Reader(new StringReader(ctab))) {
            IAtomContainer ac = r.read(CdkBridge.BUILDER.newAtomContainer());
            Molecule m = CdkBridge.fromCdk(ac, true);
            readLinkNodes(m, ctab);
            m.setInputFormat("mol");
            if (end >= 0) {
                readSdfFields(m, text.substring(end + 6));
            }
            return m;
        } catch (CDKException e) {
            throw new MolFormatException("Cannot read molfile: " + e.getMessage(), e);
        }
    }

    /** An RGfile: the root with its R-group definitions (members, attachment points, R-logic), through CDK. */
    private static Molecule readRgfile(String text) throws MolFormatException {
        try (RGroupQueryReader r = new RGroupQueryReader(new StringReader(text))) {
            RGroupQuery q = r.read(new RGroupQuery(CdkBridge.BUILDER));
            RgMolecule rg = new RgMolecule(CdkBridge.fromCdk(q.getRootStructure(), true));
            readLinkNodes(rg.getRoot(), text.substring(0, text.indexOf("M  END")));
            for (Map.Entry<Integer, IRGroupList> e : new TreeMap<>(q.getRGroupDefinitions()).entrySet()) {
                int index = -1;
                for (IRGroup g : e.getValue().getRGroups()) { // CDK gives the attachment points as atoms
                    index = rg.addRgroup(e.getKey(), CdkBridge.fromCdk(g.getGroup(), true));
                }
                if (index >= 0) {
                    rg.setRlogicRange(index, e.getValue().getOccurrence());
                    rg.setRlogic(index, e.getValue().getRequiredRGroupNumber() | (e.getValue().isRestH() ? RgMoleculeUtil.RLOGIC_RESTH : 0));
                }
            }
            rg.setName(q.getRootStructure().getTitle() == null ? "" : q.getRootStructure().getTitle());
            rg.setInputFormat("rgf");
            return rg;
        } catch (CDKException | IOException | RuntimeException e) {
            throw new MolFormatException("Cannot read RGfile: " + e.getMessage(), e);
        }
    }

    /** Link nodes ("M  LIN" lines: atom, repetitions, the two outer atoms), which CDK does not read. */
    private static void readLinkNodes(Molecule m, String ctab) {
        for (String line : ctab.split("\n")) {
            String[] f = line.startsWith("M  LIN") ? line.substring(6).trim().split("\\s+") : new String[0];
            for (int k = 1; k + 3 < f.length; k += 4) {
                MolAtom a = m.getAtom(Integer.parseInt(f[k]) - 1);
                a.setMinRepetitions(1);
                a.setMaxRepetitions(Integer.parseInt(f[k + 1]));
                for (int o = 0; o < 2; o++) {
                    a.setLinkNodeOuterAtom(o, a.getLigandIndex(m.getAtom(Integer.parseInt(f[k + 2 + o]) - 1)));
                }
            }
        }
    }

    private static void readSdfFields(Molecule m, String rest) {
        String[] lines = rest.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(">") && lines[i].contains("<")) {
                String key = lines[i].substring(lines[i].indexOf('<') + 1, lines[i].lastIndexOf('>'));
                StringBuilder v = new StringBuilder();
                while (++i < lines.length && !lines[i].isEmpty()) {
                    v.append(v.length() > 0 ? "\n" : "").append(lines[i]);
                }
                m.properties().setObject(key, v.toString());
            }
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public Iterator<Molecule> iterator() {
        return new Iterator<Molecule>() {
            private Molecule next = fetch();

            private Molecule fetch() {
                try {
                    return read();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Molecule next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                Molecule m = next;
                next = fetch();
                return m;
            }
        };
    }
}
