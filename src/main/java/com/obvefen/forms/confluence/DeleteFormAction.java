/*
 * Removes a form either from a Confluence page or from the form server, depending on which request
 * parameter is set. With id, every frevvoform macro on the page whose parameters include id=<id>
 * is cut out, and the page is saved as a new version. Otherwise, with formTypeId, the matching
 * form type entry is deleted on the server. With neither, nothing changes and the action still
 * succeeds.
 */
package com.obvefen.forms.confluence;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.obvefen.forms.client.ApplicationEntry;
import com.obvefen.forms.client.ApplicationFeed;
import com.obvefen.forms.client.FormTypeEntry;
import com.obvefen.forms.client.FormTypeFeed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeleteFormAction extends AbstractPageAction {
    private String formTypeId;

    private ApplicationFeed applicationFeed;

    private ApplicationEntry applicationEntry;

    private FormTypeFeed formTypeFeed;

    private FormTypeEntry formTypeEntry;

    private String id;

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

            // The parameter string is wrapped in pipes and searched for |id=<id>|, so only an
            // exact id matches: {frevvoform:type=a|id=7} gives |type=a|id=7|, which matches id 7
            // but not id 77. The matcher scans the original text, so removing matches from content
            // does not disturb it.
            Pattern pattern = Pattern.compile("\\{frevvoform:([^\\}]*)\\}");
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                if (("|" + matcher.group(1) + "|").contains("|id=" + getId() + "|"))
                    content = content.replace(matcher.group(), "");
            }

            try {
                // The clone is taken before setContent so saveContentEntity receives the page as
                // it was, as the previous version.
                Page oldPage = (Page) page.clone();
                page.setContent(content);

                pageManager.saveContentEntity(page, oldPage, null);
            } catch (Exception e) {
                addActionError("Unable to update page");
                return ERROR;
            }
        } else if (getFormTypeId() != null) {
            try {
                FormTypeEntry ftEntry = FormManager.getManager().getFormTypeEntry(getFormTypeId());
                // A form type the manager does not return is skipped, and the action still reports
                // success.
                if(ftEntry != null) {
                    ftEntry.delete();
                }
            } catch (Exception e) {
                // Any exception while looking up or deleting the entry is turned into an action
                // error naming the form type id, and the action returns ERROR.
                addActionError("Unable remove form obvefen form from server: "
                        + formTypeId);
                return ERROR;
            }
        }
        return SUCCESS;
    }

}
