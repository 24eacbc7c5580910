/*
 * Drawer row built in code, not read from JSON. Setters fill every field, and the
 * ExpandableListItem methods let BaseExpandableAdapter list childItemList under a root row while
 * expanded is set.
 */
package kz.brareno.brareno.contacts;

import com.lansavio.expandablerecycleradapter.model.ExpandableListItem;

import java.util.List;

/**
 * A row of the drawer's contacts block: the root row, or one of its children (see
 * StartMenuFragment.refreshContacts).
 */
public final class Contact implements ExpandableListItem {
    private int id;
    /**
     * Lets a row item tell the root row from its children.
     */
    private boolean root;
    private int iconResId;
    private String name;
    /**
     * A null or empty list adds no rows under this contact, even while it is expanded.
     */
    private List<Contact> childItemList;
    /**
     * Not transient, unlike in Category, because no JSON is involved here.
     */
    private boolean expanded;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<Contact> getChildItemList() {
        return childItemList;
    }

    public void setChildItemList(List<Contact> childItemList) {
        this.childItemList = childItemList;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean isExpanded) {
        expanded = isExpanded;
    }
}
