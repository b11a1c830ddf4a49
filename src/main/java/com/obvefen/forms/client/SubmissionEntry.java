package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.KeysExtension;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.Category;
import com.google.gdata.data.Extension;
import com.google.gdata.data.ExtensionDescription;
import com.google.gdata.data.ExtensionPoint;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.util.ParseException;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.XmlParser;
import com.google.gdata.util.common.xml.XmlWriter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Entry of a obvefen submission. Holds information about a submission such as its kind/state or the
 * link to snapshot the work in progress form values.
 * <p>
 * You can obtain SubmissionEntry objects from the corresponding
 * {@code com.obvefen.forms.client.ApplicationEntry.dataEntry(Map, boolean, MediaSource...)}
 * calls or
 * {@code com.obvefen.forms.client.FormsService.getDataEntry(String, String, String)} service call.
 * <p>
 * For example:
 * 
 * <pre>
 * FormsService formsService = new FormsService(&quot;ObvefenSvcTest&quot;);
 * formsService.setUsernameAndPassword(&quot;joe@example.com&quot;, &quot;1234&quot;);
 * URL tenantURL = new URL("http://localhost:8080/obvefen/web/tn/example.com/app/joe@example.com");
 * SubmissionEntry dataEntry = formsService.getDataEntry(
 *     tenantURL,
 *     "CustomerFeedback",
 *     "pending"); // or "saved", or "submitted"
 * </pre>
 * 
 * <p>
 * NOTE: updating a SubmissionEntry is not yet implemented
 * 
 * @see FormsService#getDataEntry(String, String, String)
 */
public class SubmissionEntry extends BaseEntry<SubmissionEntry> {
    /**
     * Value of the link rel attribute that refers to the application entry that contains
     * the form definition of this submission. This entry can be used to obtain links to
     * display the form form in a variety of UI.
     * @see ApplicationEntry#getFormTypePopupLink(java.util.Map)
     */
    public static final String REL_SUBMISSION = "submission";

    /**
     * Value of the link rel attribute that refers to the submission entry that contains
     * the parent form of this submission. This exists if the form is linked to another form.
     */
    public static final String REL_PARENTSUBMISSION = "parent";

    /**
     * URL string format for a single obvefen SubmissionEntry (containing the submission id in the
     * {0} placeholder).
     * @see #getEntryURL(URL, String)
     * @see SubmissionEntry#getSelfLink()
     */
    public static final String SUBMISSION_ENTRY_URL_FORMAT = "api/submission/{0}";

    /** Extension element to determine whether this form has a version. */
    public static final String VERSION_ELEMENT = "version";
    
    /** Extension element to determine whether an error occured with this form. */
    public static final String ERROR_ELEMENT = "error";
    
    /** Extension element to determine why the error occurred. */
    public static final String ERRORDESCRIPTION_ELEMENT = "errorDescription";

    /** Value attribute usually used in obvefen extensions. */
    public static final String VALUE_ATTRIBUTE = "value";

    /** Value of the link rel attribute that contains the snapshot URL */
    public static final String REL_SNAPSHOT = "snapshot";
   
    /**
     * Returns the URL for editing a particular submission. The returned URL might be used with
     * the service API calls for retrieving (getEntry), updating (update), or deleting (delete).
     * 
     * @param baseUrl
     *            service base (protocol, host, port) URL (not including any path), e.g.
     *            {@code http://localhost:8080}
     * @param id
     *            submission ID.
     * @return google data API URL for getting, updating or deleting a specific submission.
     * @throws MalformedURLException
     *             if the string formed doesn't represent a valid URL or some other entity related
     *             to the URL cannot be found
     * @see SubmissionEntry#getSelfLink()
     */
    public static URL getEntryURL(URL baseUrl, String id) throws MalformedURLException {
        // The format result is resolved relative to baseUrl, so a base path without a trailing
        // slash loses its last segment. For example, base path "/a/b/" with id "42" gives
        // "/a/b/api/submission/42", while "/a/b" gives "/a/api/submission/42". The id is inserted
        // as is, with no URL encoding.
        return new URL(baseUrl, MessageFormat.format(SUBMISSION_ENTRY_URL_FORMAT, id));
    }

    /**
     * Error state of this submission.
     */
    private Boolean error;
    
    /**
     * Error description of this submission.
     */
    private String errorDescription;

    /**
     * Returns whether this submission is in an error state.
     * @return whether this submission is in an error state.
     */
    public boolean isError() {
        // error stays null until an error element has been parsed. Null counts as "no error", and
        // the null check keeps the unboxing from throwing.
        return error != null && error;
    }

    /**
     * Returns this submission's error description.
     * <p>
     * NOTE: only a valid value of an error state is in error.
     * @return this submission's error description.
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    /* (non-Javadoc)
     * @see com.google.gdata.data.BaseEntry#declareExtensions(com.google.gdata.data.ExtensionProfile)
     */
    @Override
    public void declareExtensions(ExtensionProfile extProfile) {
        // All three elements below are declared against this entry's own class. getExtension
        // answers that class with this object, which ties the declarations to this entry's
        // getHandler.
        extProfile.declare(getClass(), KeysExtension.getDefaultDescription());

        // declare: <obvefen:error>
        ExtensionDescription desc = new ExtensionDescription();
        desc.setExtensionClass(getClass());
        desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
        desc.setLocalName(ERROR_ELEMENT);
        // Aggregate and non-repeatable: at most one such element is expected per entry, and it is
        // held by this entry rather than by a separate extension object.
        desc.setAggregate(true);
        desc.setImmutable(true);
        desc.setRepeatable(false);
        extProfile.declare(getClass(), desc);
        
        // declare: <obvefen:version>
        desc = new ExtensionDescription();
        desc.setExtensionClass(getClass());
        desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
        desc.setLocalName(VERSION_ELEMENT);
        desc.setAggregate(true);
        desc.setImmutable(true);
        desc.setRepeatable(false);
        extProfile.declare(getClass(), desc);

        // declare: <obvefen:errorDescription>
        desc = new ExtensionDescription();
        desc.setExtensionClass(getClass());
        desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
        desc.setLocalName(ERRORDESCRIPTION_ELEMENT);
        desc.setAggregate(true);
        desc.setImmutable(true);
        desc.setRepeatable(false);
        extProfile.declare(getClass(), desc);
    }

    /**
     * Tries to find the kind from the given list of {@link com.google.gdata.data.Category}
     * objects.
     * 
     * @return the kind of this submission or {@code null} if it could not be determined.
     * @see ApplicationEntry#getKind()
     */
    @Override
    public String getKind() {
        // The first category with the kind scheme wins. Null is returned when none matches,
        // including when there are no categories at all.
        for (Category category : getCategories()) {
            if ("http://schemas.obvefen.com/fdata/2008#kind".equals(category.getScheme())) {
                return category.getTerm();
            }
        }
        return null;
    }

    /**
     * Tries to find the state from the given list of {@link com.google.gdata.data.Category}
     * objects.
     * 
     * @return the state of this submission or {@code null} if it could not be determined.
     * @see ApplicationEntry#getState()
     */
    public String getState() {
        // The state is carried in the submissionstate category scheme; TaskEntry reads the same
        // scheme.
        for (Category category : getCategories()) {
            if ("http://schemas.obvefen.com/fdata/2008#submissionstate".equals(category.getScheme())) {
                return category.getTerm();
            }
        }
        return null;
    }

    /**
     * Throws UnsupportedOperationException for now.
     */
    @Override
    public SubmissionEntry update() throws IOException, ServiceException {
        // Always throws, before any request is made.
        throw new UnsupportedOperationException(
            "SubmissionEntry updates not supported at this point");
    }

    /**
     * Returns the keys extension associated with this submission data entry if it sits in a query
     * form. Create it if it is null.
     * 
     * @return the keys extension or an empty one
     */
    public KeysExtension getKeys() {
        return KeysExtension.get(this, true);
    }

    /**
     * Returns a list of all available document links for this entry.
     * <p>
     * <b>NOTE</b>: Use
     * {@link #getFormTypeLink(java.util.Map)}
     * for getting a link to display this submission entry as a synchronous
     * HTML page (e.g. in a browser).
     * 
     * @return list of document links
     */
    public List<Link> getDocumentLinks() {
        // A null content type disables the filter, so every "document" link is returned.
        return getDocumentLinks(null);
    }

    /**
     * Returns a list of all available document links for this entry that match the given content
     * type, if given.
     * <p>
     * <b>NOTE</b>: Use
     * {@link #getFormTypeLink(java.util.Map)}
     * for getting a link to display this submission entry as a synchronous
     * HTML page (e.g. in a browser).
     * 
     * @param contentType
     *            a content type for which to filter the returned links ({@code null} for all
     *            document links) - must be a valid MIME type otherwise
     * @return a list of valid URLs that point to a document likely of MIME type contentType or all
     *         document links if no content type was given
     */
    public List<Link> getDocumentLinks(String contentType) {
        return getLinks("document", contentType);
    }
    
    /**
     * Returns the link for synchronously accessing this form as a complete html page, e.g. in a
     * normal browser on your web server.
     * <p>
     * For other types of UIs or display modes see {@link #getFormTypePopupLink(java.util.Map)} or
     * {@link #getFormTypeEmbedLink(java.util.Map)}.
     * <p>
     * NOTE: The returned link will point to a cached version of the form. To get a new,
     * unshared form, use {@link ApplicationEntry#dataEntry(java.util.Map, boolean)} or
     * {@link ApplicationEntry#dataEntryEmbed(java.util.Map, boolean)} instead, or add an extra
     * parameter <tt>_d</tt> with a unique value to your link, e.g. using an instance of
     * {@link java.util.Random}.
     * 
     * @param linkParams
     *            a list of parameters to add to the returned link
     * @return the {@link Link} to store the initial data
     * 
     * @throws ServiceException
     *             if a formtype link cannot be found in the list of available links
     * @see FormsService#LINK_REL_FORMTYPE
     */
    public Link getFormTypeLink(Map<String, Object> linkParams) throws ServiceException {
        Link l = Helper.getFirstLink(getLinks(), "formtype",
            "text/html");
        // When onInit or onSubmit is present, the caller's map is changed in place: _method=get and
        // _browserdocs=true are added and stay in the map after return. A null map skips this
        // step.
        if(linkParams != null && (linkParams.containsKey("onInit") ||
            linkParams.containsKey("onSubmit"))) {
            linkParams.put("_method", "get");
            linkParams.put("_browserdocs", Boolean.TRUE.toString());
        }
        return Helper.setParameters(l, linkParams);
    }

    /**
     * Returns the link for accessing this form as a popup window embedded in a web page.
     * 
     * @param linkParams
     *            a list of parameters to add to the returned link
     * @return the {@link Link} to store the initial data
     * 
     * @throws ServiceException
     *             if a formtype link cannot be found in the list of available links
     * @see FormsService#LINK_REL_FORMTYPE_POPUP
     * @see ApplicationEntry#getFormTypeEmbedLink(java.util.Map)
     */
    public Link getFormTypePopupLink(Map<String, Object> linkParams) throws ServiceException {
        Link l = Helper.getFirstLink(getLinks(), "formtype-popup",
            "text/html");
        return Helper.setParameters(l, linkParams);
    }

    /**
     * Returns the link for accessing this form from within an embedded iframe of a web page.
     * <p>
     * NOTE: The returned link will point to a cached version of the form. To get a new,
     * unshared form, use {@link ApplicationEntry#dataEntry(java.util.Map, boolean)} or
     * {@link ApplicationEntry#dataEntryEmbed(java.util.Map, boolean)} instead, or add an extra
     * parameter <tt>_d</tt> with a unique value to your link, e.g. using an instance of
     * {@link java.util.Random}.
     * 
     * @param linkParams
     *            a list of parameters to add to the returned link
     * @return the {@link Link} to store the initial data
     * 
     * @see FormsService#LINK_REL_FORMTYPE
     * @see ApplicationEntry#getFormTypePopupLink(java.util.Map)
     */
    public Link getFormTypeEmbedLink(Map<String, Object> linkParams) {
        Link l = Helper.getFirstLink(getLinks(), "formtype",
            "text/javascript");
        if(linkParams != null && (linkParams.containsKey("onInit") ||
            linkParams.containsKey("onSubmit"))) {
            linkParams.put("_method", "get");
            linkParams.put("_browserdocs", Boolean.TRUE.toString());
        }
        return Helper.setParameters(l, linkParams);
    }

    /**
     * Returns a list of all available snapshot links for this submission entry.
     * 
     * @return list of snapshot links
     * 
     * @see #REL_SNAPSHOT
     * @see ApplicationEntry#getSnapshotLinks()
     */
    public List<Link> getSnapshotLinks() {
        return getLinks(REL_SNAPSHOT, null);
    }

    /**
     * Finds the first snapshot link for this submission entry matching a given content type.
     * 
     * @param contentType
     *            the content type this document must be of
     * @return the link for accessing the snapshot or {@code null} if not found
     */
    public Link getSnapshotLink(String contentType) {
        // Returns the first matching snapshot link, or null when the list is null or empty.
        List<Link> links = getLinks(REL_SNAPSHOT, contentType);
        if (links != null && links.size() > 0) {
            return links.get(0);
        }
        return null;
    }

    /**
     * Creates a new form instance from this data entry (will create a form parented to this data
     * entry without initial data). Uses all data added to the document or snapshot after the form
     * instance URL was obtained, i.e. through
     * {@link #getDocumentLinks(String) getDocumentLinks()} or
     * {@link #getSnapshotLinks() getSnapshotLinks()} and
     * {@link #getFormTypeLink(java.util.Map) getFormTypeLink()}.
     * 
     * @param linkParams
     *            link parameters - may contain <tt>keys</tt> for applications in query mode
     * @param documents
     *            documents to add to the form's data
     * @return the URL to the newly created form
     * @throws ServiceException
     *             if a form type link cannot be found in the list of available links
     */
    public URL createFormInstance(Map<String, Object> linkParams, List<MediaSource> documents)
            throws ServiceException {
        // The link is fetched with a null map, so the onInit additions above are never written
        // into linkParams here. linkParams reaches the helper unchanged.
        return Helper.createFormInstance(getService(), getFormTypeLink(null), linkParams, documents,
            false);
    }

    /**
     * Creates a new form embed with a form instance from this data entry (will create a form
     * instance parented to this data entry without initial data). Uses all data added to the
     * document or snapshot after the form instance URL was obtained, i.e. through
     * {@link #getDocumentLinks(String) getDocumentLinks()} or
     * {@link #getSnapshotLinks() getSnapshotLinks()} and
     * {@link #getFormTypeEmbedLink(java.util.Map) getFormTypeEmbedLink()}.
     * 
     * @param linkParams
     *            link parameters - may contain <tt>keys</tt> for applications in query mode
     * @param documents
     *            documents to add to the form's data
     * @return the URL to the newly created form
     * @throws ServiceException
     *             if a form type link cannot be found in the list of available links
     */
    public URL createFormInstanceEmbed(Map<String, Object> linkParams, List<MediaSource> documents)
            throws ServiceException {
        // Uses the same "formtype" text/html link as createFormInstance; only the final argument
        // differs (true here).
        return Helper.createFormInstance(getService(), getFormTypeLink(null), linkParams, documents,
            true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Extension> T getExtension(Class<T> extensionClass) {
        // Exact runtime-class match, the same class the declarations in declareExtensions were
        // registered with. Every other class is looked up normally.
        if (extensionClass == getClass()) {
            return (T) this;
        }
        return super.getExtension(extensionClass);
    }
  
    
    /**
     * Generates XML of this object.
     * 
     * @param w
     *            XML writer
     * @throws IOException
     *             error writing XML
     */
    @Override
    public void generate(XmlWriter w, ExtensionProfile extProfile) throws IOException {
        // Only the two fields set in getHandler are written, and each is skipped while null. The
        // error attribute carries isError(), so it is written as a boolean.
        if (error != null) {
            List<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
            attrs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE, isError()));
            generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, ERROR_ELEMENT, attrs, null);
            w.endElement(FormsService.OBVEFEN_SCHEMA_NS, ERROR_ELEMENT);
        }

        if (errorDescription != null) {
            List<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
            attrs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE, getErrorDescription()));
            generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, ERRORDESCRIPTION_ELEMENT, attrs,
                null);
            w.endElement(FormsService.OBVEFEN_SCHEMA_NS, ERRORDESCRIPTION_ELEMENT);
        }
    }

    /**
     * Obtains a specific element handler for the named extension. The default implementation
     * delegates to the ExtensionPoint base class using any extension declarations that have been
     * provided.
     * 
     * @param extProfile
     *            extension profile
     * @param namespace
     *            namespace
     * @param localName
     *            local name
     * @param attrs
     *            list of attributes from the parent element
     * @return element handler
     */
    @Override
    public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile, String namespace,
            String localName, Attributes attrs) {
        // Only elements in this namespace with the error or errorDescription local names are
        // handled here. Everything else, including the version element, goes to the default
        // handling.
        if (namespace.equals("http://schemas.obvefen.com/fdata/2008")) {
            // handle error element
            if (localName.equals(ERROR_ELEMENT)) {
                return new Handler(extProfile) {
                    @Override
                    public void processAttribute(String namespace, String localName, String value)
                            throws ParseException {
                        if (VALUE_ATTRIBUTE.equals(localName)) {
                            // Exact, case-sensitive match: "TRUE" or "1" parse as false. Any
                            // parsed value still makes error non-null, so generate writes it back.
                            // A missing value attribute leaves error null.
                            error = "true".equals(value);
                        }
                    }
                };
            }
            
            // handle error description element
            if (localName.equals(ERRORDESCRIPTION_ELEMENT)) {
                return new Handler(extProfile) {
                    @Override
                    public void processAttribute(String namespace, String localName, String value)
                            throws ParseException {
                        if (VALUE_ATTRIBUTE.equals(localName)) {
                            // The raw attribute text is stored without trimming. If the attribute
                            // is absent, the field stays null and generate skips it.
                            errorDescription = value;
                        }
                    }
                };
            }
        }
        return super.getHandler(extProfile, namespace, localName, attrs);
    }

    /**
     * Simple handler for extension elements.
     */
    private class Handler extends ExtensionPoint.ExtensionHandler {

        public Handler(ExtensionProfile extProfile) {
            super(extProfile, SubmissionEntry.class);
        }
    }
}
