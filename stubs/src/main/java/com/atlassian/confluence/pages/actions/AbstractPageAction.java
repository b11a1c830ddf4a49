/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

public class AbstractPageAction extends ConfluenceActionSupport {
    protected PageManager pageManager;
    private Page page;
    private long pageId;

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }
}
