package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.Link;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Feed holding {@link SubmissionEntry} objects, one page at a time.
 */
public class SubmissionFeed extends BaseFeed<SubmissionFeed, SubmissionEntry> {

    public static final String SUBMISSIONS_FEED_URL_FORMAT = "api/submissions";

    /**
     * Resolved relative to baseUrl, so a base path without a trailing slash loses its last
     * segment: "/a/b" gives "/a/api/submissions".
     */
    public static URL getFeedURL(URL baseUrl) throws MalformedURLException {
        return new URL(baseUrl, SUBMISSIONS_FEED_URL_FORMAT);
    }

    public SubmissionFeed() {
        super(SubmissionEntry.class);
    }

    /**
     * @return the following page or {@code null} if this is the last one
     * @throws ServiceException
     *             if the service reports an error
     */
    public SubmissionFeed getNext() throws ServiceException {
        Link nextLink = getNextLink();
        if (nextLink == null) {
            return null;
        }
        try {
            // A malformed href is an IOException too, so callers see every failure here as a
            // ServiceException.
            return getService().getFeed(new URL(nextLink.getHref()), SubmissionFeed.class);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }
}
