/*
 * Renders a page macro that embeds the obvefen task list. execute turns the macro parameters into
 * embed parameters with Helper.setupEmbedParams, adds any message and message-error request
 * parameters, adds a Remove button when the current user may edit the page, and copies task.popup.
 * It then asks FormManager for the task-list embed URL, rewrites it against the current request
 * and renders useTasks.vm with it. generateMacro goes the other way, writing macro markup from a
 * map. The permission manager is set through its setter, and execute needs it set beforehand.
 */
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
import com.google.gdata.util.ServiceException;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Confluence macro to show the task list
 * <pre>
 * Usage:
 * {frevvotasks}
 * </pre>
 */
public class TasksMacro extends BaseMacro {
	/**
	 * The macro 'key' used in pages
	 */
	public static final String MACRO_KEY = "frevvotasks";
	/**
	 * Unique identifier for this instance of the macro
	 */
	public static final String MACRO_ID = "id";

	/**
	 * Task popup parameter, passed through to the task list
	 */
	public static final String POPUP_PARAM = "task.popup";

	/**
	 * Injected through setPermissionManager; execute calls it without a null check to work out
	 * canEdit.
	 */
	private PermissionManager permissionManager;
    
    /**
     * Generate macro markup
     * @param params macro parameters, entries with null values are skipped
     * @return the macro markup
     */
    public static String generateMacro(Map params) {
        // A null map is treated as empty, so generateMacro(null) returns "{frevvotasks}".
        if (params == null) {
            // always a good idea to avoid NullPointerExceptions
            params = Collections.EMPTY_MAP;
        }

        StringBuffer sb = new StringBuffer();
        sb.append('{');
        sb.append(MACRO_KEY);
        // The colon comes before the first written entry and '|' before each further one, so
        // a map of only null values yields "{frevvotasks}".
        char separator = ':';
        Iterator i = params.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            if (entry.getValue() != null) {
                // Entries appear in the map's iteration order; for example id=t1 then
                // task.popup=true gives "{frevvotasks:id=t1|task.popup=true}".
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
	
	public	String execute(Map parameters, String body, RenderContext renderContext)
			throws MacroException {
		try {
			// The cast assumes rendering happens in a page context; any other RenderContext throws
			// ClassCastException here.
			ContentEntityObject entity = ((PageContext)renderContext).getEntity();
			Map<String, Object> params = Helper.setupEmbedParams(parameters);

			String id = (String)parameters.get(MACRO_ID);
			// canEdit drives both the Remove button added to the embed parameters and the canEdit
			// flag the template receives.
			boolean canEdit = permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.EDIT, entity);
			HttpServletRequest request = ServletActionContext.getRequest();
			if (request == null) {
				throw new MacroException("An error has occured. The HttpServletRequest is NULL. This is an Internal Error.");
			}

			String messageParam = request.getParameter("message");
			// Status messages from the request are forwarded to the embed parameters only when
			// non-empty.
			if (messageParam != null && messageParam.length() > 0) {
				params.put("message", messageParam);
			}
			
			String messageErrorParam = request.getParameter("message-error");
			if (messageErrorParam != null && messageErrorParam.length() > 0) {
				params.put("message-error", messageErrorParam);
			}

			if (canEdit) {
				String contextPath = request.getContextPath();
	            params.put("btnLabel0", "Remove");
	            params.put("btnTitle0", "Remove task list from this page");
	            // With context path /wiki, page id 42 and no macro id, this gives
	            // /wiki/pages/obvefen/deleteTasks.action?pageId=42&id= with an empty id.
	            params.put("btnHref0",
			               contextPath +"/pages/obvefen/deleteTasks.action?pageId="+entity.getId()+"&id="+(id!=null?id:""));
				params.put("btnClass0", "btnRemove");
			}

			// Copied even when the page gave no task.popup, in which case the stored value is
			// null.
			params.put(POPUP_PARAM, parameters.get(POPUP_PARAM));

			Map<String, Object> context = MacroUtils.defaultVelocityContext();
			context.put("page",((PageContext)renderContext).getEntity());

			if (id != null)
				context.put("id", id);
			context.put("canEdit", canEdit);
			// The embed URL is built from params, so every entry added above must be in place
			// before this call.
			context.put("tasksURL", 
				Helper.rewriteLocalhost(request,FormManager.getManager().getTaskListEmbedURL(params),null));

			return VelocityUtils.getRenderedTemplate("templates/obvefen/includes/useTasks.vm", context);
		} catch (IOException e) {
			// An IOException is reported as a login problem.
			throw new MacroException("Could not get task list. You must be logged in.", e);
		} catch (ServiceException e) {
			// For other service failures the server's response body becomes the message.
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
