/*
 * Adds the card margin to the right of each card in a horizontal list except the last.
 */
package kz.brareno.brareno.decorations;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import kz.brareno.brareno.R;

/**
 * The card margin after every card of a horizontal strip but the last.
 */
public final class SpaceHorizontalItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public SpaceHorizontalItemDecoration(Context ctx) {
        mSpace = ctx.getResources().getDimensionPixelSize(R.dimen.card_item_decoration_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With 5 items, positions 0 to 3 get the margin and 4 does not. A view with no adapter
        // position reports -1 and so also gets it.
        if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 1) {
            outRect.right = mSpace;
        }
    }
}
