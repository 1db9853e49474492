/*
 * Static helpers that scan a collection with a predicate: filter copies every element that passes
 * into a new list, and find returns the first element that passes.
 */
package com.selnevan.ello.ngn.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

	public static <T> List<T> filter(Collection<T> collection, Predicate<T> predicate){
		List<T> result= new ArrayList<>();
		// A null collection is treated as empty, so the predicate is never called; filter then
		// returns an empty list.
		if(collection!=null) {
			for (T t : collection) {
				if(predicate.test(t)){
					result.add(t);
				}
			}
		}
		return result;
	}
	
	
	public static <T> T find(Collection<T> collection, Predicate<T> predicate){
		if(collection!=null) {
			for (T t : collection) {
				if(predicate.test(t)){
					return t;
				}
			}
		}
		// Null here means either no match or a null collection, and a matching null element also
		// returns null.
		return null;
	}
}
