/*
 * Tautomer substructure modes, each carrying a fixed flag and, unlike the other enums here, no
 * option string.
 */
package beldetia.sss.search.options;

public enum TautomerSubstructureMode {

    ENUMERATION(false),
    GENERIC(true),
    RICH_GENERIC(true);

    /**
     * True for GENERIC and RICH_GENERIC, false only for ENUMERATION.
     */
    private final boolean enableGenericTautomerInSSS;

    TautomerSubstructureMode(boolean enableGenericTautomerInSSS) {
        this.enableGenericTautomerInSSS = enableGenericTautomerInSSS;
    }

    public boolean isEnableGenericTautomerInSSS() {
        return enableGenericTautomerInSSS;
    }
}
