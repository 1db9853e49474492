/*
 * Supplies the phone tab pager with the caller's fragment list, one page per fragment. The page
 * titles are read once from a string array resource when the adapter is constructed.
 */
package com.ixvolia.ello.phone;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.rbbn.wfc.R;

import java.util.List;

/**
 * PhonePagerAdapter is responsible for set the right title and set of fragments in tabLayoutPhone.
 */

public class PhonePagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private String[] titleArray;

    public PhonePagerAdapter(FragmentManager supportFragmentManager, Context context, List<Fragment> fragmentList) {
        super(supportFragmentManager);
        this.fragments = fragmentList;
        titleArray = context.getResources().getStringArray(R.array.tab_layout_phone_titles);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are matched to pages by index, so the string array needs at least as many entries
        // as there are fragments, or an index past its end throws.
        return titleArray[position];
    }
}
