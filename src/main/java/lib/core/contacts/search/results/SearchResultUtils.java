package lib.core.contacts.search.results;

import com.selnevan.ello.ngn.model.ContactItem;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Cleans the recipient search results of the compose screen.
 */
public class SearchResultUtils {

    /**
     * Removes, in place, every result that repeats an earlier one: the first of each kept.
     * Two results are the same when sameResult compares them as 0; with a null comparator, when
     * they are the same contact (flags) with the same number (phoneData).
     */
    public static void removeDuplicates(List<ContactItem> results, Comparator<ContactItem> sameResult) {
        if (results == null) {
            return;
        }
        for (int i = 0; i < results.size(); i++) {
            ContactItem kept = results.get(i);
            Iterator<ContactItem> later = results.listIterator(i + 1);
            while (later.hasNext()) {
                ContactItem other = later.next();
                boolean same = sameResult != null ? sameResult.compare(kept, other) == 0
                        : kept.flags == other.flags && equal(kept.phoneData, other.phoneData);
                if (same) {
                    later.remove();
                }
            }
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
