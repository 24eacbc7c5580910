/*
 * Sets a grid's column count from its measured width, so the number of columns follows the screen
 * width.
 */
package kz.brareno.brareno;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A grid whose column count is as many R.dimen.good_column_width columns as its width holds, at
 * least one.
 */
public final class AutofitRecyclerView extends RecyclerView {
    private final GridLayoutManager mManager;
    private final int mColumnWidth;

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColumnWidth = getResources().getDimensionPixelSize(R.dimen.good_column_width);
        mManager = new GridLayoutManager(context, 1);
        setLayoutManager(mManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // The span count is recomputed on each measure. For example, a width of 1080 px with 320
        // px columns gives 3 columns, and a width of 200 px gives 0, which max raises to 1.
        mManager.setSpanCount(Math.max(1, getMeasuredWidth() / mColumnWidth));
    }
}
