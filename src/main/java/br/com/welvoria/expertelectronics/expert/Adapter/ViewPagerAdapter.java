/*
 * Supplies the pager's pages and tab titles. Position 0 builds the all-songs list from the
 * ContentResolver given at construction, position 1 a new current-song page, and any other
 * position a new favourites page. The tab count and the titles both come from TITLES, so a new tab
 * needs a title there and a branch in getItem.
 */
package br.com.welvoria.expertelectronics.expert.Adapter;

import android.content.ContentResolver;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.welvoria.expertelectronics.expert.Fragments.AllSongFragment;
import br.com.welvoria.expertelectronics.expert.Fragments.CurrentSongFragment;
import br.com.welvoria.expertelectronics.expert.Fragments.FavSongFragment;

/**
 * The music player's three tabs: all songs, the current song and the favourites.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"All Songs", "Current Song", "Favorites"};
    private final ContentResolver contentResolver;

    public ViewPagerAdapter(FragmentManager fm, ContentResolver contentResolver) {
        // With this behaviour only the page on screen reaches the resumed state, and the pages
        // beside it stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.contentResolver = contentResolver;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The resolver is handed on here so the all-songs page can query the media store.
        if (position == 0) return AllSongFragment.getInstance(contentResolver);
        if (position == 1) return new CurrentSongFragment();
        return new FavSongFragment();
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
