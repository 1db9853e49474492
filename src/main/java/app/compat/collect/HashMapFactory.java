/*
 * Creates an empty HashMap whose key and value types the caller's context infers.
 */
package app.compat.collect;

import java.util.HashMap;

public class HashMapFactory {
    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
