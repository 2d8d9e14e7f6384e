/*
 * Stand-in for the design library's TabLayout, written for this app: a row of tabs, one per page
 * of a ViewPager, that switches the pager's page when tapped and follows the pager's page.
 */
package android.support.design.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLayout extends LinearLayout {
    private ViewPager pager;

    public TabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    /** One tab per page title of the pager's adapter (set before), following the pager's page. */
    public void setupWithViewPager(ViewPager viewPager) {
        // A null pager throws here; the design library's TabLayout accepts null and clears its
        // setup.
        pager = viewPager;
        pager.addOnPageChangeListener(this::markSelected);
        // A pager without an adapter throws too, and the tabs are not rebuilt when the adapter's
        // data changes, unlike the library's.
        FragmentPagerAdapter adapter = pager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            addView(createTab(adapter.getPageTitle(i), i),
                    new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        markSelected(pager.getCurrentItem());
    }

    private TextView createTab(CharSequence title, final int position) {
        TextView tab = new TextView(getContext());
        tab.setText(title == null ? "" : title);
        tab.setAllCaps(true);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        tab.setPadding(padding, padding, padding, padding);
        TypedValue background = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)
                && background.resourceId != 0) {
            tab.setBackgroundResource(background.resourceId);
        }
        tab.setClickable(true);
        tab.setFocusable(true);
        tab.setOnClickListener(view -> pager.setCurrentItem(position));
        return tab;
    }

    private void markSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
