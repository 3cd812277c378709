// Stand-in for the outside toolkit (not this project's code): a molecule property as a string.
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

public final class MPropHandler {
    private MPropHandler() {
    }

    public static String convertToString(MPropertyContainer c, String key) {
        Object v = c.getObject(key);
        return v == null ? null : v.toString();
    }
}
