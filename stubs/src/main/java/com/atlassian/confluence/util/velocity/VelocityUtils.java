/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders templates from the classpath with Apache Velocity. */
public class VelocityUtils {
    private static VelocityEngine engine;

    private static synchronized VelocityEngine engine() {
        if (engine == null) {
            VelocityEngine e = new VelocityEngine();
            e.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
            e.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
            e.init();
            engine = e;
        }
        return engine;
    }

    public static String getRenderedTemplate(String templatePath, Map<String, Object> context) {
        Template template = engine().getTemplate(templatePath, "UTF-8");
        StringWriter out = new StringWriter();
        template.merge(new VelocityContext(context), out);
        return out.toString();
    }
}
