/*
 * Catalogue category filled by Gson. It implements ExpandableListItem so BaseExpandableAdapter can
 * show childs under it while its expanded flag is set.
 */
package kz.brareno.brareno.category;

import com.google.gson.annotations.SerializedName;
import com.lansavio.expandablerecycleradapter.model.ExpandableListItem;

import java.util.List;

/**
 * A catalogue category; a root category (parent id 0) carries its subcategories in childs, which
 * the drawer's tree shows while it is expanded.
 */
public final class Category implements ExpandableListItem {
    private int id;
    private String name;
    private String image;
    @SerializedName("big_image")
    private String bigImage;
    @SerializedName("parent_id")
    private int parentId;
    /**
     * May be null for a category without subcategories; the adapter then adds no rows under it.
     */
    private List<Category> childs;
    /**
     * transient, so Gson skips the flag in both directions, and every category read from JSON
     * starts collapsed.
     */
    private transient boolean expanded;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getBigImage() {
        return bigImage;
    }

    public int getParentId() {
        return parentId;
    }

    @Override
    public List<Category> getChildItemList() {
        return childs;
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
