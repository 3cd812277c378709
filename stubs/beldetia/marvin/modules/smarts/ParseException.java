// Stand-in for the outside toolkit (not this project's code): a SMARTS expression that cannot be parsed.
package beldetia.marvin.modules.smarts;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
