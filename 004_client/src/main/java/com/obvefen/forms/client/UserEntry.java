package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.Link;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Entry of type {@link UserFeed}.
 */
public class UserEntry extends BaseEntry<UserEntry> {

    /**
     * Position {0} takes the user id; MessageFormat treats single quotes as escapes, so ids must
     * not contain them.
     */
    public static final String USER_ENTRY_URL_FORMAT = "api/user/{0}";

    /**
     * These rel values must match the links the server puts in the user entry, or the feed getters
     * return null.
     */
    public static final String REL_THEMES = "themes";
    public static final String REL_APPS = "apps";
    public static final String REL_TASKS = "tasks";

    /**
     * Returns the entry API of this user on the host.
     *
     * @param baseUrl  base (scheme://host/Forms) of the host
     * @param id       the db ID of the user (a positive long) or 'me' which
     *                 maps to  the authenticated user that the form server proxy has
     *                 authenticated to the form server.
     */
    public static URL getEntryURL(URL baseUrl, String id) throws MalformedURLException {
        // The base URL should end with a slash; otherwise java.net.URL resolution replaces its
        // last path segment, so ".../Forms" plus "api/user/me" gives ".../api/user/me".
        return new URL(baseUrl, MessageFormat.format(USER_ENTRY_URL_FORMAT, id));
    }

    /**
     * Returns the link from this user's Atom representation that points to the list
     * of available application feed.  If no such link was found, returns null.
     */

    public Link getApplicationFeedLink() {
        // Matches on both rel and the Atom media type, so a "apps" link of another type is
        // ignored.
        return Helper.getFirstLink(getLinks(), REL_APPS, "application/atom+xml");
    }

    /**
     * Fetches this user's list of application feed (an instance of  {@link ApplicationFeed}. Returns
     * null if the feed link was not found in the user entry.
     */
    public ApplicationFeed getApplicationFeed() throws IOException, ServiceException {
        Link link = getApplicationFeedLink();
        if (link == null)
            return null;
        // The href from the server is used as is; a relative href would make new URL throw
        // MalformedURLException, which is an IOException.
        return getService().getFeed(new URL(link.getHref()), ApplicationFeed.class);
    }

    /**
     * Returns the link from this user's Atom representation that points to the list
     * of available theme feed.  If no such link was found, returns null.
     */
    public Link getThemeFeedLink() {
        return Helper.getFirstLink(getLinks(), REL_THEMES, "application/atom+xml");
    }

    /**
     * Fetches this user's list of theme feed (an instance of  {@link ThemeFeed}. Returns
     * null if the feed link was not found in the user entry.
     */
    public ThemeFeed getThemeFeed() throws IOException, ServiceException {
        Link link = getThemeFeedLink();
        if (link == null)
            return null;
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
     * User resources cannot be updated.
     */
    @Override
    public UserEntry update() throws IOException, ServiceException {
        // Always throws, so callers must delete and re-insert; the unchecked exception bypasses
        // the declared IOException and ServiceException.
        throw new UnsupportedOperationException("UserEntry updates not supported at this point. Remove the entry and insert a new one instead");
    }
}
