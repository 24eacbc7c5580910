/*
 * Base holder for explore rows. The adapter calls bind with the element at each position, and each
 * subclass casts that element to its own model type.
 */
package kz.brareno.brareno.explore;

import android.support.v7.widget.RecyclerView;
import android.view.View;

abstract class ExploreViewHolder extends RecyclerView.ViewHolder {
    ExploreViewHolder(View itemView) {
        super(itemView);
    }

    abstract void bind(Object data);
}
