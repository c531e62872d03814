/*
 * Checks that InfiniteScrollListener, set on a NestedScrollView that wraps a two-column
 * RecyclerView, calls onLoadMore only once per load until setLoaded is called, and never again
 * after addEndOfRequests. The adapter serves item rows 100 px tall, and the load callback counts
 * calls in muat and appends 20 rows. keBawah scrolls to the bottom of the current content.
 */
package co.pelrovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfiniteScrollListenerTest {
    /**
     * 20 items in two columns make 10 rows of 100 px, 1000 px in all, well beyond the 400 px view,
     * so the first load comes only from scrolling.
     */
    private int item = 20;
    private int muat;

    @Test
    public void memuatSekaliSampaiSetLoaded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        // With nested scrolling off, the outer NestedScrollView does all the scrolling and sends
        // the scroll changes the listener reacts to.
        list.setNestedScrollingEnabled(false);
        GridLayoutManager grid = new GridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView v = new TextView(parent.getContext());
                v.setHeight(100);
                return new RecyclerView.ViewHolder(v) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Produk " + position);
            }

            @Override
            public int getItemCount() {
                return item;
            }
        });
        NestedScrollView scroll = new NestedScrollView(activity);
        scroll.addView(list);
        activity.setContentView(scroll, new ViewGroup.LayoutParams(400, 400));
        InfiniteScrollListener listener = new InfiniteScrollListener(grid, new InfiniteScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                muat++;
                item += 20;
                // item is already 40 here, so positions 20 to 39 are announced as inserted.
                list.getAdapter().notifyItemRangeInserted(item - 20, 20);
            }
        });
        scroll.setOnScrollChangeListener(listener);

        keBawah(scroll);
        // The second trip to the bottom falls while the first load is still open, which is why
        // muat stays at 1.
        keBawah(scroll);
        assertEquals(1, muat);
        listener.setLoaded();
        keBawah(scroll);
        assertEquals(2, muat);
        listener.setLoaded();
        // Called after setLoaded, so the next trip to the bottom finds the listener idle but
        // stopped for good.
        listener.addEndOfRequests();
        keBawah(scroll);
        assertEquals(2, muat);
    }

    private void keBawah(NestedScrollView scroll) {
        // Idling first lets layout settle, so getHeight reflects the rows added by the last load.
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to 0 first makes the next scrollTo a real change that fires a scroll event
        // even when already at the bottom.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
