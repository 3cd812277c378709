// Stand-in for the outside toolkit (not this project's code): file name and format helpers.
package beldetia.formats;

import java.io.File;
import java.util.Locale;
import java.util.Set;

public final class MFileFormatUtil {
    private static final Set<String> FORMATS = Set.of("smiles", "smi", "cxsmiles", "cxsmi", "smarts", "mol",
            "sdf", "mrv", "rgf", "rxn");

    private MFileFormatUtil() {
    }

    /** Splits "source:format" into {source, format}; the format is null when the text has no known format suffix. */
    public static String[] splitFileAndOptions(String s) {
        int c = s.lastIndexOf(':');
        if (c > 0 && FORMATS.contains(s.substring(c + 1).toLowerCase(Locale.ROOT))) {
            return new String[] {s.substring(0, c), s.substring(c + 1)};
        }
        return new String[] {s, null};
    }

    /** Whether the text names an existing file or a URL. */
    public static boolean isURLOrFileName(String s) {
        return s.matches("(?i)(https?|ftp|file)://.*") || new File(s).isFile();
    }

    /** The format told by the file name's extension, or null. */
    public static String getUnguessableFormat(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return ext.equals("smi") ? "smiles" : FORMATS.contains(ext) ? ext : null;
    }
}
