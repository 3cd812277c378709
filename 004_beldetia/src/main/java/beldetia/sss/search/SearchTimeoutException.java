package beldetia.sss.search;

/**
 * Thrown when a search runs longer than its time limit.
 */
public class SearchTimeoutException extends SearchException {

    public SearchTimeoutException() {
        super("Search timed out");
    }

    public SearchTimeoutException(String message) {
        super(message);
    }
}
