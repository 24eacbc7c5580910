/*
 * Adds the card margin under each row of a list.
 */
package kz.brareno.brareno.decorations;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import kz.brareno.brareno.R;

/**
 * The card margin under every row.
 */
public final class BottomItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public BottomItemDecoration(Context ctx) {
        mSpace = ctx.getResources().getDimensionPixelSize(R.dimen.card_item_decoration_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is set. RecyclerView hands in a zeroed rect, so the other sides stay 0.
        outRect.bottom = mSpace;
    }
}
