// Stand-in for the outside toolkit (not this project's code): command line options (-x or --long)
// and the parameters that follow each option up to the next option.
package beldetia.util;

public class CmdLine {
    private final String[] args;

    public CmdLine(String[] args) {
        this.args = args;
    }

    public boolean isEmpty() {
        return args.length == 0;
    }

    public boolean exists(char s, String l) {
        return find(s, l) != -1;
    }

    /** Returns the first parameter of the option, or null if the option or its parameter is absent. */
    public String getParamString(char s, String l) {
        int pos = find(s, l);
        return pos != -1 && getParamCount(pos) > 0 ? args[pos + 1] : null;
    }

    /** Returns the position of the option, or -1 if it is absent. */
    public int find(char s, String l) {
        for (int i = 0; i < args.length; i++)
            if (args[i].equals("-" + s) || args[i].equals("--" + l))
                return i;
        return -1;
    }

    /** Returns the position of the option that must have exactly nparams parameters, or -1. */
    public int find(char s, String l, int nparams) {
        return find(s, l, nparams, nparams);
    }

    /** Returns the position of the option with minParams..maxParams parameters (-1: no limit), or -1. */
    public int find(char s, String l, int minParams, int maxParams) {
        int pos = find(s, l);
        if (pos == -1)
            return -1;
        int n = getParamCount(pos);
        if (n < minParams || (maxParams >= 0 && n > maxParams))
            throw new IllegalArgumentException("Wrong number of parameters for option " + args[pos]);
        return pos;
    }

    /** Returns the number of parameters after the option at pos. */
    public int getParamCount(int pos) {
        int n = 0;
        while (pos + n + 1 < args.length && !isOption(args[pos + n + 1]))
            n++;
        return n;
    }

    public String getString(int pos) {
        return args[pos];
    }

    public int getInt(int pos) {
        return Integer.parseInt(args[pos]);
    }

    private static boolean isOption(String a) {
        return a.length() > 1 && a.charAt(0) == '-' && (Character.isLetter(a.charAt(1)) || a.charAt(1) == '-');
    }
}
