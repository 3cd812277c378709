package beldetia.sss.search;

/**
 * Molecule properties that decide search semantics.
 */
public final class MoleculePropertiesUtil {

    private MoleculePropertiesUtil() {
    }

    /**
     * Whether the input format follows Daylight semantics (SMILES, SMARTS and their extended forms),
     * rather than MDL semantics.
     */
    public static boolean isDaylightFormat(String inputFormat) {
        if (inputFormat == null) {
            return false;
        }
        String f = inputFormat.toLowerCase();
        int colon = f.indexOf(':');
        f = colon < 0 ? f : f.substring(0, colon);
        return f.equals("smiles") || f.equals("smarts") || f.equals("cxsmiles") || f.equals("cxsmarts");
    }
}
