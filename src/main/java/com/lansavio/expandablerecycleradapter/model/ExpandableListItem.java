package com.lansavio.expandablerecycleradapter.model;

import java.util.List;

/**
 * An item of BaseExpandableAdapter: while it is expanded, its children are shown right under it.
 */
public interface ExpandableListItem {
    boolean isExpanded();

    void setExpanded(boolean isExpanded);

    List<?> getChildItemList();
}
