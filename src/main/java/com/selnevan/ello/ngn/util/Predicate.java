package com.selnevan.ello.ngn.util;

/**
 * A filter over list elements. Filters implement apply; CollectionUtils asks test.
 */
public interface Predicate<T> {
	boolean apply(T element);

	default boolean test(T element) {
		return apply(element);
	}
}
