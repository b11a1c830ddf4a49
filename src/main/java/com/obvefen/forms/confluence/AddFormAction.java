package com.obvefen.forms.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.obvefen.forms.client.ApplicationEntry;
import com.obvefen.forms.client.FormTypeEntry;
import com.obvefen.forms.client.FormTypeFeed;
import com.obvefen.forms.client.FormTypeTemplateFeed;
import com.obvefen.forms.client.ext.Visibility;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the action that obvefen AddForm Macro UI will invoke to add a new obvefen form.
 */
public class AddFormAction extends AbstractPageAction {

    /**
     * Name of the confluence application for obvefen forms.
     */
    public static final String CONFLUENCE_APP_NAME = "Confluence Forms";
    /**
     * Used in the to be localized error message.
     */
    public static final String ACTION_NAME_KEY = AddFormAction.class.getName() + ".action.name";
    /**
     * Logger.
     */
    protected static final Log LOG = LogFactory.getLog(AddFormAction.class);

    /**
     * The id of the page in which the macro is to be embedded.
     */
    private long pageId;
    /**
     * true if the context is edit.
     */
    private String edit;
    /**
     * true if a form is to be created.
     */
    private String create;
    /**
     * not used
     */
    private String location;
    /**
     * Holds the id of selected or newly created forms.
     */
    private String select;
    /**
     * not used
     */
    private String size;
    /**
     * Stores any errors
     */
    private String sError;

    /**
     * The id of the obvefen application
     */
    private String applicationId;
    /**
     * Width parameter of the macro - corresponds to the render-attributes
     * of obvefen embed form.
     */
    private String width;
    /**
     * Height parameter of the macro - corresponds to the render-attributes
     * of obvefen embed form
     */
    private String height;
    /**
     * Resize parameter of the macro - corresponds to the render-attributes
     * of obvefen embed form
     */
    private String resize = "true";
    /**
     * Container parameter of the obvefen macro.
     */
    private String container = "true";
    /**
     * Center parameter of the macro - corresponds to the render-attributes
     * of obvefen embed form. The defaults are specified here.
     */
    private String center = "true";
    /**
     * The name of the form being added.
     */
    private String formTypeName;
    /**
     * The url where the link to embed the form can be obtained.
     */
    private String formTypeUrl;
    /**
     * The id of the form being added
     */
    private String formTypeId;
    
    /**
     * The id of the template used for the form type
     */
    private String templateId;

    /**
     * The application being accessed.
     */
    private ApplicationEntry applicationEntry;

    /**
     * The feed that will be used to add new forms.
     */
    private FormTypeFeed ftFeed;
    /**
     * The feed of templates for the new forms.
     */
    private FormTypeTemplateFeed fttFeed;

    /**
     * Not read by execute. isDesignerInGroup keeps the designer-check result for the view.
     */
    private GroupManager groupManager;
    private boolean isDesignerInGroup;

    /**
     * Set only when the select-form page is shown. It points back to the page the macro would be
     * added to.
     */
    private String cancelUrl;

    /**
     * Gets the name of the action being executed.
     */ 
    public String getActionName(String fullClassName) {
        return "Add Form";
    }
    
    /**
     * This is a confluence-only method. Tells Confluence to return 
     * the local string specified here as the error message.
     */ 
    public String getText(String key) {
        if (ACTION_NAME_KEY.equals(key)) {
              return "Add Form";
        }
    
        return super.getText(key);
    }
    
    /**
     * How does this class differentiate between add a form and add a flow?
     * If it is a child class, the kind will be FLOW. Otherwise, it is a 
     * request to add a form
     */
    protected void setEntryKind(FormTypeEntry formtypeEntry) {
        // Called on a new entry before it is inserted. Subclasses override it to choose a
        // different kind.
        formtypeEntry.setKind("FORM");
    }
    
    /**
     * Get the form feed from the application entry.
     */
    protected void setFeeds() throws IOException, ServiceException {
        // Both feeds are needed by the select-form page. The template feed comes from the shared
        // manager, not from the application entry.
        setFtFeed(getApplicationEntry().getFormTypeFeed());
        setFttFeed(FormManager.getManager().getFormTypeTemplateFeed());
    }

    /**
     * Executes the requests coming in for add forms macro.
     * 
     * xwork does a setter/getter on all the request
     * parameters matching the variable name.
     * 
     * If nothing is selected yet, the select-form page is presented.
     * Otherwise a new form is created or the selected one is embedded.
     * 
     */
    public String execute() {
        // The page is set before the null check, so every result, including cancel, sees the same
        // page value.
        ContentEntityObject ceo = pageManager.getPage(getPageId());
        setPage((Page) ceo);
        if (ceo == null) {
            addActionError("Unable to locate page: " + getPageId());
            return "cancel";
        }
        
        try {
             // The permission check runs before the application entry is fetched. Users without it
             // get cancel and the page is left unchanged.
             if (!FormManager.getManager().isInDesignerGroup()) {
                 addActionError("Cannot add form/flow. You do not have form-designer permissions. Contact your Confluence Administrator.");
                 return "cancel";
             }
            
             ApplicationEntry ae = FormManager.getManager().getApplicationEntry();
             
             if (ae == null) {
                 addActionError("Cannot add form/flow. Either you do not have the right permissions or the obvefen plugin is incorrectly configured.");
                 return "cancel";
             }
             setApplicationEntry(ae);

             // Repeats the check above so the view can read the result through isInDesignerGroup.
             setInDesignerGroup(FormManager.getManager().isInDesignerGroup());
             
             // A null or empty select means the first visit. The chooser is shown and the page
             // content is not touched.
             if (getSelect() == null || getSelect().length() == 0) {
                 // select a form or create a new one ui.
                 setCancelUrl(GeneralUtil.getGlobalSettings().getBaseUrl() + ceo.getUrlPath());
                 setFeeds();
                 return "select-form";
             }
             
             // Either create a new one or select an existing one.
             if ("true".equals(getCreate())) {
                try {
                    // The entry is created from and inserted into the application's form type
                    // feed. Its kind comes from setEntryKind.
                    FormTypeFeed ftFeed = ae.getFormTypeFeed();

                    FormTypeEntry entry = ftFeed.createEntry();
                    // A null or empty name leaves the title unset, and the same applies to the
                    // template id below.
                    if (getFormTypeName() != null && getFormTypeName().length() > 0) {
                        entry.setTitle(new PlainTextConstruct(getFormTypeName()));
                    }
                    setEntryKind(entry);
                    entry.setVisibility(Visibility.PUBLICTENANT);
                    if (getTemplateId() != null && getTemplateId().length() > 0) {
                        entry.setTemplateId(getTemplateId());
                    }
                    // insert returns the stored entry, and the id and embed link are read from it
                    // rather than from the local one.
                    entry = ftFeed.insert(entry);
                    setFormTypeId(entry.getId());
                    // The apikey query parameter is removed from the embed link before the link is
                    // written into page content.
                    setFormTypeUrl(com.obvefen.forms.client.Helper.stripParameter(entry.getFormTypeEmbedLink(null)
                            .getHref(), "apikey"));
                    generateMacro();
                    
                    return "success-edit";
                    
                } catch (Exception e) {
                    LOG.error(e);
                    addActionError("Unable to create new form: " + e.getMessage());
                    return "cancel";
                }
             }
    
             // user selected an existing form.
             FormTypeEntry ftEntry =
                 FormManager.getManager().getFormTypeEntry(this.formTypeId);
             setFormTypeUrl(com.obvefen.forms.client.Helper.stripParameter(ftEntry.getFormTypeEmbedLink(null)
                     .getHref(), "apikey"));
             generateMacro();
             
             return "success";
         } catch (AuthenticationException authEx) {
             LOG.error(authEx);
             addActionError("Login to obvefen server failed: " + authEx.getMessage());
             return "cancel";
         } catch (Exception ex) {
             LOG.error(ex);
             addActionError("Cannot add form/flow. Either you do not have the right permissions or the obvefen plugin is incorrectly configured or the obvefen server is not running. Got: " + 
                     ex.getMessage());
             return "cancel";
         }
     }

    /**
     * True if the currently logged in user is part of the 'form-designer'
     * confluence group.
     */
    public void setInDesignerGroup(boolean b) {
        this.isDesignerInGroup = b;
    }
    /**
     * True if the currently logged in user is part of the 'form-designer'
     * confluence group.
     */
    public boolean isInDesignerGroup() {
        return this.isDesignerInGroup;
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
     * get the container parameter.
     */
    public String getContainer() {
        return container;
    }
    /**
     * set the container parameter.
     */
    public void setContainer(String container) {
        this.container = container;
    }
    /**
     * set the application entry for the server.
     * This holds the application feeds.
     */
    private void  setApplicationEntry(ApplicationEntry applicationEntry) {
        this.applicationEntry = applicationEntry;
    }
    /**
     * get the application entry for the server.
     */
    public ApplicationEntry getApplicationEntry() {
        return applicationEntry;
    }
    /**
     * Generates the <code>obvefen</code> add macro from the parameters
     * specified.
     */
    private void generateMacro() {
        // The content is read before the macro is built, and the macro is appended at the end, so
        // existing page text is kept.
        String content = getPage().getContent();         
        Map<String, Object> params = new HashMap<String, Object>();
        // generate an id for the macro.
        params.put("id", "form-" + System.currentTimeMillis());
        if (getFormTypeId() != null) {
            params.put("formtypeid", getFormTypeId());
        }
        if (getFormTypeUrl() != null) {
            params.put("formtypeurl", Helper.stripServer(getFormTypeUrl()));
        }
        params.put("center", Boolean.FALSE.toString().equals(getContainer()));
        params.put("container", Boolean.TRUE.toString().equals(getContainer()));
        // Only the exact string "true" counts. "TRUE" or null gives false.
        params.put("resize", Boolean.TRUE.toString().equals(getResize()));
        if (getWidth() != null && getWidth().length() > 0) {
            // Non-numeric values are dropped and the macro default applies. Leading zeros are
            // normalised, so "0400" is written as "400", while " 400" with a space is dropped.
            try {
                Integer i = Integer.valueOf(getWidth());
                params.put("width", i.toString());
            } catch (Exception ex) {
                // invalid width, the default will be used.
            }
        }
        if (getHeight() != null && getHeight().length() > 0) {
            try {
                Integer i = Integer.valueOf(getHeight());
                params.put("height", i.toString());
            } catch (Exception ex) {
                // invalid height, the default will be used.
            }
        }
        // The request can be null outside a servlet call. In that case _data is left out of the
        // macro.
        HttpServletRequest request = ServletActionContext.getRequest();
        if (request != null) {
            String serverUrl = Helper.makeServerUrl(request);
             StringBuilder sb = new StringBuilder();
             // Example: page 123 gives "(page.id:'123',server.url:'<server url>')".
             sb.append("(");
             sb.append("page.id").append(":'").append(getPage().getId()).append("',");
             sb.append("server.url").append(":'").append(serverUrl).append("')");
             params.put("_data", sb.toString());
         }
        // append the macro to the page content.
        String macro = FormMacro.generateMacro(params);
        getPage().setContent(content + macro);
        // Saves immediately, so a success result is returned only after the content is stored.
        pageManager.saveContentEntity(getPage(), null);
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getApplicationId() {
        return applicationId;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getWidth() {
        return width;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setWidth(String width) {
        this.width = width;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getHeight() {
        return height;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setHeight(String height) {
        this.height = height;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getResize() {
        return resize;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setResize(String resize) {
        this.resize = resize;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getCenter() {
        return center;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setCenter(String center) {
        this.center = center;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getFormTypeName() {
        return formTypeName;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setFormTypeName(String formTypeName) {
        this.formTypeName = formTypeName;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getFormTypeId() {
        return formTypeId;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setFormTypeId(String formTypeId) {
        this.formTypeId = formTypeId;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setFormTypeUrl(String formTypeUrl) {
        this.formTypeUrl = formTypeUrl;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getFormTypeUrl() {
        return formTypeUrl;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setPageId(long pageId) {
        this.pageId = pageId;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public long getPageId() {
        return pageId;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getSelect() {
        return select;
    }
    /**
     * Identifies whether the action is invoked as 'select' or not
     * @param select if null or empty the select-form page is shown.
     */
    public void setSelect(String select) {
        this.select = select;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setEdit(String edit) {
        this.edit = edit;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getEdit() {
        return edit;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setCreate(String create) {
        this.create = create;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getCreate() {
        return create;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setLocation(String location) {
        this.location = location;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getLocation() {
        return location;
    }
    /**
     * Setter attributes of the obvefen render macro.
     */
    public void setSize(String size) {
        this.size = size;
    }
    /**
     * Getter attributes of the obvefen render macro.
     */
    public String getSize() {
        return size;
    }
    /**
     * obvefen client-side UI error messages. Not used.
     */
    public String getError() {
        return sError;
    }
    /**
     * gets the form type feed for this application.
     */
    public FormTypeFeed getFtFeed() {
        return ftFeed;
    }
    /**
     * sets the form type feed for this application.
     */
    public void setFtFeed(FormTypeFeed ftFeed) {
        this.ftFeed = ftFeed;
    }

    /**
     * Null until setFeeds has run.
     */
    public FormTypeTemplateFeed getFttFeed() {
        return fttFeed;
    }

    public void setFttFeed(FormTypeTemplateFeed fttFeed) {
        this.fttFeed = fttFeed;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    /**
     * Set by execute only on the select-form path.
     */
    public void setCancelUrl(String cancelUrl) {
        this.cancelUrl = cancelUrl;
    }
}
