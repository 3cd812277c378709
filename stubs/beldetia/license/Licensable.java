// Stand-in for the outside toolkit (not this project's code): a component that checks a licence.
package beldetia.license;

public interface Licensable {
    boolean isLicensed();

    void setLicenseEnvironment(String env);
}
