/*
 * A checked exception. isDaylightAromaticByEnumeration2 throws it for a molecule that cannot be
 * enumerated and catches it at once, returning Unknown.
 */
package beldetia.enumeration.supergraph;

public class SupergraphException extends Exception{

    /** Creates a new instance of SupergraphException */
    public SupergraphException() {
    }

    public SupergraphException(String message) {
        super(message);
    }

    public SupergraphException(Throwable cause) {
        super(cause);
    }

    public SupergraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
