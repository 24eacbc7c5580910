package kz.brareno.brareno.decorations;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import kz.brareno.brareno.R;

/**
 * Half the card margin on every side of a grid cell, so neighbouring cells are a full margin apart.
 */
public final class CellItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public CellItemDecoration(Context ctx) {
        mSpace = ctx.getResources().getDimensionPixelSize(R.dimen.card_item_decoration_margin) / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mSpace, mSpace, mSpace, mSpace);
    }
}
