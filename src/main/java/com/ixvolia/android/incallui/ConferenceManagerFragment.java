/*
 * Shows the conference parties in five fixed rows of its layout, with ConferenceManagerPresenter
 * supplying the numbers. setVisible(true) asks the presenter to rebuild the list from CallList,
 * and the presenter calls back into displayCallers on this fragment, which is its own Ui.
 */
package com.ixvolia.android.incallui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The conference manager: one row per party of the conference call.
 */
public class ConferenceManagerFragment
        extends PresenterFragment<ConferenceManagerPresenter, ConferenceManagerPresenter.Ui>
        implements ConferenceManagerPresenter.Ui {

    /**
     * Row ids in display order; the presenter caps its list at five numbers, matching the five
     * rows here.
     */
    private static final int[] CALLER_ROWS = {R.id.caller0, R.id.caller1, R.id.caller2, R.id.caller3, R.id.caller4};

    protected int getLayoutId() {
        return R.layout.lp_conference_manager_fragment;
    }

    @Override
    public ConferenceManagerPresenter createPresenter() {
        return new ConferenceManagerPresenter();
    }

    @Override
    ConferenceManagerPresenter.Ui getUi() {
        return getConferenceUi();
    }

    public ConferenceManagerPresenter.Ui getConferenceUi() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public boolean isManagerVisible() {
        return isVisible() && getView() != null && getView().getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean on) {
        // The list is refreshed before the view is shown, so the rows carry current numbers when
        // they appear.
        if (on) {
            getPresenter().updateConferenceCalls(getActivity(), CallList.getInstance());
        }
        if (getView() != null) {
            getView().setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void displayCallers(List<String> numbers) {
        View root = getView();
        if (root == null) {
            return;
        }
        for (int i = 0; i < CALLER_ROWS.length; i++) {
            View row = root.findViewById(CALLER_ROWS[i]);
            if (row == null) {
                continue;
            }
            // Rows past the end of the list are hidden: with three numbers, rows 0 to 2 show their
            // numbers and rows 3 and 4 are gone. Rows missing from the layout are skipped.
            row.setVisibility(i < numbers.size() ? View.VISIBLE : View.GONE);
            TextView name = (TextView) row.findViewById(R.id.conferenceCallerName);
            if (name != null && i < numbers.size()) {
                name.setText(numbers.get(i));
            }
        }
    }
}
