/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;

import java.util.Map;

public abstract class BaseMacro {
    public abstract String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;
}
