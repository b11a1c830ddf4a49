package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.DeployState;
import com.obvefen.forms.client.ext.DeployStateExtension;
import com.obvefen.forms.client.ext.KeysExtension;
import com.obvefen.forms.client.ext.OwnerExtension;
import com.obvefen.forms.client.ext.ReadOnlyExtension;
import com.obvefen.forms.client.ext.TemplateExtension;
import com.obvefen.forms.client.ext.Visibility;
import com.obvefen.forms.client.ext.VisibilityExtension;
import com.google.gdata.data.Category;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaEntry;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.data.media.MediaStreamSource;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * A FormTypeEntry represents a obvefen Form type managed by a obvefen server
 */
public class FormTypeEntry extends MediaEntry<FormTypeEntry> {

    /*
     * a list of the link relation types
     */
    public static final String REL_FORM = "formtype";
    public static final String REL_FORM_POPUP = "formtype-popup";
    public static final String REL_CONTROLTYPE = "controltypes";
    public static final String REL_DESIGNER = "formtype-editor";
    public static final String REL_SUBMISSIONS = "submissions";
    public static final String REL_SCHEMA = "schema";
    public static final String REL_DOCUMENTTYPES = "doctypes";
    public static final String REL_SNAPSHOT = "snapshot";

    /* format used in the form type entry URL */
    public static final String FORMTYPE_ENTRY_URL_FORMAT = "api/formtype/{0}";
    
    /* Embedding support */
    public static final String EMBED_CONTAINER_PARAMETER = "container";
    public static final String EMBED_RESIZE_PARAMETER = "resize";
    public static final String EMBED_SCROLLING_PARAMETER = "scrolling";
	public static final String EMBED_CENTER_PARAMETER = "center";
	public static final String EMBED_BORDER_PARAMETER = "border";
	public static final String EMBED_HEIGHT_PARAMETER = "height";
	public static final String EMBED_WIDTH_PARAMETER = "width";
	public static final String EMBED_ID_PARAMETER = "id";
	public static final String EMBED_BUTTONLABEL_N_PARAMETER = "btnLabel";
	public static final String EMBED_BUTTONTITLE_N_PARAMETER = "btnTitle";
	public static final String EMBED_BUTTONCLICK_N_PARAMETER = "btnClick";
	public static final String EMBED_BUTTONCLASS_N_PARAMETER = "btnClass";
	public static final String EMBED_BUTTONHREF_N_PARAMETER = "btnHref";

    public static final String VALUE_BUTTONCLASS_EDIT = "btnEdit";
    public static final String VALUE_BUTTONCLASS_REMOVE = "btnRemove";
    
	/* Instance fill-in parameters */
    public static final String FORMTYPE_DATA_PARAMETER = "_data";
    public static final String FORMTYPE_THEME_PARAMETER = "_themeId";
    public static final String FORMTYPE_CLIENTID_PARAMETER = "_extId";
    public static final String FORMTYPE_READONLY_PARAMETER = "_readonly";
    public static final String FORMTYPE_FORMACTIONURL_PARAMETER = "_formActionUrl";
    public static final String FORMTYPE_FORMACTIONTARGET_PARAMETER = "_formActionTarget";
    public static final String FORMTYPE_FORMACTIONMETHOD_PARAMETER = "_formActionMethod";
    public static final String FORMTYPE_ERRORACTIONURL_PARAMETER = "_errorActionUrl";
    public static final String FORMTYPE_ERRORACTIONTARGET_PARAMETER = "_errorActionTarget";
    public static final String FORMTYPE_DOCACTIONURL_PARAMETER = "_docActionUrl";
    public static final String FORMTYPE_DOCACTIONSYNC_PARAMETER = "_docActionSync";
    public static final String FORMTYPE_ONINIT_PARAMETER = "onInit";
    public static final String FORMTYPE_ONSUBMIT_PARAMETER = "onSubmit";

    /**
     * locale to use for the instance ok form.
     */
    public static final String FORMTYPE_LOCALE_PARAMETER = "locale";

    /**
     * Value for the FORMTYPE_FORMACTIONTARGET_PARAMETER
     */
    public static final String VALUE_FORMACTIONTARGET_TOP = "top";

    /**
     * Value for the FORMTYPE_FORMACTIONTARGET_PARAMETER
     */
    public static final String VALUE_FORMACTIONTARGET_FRAME = "frame";

    /**
     * Value for the FORMTYPE_FORMACTIONTARGET_PARAMETER
     */
    public static final String VALUE_FORMACTIONTARGET_PARENT = "parent";

    /**
     * Value for the FORMTYPE_FORMACTIONTARGET_PARAMETER
     */
    public static final String VALUE_FORMACTIONTARGET_CLOSE = "";

    public static final String VALUE_RESIZE_TRUE = "true";
    public static final String VALUE_RESIZE_HORIZONTAL = "horz";
    public static final String VALUE_RESIZE_VERTICAL = "vert";
    public static final String VALUE_RESIZE_FALSE = "false";

    /**
     * constructs an Entry URL for a form type
     *
     * @param baseUrl
     * @param id
     * @return
     * @throws MalformedURLException
     */
    public static URL getEntryURL(URL baseUrl, String id) throws MalformedURLException {
        return new URL(baseUrl, MessageFormat.format(FORMTYPE_ENTRY_URL_FORMAT, id));
    }

    /**
     * constructs an Entry URL for a form type
     *
     * @param baseUrl
     * @param id
     * @param full if true, query version with additional parameters
     * @return
     * @throws MalformedURLException
     */
    public static URL getEntryURL(URL baseUrl, String id, boolean full) throws MalformedURLException {
        // With full set, "?full=true" is appended, e.g. "api/formtype/abc?full=true". Without it,
        // the URL equals the two-argument form.
        return new URL(baseUrl,
                MessageFormat.format(FORMTYPE_ENTRY_URL_FORMAT, id) + (full ? "?full=true" : ""));
    }

    /**
     * normalizes parameters to create instances. Makes sure that when onInit/onSubmit parameters are
     * present, the required _method and _browserdocs are present also
     *
     * @param linkParams
     * @return
     */
    protected static Map<String, Object> normalizeParameters(Map<String, Object> linkParams) {
        // The caller's map is changed in place. When onInit or onSubmit is present, _method is
        // forced to "get" and _browserdocs to "true", overwriting any values already there. A null
        // map is returned unchanged.
        if (linkParams != null &&
                (linkParams.containsKey(FORMTYPE_ONINIT_PARAMETER) || linkParams.containsKey(FORMTYPE_ONSUBMIT_PARAMETER))) {
            linkParams.put("_method", "get");
            linkParams.put("_browserdocs", Boolean.TRUE.toString());
        }
        return linkParams;
    }

    /**
     * These declarations let the profile parse the owner, visibility, deploy state, keys,
     * read-only and template extension elements on this entry type.
     */
    public void declareExtensions(ExtensionProfile extProfile) {
        extProfile.declare(getClass(), OwnerExtension.getDefaultDescription());
        extProfile.declare(getClass(), VisibilityExtension.getDefaultDescription());
        extProfile.declare(getClass(), DeployStateExtension.getDefaultDescription());
        extProfile.declare(getClass(), KeysExtension.getDefaultDescription());
        extProfile.declare(getClass(), ReadOnlyExtension.getDefaultDescription());
        extProfile.declare(getClass(), TemplateExtension.getDefaultDescription());
    }
    
    /**
     * gets the form type kind (FORM or FLOW)
     * @return either FORM (the default) or FLOW
     */
    public String getKind() {
        // The first category carrying the kind scheme decides the kind. An entry with no such
        // category counts as FORM.
        for (Category category : getCategories()) {
            if ("http://schemas.obvefen.com/fdata/2008#kind".equals(category.getScheme())) {
                return category.getTerm();
            }
        }
        return "FORM";
    }
    
    /**
     * sets the kind of transaction: FORM or FLOW.
     * @param v FORM or FLOW
     * @throws IllegalArgumentException if kind isn't either FORM or FLOW.
     */
    public void setKind(String v) {
        // Only exactly "FORM" or "FLOW" is accepted. Null, lower case and any other value throw
        // before any category is touched.
        if (!"FORM".equals(v) && 
        		!"FLOW".equals(v)) {
            throw new IllegalArgumentException();
        }
        for (Category category : getCategories()) {
            if ("http://schemas.obvefen.com/fdata/2008#kind".equals(category.getScheme())) {
                category.setTerm(v);
                return;
            }
        }
        getCategories().add(new Category("http://schemas.obvefen.com/fdata/2008#kind", v));
    }

    /**
     * returns the requested entry metadata
     *
     * @param full if true, query version with additional parameters
     * @return
     * @throws IOException
     * @throws ServiceException
     */
    public FormTypeEntry getSelf(boolean full) throws IOException, ServiceException {
        // get the URL for this entry, under the tenant root like every other entry URL
        FormsService service = (FormsService) getService();
        URL entryUrl = getEntryURL(new URL(service.getBaseUrl(), "web/tn/" + service.getTenant() + "/"), getId(), full);
        // This fetches a fresh copy from the server rather than returning this object. The service
        // must be a FormsService, or the cast fails.
        return getService().getEntry(entryUrl, FormTypeEntry.class);
    }

    public Link getFormTypeEditorLink(Map<String, Object> linkParams) throws ServiceException {
        // Links are chosen by relation and content type: text/html for pages, text/javascript for
        // embeddable script, and application/atom+xml for feeds.
        Link link = Helper.getFirstLink(getLinks(), REL_DESIGNER, "text/html");
        return Helper.setParameters(link, linkParams);
    }
    
    public Link getFormTypeEditorEmbedLink(Map<String, Object> linkParams) {
        Link link = Helper.getFirstLink(getLinks(), REL_DESIGNER, "text/javascript");
        return Helper.setParameters(link, linkParams);
    }

    public Link getFormTypeLink(Map<String, Object> linkParams) throws ServiceException {
        Link link = Helper.getFirstLink(getLinks(), REL_FORM, "text/html");
        // Of the link getters, only the HTML form link runs its parameters through
        // normalizeParameters. The popup and embed links pass them as given.
        return Helper.setParameters(link, normalizeParameters(linkParams));
    }

    public Link getFormTypePopupLink(Map<String, Object> linkParams) throws ServiceException {
        Link link = Helper.getFirstLink(getLinks(), REL_FORM_POPUP, "text/html");
        return Helper.setParameters(link, linkParams);
    }

    public Link getFormTypeEmbedLink(Map<String, Object> linkParams) {
        Link link = Helper.getFirstLink(getLinks(), REL_FORM, "text/javascript");
        return Helper.setParameters(link, linkParams);
    }
    
    public Link getSubmissionsLink(Map<String, Object> linkParams) throws ServiceException {
        Link link = Helper.getFirstLink(getLinks(), REL_SUBMISSIONS, "text/html");
        return Helper.setParameters(link, linkParams);
    }

    public Link getSubmissionsEmbedLink(Map<String, Object> linkParams) {
        Link link = Helper.getFirstLink(getLinks(), REL_SUBMISSIONS, "text/javascript");
        return Helper.setParameters(link, linkParams);
    }

    public Link getSubmissionFeedLink() {
        return Helper.getFirstLink(getLinks(), REL_SUBMISSIONS, "application/atom+xml");
    }

    public SubmissionFeed getSubmissionFeed() throws MalformedURLException, IOException, ServiceException {
        Link link = getSubmissionFeedLink();
        // Without a submissions feed link this returns null and makes no request.
        if (link == null) {
            return null;
        }
        return getService().getFeed(new URL(link.getHref()), SubmissionFeed.class);
    }
    
    public Link getFormTypeSchemaLink() {
        return Helper.getFirstLink(getLinks(), REL_SCHEMA, "application/xml");
    }

    public Link getControlTypeFeedLink() {
        return Helper.getFirstLink(getLinks(), REL_CONTROLTYPE, "application/atom+xml");
    }

    public ControlTypeFeed getControlTypeFeed() throws MalformedURLException, IOException, ServiceException {
        Link link = getControlTypeFeedLink();
        // Returns null without a request when the entry has no control type feed link.
        if (link == null) {
            return null;
        }
        return getService().getFeed(new URL(link.getHref()), ControlTypeFeed.class);
    }
 
    public Link getDocumentTypeFeedLink() {
        return Helper.getFirstLink(getLinks(), REL_DOCUMENTTYPES, "application/atom+xml");
    }

    public DocumentTypeFeed getDocumentTypeFeed() throws MalformedURLException, IOException, ServiceException {
        Link link = getDocumentTypeFeedLink();
        // Returns null without a request when the entry has no document type feed link.
        if (link == null) {
            return null;
        }
        return getService().getFeed(new URL(link.getHref()), DocumentTypeFeed.class);
    }

    public List<Link> getSnapshotLinks() {
        return getLinks(REL_SNAPSHOT, null);
    }

    public Link getSnapshotLink(String contentType) {
        List<Link> links = getLinks(REL_SNAPSHOT, contentType);
        // Only the first snapshot link of the given type is returned, or null when there is none.
        if (links != null && links.size() > 0) {
            return links.get(0);
        }
        return null;
    }

    /**
     * returns whether this is a readonly version of a form type
     *
     * @return
     */
    public boolean isReadOnly() {
        Boolean ro = ReadOnlyExtension.isReadOnly(this);
        // An entry without the read-only extension counts as writable.
        if (ro != null) {
            return ro.booleanValue();
        }
        return false;
    }

    /**
     * flags whether this is a readonly version of a form type
     *
     * @param readOnly
     */
    public void setReadOnly(boolean readOnly) {
        ReadOnlyExtension.setReadOnly(this, readOnly);
    }

    /**
     * returns the id of the template this form type was created from
     *
     * @return the template id or null
     */
    public String getTemplateId() {
        return TemplateExtension.getTemplateId(this);
    }

    public void setTemplateId(String templateId) {
        TemplateExtension.setTemplateId(this, templateId);
    }

    /**
     * returns the id of the app this form type belongs to
     *
     * @return owner id or null if all users will see it
     */
    public String getOwnerId() {
        return OwnerExtension.getOwnerId(this);
    }

    /**
     * returns the app this form type belongs to
     *
     * @return owner entry or null if all users will see it
     * @throws com.google.gdata.util.ServiceException
     */
    public ApplicationEntry getOnwerEntry() throws ServiceException, IOException {
        // With no owner id this returns null and makes no server call.
        if (this.getOwnerId() == null) {
            return null;
        }

        // The owning application is looked up by id through FormsService, so the service must be
        // that type.
        URL entryUrl = ((FormsService) getService()).getEntryURL(ApplicationEntry.class, this.getOwnerId());
        return getService().getEntry(entryUrl, ApplicationEntry.class);
    }

    /**
     * returns the password protection keys for this form type
     *
     * @return
     */
    public KeysExtension getKeys() {
        return KeysExtension.get(this, true);
    }

    /**
     * returns the deployment state
     *
     * @return
     */
    public DeployState getDeployState() {
        return DeployStateExtension.getDeployState(this);
    }

    /**
     * sets the deployment state
     *
     * @param deployState
     */
    public void setDeployState(DeployState deployState) {
        DeployStateExtension.setDeployState(this, deployState);
    }
    
    /**
     * returns the visibility
     *
     * @return
     */
    public Visibility getVisibility() {
        return VisibilityExtension.getVisibility(this);
    }

    /**
     * sets the visibility
     *
     * @param v
     */
    public void setVisibility(Visibility v) {
        VisibilityExtension.setVisibility(this, v);
    }
    
    public boolean isPublic() {
    	// Only PUBLIC counts as public. A null or any other visibility gives false.
    	return (VisibilityExtension.getVisibility(this) == Visibility.PUBLIC);
    }
   
	public void setPublic(boolean val) {
		// False always maps to PRIVATE, so this setter never produces any other visibility.
		if (val) {
			VisibilityExtension.setVisibility(this, Visibility.PUBLIC);
		} else {
			VisibilityExtension.setVisibility(this, Visibility.PRIVATE);	    			
		}
	}
    
    /**
     * returns the playback url to load this form type with optional pre-populated data.
     *
     * @param linkParams optional list of parameters
     * @param documents optional list of MediaSources
     * @return a playback URL (confirmation page)
     * @throws ServiceException of errors accessing the service
     */
    public URL createFormInstance(Map<String, Object> linkParams, List<MediaSource> documents) throws ServiceException {
        // The bare HTML form link is used, and the normalized parameters and documents are passed
        // separately. The final false asks for the playback URL, where the embed variant passes
        // true.
        return Helper.createFormInstance(getService(), getFormTypeLink(null), normalizeParameters(linkParams), documents, false);
    }
    
    /**
     * returns the embeddable javascript link to load this form type with optional pre-populated data.
     *
     * @param linkParams optional list of parameters
     * @param documents optional list of MediaSources
     * @return embeddable javascript
     * @throws ServiceException of errors accessing the service
     */
    public URL createFormInstanceEmbed(Map<String, Object> linkParams, List<MediaSource> documents) throws ServiceException {
        return Helper.createFormInstance(getService(), getFormTypeLink(null), normalizeParameters(linkParams), documents, true);
    }

    /**
     * Creates a MediaSource that contains a document's content, to be used when creating a form instance.
     * Content type is "application/xml".
     *
     * @param name name of the document for which the content corresponds.
     * @param is
     * @return
     */
    public MediaSource createDocumentSource(String name, InputStream is) {
        // The content type is fixed to application/xml. The name tells the server which document
        // this content fills.
        MediaStreamSource source = new MediaStreamSource(is, "application/xml");
        source.setName(name);
        return source;
    }

    /**
     * Creates a MediaSource that contains a document's attachment <b>binary</b> content, to be used when creating a form instance.
     * @param controlName form-relative name of the control (field) bound to the attachment.
     * @param fileName name of the attachment file.
     * @param is attachment binary data.
     * @param contentType content-type of the attchment binary data, if null, defaults to "application/octet-stream".
     * @return a MediaStreamSource.
     */
    public MediaSource createAttachmentSource(String controlName, String fileName, InputStream is, String contentType) {
        // A null or empty content type falls back to application/octet-stream.
        if (contentType == null || contentType.length() == 0) {
            contentType = "application/octet-stream";
        }
        // The attachment flag and file name travel as content-type parameters. For example,
        // "image/png" and "a.png" give "image/png; obvefen-attachment=true; filename=a.png".
        MediaStreamSource source = new MediaStreamSource(is, contentType + "; obvefen-attachment=true" + "; filename=" + fileName);
        // The source is named after the bound control, not the file. The file name goes only into
        // the content type.
        source.setName(controlName);
        return source;
    }

    @Override
    public FormTypeEntry updateMedia(boolean withMedia) throws IOException, ServiceException {
		// Every media update throws. Changing a form type means deleting the entry and inserting a
		// new one.
		throw new UnsupportedOperationException("FormTypeEntry updates not supported at this point. Remove the entry and insert a new one instead");
    }

}
