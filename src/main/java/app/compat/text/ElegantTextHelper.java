/*
 * Turns elegant text height on or off for a TextView, and does nothing below API 21.
 */
package app.compat.text;

import android.os.Build;
import android.widget.TextView;

public class ElegantTextHelper {
    public static void setElegantTextHeight(TextView paramTextView, boolean paramBoolean) {
        if (Build.VERSION.SDK_INT >= 21)
            paramTextView.setElegantTextHeight(paramBoolean);
    }
}
