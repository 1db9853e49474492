/*
 * Creates an empty HashSet whose element type the caller's context infers.
 */
package app.compat.collect;

import java.util.HashSet;

public class HashSetFactory {
    public static <K> HashSet<K> newHashSet() {
        return new HashSet<K>();
    }
}
