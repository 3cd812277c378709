package beldetia.sss.search;

/**
 * Exception thrown when a certain query is not supported.
 * 
 */
public class UnsupportedQueryException extends IllegalArgumentException {

    /**
     * Keep this fixed so serialized instances stay readable.
     */
    private static final long serialVersionUID = 6255906179820229430L;

    /**
     * As an IllegalArgumentException this is unchecked, and handlers for IllegalArgumentException
     * also catch it.
     */
    public UnsupportedQueryException(String message) {
        super(message);
    }

    public UnsupportedQueryException(String message, Exception e) {
        super(message, e);
    }
}
