/*
 * Shows one stock as an image-only banner. A tap asks the hosting activity to add a GoodsFragment
 * filtered by the stock's id and titled with its name, even though the name is never shown on the
 * banner. Errors from that step are displayed instead of propagating.
 */
package kz.brareno.brareno.explore;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import kz.brareno.brareno.ActivityCommunication;
import kz.brareno.brareno.R;
import kz.brareno.brareno.good.GoodsFragment;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.ServerHelper;

final class StockViewHolder extends ExploreViewHolder {
    private final ActivityCommunication mActivity;

    private final ImageView mImage;

    StockViewHolder(@NonNull ActivityCommunication activity, View itemView) {
        super(itemView);
        mActivity = activity;
        mImage = itemView.findViewById(R.id.image);
    }

    @Override
    void bind(Object data) {
        final Stock item = (Stock) data;
        ServerHelper.getInstance().setImage(itemView.getContext(), item.getImage(), mImage);
        // The listener is replaced on every bind, so a recycled holder opens the stock it is bound
        // to now.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mActivity.addFragment(GoodsFragment.newInstanceWithStockId(item.getName(), item.getId()));
                } catch (Exception e) {
                    ExceptionHelper.displayException(itemView.getContext(), e);
                }
            }
        });
    }
}
