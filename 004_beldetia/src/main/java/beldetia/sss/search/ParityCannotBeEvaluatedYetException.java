/*
 * Checked, package-private exception signalling that a parity cannot be evaluated yet.
 */
package beldetia.sss.search;

class ParityCannotBeEvaluatedYetException extends java.lang.Exception {
    ParityCannotBeEvaluatedYetException() {}
    ParityCannotBeEvaluatedYetException(String msg) {
        super(msg);
    }
}
