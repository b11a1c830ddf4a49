package com.obvefen.forms.client;

import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Feed holding {@link TaskEntry} objects.
 * <p>
 * NOTE: on the server-side, the feed will show the tasks of the requesting user. This may be a
 * different set of tasks than requested from the client-side, though.
 * <p>
 * This feed can further be restricted to a specific user if using admin credentials. 
 * To restrict the feed to specific applications and/or kinds, use one of the
 * {@link FormsService#getTaskFeed()}, {@link ApplicationEntry#getTaskFeed()},...
 */
public class TaskFeed extends MediaFeed<TaskFeed, TaskEntry> {

    /**
     * URL string format for a user's obvefen task feed.
     * 
     * @see #getFeedURL(URL)
     */
    public static final String TASK_FEED_URL_FORMAT = "api/tasks";

    /**
     * Value of the link rel attribute that contains the URL to edit a task's myinbox (repost one
     * or more tasks).
     */
    public static final String REL_TASK_LIST = "task-list";

    /**
     * Value of the link rel attribute that contains the URL to edit a task list in an iframe
     * of a web page.
     */
    public static final String REL_TASK_LIST_EMBED = "task-list-embed";

    /**
     * Returns the URL of the task list for a obvefen tenant. The returned URL might be used with the
     * service API calls for retrieving (getFeed), updating (update), or deleting (delete).
     * 
     * @param base
     *            service base (protocol, host, port) URL (not including any path), e.g.
     *            {@code http://localhost:8080/obvefen/web/tn/example.com/user/joe@example.com}
     * @return google data API URL to the task list for a obvefen tenant
     * @throws MalformedURLException
     *             if the string formed doesn't represent a valid URL
     */
    public static URL getFeedURL(URL base) throws MalformedURLException {
        // Resolved relative to base. For example, "/t/user/u" gives "/t/user/api/tasks", while
        // "/t/user/u/" gives "/t/user/u/api/tasks".
        return new URL(base, TASK_FEED_URL_FORMAT);
    }

    /**
     * Constructs an empty feed.
     */
    public TaskFeed() {
        super(TaskEntry.class);
    }

    
    /**
     * Simple wrapper around {@code getNextLink()} and {@link GoogleService#getFeed(URL, Class)}.
     * In case the next link was changed after this feed was loaded, you must make sure to call
     * {@link #setNextLink(Link)} before calling this.
     * 
     * @return the following feed or {@code null} if there is no such feed
     * @throws ServiceException
     *             if the service reports an error
     * 
     * @see #getNextLink()
     * @see GoogleService#getFeed(URL, Class)
     */
    public TaskFeed getNext() throws ServiceException {
        Link nextLink = getNextLink();
        // No next link means this is the last page, so null is returned without a request.
        if (nextLink == null) {
            return null;
        }
        try {
            // Requires this feed to have been loaded through a service; the next page is fetched
            // with that same service.
            return getService().getFeed(new URL(nextLink.getHref()), TaskFeed.class);
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Returns the task list given its link relation to this feed.
     * <p>
     * Insert the links for <tt>taskOwner</tt> and <tt>onInit</tt> into this task list link for
     * handling the task if required and reopening it later on.
     * <p>
     * If linking in $onInit=popup or $onInit=popup,temp, make sure to set the
     * <tt>_browserdocs</tt> parameter appropriately or form data will be lost (see
     * {@link FormsService#LINK_PARAM_BROWSERDOCS}). Additionally, you must pass click events
     * to opening a popup window in a synchronous (non-ajax) call in order to prevent browsers
     * (e.g. Firefox) from blocking the popup.
     * 
     * @param linkParams
     *            any link parameters additional to <tt>taskid</tt> , some of which may be required:
     *            <ul>
     *            <li><tt>_lang</tt> - the user's language as defined in
     *            {@link com.obvefen.forms.shared.i18n.Messages#SUPPORTED_LANGUAGES}</li>,
     *            </ul>
     * @return the task list URL
     */
    public Link getTaskListLink(Map<String, Object> linkParams) {
        // Takes the first task-list link of type text/html. linkParams is passed to the helper as
        // given.
        Link link = Helper.getFirstLink(getLinks(), REL_TASK_LIST, "text/html");
        return Helper.setParameters(link, linkParams);
    }

    /**
     * Returns the task list given its link relation to this feed.
     * <p>
     * Insert the links for <tt>onInit</tt> into this task list link for
     * handling the task and reopening it later on.
     * <p>
     * If linking in $onInit=popup or $onInit=popup,temp, make sure to set the
     * <tt>_browserdocs</tt> parameter appropriately or form data will be lost (see
     * {@link FormsService#LINK_PARAM_BROWSERDOCS}). Additionally, you must pass click events
     * to opening a popup window in a synchronous (non-ajax) call in order to prevent browsers
     * (e.g. Firefox) from blocking the popup.
     * 
     * @param linkParams
     *            any link parameters additional to <tt>taskid</tt>, but may contain
     *            <ul>
     *            <li><tt>_lang</tt> - the user's language as defined in
     *            {@link com.obvefen.forms.shared.i18n.Messages#SUPPORTED_LANGUAGES}</li>,
     *            </ul>
     * @return the embeddable task list URL (HTML)
     */
    public Link getTaskListEmbedLink(Map<String, Object> linkParams) {
        Link link = Helper
        .getFirstLink(getLinks(), REL_TASK_LIST_EMBED, "text/html");
        return Helper.setParameters(link, linkParams);
    }
}
