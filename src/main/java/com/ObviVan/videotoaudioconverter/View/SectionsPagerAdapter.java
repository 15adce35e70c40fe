/*
 * Supplies MainActivity's ViewPager with its two tabs: the converter at position 0 and the saved
 * audio list at position 1. Titles come from string resources in TAB_TITLES, whose length also
 * sets the tab count.
 */
package com.ObviVan.videotoaudioconverter.View;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ObviVan.videotoaudioconverter.Fragments.AudioFilesFragment;
import com.ObviVan.videotoaudioconverter.Fragments.ConverterFragment;
import com.ObviVan.videotoaudioconverter.R;

/**
 * The two tabs of MainActivity: the converter at 0 and the saved audio files at 1, the tab whose
 * badge BRUtils sets.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The order must match getItem: index 0 is the converter title, index 1 the saved title.
     */
    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.converter_tab_title_string, R.string.saved_tab_title_string};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        // Only the visible tab's fragment is resumed; the other one stops at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the saved list. A new fragment is made each time the
        // pager asks for one it does not already hold.
        return position == 0 ? new ConverterFragment() : new AudioFilesFragment();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0..1 throws ArrayIndexOutOfBoundsException.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
