package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Feed holding the {@link DocumentTypeEntry} objects of a form type or a schema.
 */
public class DocumentTypeFeed extends BaseFeed<DocumentTypeFeed, DocumentTypeEntry> {

    public static final String DOCUMENTTYPES_FEED_URL_FORMAT = "api/doctypes";

    public static URL getFeedURL(URL baseUrl) throws MalformedURLException {
        // Resolved relative to baseUrl, so without a trailing slash on baseUrl its last path
        // segment is replaced.
        return new URL(baseUrl, DOCUMENTTYPES_FEED_URL_FORMAT);
    }

    public DocumentTypeFeed() {
        super(DocumentTypeEntry.class);
    }
}
