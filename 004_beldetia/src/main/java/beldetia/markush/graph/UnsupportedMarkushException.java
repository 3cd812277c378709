package beldetia.markush.graph;

/**
 * An exception thrown when the MarkuSh structure cannot be expanded due to unsupported types, values or features
 */
public class UnsupportedMarkushException extends Exception
{
    private static final long serialVersionUID = -8408590401597679776L;

    /**
     * Constructor: 
     * 
     * @param msg exception message
     */
    public UnsupportedMarkushException(final String msg)
    {
        // Creates the exception with a message only and no cause.
        super(msg);
    }

    /**
     * Constructor:
     * 
     * @param msg exception message
     * @param e parent
     */
    public UnsupportedMarkushException(final String msg, final Throwable e)
    {
        // The given throwable is kept as the cause and is returned by getCause().
        super(msg, e);
    }
}
