/*
 * Stand-in for the support library's RecyclerView, written for this app: a ScrollView holding a
 * vertical LinearLayout with one row view per adapter item. Every item gets its own view holder,
 * created and bound when the adapter is set or reports a change (no recycling). Adapter
 * notifications must come from the main thread.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private LinearLayout rowContainer;
    private final List<c0> holders = new ArrayList<>();
    private g<?> adapter;
    private LayoutManager layoutManager;
    private int pendingScrollPosition = -1;
    private boolean pendingScrollSmooth;

    public RecyclerView(Context context) {
        super(context);
        init(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        rowContainer = new LinearLayout(context);
        rowContainer.setOrientation(LinearLayout.VERTICAL);
        addView(rowContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Only a hint, with nothing to do here: a ScrollView's size never depends on its rows. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Drops the rows of the previous adapter and builds one row per item of the new one. */
    public void setAdapter(g<?> newAdapter) {
        if (adapter != null) {
            adapter.attachedViews.remove(this);
        }
        for (c0 holder : holders) {
            holder.owner = null;
        }
        holders.clear();
        rowContainer.removeAllViews();
        adapter = newAdapter;
        if (newAdapter != null) {
            newAdapter.attachedViews.add(this);
            rebuildRows();
        }
    }

    public g<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager manager) {
        if (layoutManager != null) {
            layoutManager.host = null;
        }
        if (manager != null && manager.host != null && manager.host != this) {
            manager.host.layoutManager = null;
        }
        layoutManager = manager;
        if (manager != null) {
            manager.host = this;
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /** smoothScrollToPosition: needs a layout manager, as the real one does. */
    public void a1(int position) {
        if (layoutManager == null) {
            return;
        }
        scrollToRow(position, true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPendingScroll();
    }

    /** Brings row position to the top, now if the rows are laid out, else after the next layout. */
    void scrollToRow(int position, boolean smooth) {
        if (position < 0) {
            return;
        }
        pendingScrollPosition = position;
        pendingScrollSmooth = smooth;
        if (isLaidOut() && !isLayoutRequested()) {
            applyPendingScroll();
        } else {
            requestLayout();
        }
    }

    private void applyPendingScroll() {
        if (pendingScrollPosition < 0) {
            return;
        }
        int position = Math.min(pendingScrollPosition, holders.size() - 1);
        pendingScrollPosition = -1;
        if (position < 0) {
            return;
        }
        int y = rowContainer.getTop() + holders.get(position).itemView.getTop();
        if (pendingScrollSmooth) {
            smoothScrollTo(0, y);
        } else {
            scrollTo(0, y);
        }
    }

    /**
     * The first row whose bottom is below the scroll offset, -1 without rows. Rows added since the
     * last layout pass are left out and positions are counted as they were at that pass (as the
     * real RecyclerView reports them until it lays out again); before any layout this is 0.
     */
    int firstVisibleRow() {
        if (holders.isEmpty()) {
            return -1;
        }
        int scrollY = getScrollY();
        int notLaidOut = 0;
        for (int i = 0; i < holders.size(); i++) {
            View row = holders.get(i).itemView;
            if (!row.isLaidOut()) {
                notLaidOut++;
                continue;
            }
            if (rowContainer.getTop() + row.getBottom() > scrollY) {
                return i - notLaidOut;
            }
        }
        return 0;
    }

    private void rebuildRows() {
        int count = adapter == null ? 0 : adapter.c();
        while (holders.size() > count) {
            int last = holders.size() - 1;
            holders.remove(last).owner = null;
            rowContainer.removeViewAt(last);
        }
        for (int position = 0; position < count; position++) {
            if (position < holders.size()) {
                adapter.bindHolder(holders.get(position), position);
            } else {
                addRow(position);
            }
        }
    }

    private void rebindRow(int position) {
        if (position >= 0 && position < holders.size()) {
            adapter.bindHolder(holders.get(position), position);
        }
    }

    private void insertRow(int position) {
        if (position < 0 || position > holders.size() || holders.size() >= adapter.c()) {
            // Out of step with the adapter: start again from its current data.
            rebuildRows();
            return;
        }
        addRow(position);
    }

    private void addRow(int position) {
        c0 holder = adapter.m(this, 0);
        holder.owner = this;
        holders.add(position, holder);
        rowContainer.addView(holder.itemView, position);
        adapter.bindHolder(holder, position);
    }

    /** RecyclerView.Adapter: c() item count, k() bind, m() create; g()/h()/i() notify. */
    public abstract static class g<VH extends c0> {
        private final List<RecyclerView> attachedViews = new ArrayList<>();

        /** getItemCount */
        public abstract int c();

        /** onBindViewHolder */
        public abstract void k(VH holder, int position);

        /** onCreateViewHolder */
        public abstract VH m(ViewGroup parent, int viewType);

        /** notifyDataSetChanged: every row is bound again, rows are added or removed to match. */
        public final void g() {
            for (RecyclerView view : new ArrayList<>(attachedViews)) {
                view.rebuildRows();
            }
        }

        /** notifyItemChanged */
        public final void h(int position) {
            for (RecyclerView view : new ArrayList<>(attachedViews)) {
                view.rebindRow(position);
            }
        }

        /** notifyItemInserted: a new row at position; the rows after it move down by one. */
        public final void i(int position) {
            for (RecyclerView view : new ArrayList<>(attachedViews)) {
                view.insertRow(position);
            }
        }

        @SuppressWarnings("unchecked")
        private void bindHolder(c0 holder, int position) {
            k((VH) holder, position);
        }
    }

    /** RecyclerView.ViewHolder */
    public abstract static class c0 {
        public final View itemView;
        private RecyclerView owner;

        public c0(View itemView) {
            this.itemView = itemView;
        }

        /** getAdapterPosition: -1 when the holder is not showing an item. */
        public final int r() {
            return owner == null ? -1 : owner.holders.indexOf(this);
        }
    }

    /** RecyclerView.LayoutManager */
    public abstract static class LayoutManager {
        RecyclerView host;

        /** scrollToPosition: the row at position comes to the top; a negative position does nothing. */
        public void w1(int position) {
            if (host != null) {
                host.scrollToRow(position, false);
            }
        }
    }
}
