// Stand-in for the outside toolkit (not this project's code): parses an option string of
// NAME:VALUE items. Items are separated by whitespace, or by the separator given in a leading
// "sep=X " item. An item without ':' has the empty value. Names keep their order.
package beldetia.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CxOptions {
    private final Map<String, String> options = new LinkedHashMap<>();

    public CxOptions(String optionString) {
        if (optionString == null) {
            return;
        }
        String[] items;
        if (optionString.startsWith("sep=")) {
            int end = optionString.indexOf(' ', 5);
            if (end < 0) {
                end = optionString.length();
            }
            String sep = optionString.substring(4, end);
            String rest = end < optionString.length() ? optionString.substring(end + 1) : "";
            items = rest.split(Pattern.quote(sep));
        } else {
            items = optionString.trim().split("\\s+");
        }
        for (String item : items) {
            item = item.trim();
            if (!item.isEmpty()) {
                int colon = item.indexOf(':');
                options.put(colon < 0 ? item : item.substring(0, colon), colon < 0 ? "" : item.substring(colon + 1));
            }
        }
    }

    /** The value of the named option, null if absent. */
    public String getStringValue(String name) {
        return options.get(name);
    }

    public void removeOption(String name) {
        options.remove(name);
    }

    public Iterator<String> optionNames() {
        return options.keySet().iterator();
    }
}
