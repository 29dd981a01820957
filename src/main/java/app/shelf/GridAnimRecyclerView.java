/*
 * Gives each child grid coordinates for the layout animation when a GridLayoutManager is set, so a
 * grid layout animation can stagger items by row and column. Without an adapter, or with another
 * layout manager, it falls back to the default parameters.
 */
package app.shelf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridAnimRecyclerView extends RecyclerView {
    public GridAnimRecyclerView(Context context) {
        super(context);
    }

    /** Supplies grid animation parameters, counting rows and columns back from the last item. */
    protected void attachLayoutAnimationParameters(View view, ViewGroup.LayoutParams layoutParams, int index, int count) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (getAdapter() == null || !(layoutManager instanceof GridLayoutManager)) {
            super.attachLayoutAnimationParameters(view, layoutParams, index, count);
            return;
        }
        GridLayoutAnimationController.AnimationParameters animationParameters = (GridLayoutAnimationController.AnimationParameters) layoutParams.layoutAnimationParameters;
        if (animationParameters == null) {
            animationParameters = new GridLayoutAnimationController.AnimationParameters();
            layoutParams.layoutAnimationParameters = animationParameters;
        }
        animationParameters.count = count;
        animationParameters.index = index;
        animationParameters.columnsCount = ((GridLayoutManager) layoutManager).getSpanCount();
        // Rounds up, so a part-filled row counts: 9 items in 4 columns give 3 rows.
        animationParameters.rowsCount = (count + animationParameters.columnsCount - 1) / animationParameters.columnsCount;
        // Positions are counted from the last item, so any short row is treated as the first one.
        // With 9 items in 4 columns, index 8 gets row 2, column 3; index 1 gets row 1, column 0;
        // and index 0 alone gets row 0, column 3.
        int fromEnd = (count - 1) - index;
        int columnFromEnd = fromEnd % animationParameters.columnsCount;
        animationParameters.column = (animationParameters.columnsCount - 1) - columnFromEnd;
        int rowFromEnd = fromEnd / animationParameters.columnsCount;
        animationParameters.row = (animationParameters.rowsCount - 1) - rowFromEnd;
    }
}
