/*
 * Inflates a variant's answer layout and turns taps on its optional answer and decline buttons
 * into presenter calls. The presenter drives the screen back through the AnswerPresenter.Ui
 * methods. setAnswerVisible shows or hides the whole screen, while hooks such as setWidgetTargets,
 * setMessages and showResponseListDialog do nothing here, so a variant overrides only what it
 * draws.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The answer screen shown while a call rings. Variants give the layout (getLayoutId) and may
 * replace the controls; this base wires an answer and a decline button when the layout has them.
 */
public abstract class AnswerFragment extends PresenterFragment<AnswerPresenter, AnswerPresenter.AnswerView>
        implements AnswerPresenter.Ui {

    protected abstract int getLayoutId();

    @Override
    public AnswerPresenter createPresenter() {
        return new AnswerPresenter();
    }

    /**
     * Resolves through getAnswerView and then getAnswerUi, and both end at this fragment; a
     * variant can override either one to hand the presenter a different view.
     */
    @Override
    AnswerPresenter.AnswerView getUi() {
        return getAnswerView();
    }

    public AnswerPresenter.AnswerView getAnswerView() {
        return getAnswerUi();
    }

    public AnswerPresenter.Ui getAnswerUi() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Either button may be absent from a variant's layout, so a listener is attached only when
        // findViewById finds the button.
        View view = inflater.inflate(getLayoutId(), container, false);
        View answer = view.findViewById(R.id.answerButton);
        if (answer != null) {
            answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes 0, so this button always answers as a voice call.
                    onAnswer(0, getActivity());
                }
            });
        }
        View decline = view.findViewById(R.id.declineButton);
        if (decline != null) {
            decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    declineCall();
                }
            });
        }
        return view;
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onReady() {
    }

    @Override
    public void setAnswerVisible(boolean visible) {
        setAnswerUiVisible(visible);
    }

    public void setAnswerUiVisible(boolean visible) {
        // Before onCreateView, or after the view is destroyed, getView is null and the request is
        // ignored.
        if (getView() != null) {
            getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setWidgetTargets(int widget) {
    }

    @Override
    public void showMessages(List<String> messages) {
        setMessages(messages);
    }

    public void setMessages(List<String> messages) {
    }

    @Override
    public void showResponseListDialog() {
    }

    @Override
    public void dismissDialogs() {
    }

    /** Answers; videoState 0 is a voice answer. */
    public void onAnswer(int videoState, Context context) {
        getPresenter().onAnswer(videoState, context);
    }

    public void declineCall() {
        getPresenter().declineCall();
    }

    /** The text reply target. */
    public void onText() {
        getPresenter().onText();
    }
}
