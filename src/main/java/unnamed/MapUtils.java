package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    /** Builds a map of the entries, keeping their order. */
    public static Map mapOf(NamedValue... entries) {
        Map map = new LinkedHashMap(entries.length);
        for (NamedValue entry : entries) {
            map.put(entry.name, entry.value);
        }
        return map;
    }
}
