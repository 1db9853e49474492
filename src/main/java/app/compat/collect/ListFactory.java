/*
 * Creates an empty ArrayList whose element type the caller infers.
 */
package app.compat.collect;

import java.util.ArrayList;

public class ListFactory {
    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
