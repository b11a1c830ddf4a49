/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.renderer.v2;

public class RenderMode {
    public static final RenderMode ALL = new RenderMode();
}
