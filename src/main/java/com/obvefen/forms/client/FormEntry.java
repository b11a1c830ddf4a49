package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.Link;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Entry of a form instance; its id is {@code instanceId!appId!userId}.
 */
public class FormEntry extends BaseEntry<FormEntry> {

    public static final String REL_CONTROLS = "controls";

    public static final String FORM_ENTRY_URL_FORMAT = "api/form/{0}";

    public static URL getEntryURL(URL baseUrl, String id) throws MalformedURLException {
        // The id is the whole instanceId!appId!userId string, inserted into the path as given.
        return new URL(baseUrl, MessageFormat.format(FORM_ENTRY_URL_FORMAT, id));
    }

    public Link getControlFeedLink() {
        // The Atom content type tells the controls feed apart from other links with the same
        // relation.
        return Helper.getFirstLink(getLinks(), REL_CONTROLS, "application/atom+xml");
    }

    /**
     * @return the controls of this instance, or null if the entry has no controls link
     */
    public ControlFeed getControlFeed() throws IOException, ServiceException {
        Link link = getControlFeedLink();
        if (link == null) {
            return null;
        }
        // The href is parsed on its own, not against a base URL, so it must be absolute or the
        // call throws.
        return getService().getFeed(new URL(link.getHref()), ControlFeed.class);
    }
}
