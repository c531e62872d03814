/*
 * Triggers paging for a RecyclerView laid out inside a NestedScrollView. When a downward scroll
 * reaches the bottom of the scroll view and the last visible item is within VISIBLE_THRESHOLD of
 * the end, onLoadMore fires once. Further calls are then blocked until setLoaded is called.
 * Exactly one of the two layout managers is set, chosen by the constructor. addEndOfRequests stops
 * loading for good, and pauseScrollListener switches a temporary stop on or off.
 */
package co.pelrovel;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class InfiniteScrollListener implements NestedScrollView.OnScrollChangeListener {
    private final OnLoadMoreListener listener;
    private boolean loading;
    /**
     * Example: with 20 items, a last visible position of 18 gives 20 <= 20, so a load fires; a
     * position of 17 gives 20 <= 19, so it does not.
     */
    private static final int VISIBLE_THRESHOLD = 2;
    private GridLayoutManager grid;
    private StaggeredGridLayoutManager grid_stage;
    private boolean pauseListening = false;
    private boolean endOfFeedAdded = false;

    public InfiniteScrollListener(GridLayoutManager gridLayoutManager, OnLoadMoreListener onLoadMoreListener) {
        grid = gridLayoutManager;
        listener = onLoadMoreListener;
    }

    public InfiniteScrollListener(StaggeredGridLayoutManager gridLayoutManager, OnLoadMoreListener onLoadMoreListener) {
        grid_stage = gridLayoutManager;
        listener = onLoadMoreListener;
    }

    /**
     * Uses the grid manager when present; otherwise the staggered manager, which must then be
     * non-null.
     */
    private int getItemCount() {
        if (grid != null) {
            return grid.getItemCount();
        } else {
            return grid_stage.getItemCount();
        }
    }

    private int findLastVisibleItemPosition() {
        if (grid != null) {
            return grid.findLastVisibleItemPosition();
        } else {
            // A staggered layout reports one last position per span, and passing null lets it
            // allocate the array.
            return getLastVisibleItem(grid_stage.findLastVisibleItemPositions(null));
        }
    }

    /**
     * Returns the largest entry, e.g. {7, 9, 8} gives 9, and 0 for an empty array.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    /**
     * Must be called after each page has been added; until then no further onLoadMore can fire.
     */
    public void setLoaded() {
        loading = false;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        try {
            if (v.getChildAt(v.getChildCount() - 1) != null) {
                // Bottom test: for example, a 3000 px child in a 1000 px view qualifies once
                // scrollY ≥ 2000. The second condition limits it to downward scrolls.
                if ((scrollY >= (v.getChildAt(v.getChildCount() - 1)
                        .getMeasuredHeight() - v.getMeasuredHeight()))
                        && scrollY > oldScrollY) {
                    int totalItemCount = getItemCount();
                    int lastVisibleItem = findLastVisibleItemPosition();
                    if (!loading && (totalItemCount <= (lastVisibleItem + VISIBLE_THRESHOLD))) {
                        // These cases return without setting loading, so the same checks run again
                        // on the next scroll event. An empty list never triggers a load.
                        if (totalItemCount == 0 || endOfFeedAdded || pauseListening) {
                            return;
                        }
                        if (listener != null) {
                            listener.onLoadMore();
                        }
                        // Set even when no listener is attached, which still blocks later triggers
                        // until setLoaded.
                        loading = true;
                    }
                }
            }
        } catch (Exception e){
            // Any exception during the checks drops this scroll event silently.
            return;
        }
    }

    /**
     * Permanent: nothing in this class clears the flag again.
     */
    public void addEndOfRequests() {
        endOfFeedAdded = true;
    }

    public void pauseScrollListener(boolean pauseListening) {
        this.pauseListening = pauseListening;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
