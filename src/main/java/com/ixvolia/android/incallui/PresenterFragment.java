/*
 * Base fragment that owns one presenter, made by createPresenter in the constructor. The presenter
 * is bound to getUi() in onActivityCreated and unbound in onDestroyView. Because createPresenter
 * runs in the constructor, subclass fields are not yet set when it is called.
 */
package com.ixvolia.android.incallui;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PresenterFragment<T extends SpamMessagesAdapter<U>, U extends UiView> extends Fragment {

    private T presenter;

    protected PresenterFragment() {
        presenter = createPresenter();

    }

    abstract T createPresenter();

    public T getPresenter() {
        return presenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        U ui = getUi();
        presenter.bindView(ui);
    }

    abstract U getUi();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.unbindView(getUi());
    }

}
