// Stand-in for the outside toolkit (not this project's code): writes structures as SMILES/SMARTS
// (through CDK), MDL molfile/SDF (through CDK) and MRV (our own MrvFormat).
package beldetia.formats;

import beldetia.struc.Molecule;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

public class MolExporter implements AutoCloseable {
    private final OutputStream out;
    private final String format;

    public MolExporter(OutputStream out, String format) {
        this.out = out;
        this.format = format;
    }

    /** Writes one structure in the exporter's format. */
    public boolean write(Molecule m) throws IOException {
        String s = exportToFormat(m, format);
        String f = format.toLowerCase();
        if (f.startsWith("sdf")) {
            s = s + "$$$$\n";
        } else if (!s.endsWith("\n")) {
            s = s + "\n";
        }
        out.write(s.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    @Override
    public void close() throws IOException {
        out.flush();
        if (out != System.out && out != System.err) {
            out.close();
        }
    }

    /** Flushes and closes; the close mode is not needed here. */
    public void close(int mode) throws IOException {
        close();
    }

    /** The structure as text in the given format ("smiles", "smarts", "cxsmarts", "mol", "sdf", "mrv"). */
    public static String exportToFormat(Molecule m, String fmt) throws IOException {
        String f = fmt.toLowerCase();
        f = f.contains(":") ? f.substring(0, f.indexOf(':')) : f;
        if (f.equals("mrv")) {
            return MrvFormat.write(m);
        }
        if (f.endsWith("smarts")) {
            return SmartsWriter.write(m);
        }
        if (f.endsWith("smiles") && SmartsWriter.hasQueryFeatures(m)) { // callers fall back to smarts
            throw new IOException("Cannot export to " + fmt + ": query atoms or bonds (export as smarts)");
        }
        IAtomContainer ac = CdkBridge.toCdk(m);
        if (f.equals("mol") || f.equals("sdf")) {
            StringWriter sw = new StringWriter();
            ac.setTitle(m.getName());
            try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
                w.write(ac);
            } catch (CDKException e) {
                throw new IOException(e.getMessage(), e);
            }
            if (f.equals("sdf")) {
                for (String key : m.properties().getKeys()) {
                    sw.append("> <").append(key).append(">\n").append(m.properties().getString(key)).append("\n\n");
                }
            }
            return sw.toString();
        }
        if (f.contains("smiles")) {
            int flavor = SmiFlavor.UseAromaticSymbols | SmiFlavor.Stereo | SmiFlavor.AtomicMass | SmiFlavor.AtomAtomMap;
            try {
                return new SmilesGenerator(flavor).create(ac);
            } catch (CDKException | IllegalArgumentException e) {
                throw new IOException("Cannot export to " + fmt + ": " + e.getMessage(), e);
            }
        }
        throw new IOException("Unknown format: " + fmt);
    }
}
