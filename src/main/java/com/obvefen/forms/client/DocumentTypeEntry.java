package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Entry of a document type (an XML document a form type reads or writes).
 */
public class DocumentTypeEntry extends BaseEntry<DocumentTypeEntry> {

    public static final String DOCUMENTTYPE_ENTRY_URL_FORMAT = "api/doctype/{0}";

    public static URL getEntryURL(URL baseUrl, String id) throws MalformedURLException {
        // MessageFormat inserts the id as given, so id "7" gives "api/doctype/7", resolved
        // relative to baseUrl.
        return new URL(baseUrl, MessageFormat.format(DOCUMENTTYPE_ENTRY_URL_FORMAT, id));
    }
}
