/*
 * Serves a fixed list of pages to a view pager. setFragments replaces the adapter's own list with
 * a copy of the given entries, and a null argument leaves it empty. getCount and getItem read that
 * copy by position.
 */
package family.locator.find.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.LinkedList;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private LinkedList<BaseFragment> fragments = new LinkedList<BaseFragment>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments != null ? fragments.get(i) : null;
    }

    public void setFragments(LinkedList<BaseFragment> fragments) {
        this.fragments.clear();
        if (fragments != null) {
            this.fragments.addAll(fragments);
        }
    }
}
