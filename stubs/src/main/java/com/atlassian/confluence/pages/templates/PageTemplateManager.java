/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.pages.templates;

import java.util.ArrayList;
import java.util.List;

public class PageTemplateManager {
    private final List<PageTemplate> globalPageTemplates = new ArrayList<PageTemplate>();

    public List<PageTemplate> getGlobalPageTemplates() {
        return globalPageTemplates;
    }
}
