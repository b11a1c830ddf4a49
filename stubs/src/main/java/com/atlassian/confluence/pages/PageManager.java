/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the pages of the host in memory. */
public class PageManager {
    private final Map<Long, Page> pages = new LinkedHashMap<Long, Page>();
    private long nextId = 1;

    public Page getPage(long id) {
        return pages.get(id);
    }

    /**
     * currentOnly is ignored here; Confluence then returns current versions only.
     */
    public List<Page> getPages(Space space, boolean currentOnly) {
        List<Page> out = new ArrayList<Page>();
        for (Page p : pages.values()) {
            if (p.getSpace() == space) {
                out.add(p);
            }
        }
        return out;
    }

    /** Saves a page; a new page gets its id here. */
    public void saveContentEntity(ContentEntityObject entity, Object saveContext) {
        if (entity.getId() == 0) {
            entity.setId(nextId++);
        }
        pages.put(entity.getId(), (Page) entity);
    }

    public void saveContentEntity(ContentEntityObject entity, ContentEntityObject previousVersion, Object saveContext) {
        saveContentEntity(entity, saveContext);
    }
}
