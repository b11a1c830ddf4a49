package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Feed holding the form types offered as templates for new form types.
 */
public class FormTypeTemplateFeed extends BaseFeed<FormTypeTemplateFeed, FormTypeEntry> {

    public static final String FORMTYPETEMPLATES_FEED_URL_FORMAT = "api/formtypetemplates";

    public static URL getFeedURL(URL baseUrl) throws MalformedURLException {
        return new URL(baseUrl, FORMTYPETEMPLATES_FEED_URL_FORMAT);
    }

    public FormTypeTemplateFeed() {
        super(FormTypeEntry.class);
    }
}
