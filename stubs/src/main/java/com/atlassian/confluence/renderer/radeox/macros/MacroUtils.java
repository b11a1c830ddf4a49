/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {
    public static Map<String, Object> defaultVelocityContext() {
        // Empty here; Confluence fills it with its default objects.
        return new HashMap<String, Object>();
    }
}
