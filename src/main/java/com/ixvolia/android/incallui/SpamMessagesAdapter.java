package com.ixvolia.android.incallui;

/**
 * Base of the in-call presenters: holds the view it drives while that view is bound.
 */
public abstract class SpamMessagesAdapter<U extends UiView> {

    private U view;

    public void bindView(U view) {
        this.view = view;
    }

    /** Detaches the view: onViewDetached runs first, while getView() still returns it. */
    public void unbindView(U view) {
        onViewDetached(view);
        this.view = null;
    }

    public void onViewDetached(U view) {
    }

    public U getView() {
        return view;
    }
}
