package com.lansavio.expandablerecycleradapter.viewholder;

import android.view.View;

/**
 * Builds and fills one row of BaseExpandableAdapter: the adapter inflates getLayoutResId(), then
 * calls onBindViews and onSetViews once, and onUpdateViews on every bind.
 */
public abstract class AbstractAdapterItem<T> {
    public abstract int getLayoutResId();

    public abstract void onBindViews(View root);

    public abstract void onSetViews();

    public abstract void onUpdateViews(T model, int position);
}
