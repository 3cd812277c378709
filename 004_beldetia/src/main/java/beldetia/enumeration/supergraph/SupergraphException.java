/*
 * Checked exception for failures in supergraph processing; MarkushAromata throws it for molecules
 * that cannot be enumerated and reports the ring as unknown.
 */
package beldetia.enumeration.supergraph;

/**
 * Exception which indicates problems during supergraph processing.
 */
public class SupergraphException extends Exception {

    public SupergraphException() {
    }

    public SupergraphException(String msg) {
        super(msg);
    }

    public SupergraphException(Throwable e) {
        super(e);
    }

    public SupergraphException(String msg, Throwable e) {
        super(msg, e);
    }
}
