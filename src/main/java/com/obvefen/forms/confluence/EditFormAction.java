/*
 * Prepares the editor view for one form type on a Confluence page. execute requires a form type id
 * and membership of the designer group known to FormManager, then fetches the form type entry. It
 * builds an embed link to the form editor whose form action points back at the current page. After
 * Helper rewrites localhost in that link for the current request, it is exposed as formTypeURL for
 * the page to embed. Any failure becomes an action error and ERROR.
 */
package com.obvefen.forms.confluence;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.obvefen.forms.client.ApplicationEntry;
import com.obvefen.forms.client.ApplicationFeed;
import com.obvefen.forms.client.FormTypeEntry;
import com.obvefen.forms.client.FormTypeFeed;
import com.opensymphony.webwork.ServletActionContext;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditFormAction extends AbstractPageAction {

    private static final Log LOG = LogFactory.getLog(EditFormAction.class);

    /**
     * getText answers this key with a fixed label instead of looking it up in the resource
     * bundles.
     */
    public static final String ACTION_NAME_KEY = EditFormAction.class.getName()
            + ".action.name";

    private String appId;

    private String formTypeId;

    private ApplicationFeed applicationFeed;

    private ApplicationEntry applicationEntry;

    private FormTypeFeed formTypeFeed;

    private FormTypeEntry formTypeEntry;

    private String filename;

    private String create;

    private String error;

    private BootstrapManager bootstrapManager;

    private AttachmentManager attachmentManager;

    private URL formServerURL;

    private String formTypeURL;

    public String getActionName(String fullClassName) {
        return "Edit Form";
    }

    @Override
    public String getText(String key) {
        if (ACTION_NAME_KEY.equals(key)) {
            return "Edit Form";
        }
        // Any other key falls through to the framework's normal text lookup.
        return super.getText(key);
    }

    public String getApplicationId() {
        return appId;
    }

    public void setApplicationId(String appId) {
        this.appId = appId;
    }

    public String getFormTypeId() {
        return formTypeId;
    }

    public void setFormTypeId(String formTypeId) {
        this.formTypeId = formTypeId;
    }

    public ApplicationFeed getApplicationFeed() {
        return applicationFeed;
    }

    public void setApplicationFeed(ApplicationFeed appFeed) {
        this.applicationFeed = appFeed;
    }

    public ApplicationEntry getApplicationEntry() {
        return applicationEntry;
    }

    public void setApplicationEntry(ApplicationEntry appEntry) {
        this.applicationEntry = appEntry;
    }

    public FormTypeFeed getFormTypeFeed() {
        return formTypeFeed;
    }

    public void setFormTypeFeed(FormTypeFeed formTypeFeed) {
        this.formTypeFeed = formTypeFeed;
    }

    public FormTypeEntry getFormTypeEntry() {
        return formTypeEntry;
    }

    public void setFormTypeEntry(FormTypeEntry formTypeEntry) {
        this.formTypeEntry = formTypeEntry;
    }

    public String execute() {
        Page page = pageManager.getPage(getPageId());
        // A missing or empty formTypeId fails before the form type is looked up.
        if (getFormTypeId() == null || getFormTypeId().length() == 0) {
            addActionError("No form id specified");
            return ERROR;
        }
        try {
            // Users outside the designer group are rejected before the form type is fetched.
            if (!FormManager.getManager().isInDesignerGroup()) {
                addActionError("You are not a member of the confluence group that is allowed to edit forms");
                return ERROR;
            }
            FormTypeEntry ftEntry = FormManager.getManager()
                    .getFormTypeEntry(getFormTypeId());
            // Stored in the field before use, because the embed link below is read from
            // formTypeEntry rather than from the local ftEntry; a null entry makes that call
            // throw, which is reported as form not found.
            setFormTypeEntry(ftEntry);

            // Uses the configured external Confluence URL when it is non-empty, otherwise the base
            // URL taken from the current request, followed in both cases by the page's URL.
            String cfExtURL = FormManager.getManager().getCFServerExtUrl();
            String formActionUrl = ((cfExtURL != null && cfExtURL.length() > 0) ? cfExtURL
                    : Helper.getBaseUrl(ServletActionContext.getRequest()))
                    + GeneralUtil.getPageUrl(page);
            // Embed options for the editor link: container mode, no centering, horizontal resize,
            // height 700, and a form action that sends to the page URL above with target top.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("container", true);
            params.put("center", false);
            params.put("resize", "horz");
            params.put("height", 700);
            params.put("_formActionUrl", formActionUrl);
            params.put("_formActionTarget", "top");
            HttpServletRequest req = ServletActionContext.getRequest();
            setFormTypeURL(Helper
                    .rewriteLocalhost(req, formTypeEntry.getFormTypeEditorEmbedLink(
                        params).getHref(), null));
        } catch (Exception e) {
            // Every exception in the block, including one from the group check, ends here with a
            // message naming the form id and the exception message.
            addActionError("Unable to find form using id: " + formTypeId
                    + " Is the obvefen server running? Got error: "
                    + e.getMessage());
            return ERROR;
        }

        return SUCCESS;
    }

    private void setFormTypeURL(String formTypeURL) {
        this.formTypeURL = formTypeURL;
    }

    public String getFormTypeURL() {
        return formTypeURL;
    }

    private void setFormServerURL(URL formServer) {
        this.formServerURL = formServer;
    }

    private URL getFormServerURL() {
        return formServerURL;
    }


    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    public void setCreate(String create) {
        this.create = create;
    }

    public String getCreate() {
        return create;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Always returns null.
     */
    public String getRedirect() {
        return null;
    }

    public String getError() {
        return error;
    }

    private void setError(String s) {
        error = s;
    }
}
