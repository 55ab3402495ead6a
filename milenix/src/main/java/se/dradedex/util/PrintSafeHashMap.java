package se.dradedex.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A HashMap that can be printed even when it holds itself, directly or through other maps (as
 * script variables often do): a map met again while it is being printed shows as "(this Map)"
 * instead of recursing without end.
 */
public class PrintSafeHashMap<K, V> extends HashMap<K, V> {

    private static final ThreadLocal<Map<Object, Object>> printing = ThreadLocal.withInitial(IdentityHashMap::new);

    public PrintSafeHashMap() {
    }

    public PrintSafeHashMap(Map<? extends K, ? extends V> map) {
        super(map);
    }

    @Override
    public String toString() {
        Map<Object, Object> inProgress = printing.get();
        if (inProgress.containsKey(this)) {
            return "(this Map)";
        }
        inProgress.put(this, this);
        try {
            StringBuilder buf = new StringBuilder("{");
            for (Iterator<Map.Entry<K, V>> it = entrySet().iterator(); it.hasNext();) {
                Map.Entry<K, V> e = it.next();
                buf.append(e.getKey() == this ? "(this Map)" : String.valueOf(e.getKey())).append('=');
                buf.append(e.getValue() == this ? "(this Map)" : String.valueOf(e.getValue()));
                if (it.hasNext()) {
                    buf.append(", ");
                }
            }
            return buf.append('}').toString();
        } finally {
            inProgress.remove(this);
        }
    }
}
