/*
 * Strips frevvotasks macros carrying a given id from a Confluence page and saves the result as a
 * new page version. With no id, the page is left alone and the action succeeds. The other
 * properties are simple holders for the framework and the page template.
 */
package com.obvefen.forms.confluence;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.setup.BootstrapManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeleteTasksAction extends AbstractPageAction {

    private String id;

    private String filename;

    private String create;

    private String error;

    private BootstrapManager bootstrapManager;

    private AttachmentManager attachmentManager;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActionName(String fullClassName) {
        return "Edit Form";
    }

    public String execute() {
        Page page = pageManager.getPage(getPageId());

        if (getId() != null) {
            String content = page.getContent();

            // The macro's parameters are wrapped in pipes before the search, so
            // {frevvotasks:id=5|user=x} matches id 5 only as a whole parameter. replace removes
            // every identical copy of a matching macro at once.
            Pattern pattern = Pattern.compile("\\{frevvotasks:([^\\}]*)\\}");
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                if (("|" + matcher.group(1) + "|").contains("|id=" + getId() + "|"))
                    content = content.replace(matcher.group(), "");
            }

            try {
                // The page is cloned before its content changes so the save receives the old
                // state; any exception during the save yields ERROR with an action error.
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
