// Stand-in for the outside toolkit (not this project's code): a map from int keys to values.
package beldetia.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class IntMap<V extends Comparable<V>> {
    private final Map<Integer, V> map = new TreeMap<>();

    public void put(int key, V value) {
        map.put(key, value);
    }

    public int size() {
        return map.size();
    }

    /** The entries ordered by value, largest first. */
    public List<Map.Entry<Integer, V>> getSortedEntriesDescending() {
        List<Map.Entry<Integer, V>> l = new ArrayList<>(map.entrySet());
        l.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        return l;
    }
}
