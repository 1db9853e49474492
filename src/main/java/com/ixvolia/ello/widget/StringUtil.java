/*
 * Expands #name references in text into the text of the R.string resource of that name,
 * recursively. evaluate and evaluateResourceId both feed evaluateReferences, which resolves each
 * name through reflection in resolveStringResource. It expands any references in the loaded text
 * before splicing that text in. A list of the names currently being expanded is passed down the
 * recursion to detect cycles.
 */
package com.ixvolia.ello.widget;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.ixvolia.ello.R;
import com.selnevan.ello.activation.Log2.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
  /**
   * Matches # followed by word characters when no backslash precedes it, with group 1 as the name;
   * "Hi #app_name" yields app_name, while "\#app_name" is skipped.
   */
  private static Pattern referencePattern = Pattern.compile("(?<!\\\\)#(\\w+)");

  public static CharSequence evaluate(final Context context, CharSequence source) {
    return evaluateReferences(context, source, null);
  }

  public static CharSequence evaluateResourceId(final Context context, int id) {
    return evaluateReferences(context, loadResourceText(context, id), null);
  }

  private static CharSequence loadResourceText(final Context context, int id) {
    CharSequence source = context.getText(id);
    //"![CDATA[" string indicates that source is to be converted into html and then returned.
    if (source.toString().startsWith("![CDATA[")) {
      return Html.fromHtml(source.toString());
    }
    return source;
  }

  private static CharSequence evaluateReferences(final Context context, CharSequence source, List<String> resourceNames) {
    CharSequence replacement = null;
    SpannableStringBuilder spannable = new SpannableStringBuilder(source);

    if (resourceNames == null) {
      resourceNames = new ArrayList<String>();
    }

    Matcher matcher = referencePattern.matcher(source);
    int searchFrom = 0;
    // After each splice the matcher is rebuilt over the edited text and restarted at 0, because
    // the replacement shifts every later offset.
    while (matcher.find(searchFrom)) {
      final String resourceName = matcher.group(1);
      // A name already being expanded means a cycle; e.g. resource a containing #b, where b
      // contains #a, throws while expanding the inner #a.
      if (resourceNames.contains(resourceName)) {
        throw new IllegalStateException("Circular reference in string resource: " + TextUtils.join(", ", resourceNames));
      }

      replacement = resolveStringResource(context, resourceName);
      if (replacement == null) {
        // An unknown name is left in the text as is and matching moves on past it.
        searchFrom = matcher.end();
        continue;
      }
      // The name is added before the recursive call and removed after it, so the same name used
      // twice in sequence is not taken for a cycle.
      resourceNames.add(resourceName);

      spannable = spannable.replace(matcher.start(), matcher.end(),
          evaluateReferences(context, replacement, resourceNames));
      resourceNames.remove(resourceName);

      matcher = referencePattern.matcher(spannable);
      searchFrom = 0;
    }

    return spannable;
  }

  private static CharSequence resolveStringResource(final Context context, String resourceName) {
    int id = 0;

    try {
      // Reads the static int field of R.string with this name; any failure, such as no such field,
      // leaves id at 0.
      id = R.string.class.getField(resourceName).getInt(null);
    } catch (Exception e) {
      Logger2.debug("SmartChat:StringUtil", "Failed to get resource id for string resource named " + resourceName, e);
    }

    // Valid resource ids are never 0, so 0 means the lookup failed and null is returned, leaving
    // the reference text as is.
    if (id != 0) {
      return loadResourceText(context, id);

    } else {
      Logger2.error("SmartChat:StringUtil", "Failed to get resource id for string resource named " + resourceName);
      return null;
    }
  }
}
