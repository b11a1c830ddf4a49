package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.ResetToStepExtension;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.Category;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Entry of a obvefen task. A task can have at least an assignee and task details with a parent
 * similar to a submission.
 * <p>
 * You can obtain TaskEntry objects from {@link TaskFeed} feeds.
 * <p>
 * For example:
 * 
 * <pre>
 * FormsService formsService = new FormsService(&quot;ObvefenTestApp&quot;);
 * formsService.setUsernameAndPassword(&quot;joe@example.com&quot;, &quot;1234&quot;);
 * URL feedUrl = new URL(&quot;http://localhost:8080/obvefen/web/tn/example.com/user/joe@example.com/tasks&quot;);
 * TaskFeed taskFeed = formsService.getFeed(feedUrl, TaskFeed.class);
 * TaskEntry entry = taskFeed.getEntries().get(0);
 * </pre>
 * 
 * <p>
 * NOTE: deleting a TaskEntry is not yet implemented
 * 
 * @see FormsService#getTaskFeed()
 */
public class TaskEntry extends BaseEntry<TaskEntry> {
    public static final String REL_TASK = "task";

    public static final String REL_PARENTTASK = "parent";

    /**
     * {0} takes the task id. The result is resolved relative to the base URL given to getEntryURL.
     */
    public static final String TASK_ENTRY_URL_FORMAT = "api/task/{0}";
    
    /**
     * Returns the URL for editing a particular task. The returned URL might be used with
     * the service API calls for retrieving (getEntry), updating (update), or deleting (delete).
     * 
     * @param baseUrl
     *            service base (protocol, host, port) URL (not including any path), e.g.
     *            {@code http://localhost:8080/obvefen/web/tn/example.com/user/joe@example.com}
     * @param id
     *            task ID
     * @return google data API URL for getting, updating or deleting a specific task.
     * @throws MalformedURLException
     *             if the string formed doesn't represent a valid URL or some other entity related
     *             to the URL cannot be found
     */
    public static URL getEntryURL(URL baseUrl, String id) throws MalformedURLException {
        // The base in the example above has no trailing slash; its last segment is kept. For
        // example, base path "/x/user/u" with id "7" gives "/x/user/u/api/task/7".
        String base = baseUrl.toString();
        return new URL(new URL(base.endsWith("/") ? base : base + "/"), MessageFormat.format(TASK_ENTRY_URL_FORMAT, id));
    }

    /* (non-Javadoc)
     * @see com.google.gdata.data.BaseEntry#declareExtensions(com.google.gdata.data.ExtensionProfile)
     */
    @Override
    public void declareExtensions(ExtensionProfile extProfile) {
        // Needed so the reset-to-step element is recognised when this entry is parsed and written.
        extProfile.declare(getClass(), ResetToStepExtension.getDefaultDescription());
    }
    
    /**
     * Sets the activity name to which this task should be reset.
     * 
     * @param activityName
     *            a valid activity name, inside the application this task belongs to
     */
    public void setResetToStep(String activityName) {
        ResetToStepExtension.setActivityName(this, activityName);
    }

    /**
     * Tries to find the kind from the given list of {@link com.google.gdata.data.Category} objects.
     * 
     * @return the kind of this entry or {@code null} if it could not be determined
     * 
     * @see ApplicationEntry#getKind()
     */
    @Override
    public String getKind() {
        for (Category category : getCategories()) {
            if ("http://schemas.obvefen.com/fdata/2008#kind".equals(category.getScheme())) {
                return category.getTerm();
            }
        }
        return null;
    }

    /**
     * Tries to find the state from the given list of {@link com.google.gdata.data.Category} objects.
     * 
     * @return the state of this entry or {@code null} if it could not be determined
     * 
     * @see ApplicationEntry#getState()
     */
    public String getState() {
        // Uses the submissionstate scheme, the same one SubmissionEntry uses. Returns null when no
        // category matches.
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
    public void delete() throws IOException, ServiceException {
        // Always throws, before any request is made.
        throw new UnsupportedOperationException("TaskEntry deletes not supported at this point");
    }

    /**
     * Returns the documents for this task.
     * <p>
     * NOTE: Use {@link #getFormTypeLink(java.util.Map)} for getting a link to display this
     * submission entry as a synchronous HTML page (e.g. in a browser).
     * 
     * @param contentTypeFilter
     *            content type the links must have, or {@code null} for all document links
     * @return list of document links
     */
    public List<Link> getDocumentLink(String contentTypeFilter) {
        // Always returns a new list, never null; it is empty when nothing matches. The type
        // comparison is exact, so "text/html; charset=UTF-8" does not match a "text/html" filter,
        // and links with no type are dropped whenever a filter is given.
        List<Link> links = new ArrayList<Link>();
        for (Link link : getLinks()) {
            if (!"document".equals(link.getRel())) {
                continue;
            }
            if (contentTypeFilter == null || contentTypeFilter.equals(link.getType())) {
                links.add(link);
            }
        }
        return links;
    }

    /**
     * Returns the link for displaying the form associated with this task as a complete HTML page.
     * 
     * @param linkParams
     *            a list of parameters to add to the returned link
     * @return the {@link Link} to display the form as a HTML page
     * 
     * @throws ServiceException
     *             if a obvefen HTML form type link cannot be found in the list of available links
     * @see FormsService#LINK_REL_FORMTYPE
     */
    public Link getFormTypeLink(Map<String, Object> linkParams) throws ServiceException {
        Link l = Helper.getFirstLink(getLinks(), "formtype",
            "text/html");
        // When onInit or onSubmit is present, the caller's map is changed in place: _method=get and
        // _browserdocs=true are added and remain after return. A null map skips this step.
        if(linkParams != null && (linkParams.containsKey("onInit") ||
            linkParams.containsKey("onSubmit"))) {
            linkParams.put("_method", "get");
            linkParams.put("_browserdocs", Boolean.TRUE.toString());
        }
        return Helper.setParameters(l, linkParams);
    }

    /**
     * Creates a new form instance from this data entry (will create a form parented to this data
     * entry without initial data). Uses all data added to the document after the form
     * instance URL was obtained, i.e. through {@link #getDocumentLink(String)} and
     * {@link #getFormTypeLink(java.util.Map)} together with this
     * method's <tt>onInit</tt> parameter!
     * 
     * @param linkParams
     *            link parameters - may contain <tt>keys</tt>for applications in query mode but
     *            usually contains a <tt>onInit</tt> value
     * @param initialData
     *            documents to add to the form's data
     * @return the URL to the newly created form
     * @throws ServiceException
     *             if a obvefen form type link cannot be found in the list of available links
     */
    public URL createFormInstance(Map<String, Object> linkParams, List<MediaSource> initialData)
            throws ServiceException {
        // The link is fetched with a null map, so linkParams is not altered by getFormTypeLink. It
        // reaches the helper as given.
        return Helper.createFormInstance(getService(), getFormTypeLink(null), linkParams,
            initialData, false);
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
     * unshared form, use exit the task and then start the task again as long as it has a parent
     * submission.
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
        // Same in-place change to the caller's map as in getFormTypeLink.
        if(linkParams != null && (linkParams.containsKey("onInit") ||
            linkParams.containsKey("onSubmit"))) {
            linkParams.put("_method", "get");
            linkParams.put("_browserdocs", Boolean.TRUE.toString());
        }
        return Helper.setParameters(l, linkParams);
    }
}
