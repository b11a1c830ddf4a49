/*
 * Holds the schema entries listed at the api/schemas path of the forms service. An OwnerExtension
 * on the feed names the owning application, and getOwnerEntry fetches that ApplicationEntry
 * through the FormsService, wrapping I/O and service failures in RuntimeException. createEntry
 * looks up that owner to tag new entries, and insert always throws because a schema has to be sent
 * as media content rather than as an empty entry.
 */
package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.OwnerExtension;
import com.google.gdata.data.ILink;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class SchemaFeed extends MediaFeed<SchemaFeed, SchemaEntry> {

    public static final String SCHEMAS_FEED_URL_FORMAT = "api/schemas";

    /**
     * Resolved like SchemaEntry.getEntryURL: api/schemas replaces the last path segment of
     * serviceUrl unless that URL ends in a slash.
     */
    public static URL getFeedURL(URL serviceUrl) throws MalformedURLException {
        return new URL(serviceUrl, SCHEMAS_FEED_URL_FORMAT);
    }

    public SchemaFeed() {
        // Passing the entry class lets the base feed build SchemaEntry instances both when parsing
        // and in createEntry.
        super(SchemaEntry.class);
    }
    
    /**
     * Get the "post" link.
     * @return the post link on which to post new entries
     */
    @Override
    public Link getEntryPostLink() {
        return getLink("post", ILink.Type.ATOM);
    }

    public String getOwnerId() {
        OwnerExtension ownerExt = super.getExtension(OwnerExtension.class);
        if (ownerExt != null) {
            return ownerExt.getOwnerId();
        } else {
            return null;
        }
    }
    
    public ApplicationEntry getOwnerEntry() {
        if (getOwnerId() == null) {
            return null;
        }
        
        // The cast requires the feed to have been loaded through a FormsService; any other service
        // type raises ClassCastException.
        URL entryUrl = ((FormsService)super.getService()).getEntryURL(ApplicationEntry.class, getOwnerId());
        try {
            return super.getService().getEntry(entryUrl, ApplicationEntry.class);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (ServiceException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public SchemaEntry createEntry() {
        // The owner is fetched from the service on every call, so creating an entry on an owned
        // feed costs a network request.
        ApplicationEntry owner = getOwnerEntry();
        if (owner != null) {
            return createEntry(owner);
        } else {
            return super.createEntry();
        }
    }
    
    public SchemaEntry createEntry(ApplicationEntry appEntry) {
        // Null is rejected up front because the application's id is read below.
        if( appEntry == null ){
            throw new IllegalArgumentException( "Application entry parameter is null" );
        }
        SchemaEntry entry = createEntry();
        // The application id becomes the entry's owner, which SchemaEntry.getOwnerId later reads
        // back.
        entry.addExtension( new OwnerExtension( appEntry.getId() ) );
        return entry;
    }
    
    @Override
    public <T extends SchemaEntry> T insert(T entry) throws ServiceException, IOException {
        throw new UnsupportedOperationException("It is not possible to insert a new, empty schema. Insert a MediaSource containing an existing schema instead");
    }    
}
