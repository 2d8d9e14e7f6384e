/*
 * Stand-in for the support library's ViewPager, written for this app: a container that holds one
 * fragment per page of its adapter and shows only the current one. Pages change through
 * setCurrentItem (for example from TabLayout); there is no swiping.
 */
package android.support.v4.view;

import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ViewPager extends FrameLayout {

    /** Told when the current page changes. */
    public interface OnPageChangeListener {
        /**
         * Has only onPageSelected, so a lambda fits; the support interface also has the two scroll
         * callbacks.
         */
        void onPageSelected(int position);
    }

    private FragmentPagerAdapter adapter;
    private Fragment[] pages = new Fragment[0];
    private int currentItem;
    private final List<OnPageChangeListener> listeners = new ArrayList<>();

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Asks the adapter for every page once (getItem) and adds them to this container through the
     * adapter's fragment manager, the current one shown and the others hidden. Pages left in the
     * manager under this pager's tags (restored with the activity's saved state) are replaced.
     * Call it once, when this view is already in the activity's layout, so that the fragment
     * views find their container.
     */
    public void setAdapter(FragmentPagerAdapter newAdapter) {
        if (getId() == NO_ID) {
            // A pager with no id gets a generated one; the support FragmentPagerAdapter throws
            // IllegalStateException instead.
            setId(generateViewId());
        }
        adapter = newAdapter;
        addPages(newAdapter, newAdapter.pagerFragmentManager().platformManager());
    }

    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    /** Shows the page at position (clamped to the adapter's pages) and hides the others. */
    public void setCurrentItem(int position) {
        int target = Math.max(0, Math.min(position, pages.length - 1));
        if (target == currentItem) {
            return;
        }
        currentItem = target;
        android.app.FragmentManager manager = adapter.pagerFragmentManager().platformManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            Fragment page = pages[i];
            if (page == null || !page.isAdded()) {
                continue;
            }
            if (i == currentItem) {
                transaction.show(page);
            } else {
                transaction.hide(page);
            }
        }
        transaction.commitNowAllowingStateLoss();
        for (OnPageChangeListener listener : listeners) {
            listener.onPageSelected(currentItem);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    private String pageTag(int position) {
        return "android:switcher:" + getId() + ":" + position;
    }

    private void addPages(FragmentPagerAdapter newAdapter, android.app.FragmentManager manager) {
        int count = Math.max(0, newAdapter.getCount());
        currentItem = count == 0 ? 0 : Math.min(currentItem, count - 1);
        Fragment[] created = new Fragment[count];
        for (int i = 0; i < count; i++) {
            // Every page is created at once on each setAdapter. The support pager creates pages
            // lazily near the current one, and its adapter reuses a fragment found under the
            // page's tag instead of calling getItem.
            created[i] = newAdapter.getItem(i);
        }

        FragmentTransaction transaction = manager.beginTransaction();
        // Pages already in the manager under this pager's tags and not handed out again go.
        for (int i = 0; ; i++) {
            android.app.Fragment old = manager.findFragmentByTag(pageTag(i));
            if (old == null && i >= count) {
                break;
            }
            if (old != null && !contains(created, old)) {
                transaction.remove(old);
            }
        }
        for (int i = 0; i < count; i++) {
            Fragment page = created[i];
            if (page == null) {
                continue;
            }
            if (!page.isAdded()) {
                transaction.add(getId(), page, pageTag(i));
            }
            if (i == currentItem) {
                transaction.show(page);
            } else {
                transaction.hide(page);
            }
        }
        transaction.commitNowAllowingStateLoss();
        pages = created;
    }

    private static boolean contains(Fragment[] fragments, android.app.Fragment fragment) {
        for (Fragment f : fragments) {
            if (f == fragment) {
                return true;
            }
        }
        return false;
    }
}
