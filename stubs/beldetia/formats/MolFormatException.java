// Stand-in for the outside toolkit (not this project's code): a structure text that cannot be read.
package beldetia.formats;

import java.io.IOException;

public class MolFormatException extends IOException {
    public MolFormatException(String msg) {
        super(msg);
    }

    public MolFormatException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
