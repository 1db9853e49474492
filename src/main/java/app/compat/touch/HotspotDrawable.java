/*
 * An abstract Drawable that makes every subclass supply its own setHotspot.
 */
package app.compat.touch;

import android.graphics.drawable.Drawable;

public abstract class HotspotDrawable extends Drawable {
    @Override
    public abstract void setHotspot(float paramFloat1, float paramFloat2);
}
