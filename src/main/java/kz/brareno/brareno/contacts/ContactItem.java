/*
 * Renders one row of an expandable contact list: the name, an icon taken from the Contact's
 * resource id, and a background that depends on whether the contact is a root item. A tap on a
 * root row toggles expansion and then also notifies the listener; a tap on any other row only
 * notifies. onExpansionToggled is empty, so expanding has no visual effect. The Context passed to
 * the constructor is used only to display errors from the click handler.
 */
package kz.brareno.brareno.contacts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansavio.expandablerecycleradapter.viewholder.AbstractExpandableAdapterItem;

import kz.brareno.brareno.R;
import kz.brareno.brareno.helpers.ExceptionHelper;

public final class ContactItem extends AbstractExpandableAdapterItem {
    private Context mContext;
    private View mItemView;
    private ImageView mIcon;
    private TextView mName;
    private OnItemClickListener mOnItemClickListener;

    public ContactItem(@NonNull Context ctx, OnItemClickListener listener) {
        mContext = ctx;
        mOnItemClickListener = listener;
    }

    @Override
    public void onExpansionToggled(boolean expanded) {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.contact_list_item;
    }

    @Override
    public void onBindViews(View root) {
        mItemView = root;
        mIcon = root.findViewById(R.id.icon);
        mName = root.findViewById(R.id.name);
    }

    @Override
    public void onSetViews() {
    }

    @Override
    public void onUpdateViews(Object model, int position) {
        super.onUpdateViews(model, position);
        // This calls the empty toggle hook, so for now it changes nothing on screen.
        onExpansionToggled(getExpandableListItem().isExpanded());
        final Contact item = (Contact) model;
        mName.setText(item.getName());
        mIcon.setImageResource(item.getIconResId());
        // Resource 0 clears the background for root rows. Child rows use the sub-category tint.
        mItemView.setBackgroundResource(item.isRoot() ? 0 : R.color.subCategoryItemBg);
        mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Expansion is toggled before the listener runs. If the toggle throws, the
                    // listener is skipped and the error is displayed.
                    if (item.isRoot()) doExpandOrUnexpand();
                    if (mOnItemClickListener != null) mOnItemClickListener.onClick(item);
                } catch (Exception e) {
                    ExceptionHelper.displayException(mContext, e);
                }
            }
        });
    }

    public interface OnItemClickListener {
        void onClick(@NonNull Contact item);
    }
}
