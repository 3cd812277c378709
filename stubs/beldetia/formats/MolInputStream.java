// Stand-in for the outside toolkit (not this project's code): an input stream of structures with an
// optional format name (null: recognized from the content).
package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

public class MolInputStream extends FilterInputStream {
    private final String format;

    public MolInputStream(InputStream in) {
        this(in, null);
    }

    public MolInputStream(InputStream in, String format) {
        super(new BufferedInputStream(in));
        this.format = format;
    }

    public MolInputStream(InputStream in, String format, String encoding, String options) {
        this(in, format);
    }

    public String getFormat() {
        return format;
    }
}
