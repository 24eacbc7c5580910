/*
 * Renders one row of a two-level expandable category list built on the expandable adapter library.
 * onBindViews stores the row's views, and onUpdateViews and onExpansionToggled use them, so it has
 * to run first. A top-level category with children shows an arrow that rotates as it expands or
 * collapses. Sub-category rows get a tinted background. A tap on a top-level row toggles its
 * expansion; a tap on any other row passes its Category to the listener given in the constructor.
 */
package kz.brareno.brareno.category;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansavio.expandablerecycleradapter.viewholder.AbstractExpandableAdapterItem;

import kz.brareno.brareno.R;
import kz.brareno.brareno.helpers.ExceptionHelper;

public final class CategoryItem extends AbstractExpandableAdapterItem {
    private View mItemView;
    private TextView mName;
    private ImageView mArrow;
    private OnCategoryItemClickListener mOnCategoryItemClickListener;

    public CategoryItem(OnCategoryItemClickListener listener) {
        mOnCategoryItemClickListener = listener;
    }

    @Override
    public void onExpansionToggled(boolean expanded) {
        try {
            // An expanded row plays rotate_down and a collapsed row plays rotate_up. Failures are
            // only logged, not shown to the user.
            Animation animation = AnimationUtils.loadAnimation(mArrow.getContext(), (expanded ? R.anim.rotate_down : R.anim.rotate_up));
            mArrow.startAnimation(animation);
        } catch (Exception e ) {
            ExceptionHelper.log(mArrow.getContext(), e);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.category_list_item;
    }

    @Override
    public void onBindViews(View root) {
        mItemView = root;
        mName = root.findViewById(R.id.name);
        mArrow = root.findViewById(R.id.arrow);
    }

    @Override
    public void onSetViews() {
    }

    @Override
    public void onUpdateViews(Object model, final int position) {
        super.onUpdateViews(model, position);
        // Replays this item's expansion state, so a recycled row does not keep the arrow angle
        // left by the item it showed before.
        onExpansionToggled(getExpandableListItem().isExpanded());
        final Category item = (Category) model;
        // A parentId of 0 marks a top-level category. For example, parentId 5 gives a sub-category
        // row with the subCategoryItemBg background and no arrow.
        final boolean rootItem = (item.getParentId() == 0);
        // Resource 0 clears the image, so top-level rows with a null or empty child list show no
        // arrow.
        mArrow.setImageResource(rootItem && item.getChildItemList() != null && !item.getChildItemList().isEmpty() ? R.drawable.ic_arrow : 0);
        mName.setText(item.getName());
        mItemView.setBackgroundResource(rootItem ? 0 : R.color.subCategoryItemBg);
        mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Top-level rows only expand or collapse and never call the listener. Other
                    // rows call it only when one was supplied.
                    if (rootItem) {
                        doExpandOrUnexpand();
                    } else if (mOnCategoryItemClickListener != null) {
                        mOnCategoryItemClickListener.onClick(item);
                    }
                } catch (Exception e) {
                    ExceptionHelper.displayException(mItemView.getContext(), e);
                }
            }
        });
    }

    public interface OnCategoryItemClickListener {
        void onClick(@NonNull Category item);
    }
}
