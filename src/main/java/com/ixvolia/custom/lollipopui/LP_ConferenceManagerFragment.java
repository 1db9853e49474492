/*
 * Shows the conference-call manager. onCreateView finds one caller row per caller the presenter
 * reports, and setVisible shows or hides the fragment while restyling the activity's action bar
 * and refreshing the presenter from CallList.
 */
package com.ixvolia.custom.lollipopui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import b.g.a.b.a.ReflectionUtil;

import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.ConferenceManagerFragment;
import com.ixvolia.android.incallui.ConferenceManagerPresenter;
import com.ixvolia.android.incallui.R;

public class LP_ConferenceManagerFragment extends ConferenceManagerFragment {

    private ViewGroup[] callerViews;

    private int actionBarElevation;

    @Override
    public boolean isManagerVisible() {
        return isVisible();
    }


    @Override
    public ConferenceManagerPresenter createPresenter() {
        return new ConferenceManagerPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.lp_conference_manager_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(getLayoutId(),
                container, false);
        // Sized to the presenter's caller count and filled in order from five fixed row ids, so a
        // count of 3 fills caller0 to caller2.
        callerViews = new ViewGroup[getPresenter().getCallerCount()];
        final int[] ids = new int[]{R.id.caller0, R.id.caller1, R.id.caller2, R.id.caller3, R.id.caller4};
        for (int i = 0; i < getPresenter().getCallerCount(); i++) {
            callerViews[i] = (ViewGroup) parent.findViewById(ids[i]);
        }

        ReflectionUtil.setup(getActivity().getApplicationContext());

        // getDimension returns pixels as a float, and the int cast truncates it, so 10.5 px
        // becomes 10.
        actionBarElevation = (int) getResources().getDimension(R.dimen.incall_action_bar_elevation);

        return parent;
    }

    @Override
    public void setVisible(boolean on) {
        final ActionBar actionBar = getActivity().getActionBar();
        if (on) {
            // Only let the ConferenceManager set the title when it's actually being shown

            actionBar.setTitle(R.string.manageConferenceLabel);
            actionBar.setElevation(actionBarElevation);
            actionBar.setHideOffset(0);
            actionBar.show();

            CallList calllist = CallList.getInstance();

            getPresenter().updateConferenceCalls(getActivity(), calllist);
            getView().setVisibility(View.VISIBLE);
        } else {
            getView().setVisibility(View.GONE);
            actionBar.setElevation(0);
            // A hide offset equal to the bar's height slides the bar fully out of view. The title
            // set while showing is left in place.
            actionBar.setHideOffset(actionBar.getHeight());
        }
    }

    @Override
    public ConferenceManagerPresenter.Ui getConferenceUi() {
        return this;
    }


}
