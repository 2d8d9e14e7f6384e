/*
 * Stand-in for the support library's FragmentPagerAdapter, written for this app: supplies the
 * pages (fragments) and their titles to ViewPager; ViewPager adds them through this adapter's
 * fragment manager.
 */
package android.support.v4.app;

public abstract class FragmentPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** The manager the pages are added to (used by ViewPager). */
    public final FragmentManager pagerFragmentManager() {
        return fragmentManager;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
