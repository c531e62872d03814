/*
 * Builds a two-column grid of 100-pixel items inside a 400 by 400 NestedScrollView, hooks an
 * InfiniteScrollListener to the scroll view, and scrolls to the bottom five times. Each load-more
 * request adds 20 items a moment later and calls setLoaded. After the third page it also calls
 * addEndOfRequests. Progress is printed to standard output.
 */
package co.pelrovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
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

/**
 * Does what a list screen does: a grid in a NestedScrollView that loads a page of 20 items each
 * time the user scrolls to the bottom, and asks for no more after three pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollExample {
    /**
     * The item count the adapter reports: 20 at first, then 40, 60 and 80 after the three pages.
     */
    private int jumlah = 20;
    private int halaman;
    private InfiniteScrollListener listener;

    @Test
    public void gulirSampaiHabis() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        // With nested scrolling off, the grid lays out all its items inside the NestedScrollView,
        // so scrolling the outer view is what reaches the bottom.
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
                ((TextView) holder.itemView).setText("Produk " + (position + 1));
            }

            @Override
            public int getItemCount() {
                return jumlah;
            }
        });
        NestedScrollView scroll = new NestedScrollView(activity);
        scroll.addView(list);
        activity.setContentView(scroll, new ViewGroup.LayoutParams(400, 400));
        listener = new InfiniteScrollListener(grid, new InfiniteScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page arrives later, as an answer from the server would.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        halaman++;
                        jumlah += 20;
                        // jumlah has already been raised, so jumlah - 20 is where the new items
                        // start: positions 20 to 39 for the first page.
                        list.getAdapter().notifyItemRangeInserted(jumlah - 20, 20);
                        System.out.println("halaman " + halaman + " dimuat: " + jumlah + " produk");
                        listener.setLoaded();
                        if (halaman == 3) {
                            listener.addEndOfRequests();
                            System.out.println("tidak ada halaman lagi");
                        }
                    }
                });
            }
        });
        scroll.setOnScrollChangeListener(listener);

        for (int i = 1; i <= 5; i++) {
            // Running the main looper first lets a page posted by the previous scroll arrive, so
            // each scroll sees the grown list.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("gulir ke bawah #" + i);
            // The child's height is the grid's full height, so this scrolls to the bottom. At
            // first that is 20 items in rows of two at 100 pixels, which makes 1000 pixels.
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        }
    }
}
