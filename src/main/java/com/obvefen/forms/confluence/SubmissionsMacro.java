package com.obvefen.forms.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.obvefen.forms.client.FormTypeEntry;
import com.google.gdata.data.Link;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.ServiceForbiddenException;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Confluence macro to manage submission
 * <pre>
 * Usage:
 * {frevvosubs:formtypeid=.|opt=.}
 * formtypeid identifier for the item tied to this macro
 * id short identifier for a inline use of the macro on a page
 * </pre>
 */
public class SubmissionsMacro extends BaseMacro {
	/**
	 * The macro 'key' used in pages
	 */
	public static final String MACRO_KEY = "frevvosubs";
	/**
	 * Unique identifier for this instance of the macro
	 */
	public static final String MACRO_ID = "id";
	
	/**
	 * Form or flow type identifier param
	 */
	public static final String FORMTYPEID_PARAM = "formtypeid";


	private String formTypeURL;
	private PermissionManager permissionManager;
    
    /**
     * Generate macro markup
     * @param params macro parameters, entries with null values are skipped
     * @return the macro markup
     */
    public static String generateMacro(Map params) {
        // A null map is treated as empty and yields just "{frevvosubs}".
        if (params == null) {
            // always a good idea to avoid NullPointerExceptions
            params = Collections.EMPTY_MAP;
        }

        StringBuffer sb = new StringBuffer();
        sb.append('{');
        sb.append(MACRO_KEY);
        // The colon comes before the first written entry and '|' before each further one, so
        // {a=1, b=null} gives "{frevvosubs:a=1}" and a map holding only null values "{frevvosubs}".
        char separator = ':';
        Iterator i = params.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            if (entry.getValue() != null) {
                sb.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
                separator = '|';
            }
        }
        sb.append('}');
        
        return sb.toString();
    }
	
	public void setPermissionManager(PermissionManager pm) {
		this.permissionManager = pm;
	}
	
	public	PermissionManager getPermissionManager() {
		return permissionManager;
	}
	
	/**
	 * Needs a PageContext render context and an injected permission manager; the cast and the
	 * permission check fail without them. Missing id, unknown form type or no embed link all end
	 * in a MacroException.
	 */
	public	String execute(Map parameters, String body, RenderContext renderContext)
			throws MacroException {
		String formTypeId = (String)parameters.get(FORMTYPEID_PARAM);

		try {
			// An empty formtypeid is rejected the same as a missing one, before any server lookup.
			if (formTypeId == null || formTypeId.length() == 0) {
				throw new MacroException("Form identifier ("+FORMTYPEID_PARAM+") not specified"); //$NON-NLS-1$
			}
			ContentEntityObject entity = ((PageContext)renderContext).getEntity();
			FormTypeEntry ftEntry = FormManager.getManager().getFormTypeEntry(formTypeId);
			// A null entry covers both a deleted form type and one the current user cannot see.
			if (ftEntry == null)
				throw new MacroException("Cannot display submissions. Either the form/flow was deleted or you do not have sufficient permissions.");
			
			Map<String, Object> params = Helper.setupEmbedParams(parameters);

			String id = (String)parameters.get(MACRO_ID);
			// Only page editors get the Remove button; the same flag goes to the template.
			boolean canEdit = permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.EDIT, entity);
		  	HttpServletRequest request = ServletActionContext.getRequest();
			if (canEdit) {
				String contextPath = request.getContextPath();
	            params.put("btnLabel0", "Remove");
	            params.put("btnTitle0", "Remove table from this page");
	            // The remove action finds this macro instance by page id and the macro's id; a
	            // missing id is sent as an empty value.
	            params.put("btnHref0",
			               contextPath +"/pages/obvefen/deleteSubmissions.action?pageId="+entity.getId()+"&id="+(id!=null?id:""));
				params.put("btnClass0", "btnRemove");
			}

			// The button entries must be in params before this call so the embed link carries
			// them.
			Link link = ftEntry.getSubmissionsEmbedLink(params);
			if (link == null) {
				throw new MacroException("Cannot display submissions. You may not have sufficient permissions.");
			}

			// The link is rewritten against the incoming request before it is stored and handed to
			// the template; the template takes this render's own copy.
			String formTypeURL = Helper.rewriteLocalhost(request,link.getHref(),null);
			setFormTypeURL(formTypeURL);

			// Now render the vm file and show it.
			Map<String, Object> context = MacroUtils.defaultVelocityContext();
			context.put("page",((PageContext)renderContext).getEntity());

			if (id != null)
				context.put("id", id);
			context.put("formTypeId", formTypeId);
			context.put("formTypeURL", formTypeURL);
			context.put("canEdit", canEdit);
			return VelocityUtils.getRenderedTemplate("templates/obvefen/includes/useSubmissions.vm", context);
		} catch (IOException e) {
			throw new MacroException("Cannot display submissions. Either the form/flow was deleted or you do not have sufficient permissions.", e);
		} catch (ServiceForbiddenException e) {
            throw new MacroException("Could not connect to obvefen Server: invalid credentials. Contact the administrator", e);
		} catch (ServiceException e) {
            // Server errors show the server's own response body as the macro message.
            throw new MacroException(e.getResponseBody());
		}
	}

	public void setFormTypeURL(String url) {
		this.formTypeURL = url;
	}
	
	public String getFormTypeURL() {
		return formTypeURL;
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
