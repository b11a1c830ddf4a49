/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.security;

import com.atlassian.user.User;

import java.util.HashSet;
import java.util.Set;

/** Everyone signed in may view; the users named as editors may also edit. */
public class PermissionManager {
    private final Set<String> editors = new HashSet<String>();

    public void addEditor(String userName) {
        editors.add(userName);
    }

    public boolean hasPermission(User user, Permission permission, Object target) {
        return user != null && (permission == Permission.VIEW || editors.contains(user.getName()));
    }
}
