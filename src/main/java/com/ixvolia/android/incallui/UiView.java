/*
 * Marker type for the views that presenters bind; it declares no methods.
 */
package com.ixvolia.android.incallui;

public interface UiView {
}
