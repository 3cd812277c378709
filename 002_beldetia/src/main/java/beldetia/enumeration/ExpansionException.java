package beldetia.enumeration;

/**
 * Encloses the exception what may occur during processing Markush structures.
 */
public class ExpansionException extends Exception {
    /**
     * Fixed serialization ID so that serialized instances can still be read while the class stays
     * compatible. Changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -476903241853098421L;

    /**
     * Constructs an <code>ExpansionException</code> with <code>null</code>
     * as its error detail message.
     */
    public ExpansionException() {
        super();
    }

    /**
     * Constructs an <code>ExpansionException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public ExpansionException(String msg) {
        super(msg);
    }

    /**
     * Creates an <code>ExpansionException</code> with the specified embedded <code>Throwable</code>.
     * @param   e the throwable cause
     */
    public ExpansionException(Throwable e) {
        super(e);
    }

    /**
     * Creates an <code>ExpansionException</code> with the specified detail message and
     * <code>Throwable</code> cause.
     * @param   msg the detail message.
     * @param   e the wrapped exception.
     */
    public ExpansionException(String msg, Throwable e) {
        super(msg, e);
    }
}
