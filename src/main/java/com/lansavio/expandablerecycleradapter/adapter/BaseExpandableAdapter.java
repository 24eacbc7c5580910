/*
 * Turns a list of items into RecyclerView rows. getVisibleItems walks the list on every call and
 * puts the children of each expanded ExpandableListItem right after it, and both getItemCount and
 * onBindViewHolder read that flat list. Each ViewHolder owns one AbstractAdapterItem from
 * getItemView, which builds the row once and then fills it for every model bound to it. Expandable
 * rows also get this adapter, so toggling one triggers a full redraw that rebuilds the flat list.
 */
package com.lansavio.expandablerecycleradapter.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lansavio.expandablerecycleradapter.model.ExpandableListItem;
import com.lansavio.expandablerecycleradapter.viewholder.AbstractAdapterItem;
import com.lansavio.expandablerecycleradapter.viewholder.AbstractExpandableAdapterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the items of the given list, each expanded item followed by its children. The list is read
 * again on every change, so the caller adds to it and calls notifyDataSetChanged.
 */
public abstract class BaseExpandableAdapter extends RecyclerView.Adapter<BaseExpandableAdapter.ViewHolder> {
    /**
     * The caller's list is kept by reference, so items the caller adds appear at the next notify.
     */
    private final List<?> mData;

    public BaseExpandableAdapter(List<?> data) {
        mData = data;
    }

    @NonNull
    public abstract AbstractAdapterItem<Object> getItemView(Object type);

    /**
     * Only top-level items are checked: children are added as they are and never expanded further,
     * and a null child list adds nothing. Example: [A expanded with a1 and a2, B collapsed] gives
     * [A, a1, a2, B], so there are 4 rows and row 2 binds a2.
     */
    private List<Object> getVisibleItems() {
        final List<Object> result = new ArrayList<>();
        for (Object item : mData) {
            result.add(item);
            if (item instanceof ExpandableListItem && ((ExpandableListItem) item).isExpanded()
                    && ((ExpandableListItem) item).getChildItemList() != null) {
                result.addAll(((ExpandableListItem) item).getChildItemList());
            }
        }
        return result;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is boxed to an Integer before it reaches getItemView.
        final AbstractAdapterItem<Object> item = getItemView(viewType);
        final View view = LayoutInflater.from(parent.getContext()).inflate(item.getLayoutResId(), parent, false);
        // Views are looked up before onSetViews configures them, and both calls run once per
        // holder, not once per bind.
        item.onBindViews(view);
        item.onSetViews();
        if (item instanceof AbstractExpandableAdapterItem) {
            ((AbstractExpandableAdapterItem) item).setAdapter(this);
        }
        return new ViewHolder(view, item);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mItem.onUpdateViews(getVisibleItems().get(position), position);
    }

    @Override
    public int getItemCount() {
        return getVisibleItems().size();
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final AbstractAdapterItem<Object> mItem;

        ViewHolder(View itemView, AbstractAdapterItem<Object> item) {
            super(itemView);
            mItem = item;
        }
    }
}
