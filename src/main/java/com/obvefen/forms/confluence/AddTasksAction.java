/*
 * Appends a tasks macro to a page and saves it. execute loads the page by pageId and returns
 * "cancel" if it is missing; otherwise generateMacro reads the current content, builds the
 * parameters from the width, height, resize and container fields, and appends the output of
 * TasksMacro.generateMacro. There is no permission check and no form-selection step, so every call
 * that finds the page adds another macro.
 */
package com.obvefen.forms.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public class AddTasksAction extends AbstractPageAction
{
	public static final String CONFLUENCE_APP_NAME = "Confluence Forms";

	public static final String ACTION_NAME_KEY = AddTasksAction.class.getName() + ".action.name";

	protected static final Log log = LogFactory.getLog(AddTasksAction.class);
	private long pageId;
	private String edit;
	private String sError;
	private String width;
	private String height;
	/**
	 * resize and container default to "true" and are only compared with the literals "true" and
	 * "false".
	 */
	private String resize="true";
	private String container="true";
 
	public String getActionName(String fullClassName)
	{
		return "Add Tasks";
	}
	
	@Override
	public String getText(String key)
	{
		if (ACTION_NAME_KEY.equals(key)) {
            return "Add Tasks";
        }

        return super.getText(key);
	}

	public String execute()
	{
		// The page is set on the action before the null check, so getPage() is null on the
		// "cancel" path.
		ContentEntityObject page = pageManager.getPage(this.getPageId());
		this.setPage((Page)page);
		if (page == null) {
            addActionError("Unable to locate page: " + this.getPageId());
            return "cancel";
        }
		
		try {
		    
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

	/**
	 * Works like the submissions variant, but it adds "task.popup" and has no formtypeid, and
	 * width and height are not forced to fixed values.
	 */
	@SuppressWarnings("unchecked")
	private void generateMacro()
	{
		String content = this.getPage().getContent();
		Map params = new HashMap();
		
		params.put("task.popup", "true");
		params.put("id", "form-"+System.currentTimeMillis());
		
		// center is true only for container "false" and container only for "true"; any other
		// string gives false for both.
		params.put("center", Boolean.FALSE.toString().equals(this.getContainer()));
		params.put("container", Boolean.TRUE.toString().equals(this.getContainer()));

		params.put("resize", Boolean.TRUE.toString().equals(this.getResize()));
		// Width stays out of the map unless it has been set, because the field starts null; "0640"
		// becomes "640", and unparseable text such as "64x" is dropped silently.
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
		
		// Saving right after the append keeps the stored page in step with the content held on the
		// action.
		this.getPage().setContent(content + TasksMacro.generateMacro(params));
		pageManager.saveContentEntity(this.getPage(), null);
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

	public void setPageId(long pageId)
	{
		this.pageId = pageId;
	}

	@Override
	public long getPageId()
	{
		return pageId;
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
}
