package com.obvefen.forms.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.User;
import com.obvefen.forms.confluence.util.ConfluenceTemplatesHelper;
import com.opensymphony.webwork.ServletActionContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates or updates a child cf page with the contents of a submitted obvefen
 * form and then navigates to that cf page (or to the page named by the
 * display.page parameter).
 */
@SuppressWarnings("serial")
public class AddPageContentAction extends AbstractPageAction {
    public static final String CONFLUENCE_APP_NAME = "Confluence Forms";
    
    /**
     * Text key that getText answers with the fixed action name.
     */
    public static final String ACTION_NAME_KEY = AddPageContentAction.class.getName() + ".action.name";
    protected static final Log LOG = LogFactory.getLog(AddPageContentAction.class);

    private long pageId;
    /**
     * Null unless debug mode is on; every append is guarded by debugMode.
     */
    private StringBuilder debugContent;
    private boolean debugMode = false;
    private PageTemplateManager pageTemplateManager;
 
    /**
     * The argument is ignored; the name is fixed.
     */
    public String getActionName(String fullClassName)
    {
    	return "Add Page Content";
    }
    
    @Override
    public String getText(String key)
    {
        if (ACTION_NAME_KEY.equals(key))
        	return getActionName(null);
        return super.getText(key);
    }

    public PageTemplateManager getPageTemplateManager() {
        return this.pageTemplateManager;
    }

    public void setPageTemplateManager(PageTemplateManager pageTemplateManager) {
        this.pageTemplateManager = pageTemplateManager;
    }

    @SuppressWarnings("deprecation")
	public String execute()
    {
        // A page id that matches no page ends the action with "cancel".
        ContentEntityObject page = pageManager.getPage(getPageId());
        if (page == null) {
            addActionError("Unable to locate parent page: " + getPageId());
            return "cancel";
        }
        
    	debugMode = false;
    	// Any non-empty debug-mode setting turns debug output on.
    	if (FormManager.getManager().getDebugMode() != null && FormManager.getManager().getDebugMode().length() > 0) {
    		debugMode = true;
    	}
    		
    	if (debugMode) {
    		debugContent = new StringBuilder();
    		debugContent.append("h3. obvefen Debug Info\n");
    	}
    	
		try {

	        HttpServletRequest request = ServletActionContext.getRequest();
	        if (request == null) {
	            addActionError("An error has occured. The HttpServletRequest is NULL. This is an Internal Error.");
	            return "cancel";
	        }
	        
	        Map<String, String[]> params = request.getParameterMap();
	        String[] values = params.get("_fid");
	        
	        String subFormId = null;
	        // The submission form id is required; only its first value is used.
	        if (values == null || values.length <= 0) {
	            addActionError("An error has occured. There is no submission form id. This is an Internal Error.");
	            return "cancel";
	        }
	        
	        subFormId = URLDecoder.decode(values[0], "utf-8");
	        
	        /*
	         * Get the space for the page that is being edited (the current page)
	         */
	        Space space = ((Page) page).getSpace();
	        
	        /*
	         * Get the parent page for the child/result page. If the parent.page param is specified then
	         * the page with that name is the parent, otherwise the current page.
	         */
	        Page parentPage = null;
	        values = params.get("parent.page");
	        // The named parent is searched for only among pages of the current page's space.
	        if (values != null && values.length > 0) {
	        	String parentPageName = URLDecoder.decode(values[0], "utf-8");
			    List<Page> pages = pageManager.getPages(space, true);
		        parentPage = findPage(pages, parentPageName);
		        if (parentPage == null) {
		            addActionError("An error has occured. Could not find parentPage: " + GeneralUtil.htmlEncode(parentPageName));
		            return "cancel";
		        }
	        	if (debugMode)
	        		debugContent.append("Found parent page: " + parentPage.getTitle() + "\n");
	        } else {
	        	parentPage = (Page)page; // the current page is the parent
	        	if (debugMode)
	        		debugContent.append("Using parent page: " + page.getTitle() + "\n");
	        }

	        /*
	         * Get the page template for the child/result page. If the template.name param is specified then
	         * that template is used to create the child page.
	         */
	        PageTemplate pageTemplate = null;
	        values = params.get("template.name");
	        if (values != null && values.length > 0) {
	        	String templateName = URLDecoder.decode(values[0], "utf-8");
	        	// The parent page's space templates are searched first, then global templates; the
	        	// first exact, case-sensitive name match wins. A template is optional here and
	        	// required only when a new page is created.
	        	pageTemplate = findPageTemplate(templateName, parentPage.getSpace().getPageTemplates());
	        	if (pageTemplate == null) {
	        		pageTemplate = findPageTemplate(templateName, this.pageTemplateManager.getGlobalPageTemplates());
	        	}
		        if (pageTemplate == null) {
		            addActionError("An error has occured. Could not find a page template with name: " + GeneralUtil.htmlEncode(templateName));
		            return "cancel";
		        }
	        	if (debugMode)
	        		debugContent.append("Found template: " + pageTemplate.getName() + "\n");
	        }

	        /*
	         * Is the form content merged into an existing page?
	         */
	        boolean mergeToPage = false;
	        values = params.get("mergeToPage");
	        // The presence of the parameter alone turns merging on, whatever its value, even an
	        // empty one.
	        if (values != null && values.length > 0) {
	        	mergeToPage = true;
	        	if (debugMode) {
	        		debugContent.append("Merging to existing page\n");
	        	}
	        }
	        /*
	         * Find out if this is an edit to an existing child page, identified by the
	         * edit.page.id parameter.
	         */
	        boolean newChild = false;
	        Page child;
	        values = request.getParameterMap().get("edit.page.id");
	        if (values != null && values.length > 0) {
	        	if (debugMode) {
	        		debugContent.append("Request came from form.edit.link\n");
	        	}
	        	String childPageId = URLDecoder.decode(values[0], "utf-8");
			    List<Page> pages = pageManager.getPages(space, true);
		        // A non-numeric id throws NumberFormatException, which the outer catch reports as
		        // a parse error.
		        child = findPageById(pages, Long.parseLong(childPageId));
		        if (child == null) {
		            addActionError("Error: Editing page that does not exist. Was the page deleted? Child page id: "+GeneralUtil.htmlEncode(childPageId));
		            return "cancel";
		        }
		        // The page being edited must sit directly under the expected parent; otherwise the
		        // action cancels without changing it.
		        if (!child.getParent().equals(parentPage)) {
		            addActionError("Error: Editing child page has unexpected parent: "+GeneralUtil.htmlEncode(child.getParent().getTitle())+
		            		" Expected: "+GeneralUtil.htmlEncode(parentPage.getTitle()));
		            return "cancel";
		        }
		        
		        /*
		         * Get the page name for the child/result page. If the page.title parameter is specified
		         * then it is used as the page name, otherwise the existing title is kept.
		         */
		        values = request.getParameterMap().get("page.title");
		        // When editing, page.title is optional; without it the existing title is kept.
		        if(values != null && values.length > 0) {
		        	String childPageName = makeChildPageName(page, request, values);
	                if(childPageName == null) {
	                    return "cancel";
	                }
	    	        pages = pageManager.getPages(space, true);
			        Page childPN = findPage(pages, childPageName);
			        // Identity comparison: finding the edited page itself under the new name is
			        // not a duplicate.
			        if (childPN != null && childPN != child) {
			        	return duplicatePageError(page, request, child, childPN, childPageName);
			        }
			        child.setTitle(childPageName);
		        }
	        	if (debugMode) {
	        		debugContent.append("Using result page: " + child.getTitle());
	        	}
	        } else {
	        	if (debugMode) {
	        		debugContent.append("Request did not come from form.edit.link\n");
	        	}
	        	values = request.getParameterMap().get("page.title");
	        	// Creating or merging without a page.title always cancels.
	        	if (values == null || values.length <= 0) {
	        		// always need a page.title except when we are editing an existing page !
					String editUrl = ConfluenceTemplatesHelper.getEditLink(request, (Page)page, null, debugContent);
			        addActionError("An error has occured. Your form is trying to create a Confluence page but no name is specified for the page. You can:" +
			        		"<ul><li><a href=\"\" onclick=\"top.location='"+GeneralUtil.htmlEncode(editUrl)+"'\">return to your form and modify entries</a></li></ul>");
			        return "cancel";
	        	}
	        	
	            String childPageName = makeChildPageName(page, request, values);
	            if(childPageName == null) {
	                return "cancel";
	            }
	            List<Page> pages = pageManager.getPages(space, true);
		        child = findPage(pages, childPageName);
		        if (child == null) {
		        	// create a new child page which is a child of the parentPage
		        	if (pageTemplate == null) {
			            addActionError("An error has occured. Cannot create a Confluence page without a template." );
			            return "cancel";
		        	}
		        	child = new Page();
			        // Both sides of the parent link are set, and the space is taken from the
			        // parent, not from the current page.
			        parentPage.addChild(child);
			        child.setParentPage(parentPage);
			        child.setSpace(parentPage.getSpace());	
			        child.setTitle(childPageName);
    		        // Without an authenticated user the creator name is left unset.
    		        User cfUser = AuthenticatedUserThreadLocal.getUser();
    		        if (cfUser != null)
    		        	child.setCreatorName(cfUser.getName());
			        newChild = true;
			        if (debugMode) {
		        		debugContent.append("Created new child page: " + child.getTitle());
			        	
			        }
		        } else {
		        	// An existing page with that name is an error unless merging was requested;
		        	// when merging it becomes the target.
		        	if (!mergeToPage)
		        		return duplicatePageError(page, request, null, child, childPageName);		
		        }
	        }
	        
	        /*
	         * Save the child page before its content is processed.
	         */
	        pageManager.saveContentEntity(child, null); 
	        
	        /*
	         * If we are not merging to page then the template (or, when editing a page
	         * with no template, the page itself) is fully parsed using the child page
	         * with resolveSubPages=true. When merging, resolveSubPages=false.
	         */
	        if (!mergeToPage)
	        	child.setContent(ConfluenceTemplatesHelper.processTemplateContent(pageTemplate != null ? pageTemplate.getContent() : child.getContent(), subFormId, request, (Page) page, child, true, debugContent));
	        else if (newChild)
	        	// this is a new page created by a merge - content comes from the template, resolveSubPages = false
	        	child.setContent(ConfluenceTemplatesHelper.processTemplateContent(pageTemplate.getContent(), subFormId, request, (Page) page, child, false, debugContent));
	        else
	        	// this is an existing page being merged into - resolveSubPages = false
	        	child.setContent(ConfluenceTemplatesHelper.processTemplateContent(child.getContent(), subFormId, request, (Page) page, child, false, debugContent));
	        
	        /*
	         * And finally save the updated child page
	         */
	        pageManager.saveContentEntity(child, null);

	        /*
	         * Navigate to the display.page if one is specified
	         */
	        values = request.getParameterMap().get("display.page");
	        // If the display page is not found, the action cancels even though the child page has
	        // already been saved.
	        if(values != null && values.length > 0) {
	        	String displayPageName = URLDecoder.decode(values[0], "utf-8");
		        List<Page> pages = pageManager.getPages(space, true);
		        Page result = findPage(pages, displayPageName);
		        if (result != null) {
			        this.setPage(result);
			        if (debugMode) {
		        		debugContent.append("Displaying result page: " + result.getTitle() + "\n");
			        }
			        return SUCCESS;
		        } else {
		            addActionError("Error: The result page was successfully created. Could not find display page: " + GeneralUtil.htmlEncode(displayPageName));
		            return "cancel";
		        }
	        } else {
	        	/*
	        	 * Default is to display the child page
	        	 */
		        this.setPage(child);
    	        if (debugMode) {
	        		debugContent.append("Displaying result page: " + child.getTitle() + "\n");
		        }
		        return SUCCESS;
	        }
	        
        } catch (Exception e) {
            // Any exception, including a bad number or a page that is not a Page, turns into a
            // "cancel" with the HTML-encoded message.
            LOG.error(e);
            addActionError("Error: Unable to parse obvefen form submission: " + GeneralUtil.htmlEncode(e.getMessage()));
            return "cancel";
        }
    }
    
    /**
     * editingChild is null when creating; this method always returns "cancel".
     */
    private String duplicatePageError(ContentEntityObject page, HttpServletRequest request, Page editingChild, Page existingChild,
    		String childPageName) throws UnsupportedEncodingException {
    	String editUrl = ConfluenceTemplatesHelper.getEditLink(request, (Page)page, editingChild, debugContent);
        addActionError("An error has occured. Your form is trying to create a page with name " + GeneralUtil.htmlEncode(childPageName) + " but this page already exists. You can:" +
        		"<ul>" +
        		"<li><a href=\""+GeneralUtil.htmlEncode(editUrl)+"\">return to your form and modify entries</a></li>" +
        		"<li><a href=\"" + GeneralUtil.htmlEncode(ConfluenceTemplatesHelper.makeServerUrlForPage(request, existingChild)) +"\">view existing page "+GeneralUtil.htmlEncode(childPageName)+" if you want to edit it.</a></li>" +
        		"</ul>");
        return "cancel";

    }

	/**
	 * Get the page name for the child/result page
	 * 
	 * @param page - parent page for the child page
	 * @param request - request being processed
	 * @param values - page.title from the request
	 * @return String - the page name. If this is null, there was an error and
	 *                  an error message has already been added
	 * @throws UnsupportedEncodingException
	 */
	private String makeChildPageName(ContentEntityObject page, HttpServletRequest request, String[] values)
			throws UnsupportedEncodingException {
		// Only the first page.title value is used.
		String childPageName = URLDecoder.decode(values[0], "utf-8");
		if (childPageName == null || childPageName.length() == 0) {
			String editUrl = ConfluenceTemplatesHelper.getEditLink(request, (Page)page, null, debugContent);
		    addActionError("An error has occured. " +
		    		"Your form is trying to create/update a Confluence page but no name is specified for the page." +
		    		" You can:" +
		    		"<ul><li><a href=\""+ GeneralUtil.htmlEncode(editUrl)+"\">return to your form and modify entries</a></li></ul>");
		    return null;
		}
		
		// Strip characters that are not wanted in page names
		childPageName = 
			childPageName.replaceAll("[:@/|#<>;\\^\\{\\}\\[\\]\\\\]", "").trim();
		
		// Repeats until the name stops changing, because one pass can expose another forbidden
		// prefix, e.g. "~$Name" becomes "$Name" on the first pass and "Name" on the second. It
		// always ends, because each pass either shortens the name or leaves it unchanged.
		while(true) {
			String newName = fixFirstCharacterInCFPageName(childPageName).trim();
			if(newName.equals(childPageName))
				break;
			childPageName = newName;
		}
		
		// Stripping can leave nothing, e.g. "$.." becomes "", which is treated like a missing
		// name.
		if(childPageName.length() == 0) {
			String editUrl = ConfluenceTemplatesHelper.getEditLink(request, (Page)page, null, debugContent);
			addActionError("An error has occured. " +
					"Your form is trying to create/update a Confluence page but no name is specified for the page " +
					"or the page name is invalid. " +
			        "You can:<ul><li><a href=\"" + GeneralUtil.htmlEncode(editUrl) + "\">return to your form and modify entries</a></li></ul>");
			return null;
		}
		
		return childPageName;
	}

    /*
     * Strips a leading $ or ~ and a leading .. from the page name
     */
    private String fixFirstCharacterInCFPageName(String s)
    {
    	if (s.length() == 0)
    		return s;
    	// At most one leading $ or ~ is removed per call, before the ".." check, so "$..x" becomes
    	// "x" in one call.
    	if (s.charAt(0) == '$' || s.charAt(0) == '~')
    		s = s.substring(1);
    	if (s.startsWith(".."))
    		s = s.substring(2);
    	return s;
    }
    
	private PageTemplate findPageTemplate(String templateName, List<PageTemplate> pageTemplates)
    {
    	if (!pageTemplates.isEmpty()) {
			for(PageTemplate pt : pageTemplates) {
				if (pt.getName().equals(templateName))
					return pt;
			}
    	}
    	return null;
    }
    
    /**
     * Returns the first page whose id matches, or null.
     */
    private Page findPageById(List<Page> pages, long pageId)
    {
		for(Page p : pages) {
			if (pageId == p.getId())
				return p;
		}
    	return null;
    }
    
    /**
     * A null name matches no page; otherwise the first page whose comparison name equals it
     * exactly is returned.
     */
    private Page findPage(List<Page> pages, String pageName)
    {
    	if(pageName == null)
    		return null;
		for(Page p : pages) {
			if (pageName.equals(p.getNameForComparison()))
				return p;
		}
    	return null;
    }
    
    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    @Override
    public long getPageId() {
        return pageId;
    }

}
