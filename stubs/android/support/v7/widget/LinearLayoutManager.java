/*
 * Stand-in for the support library's LinearLayoutManager, written for this app: the vertical list
 * layout of RecyclerView, with the first-visible-position query.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Always vertical, unlike the real one, which can be horizontal.
     */
    public LinearLayoutManager(Context context) {
    }

    /** -1 without rows or when not attached to a RecyclerView. */
    public int findFirstVisibleItemPosition() {
        return host == null ? -1 : host.firstVisibleRow();
    }
}
