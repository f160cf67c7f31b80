package ua.in.neural;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * MainActivity's four tabs (0 music, 1 video, 2 photo, 3 docs) for one user; while a search is
 * set, each tab is a search list for it.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    private int userId;
    private String search;
    /**
     * The order fixes each tab's type: the position goes to PagerFragment as it is.
     */
    private int[] titles = {R.string.title_music, R.string.title_video, R.string.title_photo, R.string.title_doc};

    public PagerAdapter(FragmentManager fm, int userId) {
        super(fm);
        this.userId = userId;
        search = null;
    }

    /**
     * Only fragments created after this call see the search; nothing here refreshes pages already
     * made.
     */
    public void setSearch(String search) {
        this.search = search;
    }

    @Override
    public Fragment getItem(int position) {
        return search == null ? PagerFragment.newInstance(position, userId) : PagerFragment.newInstance(position, search, userId);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Uses the app-wide context, so the adapter holds none of its own.
        return MainApplication.context.getString(titles[position]);
    }
}
