// Stand-in for the outside toolkit (not this project's code): named molecule properties.
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

public class MPropertyContainer implements Cloneable {
    private Map<String, Object> map = new LinkedHashMap<>();

    public Object getObject(String key) {
        return map.get(key);
    }

    public void setObject(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public String getString(String key) {
        Object o = map.get(key);
        return o == null ? null : o.toString();
    }

    public String[] getKeys() {
        return map.keySet().toArray(new String[0]);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    @Override
    public MPropertyContainer clone() {
        MPropertyContainer c = new MPropertyContainer();
        c.map = new LinkedHashMap<>(map);
        return c;
    }

    /** Sets the value; null removes the key. */
    public void set(String key, Object value) {
        setObject(key, value);
    }
}
