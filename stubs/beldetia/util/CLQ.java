// Stand-in for the outside toolkit (not this project's code): command line query. Each lookup finds
// an option by its short or long name, takes it and its value (count 2) off the line and returns it;
// what no lookup took is left as the file arguments.
package beldetia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CLQ {
    private final List<String> rest;

    /** An option found on the command line, with its value. */
    public static class Parameter {
        private final String value;

        Parameter(String value) {
            this.value = value;
        }

        public String getString() {
            return value;
        }

        public int getInt() {
            return Integer.parseInt(value);
        }
    }

    public CLQ(String[] args, Object config) {
        rest = new ArrayList<>(Arrays.asList(args));
    }

    public Parameter lookup(String shortName, String longName, String defaultValue, int count, boolean required, boolean multiple) {
        for (int i = 0; i < rest.size(); i++) {
            String a = rest.get(i);
            if (a.equals(shortName) || a.equals(longName)) {
                if (count > 1 && i + 1 >= rest.size()) {
                    throw new IllegalArgumentException("Missing value after " + a);
                }
                String v = count > 1 ? rest.remove(i + 1) : a;
                rest.remove(i);
                return new Parameter(v);
            }
        }
        return null;
    }

    /** The arguments no lookup took. */
    public String[] getRest() {
        return rest.toArray(new String[0]);
    }
}
