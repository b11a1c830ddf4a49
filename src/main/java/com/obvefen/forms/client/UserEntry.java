package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.Link;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Entry of a obvefen user.
 */
public class UserEntry extends BaseEntry<UserEntry> {
    /**
     * Value of the link rel attribute that refers to the target form URI for accessing submitted
     * work (default feed view is HTML, you may use <tt>?&#36;view=plain</tt> to get a feed) as well
     * as the parent relationships of the resulting submissions.
     * <p>
     * NOTE: when deleting a user from the obvefen.apps feed, a collection of all its apps is
     * constructed and all the feeds obtained through the <tt>apps</tt> link relation are deleted
     * individually.
     * 
     * @see FormsService#userFeed()
     * @see com.obvefen.forms.client.FormsService#LINK_REL_APPS
     */
    public static final String REL_APPS = "apps";

    /**
     * Value of the link rel attribute that contains the URL to list all user themes.
     */
    public static final String REL_THEMES = "themes";

    /**
     * Value of the link rel attribute that contains the URL to list the user's tasks.
     */
    public static final String REL_TASKS = "tasks";
    
    /**
     * URL string format for a single obvefen user entry (containing the user ID in the {0}
     * placeholder).
     * @see #getEntryURL(URL, String)
     * @see UserEntry#getSelfLink()
     */
    public static final String USER_ENTRY_URL_FORMAT = "api/user/{0}";
    
    /**
     * Returns the URL for editing a particular user. The returned URL might be used with the
     * service API calls for retrieving (getEntry), updating (update), or deleting (delete).
     * 
     * @param baseUrl
     *            service base (protocol, host, port) URL (not including any path), e.g.
     *            {@code http://localhost:8080/obvefen/web/tn}
     * @param id
     *            user ID (e.g. {@code joe@example.com})
     * @return google data API URL for getting, updating or deleting a specific user.
     * @throws MalformedURLException
     *             if the string formed doesn't represent a valid URL or some other entity related
     *             to the URL cannot be found
     * @see UserEntry#getSelfLink()
     */
    public static URL getEntryURL(URL baseUrl, String id) throws MalformedURLException {
        // The id is inserted without URL encoding, so an id containing "/" or "?" changes the
        // resulting path or query. A base without a trailing slash keeps its last segment: base
        // path "/w/tn" with id "7" gives "/w/tn/api/user/7".
        String base = baseUrl.toString();
        return new URL(new URL(base.endsWith("/") ? base : base + "/"), MessageFormat.format(USER_ENTRY_URL_FORMAT, id));
    }

    /**
     * Gets the link that contains the URL to feed operations for accessing this user's URI feeds
     * (same as <tt>feed.getLink("apps", "application/atom+xml")</tt> with
     * additional checks).
     * <p>
     * NOTE: there are some optimisations on the server-side for requests on self-feeds (de:
     * {@code /api/users/{tenant}/{userid}/apps}), thus this may return a more verbose feed than
     * expected.
     * <p>
     * In order to delete a user, a collection of all its apps is constructed and all the feeds
     * obtained through this link relation are deleted individually.
     * 
     * @return link to the apps feed or {@code null} if the link wasn't found (e.g. read-only call
     *         loading all users)
     */
    public Link getApplicationFeedLink() {
        // Returns the first "apps" link with the Atom type. It is null for entries loaded without
        // it, for example in read-only listings.
        return Helper.getFirstLink(getLinks(), REL_APPS, "application/atom+xml");
    }

    /**
     * Gets the feed of this user's app entries, e.g. for creating form data or obtaining links to
     * the application.
     * <p>
     * NOTE: there are some optimisations on the server-side for requests on self-feeds (de:
     * {@code /api/users/{tenant}/{userid}/apps}).
     * 
     * @return a list of this user's app entries or {@code null} if the link wasn't found
     * 
     * @throws IOException
     *             if an error occurred communicating with the server or if the server did not reply
     *             with the correct Atom entry
     * @throws ServiceException
     *             if the server does not support querying ATOM feeds or failed to handle the query
     */
    public ApplicationFeed getApplicationFeed() throws IOException, ServiceException {
        Link link = getApplicationFeedLink();
        if (link == null) {
            return null;
        }
        // Makes no request when the link is missing. A malformed href surfaces as
        // MalformedURLException, which is an IOException.
        return getService().getFeed(new URL(link.getHref()), ApplicationFeed.class);
    }
    
    /**
     * Gets the feed of this user's themes link (same as
     * <tt>feed.getLink({@link UserEntry#REL_THEMES}, "application/atom+xml")</tt>).
     * Themes are added to users either directly through {@code obvefen.user.themes} calls or
     * indirectly as tenant themes, i.e. a user will have access to all of these themes as well.
     * 
     * @return link to the theme feed or {@code null} if the link wasn't found (e.g. read-only call
     *         loading all users)
     */
    public Link getThemeFeedLink() {
        // Same lookup as getApplicationFeedLink, but with the "themes" relation.
        return Helper.getFirstLink(getLinks(), REL_THEMES, "application/atom+xml");
    }

    /**
     * Gets the feed of this user's theme entries, e.g. to list themes or delete them.
     * <p>
     * NOTE: there are some optimisations on the server-side for requests on self-feeds (de:
     * {@code /api/users/{tenant}/{userid}/apps}).
     * 
     * @return the theme feed or {@code null} if the link wasn't found
     * 
     * @throws IOException
     *             if an error occurred communicating with the server or if the server did not reply
     *             with the correct Atom entry
     * @throws ServiceException
     *             if the server does not support querying ATOM feeds or failed to handle the query
     */
    public ThemeFeed getThemeFeed() throws IOException, ServiceException {
        Link link = getThemeFeedLink();
        if (link == null) {
            return null;
        }
        // Makes no request when the link is missing. The feed is fetched with the service this
        // entry was loaded through.
        return getService().getFeed(new URL(link.getHref()), ThemeFeed.class);
    }

    /**
     * Returns the link from this user's Atom representation that points to the list
     * of available task feed.  If no such link was found, returns null.
     */
    public Link getTaskFeedLink() {
        return Helper.getFirstLink(getLinks(), REL_TASKS, "application/atom+xml");
    }

    /**
     * Fetches the task feed (list of task entries) of this user. Returns null if the
     * task feed link is not found in the user entry.
     */
    public TaskFeed getTaskFeed() throws IOException, ServiceException {
        Link link = getTaskFeedLink();
        if (link == null)
            return null;
        return getService().getFeed(new URL(link.getHref()), TaskFeed.class);
    }

    /**
     * Throws UnsupportedOperationException for now.
     */
    @Override
    public UserEntry update() throws IOException, ServiceException {
        // Always throws. Delete the user and insert a new one instead.
        throw new UnsupportedOperationException("UserEntry updates not supported at this point. "
            + "Remove the entry and insert a new one instead");
    }
}
