// Stand-in for the outside toolkit (not this project's code): opens the files left on the command line.
package beldetia.util;

import beldetia.formats.MolImporter;
import java.io.IOException;

public final class ConfigTools {
    private ConfigTools() {
    }

    /** An importer for each file argument; standard input when there is none. */
    public static MolImporter[] getTargetMolImporters(CLQ clq) throws IOException {
        String[] files = clq.getRest();
        if (files.length == 0) {
            return new MolImporter[] {new MolImporter(System.in)};
        }
        MolImporter[] r = new MolImporter[files.length];
        for (int i = 0; i < files.length; i++) {
            if (!new java.io.File(files[i]).isFile()) {
                throw new java.io.FileNotFoundException("Cannot open input file: " + files[i]);
            }
            r[i] = new MolImporter(files[i]);
        }
        return r;
    }
}
