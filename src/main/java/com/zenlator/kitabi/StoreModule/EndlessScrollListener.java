package com.zenlator.kitabi.StoreModule;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
	int visibleItemCount, totalItemCount, firstVisibleItem;
	public static String TAG = "e";
	private GridLayoutManager mGridManager;

	private int previousTotal = 0; // The total number of items in the dataset
	// after the last load
	private boolean loading = true; // True if we are still waiting for the last
	// set of data to load.
	private int visibleThreshold = 0; // The minimum amount of items to have
	// below your current scroll position
	// before loading more.
	private int current_page = 1;

	public EndlessScrollListener(GridLayoutManager gridManager) {
		mGridManager = gridManager;
	}

	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		super.onScrolled(view, dx, dy);

		visibleItemCount = view.getChildCount();
		totalItemCount = mGridManager.getItemCount();
		firstVisibleItem = mGridManager.findFirstVisibleItemPosition();

		// loading starts true and is cleared only once the total grows past the last recorded
		// total.
		if (loading) {
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
			}
		}
		// With threshold 0, 20 items and 8 visible, this fires once firstVisibleItem reaches 12.
		// onLoadMore receives the incremented page number, starting at 2.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			// End has been reached
			current_page++;

			onLoadMore(current_page);
			// Waits again until the load has grown the total.
			loading = true;
		}
	}

	public abstract void onLoadMore(int current_page);
}
