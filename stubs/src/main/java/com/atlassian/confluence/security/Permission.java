/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.security;

public class Permission {
    public static final Permission VIEW = new Permission();
    public static final Permission EDIT = new Permission();
}
