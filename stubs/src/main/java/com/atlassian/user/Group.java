/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.user;

import java.util.LinkedHashSet;
import java.util.Set;

public class Group {
    private final String name;
    final Set<String> members = new LinkedHashSet<String>();

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
