// Stand-in for the outside toolkit (not this project's code): the licence check. No licence key
// exists, so every product is refused (isLicensed false, checkLicense throws LicenseException).
// Only tests may grant a product, for their own JVM, through grantForTests; main code never calls it.
package beldetia.license;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();
    private final Set<String> granted = ConcurrentHashMap.newKeySet();

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /** Test-only: grants the named product in this JVM. Never called by main code. */
    public static void grantForTests(String product) {
        INSTANCE.granted.add(product);
    }

    public boolean isLicensed(String product, String env) {
        return granted.contains(product);
    }

    public void checkLicense(String product, String env) throws LicenseException {
        if (!isLicensed(product, env))
            throw new LicenseException("No valid licence for " + product + " found.");
    }
}
