/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.templates.PageTemplate;

import java.util.ArrayList;
import java.util.List;

public class Space {
    private final String key;
    private final List<PageTemplate> pageTemplates = new ArrayList<PageTemplate>();

    public Space(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<PageTemplate> getPageTemplates() {
        return pageTemplates;
    }
}
