/*
 * Adds a submissions form to an existing page. execute loads the page by pageId, then requires
 * that the user is in the form-designer group and that FormManager supplies an application entry.
 * With no select value it returns "select-form" and records a cancelUrl pointing back at the page.
 * Once a form is selected, it fixes the size, has generateMacro append a submissions macro to the
 * page content, and saves the page. Any failure adds an action error and returns "cancel".
 */
package com.obvefen.forms.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.util.GeneralUtil;
import com.obvefen.forms.client.ApplicationEntry;
import com.obvefen.forms.client.ApplicationFeed;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public class AddSubmissionsAction extends AbstractPageAction
{
	public static final String CONFLUENCE_APP_NAME = "Confluence Forms";

	public static final String ACTION_NAME_KEY = AddSubmissionsAction.class.getName() + ".action.name";

	protected static final Log log = LogFactory.getLog(AddSubmissionsAction.class);
	private long pageId;
	private String edit;
	private String select;
	private String sError;
	private String applicationId;
	private String width;
	private String height;
	/**
	 * resize and container are only ever compared with the literal strings "true" and "false" in
	 * generateMacro, so any other value counts as neither.
	 */
	private String resize="true";
	private String container="true";
	private String formTypeName;
	private String formTypeUrl;
	private String formTypeId;
	private ApplicationFeed applicationFeed;
	private ApplicationEntry applicationEntry;
	private String cancelUrl;
 
	public String getActionName(String fullClassName)
	{
		return "Add Submissions";
	}
	
	@Override
	public String getText(String key)
	{
		// Only this action's own name key gets the fixed title; every other key goes to the
		// inherited lookup.
		if (ACTION_NAME_KEY.equals(key)) {
            return "Add Submissions";
        }

        return super.getText(key);
	}

	public String execute()
	{
		// The page is stored on the action before the null check, so getPage() is also null when
		// "cancel" is returned here.
		ContentEntityObject page = pageManager.getPage(this.getPageId());
		this.setPage((Page)page);
		if (page == null) {
            addActionError("Unable to locate page: " + this.getPageId());
            return "cancel";
        }
		
		try {
			// only form designers may add submissions
			if (!FormManager.getManager().isInDesignerGroup()) {
	            addActionError("Cannot add submission. You do not have form-designer permissions. Contact your Confluence Administrator.");
	            return "cancel";
			}

			// A null entry is the only sign that permissions or plugin configuration are wrong;
			// the entry is kept on the action for later getApplicationEntry calls.
			ApplicationEntry entry = FormManager.getManager().getApplicationEntry();
			if (entry == null) {
				addActionError("Cannot add submissions. Either you do not have the right permissions or the obvefen plugin is incorrectly configured.");
				return "cancel";
			}
			this.setApplicationEntry(entry);
			// Null and empty both mean no form is chosen yet: the action returns "select-form",
			// and cancelUrl is the global base URL followed by the page's URL path.
			if (this.getSelect() == null || this.getSelect().length() == 0) {
		    	cancelUrl = GeneralUtil.getGlobalSettings().getBaseUrl() + page.getUrlPath();
				return "select-form";
			}
		    
			// a form was selected and we will add it to the page
			this.setResize("false");
		    // Whatever width and height were set before are replaced here, so the macro always
		    // gets width 830 and height 840 with resize false.
		    this.setWidth("830");
		    this.setHeight("840");
			generateMacro();
			return SUCCESS;

		} catch (Exception e) {
            LOG.error(e);
            addActionError("Unable to retrieve forms from obvefen server: "+e.getMessage());
            return "cancel";
        }
	}
	
	@SuppressWarnings("unused")
	public String getContainer()
	{
		return container;
	}

	@SuppressWarnings("unused")
	public void setContainer(String container)
	{
		this.container = container;
	}

	private void setApplicationEntry(ApplicationEntry appEntry)
	{
		this.applicationEntry = appEntry;
	}
	
	public ApplicationEntry getApplicationEntry()
	{
		return applicationEntry;
	}

	public ApplicationFeed getApplicationFeed()
	{
		return applicationFeed;
	}

	/**
	 * Builds the macro's parameter map from the action's fields and appends the result of
	 * SubmissionsMacro.generateMacro to the page's current content, then saves the page.
	 */
	@SuppressWarnings("unchecked")
	private void generateMacro()
	{
		String content = this.getPage().getContent();
		Map params = new HashMap();
		
		// The id is "form-" followed by the current millisecond clock value, so two forms added in
		// the same millisecond get the same id.
		params.put("id", "form-"+System.currentTimeMillis());
		if (this.getFormTypeId() != null)
			params.put("formtypeid", this.getFormTypeId());
		
		// center is true only when container is exactly "false", and container is true only when
		// it is exactly "true"; a value such as "yes" sets both to false.
		params.put("center", Boolean.FALSE.toString().equals(this.getContainer()));
		params.put("container", Boolean.TRUE.toString().equals(this.getContainer()));

		params.put("resize", Boolean.TRUE.toString().equals(this.getResize()));
		// The value is parsed and then turned back into text, so "0830" is stored as "830". A
		// non-numeric value such as "83x" throws inside the try, and the width key is left out.
		if (this.getWidth() != null && this.getWidth().length() > 0) {
			try {
				params.put("width", Integer.valueOf(this.getWidth()).toString());
			} catch (Exception e) {
			}
		}
		if (this.getHeight() != null && this.getHeight().length() > 0) {
			try {
				params.put("height", Integer.valueOf(this.getHeight()).toString());
			} catch (Exception e) {
			}
		}
		
		// The macro goes after all existing content, so each successful call adds one more macro
		// to the end of the page.
		this.getPage().setContent(content + SubmissionsMacro.generateMacro(params));
		pageManager.saveContentEntity(this.getPage(), null);
	}
	
	public String getApplicationId()
	{
		return applicationId;
	}

	public void setApplicationId(String applicationId)
	{
		this.applicationId = applicationId;
	}

	public String getWidth()
	{
		return width;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public String getHeight()
	{
		return height;
	}

	public void setHeight(String height)
	{
		this.height = height;
	}

	public String getResize()
	{
		return resize;
	}

	public void setResize(String resize)
	{
		this.resize = resize;
	}

	public String getFormTypeName()
	{
		return formTypeName;
	}

	public void setFormTypeName(String formTypeName)
	{
		this.formTypeName = formTypeName;
	}

	public String getFormTypeId()
	{
		return formTypeId;
	}

	public void setFormTypeId(String formTypeId)
	{
		this.formTypeId = formTypeId;
	}

	public void setFormTypeUrl(String url)
	{
		this.formTypeUrl = url;
	}

	public String getFormTypeUrl()
	{
		return formTypeUrl;
	}

	public void setPageId(long pageId)
	{
		this.pageId = pageId;
	}

	@Override
	public long getPageId()
	{
		return pageId;
	}
	
	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public void setEdit(String edit)
	{
		this.edit = edit;
	}

	@SuppressWarnings("unused")
	public String getEdit()
	{
		return edit;
	}

	public String getError() {
		return sError;
	}

	public String getCancelUrl()
	{
		return cancelUrl;
	}

	public void setCancelUrl(String cancelUrl)
	{
		this.cancelUrl = cancelUrl;
	}

}
