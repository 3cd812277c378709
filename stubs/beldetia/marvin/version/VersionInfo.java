// Stand-in for the outside toolkit (not this project's code): the toolkit version shown in program headers.
package beldetia.marvin.version;

public final class VersionInfo {
    public static final String MARVIN_VERSION = "1.0";

    private VersionInfo() {
    }
}
