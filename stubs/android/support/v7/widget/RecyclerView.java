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
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter<?> adapter;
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
    public void setAdapter(Adapter<?> newAdapter) {
        if (adapter != null) {
            adapter.attachedViews.remove(this);
        }
        for (ViewHolder holder : holders) {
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

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager manager) {
        if (layoutManager != null) {
            layoutManager.host = null;
        }
        // A manager still attached to another view is moved over here, unlike the real
        // RecyclerView, which throws IllegalArgumentException.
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

    /** Needs a layout manager, as the real one does. */
    public void smoothScrollToPosition(int position) {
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
        // The row always goes to the top here, even when it is already in view, unlike
        // LinearLayoutManager, which scrolls only as far as needed to show it.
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
        int count = adapter == null ? 0 : adapter.getItemCount();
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
        if (position < 0 || position > holders.size() || holders.size() >= adapter.getItemCount()) {
            // Out of step with the adapter: start again from its current data.
            rebuildRows();
            return;
        }
        addRow(position);
    }

    private void addRow(int position) {
        // The view type is always 0 here and getItemViewType is never asked, unlike the real
        // RecyclerView, which passes the adapter's type for each position.
        ViewHolder holder = adapter.onCreateViewHolder(this, 0);
        holder.owner = this;
        holders.add(position, holder);
        rowContainer.addView(holder.itemView, position);
        adapter.bindHolder(holder, position);
    }

    /**
     * Only three notify methods here; the real Adapter also has range, removal and move
     * notifications, and view types.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> attachedViews = new ArrayList<>();

        public abstract int getItemCount();

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        /** Every row is bound again, rows are added or removed to match. */
        public final void notifyDataSetChanged() {
            // Rows are rebuilt and bound at once, inside the notify call, unlike the real
            // RecyclerView, which binds them during its next layout pass.
            for (RecyclerView view : new ArrayList<>(attachedViews)) {
                view.rebuildRows();
            }
        }

        public final void notifyItemChanged(int position) {
            for (RecyclerView view : new ArrayList<>(attachedViews)) {
                view.rebindRow(position);
            }
        }

        /** A new row at position; the rows after it move down by one. */
        public final void notifyItemInserted(int position) {
            for (RecyclerView view : new ArrayList<>(attachedViews)) {
                view.insertRow(position);
            }
        }

        @SuppressWarnings("unchecked")
        private void bindHolder(ViewHolder holder, int position) {
            onBindViewHolder((VH) holder, position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private RecyclerView owner;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** -1 when the holder is not showing an item. */
        public final int getAdapterPosition() {
            return owner == null ? -1 : owner.holders.indexOf(this);
        }
    }

    public abstract static class LayoutManager {
        RecyclerView host;

        /** The row at position comes to the top; a negative position does nothing. */
        public void scrollToPosition(int position) {
            if (host != null) {
                host.scrollToRow(position, false);
            }
        }
    }
}
