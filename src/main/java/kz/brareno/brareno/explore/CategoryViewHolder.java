/*
 * Shows one category card on the explore screen: the category name and its big image, loaded
 * through ServerHelper. A tap asks the hosting activity to add a GoodsFragment filtered by this
 * category's id and titled with its name. Errors from that step are displayed instead of
 * propagating.
 */
package kz.brareno.brareno.explore;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.brareno.brareno.ActivityCommunication;
import kz.brareno.brareno.R;
import kz.brareno.brareno.category.Category;
import kz.brareno.brareno.good.GoodsFragment;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.ServerHelper;

final class CategoryViewHolder extends ExploreViewHolder {
    private final ActivityCommunication mActivity;

    private TextView mTitle;
    private ImageView mImage;

    CategoryViewHolder(@NonNull ActivityCommunication activity, @NonNull View itemView) {
        super(itemView);
        mActivity = activity;
        mTitle = itemView.findViewById(R.id.title);
        mImage = itemView.findViewById(R.id.image);
    }

    @Override
    void bind(Object data) {
        final Category item = (Category) data;
        mTitle.setText(item.getName());
        ServerHelper.getInstance().setImage(itemView.getContext(), item.getBigImage(), mImage);
        // The click listener is set again on every bind, so a recycled holder opens the category
        // it is bound to now, not a previous one.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mActivity.addFragment(GoodsFragment.newInstanceWithCategoryId(item.getName(), item.getId()));
                } catch (Exception e) {
                    ExceptionHelper.displayException(itemView.getContext(), e);
                }
            }
        });
    }
}
