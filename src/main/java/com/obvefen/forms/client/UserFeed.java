package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.ILink;
import com.google.gdata.data.Link;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Feed holding {@link UserEntry} objects.
 * <p>
 * This feed can further be restricted to a specific tenant. To restrict the feed to specific apps
 * or kinds,
 * use one of the {@link FormsService#getUserFeed()}, {@link ApplicationEntry#getUserFeed()},...
 */
public class UserFeed extends BaseFeed<UserFeed, UserEntry> {

    /**
     * URL string format for a user's obvefen user feed.
     * <p>
     * If you use this feed from a self-feed, you should obtain the link via
     * {@link UserEntry#REL_APPS} instead and use that one directly. If you use an admin account,
     * you should provide the tenant you want to get the users for. Otherwise, the service will try
     * to guess the tenant ID from the context.
     * 
     * @see #getFeedURL(URL)
     */
    public static final String USERS_FEED_URL_FORMAT = "api/users";
    
    /**
     * Returns the URL of the user list for a obvefen tenant. The returned URL might be used with the
     * service API calls for retrieving (getFeed), updating (update), or deleting (delete).
     * 
     * @param baseUrl
     *            service base (protocol, host, port) URL (not including any path), e.g.
     *            {@code http://localhost:8080/obvefen/web/tn}
     * @return google data API URL to the user list for a obvefen tenant
     * @throws MalformedURLException
     *             if the string formed doesn't represent a valid URL
     * @see BaseFeed#getSelfLink()
     */
    public static URL getFeedURL(URL baseUrl) throws MalformedURLException {
        // Resolved relative to baseUrl. For example, "/w/tn" gives "/w/api/users", while "/w/tn/"
        // gives "/w/tn/api/users".
        return new URL(baseUrl, USERS_FEED_URL_FORMAT);
    }

    /**
     * Constructs an empty feed.
     */
    public UserFeed() {
        super(UserEntry.class);
    }

    /**
     * {@inheritDoc}
     * 
     * @return the base atom feed link
     * 
     * @see ThemeFeed#getEntryPostLink()
     */
    @Override
    public Link getEntryPostLink() {
        // Looks for the "post" relation with the Atom type, the same lookup ThemeFeed uses. The
        // result is null when the link is absent.
        return getLink("post", ILink.Type.ATOM);
    }
}
