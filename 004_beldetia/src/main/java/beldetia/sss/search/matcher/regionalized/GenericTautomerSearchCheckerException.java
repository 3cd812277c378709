/*
 * Unchecked exception with no message, constructor or fields of its own.
 */
package beldetia.sss.search.matcher.regionalized;

public class GenericTautomerSearchCheckerException extends RuntimeException {
}
