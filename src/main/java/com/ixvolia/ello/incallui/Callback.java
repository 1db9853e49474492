/*
 * Declares start, stop and reset notifications that every implementer must handle.
 */
package com.ixvolia.ello.incallui;

public interface Callback {
    public void onStart();
    public void onStop();
    public void onReset();
}
