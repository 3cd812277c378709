// Stand-in for the outside toolkit (not this project's code): files of the user's settings directory (~/.beldetia).
package beldetia.util;

import java.io.File;

public final class DotfileUtil {
    private DotfileUtil() {
    }

    public static File getDotFile(String name) {
        return new File(new File(System.getProperty("user.home"), ".beldetia"), name);
    }
}
