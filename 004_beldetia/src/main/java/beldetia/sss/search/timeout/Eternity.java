/*
 * Time limit that never expires; TimeLimits shares one instance.
 */
package beldetia.sss.search.timeout;

public class Eternity implements TimeLimit {
    Eternity() {}

    @Override
    public boolean isExpired() {
        return false;
    }
}
