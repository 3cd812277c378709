package beldetia.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class JCSearchUtil {
    /**
     * Returns importer for target structure. Handles conversion between
     * different search types.
     * @param mso default options
     * @param src structure string / file name / URL
     */
    public static MolImporter getTargetImporter(MolSearchOptions mso,
                                                String src)
        throws FileNotFoundException, IOException, MolFormatException {
        int searchTypeForQueryImporterRetrieval = mso.getSearchType();
        // The target is read with a swapped search type: 2, 4 and 7 become 6, and 6 becomes 2; any
        // other type is kept.
        switch (mso.getSearchType()) {
        case 2:// special cases
        case 4: // fall through
        case 7: // fall through
            searchTypeForQueryImporterRetrieval = 6;
            break;
        case 6:
            searchTypeForQueryImporterRetrieval = 2;
            break;
        }
        MolSearchOptions switchedOptionsForQueryImporter = 
            new MolSearchOptions(searchTypeForQueryImporterRetrieval);
        // The other options come from mso; only the search type differs from the caller's options.
        mso.clonecopyOptions(switchedOptionsForQueryImporter);
        return getQueryImporter(switchedOptionsForQueryImporter, src);
    }

    /**
     * Returns importer for query structure (marvin, smiles etc).
     * @param mso search options
     * @param src structure string / file name / URL
     * @return importer for query structure
     * @throws FileNotFoundException
     * @throws IOException
     * @throws MolFormatException
     */
    public static MolImporter getQueryImporter(MolSearchOptions mso, String src)
        throws FileNotFoundException, IOException, MolFormatException {
        // s[0] is the structure text or file name, and s[1] is the format, which may be null.
        String s[] = MFileFormatUtil.splitFileAndOptions(src);
        String qstr = s[0];
        // qstr may be filename/URL/cml/smiles/smarts etc.
        String fmt = s[1]; // after splitting
        String path = null;
        InputStream qin = null;
        boolean isSmartsQuery = true;
        if (MFileFormatUtil.isURLOrFileName(qstr)) {
            String filename = null;
            File file = new File(qstr);
            // A missing file is reported on stderr and raised as IllegalArgumentException, not
            // FileNotFoundException.
            if (file != null && file.exists()) {
                filename = file.getName();
            } else {
                String s2 = "error: query file " + qstr + " is not available";
                System.err.println(s2);
                throw new IllegalArgumentException(s2);
            }
            if (fmt == null) {
                // The format is guessed from the file name only when none was given explicitly.
                fmt = MFileFormatUtil.getUnguessableFormat(filename);
            }
            // File queries count as SMARTS unless the name has one of these SMILES endings; the
            // search options are not consulted here.
            if (filename.endsWith(".smiles") || filename.endsWith(".smi") ||
                filename.endsWith(".cxsmiles") || filename.endsWith("cxsmi"))
                isSmartsQuery = false;
            path = file.getPath();
            qin = new BufferedInputStream(new FileInputStream(file));
        } else { // structure given as a string
            // String queries stop being SMARTS when the format starts with smi or cxsmi, or when
            // the options do not describe a SMARTS query.
            if ((fmt != null && 
                 (fmt.startsWith("smi") || fmt.startsWith("cxsmi"))) ||
                !SearchUtil.isSmartsQuery(mso)) 
                isSmartsQuery = false;
            // The string is encoded with the platform default charset.
            qin = new BufferedInputStream(new ByteArrayInputStream(qstr.getBytes()));
        }

        // path stays null for string input and is the file path otherwise.
        MolImporter qmolimp = new MolImporter(new MolInputStream(qin, fmt, null, path));
        // Query mode is set only for SMARTS queries and only when the search type is not 3.
        if (isSmartsQuery && mso.getSearchType() != 3)
            qmolimp.setQueryMode(true);
        return qmolimp;
    }
    
}
