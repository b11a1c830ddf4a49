/*
 * Renders a page macro that embeds a form or flow from the forms server. execute reads the form
 * type id, fetches that form type through FormManager's per-user service, and asks the entry for
 * an embed link built from the macro parameters. It then renders a Velocity template with the
 * page, the optional id and the rewritten embed URL. Each lookup failure becomes a MacroException
 * whose message is shown in place of the form. generateMacro goes the other way and builds the
 * macro's wiki markup from a parameter map.
 */
package com.obvefen.forms.confluence;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.obvefen.forms.client.FormTypeEntry;
import com.google.gdata.data.Link;
import com.google.gdata.util.ServiceException;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * The macro that shows a form or flow on a page.
 */
public class FormMacro extends BaseMacro {

    /**
     * The macro 'key' used in pages
     */
    public static final String MACRO_KEY = "frevvoform";

    public static final String MACRO_ID = "id";

    public static final String FORMTYPEID_PARAM = "formtypeid";

    /**
     * Generate macro markup
     * @param params macro parameters, entries with null values are skipped
     * @return the macro markup
     */
    public static String generateMacro(Map params) {
        // A null map is treated as empty, which gives just the key in braces: {frevvoform}.
        if (params == null) {
            params = Collections.EMPTY_MAP;
        }
        StringBuffer sb = new StringBuffer();
        sb.append('{');
        sb.append(MACRO_KEY);
        // The first written parameter follows a colon and the rest follow a pipe. Null values are
        // skipped without moving the separator on, so entries a=1, b=null, c=2 in that iteration
        // order give {frevvoform:a=1|c=2}.
        char separator = ':';
        Iterator i = params.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getValue() != null) {
                sb.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
                separator = '|';
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        String formTypeId = (String) parameters.get(FORMTYPEID_PARAM);
        // A missing id and an empty id both stop rendering, with a message that names the
        // parameter.
        if (formTypeId == null || formTypeId.length() == 0) {
            throw new MacroException("Form identifier (" + FORMTYPEID_PARAM + ") not specified");
        }
        try {
            FormTypeEntry ftEntry = FormManager.getManager().getFormTypeEntry(formTypeId);
            // A null entry means the server reported no form type with this id.
            if (ftEntry == null)
                throw new MacroException("Cannot display form. Either the form/flow was deleted or you do not have sufficient permissions.");
            Link link = ftEntry.getFormTypeEmbedLink(Helper.setupEmbedParams(parameters));
            if (link == null) {
                throw new MacroException("Cannot display form. You may not have sufficient permissions.");
            }
            Map<String, Object> context = MacroUtils.defaultVelocityContext();
            // The render context must be a PageContext; any other kind fails here with
            // ClassCastException.
            context.put("page", ((PageContext) renderContext).getEntity());
            if (parameters.get(MACRO_ID) != null)
                context.put("id", parameters.get(MACRO_ID));
            context.put("formTypeId", formTypeId);
            // The embed href is passed through the rewrite helper together with the current
            // servlet request before it reaches the template.
            context.put("formTypeURL", Helper.rewriteLocalhost(ServletActionContext.getRequest(), link.getHref(), null));
            return VelocityUtils.getRenderedTemplate("templates/obvefen/includes/useForm.vm", context);
        } catch (IOException e) {
            throw new MacroException("Cannot display form. Either the form/flow was deleted or you do not have sufficient permissions.", e);
        } catch (ServiceException e) {
            // For service errors, the server's response body becomes the message shown on the
            // page.
            throw new MacroException(e.getResponseBody());
        }
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    public boolean hasBody() {
        return false;
    }

    public boolean isInline() {
        return false;
    }
}
