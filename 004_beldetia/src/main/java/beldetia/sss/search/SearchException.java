package beldetia.sss.search;

/**
 * Thrown when a structure search cannot be carried out (bad query, unset target, timeout...).
 */
public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
