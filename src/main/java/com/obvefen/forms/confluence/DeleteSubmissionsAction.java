/*
 * Removes frevvosubs macros from a Confluence page. When an id parameter is given, each macro
 * whose pipe-separated parameters include id=<id> is deleted from the page text. The page is then
 * saved with its prior state passed as the old version. Without an id, execute returns success
 * without touching the page. The other properties are plain holders exposed to the framework and
 * the page.
 */
package com.obvefen.forms.confluence;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.setup.BootstrapManager;
import com.obvefen.forms.client.ApplicationEntry;
import com.obvefen.forms.client.ApplicationFeed;
import com.obvefen.forms.client.FormTypeEntry;
import com.obvefen.forms.client.FormTypeFeed;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteSubmissionsAction extends AbstractPageAction {

    private static final Log LOG = LogFactory.getLog(DeleteSubmissionsAction.class);

    private String formTypeId;

    private ApplicationFeed applicationFeed;

    private ApplicationEntry applicationEntry;

    private FormTypeFeed formTypeFeed;

    private FormTypeEntry formTypeEntry;

    private String id;

    private String filename;

    private String create;

    private String error;

    private BootstrapManager bootstrapManager;

    private AttachmentManager attachmentManager;

    private URL formServerURL;

    private String formTypeURL;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActionName(String fullClassName) {
        return "Edit Form";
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

        if (getId() != null) {
            String content = page.getContent();

            // Matches {frevvosubs:...} and takes everything up to the first closing brace as the
            // parameters, so {frevvosubs:id=3|rows=10} gives id=3|rows=10.
            Pattern pattern = Pattern.compile("\\{frevvosubs:([^\\}]*)\\}");
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                // Wrapping the parameters in pipes means |id=3| matches only a whole parameter,
                // not id=31. String.replace then removes every identical copy of the matched macro
                // at once, while the matcher keeps scanning the unmodified original.
                if (("|" + matcher.group(1) + "|").contains("|id=" + getId() + "|"))
                    content = content.replace(matcher.group(), "");
            }

            try {
                // Cloning before setContent preserves the page's previous state for
                // saveContentEntity; any failure while saving becomes an action error and returns
                // ERROR.
                Page oldPage = (Page) page.clone();
                page.setContent(content);

                pageManager.saveContentEntity(page, oldPage, null);
            } catch (Exception e) {
                addActionError("Unable to update page");
                return ERROR;
            }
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
