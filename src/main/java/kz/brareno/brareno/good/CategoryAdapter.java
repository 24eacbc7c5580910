/*
 * Shows an array of categories in a RecyclerView, each cell holding a name and an image loaded
 * from the server. Tapping a cell asks the host activity to open a GoodsFragment for that
 * category. refresh replaces the whole array at once, and a null array shows an empty list.
 */
package kz.brareno.brareno.good;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import kz.brareno.brareno.ActivityCommunication;
import kz.brareno.brareno.R;
import kz.brareno.brareno.category.Category;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.ServerHelper;

final class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final ActivityCommunication mActivity;

    /**
     * Stays null until refresh is called, and getItemCount counts null as zero items.
     */
    private Category[] mDataSet = null;

    CategoryAdapter(@NonNull ActivityCommunication activity) {
        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.good_list_item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Context ctx = holder.itemView.getContext();
        final Category item = mDataSet[position];
        holder.mTitle.setText(item.getName());
        ServerHelper.getInstance().setImage(ctx, item.getImage(), holder.mImage);

        // The listener is set again on every bind because holders are recycled, and the captured
        // item has to match the current position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mActivity.addFragment(GoodsFragment.newInstanceWithCategoryId(item.getName(), item.getId()));
                } catch (Exception e) {
                    ExceptionHelper.displayException(ctx, e);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet != null ? mDataSet.length : 0;
    }

    /**
     * Keeps a reference to the given array rather than a copy and redraws every cell; passing null
     * clears the list.
     */
    void refresh(Category[] data) {
        mDataSet = data;
        notifyDataSetChanged();
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private ImageView mImage;

        ViewHolder(View itemView) {
            super(itemView);

            mTitle = itemView.findViewById(R.id.title);
            mImage = itemView.findViewById(R.id.image);
        }
    }
}
