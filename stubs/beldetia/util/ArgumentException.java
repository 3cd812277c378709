// Stand-in for the outside toolkit (not this project's code): a wrong command line argument.
package beldetia.util;

public class ArgumentException extends Exception {
    public ArgumentException(String msg) {
        super(msg);
    }
}
