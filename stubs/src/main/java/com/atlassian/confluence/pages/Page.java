/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

public class Page extends ContentEntityObject {
    private Space space;
    private Page parent;
    private List<Page> children = new ArrayList<Page>();

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public Page getParent() {
        return parent;
    }

    public void setParentPage(Page parent) {
        this.parent = parent;
    }

    public void addChild(Page child) {
        children.add(child);
    }

    public List<Page> getChildren() {
        return children;
    }

    /** The title as pages of a space are compared by. */
    public String getNameForComparison() {
        return getTitle();
    }

    public Object clone() {
        Page copy = (Page) super.clone();
        copy.children = new ArrayList<Page>(children);
        return copy;
    }
}
