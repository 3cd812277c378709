// Stand-in for the outside toolkit (not this project's code): thrown when a product is not licensed.
package beldetia.license;

public class LicenseException extends RuntimeException {
    public LicenseException(String msg) {
        super(msg);
    }
}
