/*
 * Represents a schema entry from the forms service, with its owner id held in an OwnerExtension
 * declared for this class. The owner id leads to an ApplicationEntry fetched through the
 * FormsService, and the link with rel doctypes leads to a DocumentTypeFeed; each fetch returns
 * null when the id or link is absent. update and updateMedia both throw, so changing a schema
 * means deleting the entry and inserting another.
 */
package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.OwnerExtension;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaEntry;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

public class SchemaEntry extends MediaEntry<SchemaEntry> {

    public static final String SCHEMA_ENTRY_URL_FORMAT = "api/schema/{0}";
	public static final String REL_DOCUMENTTYPES = "doctypes";

	public static URL getEntryURL(URL serviceUrl, String id) throws MalformedURLException {
        return new URL(serviceUrl, MessageFormat.format(SCHEMA_ENTRY_URL_FORMAT, id));
    }
    
	@Override
    public void declareExtensions(ExtensionProfile extProfile) {
        // Registering the owner extension here lets parsed entries keep their owner element, which
        // getOwnerId reads back.
        extProfile.declare(getClass(), OwnerExtension.getDefaultDescription());
    }
    
    public String getOwnerId() {
        return OwnerExtension.getOwnerId(this);
    }
    
    public ApplicationEntry getOnwerEntry() throws ServiceException, IOException {
	    if (getOwnerId() == null) {
	        return null;
	    }
	    
	    // The cast requires the entry to have been loaded through a FormsService; any other
	    // service type raises ClassCastException.
	    URL entryUrl = ((FormsService)getService()).getEntryURL(ApplicationEntry.class, getOwnerId());
	    return this.getService().getEntry(entryUrl, ApplicationEntry.class);
	}
    
    public Link getDocumentTypeFeedLink() {
		// A null result is treated by getDocumentTypeFeed as having no document type feed.
		return Helper.getFirstLink(getLinks(), REL_DOCUMENTTYPES, "application/atom+xml");
    }
    
    public DocumentTypeFeed getDocumentTypeFeed() throws MalformedURLException, IOException, ServiceException {
        Link l = getDocumentTypeFeedLink();
        if (l == null) {
            return null;
        }
        
        return getService().getFeed(new URL(l.getHref()), DocumentTypeFeed.class);
    }
    
    @Override
    public SchemaEntry update() throws IOException, ServiceException {
        throw new UnsupportedOperationException("SchemaEntry updates not supported at this point. Remove the entry and insert a new one instead");
    }

    @Override
    public SchemaEntry updateMedia(boolean alt) throws IOException, ServiceException {
        throw new UnsupportedOperationException("SchemaEntry updates not supported at this point. Remove the entry and insert a new one instead");
    }
}
