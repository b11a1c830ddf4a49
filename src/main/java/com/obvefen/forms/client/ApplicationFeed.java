package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.OwnerExtension;
import com.google.gdata.data.ILink;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaFeed;
import com.google.gdata.data.media.MediaStreamSource;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class representing the applications resource
 */
public class ApplicationFeed extends MediaFeed<ApplicationFeed, ApplicationEntry> {

	public static final String APPS_FEED_URL_FORMAT = "api/apps";

	/**
	 * Returns the URL for the applications resource
	 * @param baseUrl the base
	 * @return
	 * @throws MalformedURLException
	 */
	public static URL getFeedURL(URL baseUrl) throws MalformedURLException {
		// Resolves "api/apps" against the base, so the base needs a trailing slash to keep its
		// last path segment.
		return new URL(baseUrl, APPS_FEED_URL_FORMAT);
	}

	public ApplicationFeed() {
		super(ApplicationEntry.class);
	}

	@Override
	public Link getEntryPostLink() {
		// New entries are posted to the link with rel "post" of Atom type, not to the default post
		// link.
		return getLink("post", ILink.Type.ATOM);
	}

	/**
	 * @return the id of the user that owns this feed
	 */
	public String getOwnerId() {
		OwnerExtension ownerExt = getExtension(OwnerExtension.class);
		if (ownerExt != null)
			return ownerExt.getOwnerId();
		return null;
	}

	/**
	 * return the owner entry
	 * 
	 * @return the owner entry
	 * @throws ServiceException
	 * @throws IOException
	 */
	public UserEntry getOwnerEntry() throws ServiceException, IOException {
		if (getOwnerId() == null)
			return null;
		URL url = ((FormsService) getService()).getEntryURL(UserEntry.class, getOwnerId());
		return getService().getEntry(url, UserEntry.class);
	}

	/**
	 * same as {@link #getOwnerEntry()}
	 * 
	 * @see #getOwnerEntry()
	 */
	public UserEntry getOnwerEntry() throws ServiceException, IOException {
		return getOwnerEntry();
	}
	
	/**
	 * Upload an application
	 * @param is a zipfile containing the app
	 * @return the ApplicationEntry that was uploaded
	 * @throws ServiceException
	 * @throws IOException
	 */
	public ApplicationEntry uploadApplication(InputStream is) throws ServiceException, IOException {
		return uploadApplication(is, true);
	}

	/**
	 * Upload an application
	 * @param is a zipfile containing the app
	 * @param override whether to override the existing app
	 * @return the ApplicationEntry that was uploaded
	 * @throws ServiceException
	 * @throws IOException
	 */
	public ApplicationEntry uploadApplication(InputStream is, boolean override) throws ServiceException, IOException {
		// The override flag goes out as a content type parameter, for example
		// "application/zip;override=false".
		MediaStreamSource mediaSource = new MediaStreamSource(is, "application/zip;override=" + override);
		return insert(mediaSource);
	}
}
