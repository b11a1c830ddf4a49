package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.OwnerExtension;
import com.google.gdata.data.ILink;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Feed holding {@link ThemeEntry} objects.
 * <p>
 * On the server-side, the feed will show the themes accessible by the requesting user. This may
 * be a different set of themes than by directly accessing a user's theme list through
 * obvefen.user.getThemes. By default, this contains the themes given directly by the authenticated
 * user and the ones defined for the tenant.
 * <p>
 * This feed can further be restricted to a specific user by providing an (admin) user ID. 
 */
public class ThemeFeed extends MediaFeed<ThemeFeed, ThemeEntry> {

    /**
     * URL string format for a tenant's theme feed.
     * 
     * @see #getFeedURL(URL)
     */
    public static final String THEMES_FEED_URL_FORMAT = "api/themes";

    /**
     * Returns the URL for POSTing to a particular theme feed. The returned URL will only
     * POST to themes of this tenant.
     * <p>
     * The returned URL may be used with the service API call <tt>uploadFile</tt> using a
     * {@link com.obvefen.forms.client.ext.ContentExtension}.
     * 
     * @param baseUrl
     *            service base (protocol, host, port) URL (not including any path), e.g.
     *            {@code http://localhost:8080/obvefen/web/tn/example.com}
     * @return google data API URL for getting all/inserting new themes to a specific owner
     * @throws MalformedURLException
     *             if the string formed doesn't represent a valid URL
     * @see #getEntryPostLink()
     */
    public static URL getFeedURL(URL baseUrl) throws MalformedURLException {
        // Resolved relative to baseUrl. For example, base path "/w/tn/t/" gives
        // "/w/tn/t/api/themes", while "/w/tn/t" gives "/w/tn/api/themes".
        return new URL(baseUrl, THEMES_FEED_URL_FORMAT);
    }

    /**
     * Constructs an empty feed, defaulting to a media feed.
     */
    public ThemeFeed() {
        super(ThemeEntry.class);
    }

    /**
     * {@inheritDoc}
     * 
     * @return the base atom feed link
     * 
     * @see UserFeed#getEntryPostLink()
     */
    @Override
    public Link getEntryPostLink() {
        // Looks for the "post" relation with the Atom type. The result is null when the feed
        // carries no such link.
        return getLink("post", ILink.Type.ATOM);
    }

    /**
     * Returns the owner (tenant) for this theme feed.
     * 
     * @return owner of the entries in this theme entry feed or {@code null} if unknown
     */
    public String getOwnerId() {
        // The owner is read from a feed-level extension, so it is null when the feed has none.
        OwnerExtension ownerExt = getExtension(OwnerExtension.class);
        if (ownerExt != null) {
            return ownerExt.getOwnerId();
        }
        return null;
    }

    /**
     * Gets a user entry of the owner of the theme feed. This is similar to
     * {@link FormsService#getUserEntry(String)}.
     * 
     * @return a user entry or {@code null} if the owner is unknown
     * 
     * @throws IOException
     *             if an error occurred communicating with the server or if the server did not reply
     *             with the correct Atom entry
     * @throws ServiceException
     *             if the server failed to handle the query
     */
    public UserEntry getOnwerEntry() throws ServiceException, IOException {
        if (getOwnerId() == null) {
            return null;
        }
        // Requires the feed to come from a FormsService; otherwise the cast throws
        // ClassCastException.
        URL entryUrl = ((FormsService) getService()).getEntryURL(UserEntry.class, getOwnerId());
        return getService().getEntry(entryUrl, UserEntry.class);
    }

    /**
     * This method is not supported.
     * <p>
     * A new empty theme entry cannot be inserted. Insert a new entry, e.g. using
     * {@link ThemeFeed#getEntryPostLink()} with a
     * {@link com.google.gdata.data.media.MediaSource} holding the zipped theme
     * data of an existing theme.
     */
    @Override
    public <T extends ThemeEntry> T insert(T newEntry) throws ServiceException, IOException {
        // Always throws, whatever the entry holds. Themes are added by uploading a MediaSource to
        // the post link.
        throw new UnsupportedOperationException("It is not possible to insert a new, empty theme." +
            " Insert a MediaSource containing an existing theme instead");
    }
}
