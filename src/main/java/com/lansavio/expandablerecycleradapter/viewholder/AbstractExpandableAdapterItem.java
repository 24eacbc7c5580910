package com.lansavio.expandablerecycleradapter.viewholder;

import android.support.v7.widget.RecyclerView;

import com.lansavio.expandablerecycleradapter.model.ExpandableListItem;

/**
 * A row whose item can be expanded to show its children.
 */
public abstract class AbstractExpandableAdapterItem extends AbstractAdapterItem<Object> {
    private ExpandableListItem mItem;
    private RecyclerView.Adapter mAdapter;

    public abstract void onExpansionToggled(boolean expanded);

    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    public ExpandableListItem getExpandableListItem() {
        return mItem;
    }

    /**
     * Shows or hides the children of the bound item.
     */
    public void doExpandOrUnexpand() {
        mItem.setExpanded(!mItem.isExpanded());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdateViews(Object model, int position) {
        mItem = (ExpandableListItem) model;
    }
}
