package common.contacts.app.list.merge;

import android.content.Context;

/**
 * Merging of list items that stand for the same data.
 */
public class ItemMerger {

	/** An item that can tell whether another item is the same data and may be merged into it. */
	public interface Mergeable<T> {
		boolean canMergeWith(T other, Context context);
	}
}
