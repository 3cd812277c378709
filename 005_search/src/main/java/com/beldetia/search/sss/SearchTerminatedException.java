package com.beldetia.search.sss;

/**
 * This exception is thrown by the {@link SubstructureSearch} class if the search was terminated due to a time or
 * iteration count limitation or an interruption of the thread.
 */
public class SearchTerminatedException extends RuntimeException {

    /**
     * Keep fixed so serialized instances stay readable.
     */
    private static final long serialVersionUID = -1792808271632503584L;

    /**
     * Creates a new SearchTerminatedException with the given message.
     *
     * @param message
     *            the exception's message
     */
    public SearchTerminatedException(String message) {
        super(message);
    }
}
