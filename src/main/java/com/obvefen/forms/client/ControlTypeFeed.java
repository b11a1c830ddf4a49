/*
 * Typed feed of control-type entries. getFeedURL resolves the relative path against the base, so a
 * base path /forms/ gives /forms/api/controltypes, while /forms without the slash gives
 * /api/controltypes.
 */
package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Feed holding the {@link ControlTypeEntry} objects of a form type.
 */
public class ControlTypeFeed extends BaseFeed<ControlTypeFeed, ControlTypeEntry> {

    public static final String CONTROLTYPES_FEED_URL_FORMAT = "api/controltypes";

    public static URL getFeedURL(URL baseUrl) throws MalformedURLException {
        return new URL(baseUrl, CONTROLTYPES_FEED_URL_FORMAT);
    }

    public ControlTypeFeed() {
        super(ControlTypeEntry.class);
    }
}
