package com.obvefen.forms.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the action that obvefen end-user forms, embedded on a confluence wiki
 * will post their submission to as a new confluence page.
 *
 */
public class AddPageAction extends AbstractPageAction {

    /**
     * Name of the confluence application for obvefen forms.
     */
    public static final String CONFLUENCE_APP_NAME = "Confluence Forms";
    /**
     * Key of the localized action name.
     */
    public static final String ACTION_NAME_KEY = AddPageAction.class.getName() + ".action.name";
    /**
     * Log object for obvefen
     */
    protected static final Log LOG = LogFactory.getLog(AddPageAction.class);

    /**
     * The id of the parent page.
     */
    private long pageId;
    /**
     * not used.
     */
    private String edit;
    /**
     * not used
     */
    private String create;
    /**
     * not used
     */
    private String location;
    /**
     * not used
     */
    private String size;
    /**
     * obvefen Error messages on client side. Not used.
     */
    private String sError;

    /**
     * This is the group manager. Spring will inject the manager for
     * the configured security-manager
     */
    private GroupManager groupManager;

    /**
     * Gets the name of the action being executed.
     */ 
    public String getActionName(String fullClassName) {
        return "Add Page";
    }

    /**
     * This is a confluence-only method. Tells Confluence to return 
     * the local string specified here as the error message.
     */ 
    public String getText(String key) {
        if (ACTION_NAME_KEY.equals(key)) {
            return "Add Page";
        }
        return super.getText(key);
    }

    /**
     * obvefen utility method to get a parameter from the value
     * of a content type. e.g. to get a boundary value in a multipart
     * method.
     * @param req - the content type header value
     * @param param - the name parameter to look for.
     * @return the value of the param
     */
    protected static String getContentTypeParameter(String req, String param, String defaultVal) {
        // A null header or a null parameter name returns the default.
        if (req == null || param == null) return defaultVal;

        // Example: "multipart/form-data; boundary=xyz" with param "boundary" returns "xyz". Each
        // part is trimmed before matching and the value is trimmed, but quotes are kept.
        String params[] = req.split(";");
        for (String p : params) {
            if (p.trim().startsWith(param+"=")) {
                String[] pv = p.split("=");
                // "boundary=" with nothing after it splits into one element, so the search moves
                // on and can end at the default.
                if (pv.length > 1) {
                    return (pv[1] != null) ? pv[1].trim() : "";
                }

            }
        }
        return defaultVal;
   }

    /**
     * xwork does a setter/getter on all the request
     * parameters matching the value.
     */
    public String execute() {
        // pageId here is the parent under which the submission page is created.
        ContentEntityObject ceo = pageManager.getPage(getPageId());
        if (ceo == null) {
            addActionError("Unable to locate parent page: " + getPageId());
            return "cancel";
        }

        try {
            // A non-Page content object fails the cast, which is caught below and reported as
            // cancel.
            Page parentPage = (Page) ceo;
            Page child = new Page();
            // The child is linked both ways and given the parent's space before it is saved.
            parentPage.addChild(child);
            // A random UUID title keeps repeated submissions under the same parent from sharing a
            // title.
            child.setTitle(UUID.randomUUID().toString());
            child.setParentPage(parentPage);
            child.setSpace(parentPage.getSpace());

            HttpServletRequest request = ServletActionContext.getRequest();
            // Only multipart submissions are listed. Any other request, including null, gets the
            // fixed error content.
            if (request != null && request instanceof MultiPartRequestWrapper) {
                MultiPartRequestWrapper mprq = (MultiPartRequestWrapper) request;
                StringBuilder sb = new StringBuilder();
                sb.append("The following attachments were received on the server:<br/>");
                sb.append("<ul style=\"font-size:11px\">");
                Enumeration<String> files = mprq.getFileParameterNames();
                while (files.hasMoreElements()) {
                    // Only file parameter names are listed, not file contents. Names and values
                    // are HTML-encoded before going into page content.
                    sb.append("<li>" + GeneralUtil.htmlEncode(files.nextElement()) + "</li>");
                }
                sb.append("</ul>");

                sb.append("The following form variables were received on the server:<br/>");
                sb.append("<ul style=\"font-size:11px\">");
                Map<String, String[]> params = request.getParameterMap();
                for (String key : params.keySet()) {
                    String[] values = params.get(key);
                    // A repeated parameter shows only its first value, and parameters without
                    // values are skipped.
                    if (values != null && values.length > 0) {
                        sb.append("<li>");
                        sb.append(GeneralUtil.htmlEncode(key));
                        sb.append(": ");
                        sb.append(GeneralUtil.htmlEncode(values[0]));
                        sb.append("</li>");
                    }
                }
                sb.append("</ul>");
                child.setContent(sb.toString());
            } else {
                child.setContent("An error has occured. Unable to parse obvefen form submission. Request was null.");
            }

            pageManager.saveContentEntity(child, null);
            // The new child becomes the action's page, so the success view refers to it rather
            // than the parent.
            setPage(child);

            return "success";
        } catch (Exception e) {
            LOG.error(e);
            addActionError("An error has occured. Unable to parse obvefen form submission: " + e.getMessage());
            return "cancel";
        }
    }

    /**
     * gets the current logged in user.
     */
    public User getCurrentUser() {
        return AuthenticatedUserThreadLocal.getUser();
    }
    /**
     * Gives access to groups. Spring will set this based on the configuration
     * file.
     */
    public GroupManager getGroupManager() {
        return groupManager;
    }
    /**
     * Set method for the group manager for confluence.
     * Spring will set this based on the configuration
     * file.
     */
    public void setGroupManager(GroupManager manager) {
        groupManager = manager;
    }
    /**
     * xwork does a setter/getter on all the request
     * parameters matching the variable name.
     */
    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public long getPageId() {
        return pageId;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }

    public String getEdit() {
        return edit;
    }
    
    public void setCreate(String create) {
        this.create = create;
    }

    public String getCreate() {
        return create;
    }
    
    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSize() {
        return size;
    }
    
    public String getError() {
        return sError;
    }
}
