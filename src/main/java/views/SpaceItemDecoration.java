/*
 * Adds the same 12-pixel gap to the right of every item, the last one too; the value is in raw
 * pixels, not dp.
 */
package views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Leaves a space after each date of the strip. */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private static final int SPACE_PX = 12;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = SPACE_PX;
    }
}
