package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.OwnerExtension;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.media.MediaEntry;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Entry of a user theme.
 * <p>
 * You can obtain ThemeEntry objects from the corresponding {@code themeFeed} feeds, e.g.
 * {@link UserEntry#getThemeFeed()} and some entries from {@code applicationFeed} feeds.
 * <p>
 * For example:
 * 
 * <pre>
 * FormsService formsService = new FormsService(&quot;ObvefenSvcTest&quot;);
 * formsService.setUsernameAndPassword(&quot;joe@example.com&quot;, &quot;1234&quot;);
 * URL feedUrl = new URL(&quot;http://localhost:8080/obvefen/web/tn/example.com/feeds/themes&quot;);
 * ThemeFeed themeFeed = formsService.getFeed(feedUrl, ThemeFeed.class);
 * ThemeEntry themeEntry = themeFeed.getEntries().get(0);
 * </pre>
 * 
 * <p>
 * NOTE: updating a ThemeEntry is not yet implemented
 * 
 * @see FormsService#getThemeFeed()
 */
public class ThemeEntry extends MediaEntry<ThemeEntry> {
    /**
     * URL string format for a single obvefen theme entry (containing the theme ID
     * in the {0} placeholder).
     * @see #getEntryURL(URL, String)
     * @see MediaEntry#getEditLink()
     */
    public static final String THEME_ENTRY_URL_FORMAT = "api/theme/{0}";

    /**
     * Returns the URL for editing a particular theme. The returned URL might be used with
     * the service API calls for retrieving (getEntry), updating (update), or deleting (delete).
     * 
     * @param baseUrl
     *            service base (protocol, host, port) URL (not including any path), e.g.
     *            {@code http://localhost:8080/obvefen/web/tn/example.com}
     * @param id
     *            theme ID (found in the owning {@link UserEntry})
     * @return google data API URL for getting, updating or deleting a specific theme.
     * @throws MalformedURLException
     *             if the string formed doesn't represent a valid URL or some other entity related
     *             to the URL cannot be found
     * @see MediaEntry#getEditLink()
     */
    public static URL getEntryURL(URL baseUrl, String id) throws MalformedURLException {
        // Resolved below baseUrl, with or without its trailing slash. For example, base path
        // "/w/tn/t" with id "9" gives "/w/tn/t/api/theme/9".
        String base = baseUrl.toString();
        return new URL(new URL(base.endsWith("/") ? base : base + "/"), MessageFormat.format(THEME_ENTRY_URL_FORMAT, id));
    }

    /* (non-Javadoc)
     * @see com.google.gdata.data.BaseEntry#declareExtensions(com.google.gdata.data.ExtensionProfile)
     */
    @Override
    public void declareExtensions(ExtensionProfile extProfile) {
        // Without this declaration the owner element is not recognised, and getOwnerId would find
        // nothing.
        extProfile.declare(getClass(), OwnerExtension.getDefaultDescription());
    }

    /**
     * Returns the owner (tenant) for this theme entry.
     * 
     * @return owner of this theme entry or {@code null} if unknown
     */
    public String getOwnerId() {
        return OwnerExtension.getOwnerId(this);
    }

    /**
     * Gets a user entry of the owner of this theme. This is similar to {@link
     * FormsService#getUserEntry(String)}.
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
        // An unknown owner returns null without contacting the server.
        if (getOwnerId() == null) {
            return null;
        }
        // Requires the entry to come from a FormsService. Any other service type fails the cast
        // with ClassCastException.
        URL entryUrl = ((FormsService) getService()).getEntryURL(UserEntry.class, getOwnerId());
        return getService().getEntry(entryUrl, UserEntry.class);
    }

    /**
     * Throws UnsupportedOperationException for now.
     */
    @Override
    public ThemeEntry update() throws IOException, ServiceException {
        // Always throws. Delete the theme and insert a new one instead.
        throw new UnsupportedOperationException("ThemeEntry updates not supported at this point. " +
            "Remove the entry and insert a new one instead");
    }

    /**
     * Throws UnsupportedOperationException for now.
     */
    @Override
    public ThemeEntry updateMedia(boolean updateMetadata) throws IOException, ServiceException {
        // Same as update: media updates always throw, whatever the value of updateMetadata.
        throw new UnsupportedOperationException("ThemeEntry updates not supported at this point. " +
            "Remove the entry and insert a new one instead");
    }
}
