/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.user.User;

import java.util.Map;

/** Shows a page menu item to a user who may edit the page given in the context. */
public class PagePermissionCondition {
    private PermissionManager permissionManager;

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public boolean shouldDisplay(Map context) {
        return permissionManager.hasPermission((User) context.get("user"), Permission.EDIT, context.get("page"));
    }
}
