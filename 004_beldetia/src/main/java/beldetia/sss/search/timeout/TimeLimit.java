/*
 * Polled check of whether a time budget has run out.
 */
package beldetia.sss.search.timeout;

public interface TimeLimit {

    boolean isExpired();
}
