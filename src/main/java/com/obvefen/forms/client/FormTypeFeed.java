package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.OwnerExtension;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.ILink;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaFeed;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Feed holding the {@link FormTypeEntry} objects of an application (its formtypes or flowtypes).
 */
public class FormTypeFeed extends MediaFeed<FormTypeFeed, FormTypeEntry> {

    public static final String FORMTYPES_FEED_URL_FORMAT = "api/formtypes";

    public static URL getFeedURL(URL baseUrl) throws MalformedURLException {
        // Resolved relative to baseUrl like the other feed paths, so baseUrl needs a trailing
        // slash to keep its last segment.
        return new URL(baseUrl, FORMTYPES_FEED_URL_FORMAT);
    }

    public FormTypeFeed() {
        super(FormTypeEntry.class);
    }

    @Override
    public Link getEntryPostLink() {
        // New form types are posted to the link with rel "post" and the Atom type.
        return getLink("post", ILink.Type.ATOM);
    }

    /**
     * @return the id of the application that owns this feed
     */
    public String getOwnerId() {
        // A feed without the owner element reports null.
        OwnerExtension ownerExt = getExtension(OwnerExtension.class);
        if (ownerExt != null)
            return ownerExt.getOwnerId();
        return null;
    }

    @Override
    public void declareExtensions(ExtensionProfile extProfile) {
        // Without this declaration the owner element is not parsed into an OwnerExtension, and
        // getOwnerId returns null.
        extProfile.declare(getClass(), OwnerExtension.getDefaultDescription());
    }
}
