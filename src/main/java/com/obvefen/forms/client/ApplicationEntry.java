package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.OwnerExtension;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaEntry;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

/**
 * Class representing an Application document.
 */
public class ApplicationEntry extends MediaEntry<ApplicationEntry> {

	public static final String REL_FORMS = "formtypes";
	public static final String REL_FLOWS = "flowtypes";
	public static final String REL_SCHEMAS = "schemas";
	public static final String REL_STYLES = "styles";
	public static final String REL_SCRIPT = "script";

	public static final String APP_ENTRY_URL_FORMAT = "api/app/{0}";

	/**
	 * Returns the URL of a {@link ApplicationEntry} given its ID
	 * 
	 * @param baseUrl
	 *            the base
	 * @param id
	 * @return
	 * @throws MalformedURLException
	 */
	public static URL getEntryURL(URL baseUrl, String id) throws MalformedURLException {
		return new URL(baseUrl, MessageFormat.format(APP_ENTRY_URL_FORMAT, id));
	}

	@Override
	public void declareExtensions(ExtensionProfile extProfile) {
		// Declaring the owner extension lets the parser read the owner element that getOwnerId
		// relies on.
		extProfile.declare(getClass(), OwnerExtension.getDefaultDescription());
	}

	/**
	 * @return the link to the formtypes feed
	 */
	public Link getFormTypeFeedLink() {
		// Only a link with rel "formtypes" and type "application/atom+xml" matches; a null result
		// makes the feed getter return null.
		return Helper.getFirstLink(getLinks(), REL_FORMS, "application/atom+xml");
	}

	/**
	 * @return the link to the flowtypes feed
	 */
	public Link getFlowTypeFeedLink() {
		return Helper.getFirstLink(getLinks(), REL_FLOWS, "application/atom+xml");
	}

	/**
	 * @return the formtypes feed of this application
	 * @throws ServiceException
	 * @throws IOException
	 */
	public FormTypeFeed getFormTypeFeed() throws IOException, ServiceException {
		Link l = getFormTypeFeedLink();
		if (l == null)
			return null;
		return getService().getFeed(new URL(l.getHref()), FormTypeFeed.class);
	}

	/**
	 * @return the flowtypes feed of this application
	 * @throws ServiceException
	 * @throws IOException
	 */
	public FormTypeFeed getFlowTypeFeed() throws IOException, ServiceException {
		// The flowtypes feed is parsed as a FormTypeFeed, so flows are read with the same entry
		// class as forms.
		Link l = getFlowTypeFeedLink();
		if (l == null)
			return null;
		return getService().getFeed(new URL(l.getHref()), FormTypeFeed.class);
	}

	/**
	 * @return the link to the schemas feed
	 */
	public Link getSchemaFeedLink() {
		return Helper.getFirstLink(getLinks(), REL_SCHEMAS, "application/atom+xml");
	}

	/**
	 * @return the schemas feed of this application
	 * @throws ServiceException
	 * @throws IOException
	 */
	public SchemaFeed getSchemaFeed() throws IOException, ServiceException {
		Link l = getSchemaFeedLink();
		if (l == null)
			return null;
		return getService().getFeed(new URL(l.getHref()), SchemaFeed.class);
	}

	/**
	 * @return the id of the user that owns this App
	 */
	public String getOwnerId() {
		return OwnerExtension.getOwnerId(this);
	}

	/**
	 * return the owner entry
	 * 
	 * @return the owner entry
	 * @throws ServiceException
	 * @throws IOException
	 */
	public UserEntry getOwnerEntry() throws ServiceException, IOException {
		// With no owner ID nothing is fetched and null is returned, with no server round trip.
		if (getOwnerId() == null)
			return null;
		// Assumes the service is a FormsService, since the cast fails for any other service.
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
	 * Takes the first link with rel "script" whatever its type, or null if there is none.
	 */
	private Link getScriptLink() {
		List<Link> links = getLinks(REL_SCRIPT, null);
		if (links != null && links.size() > 0)
			return links.get(0);
		return null;
	}

	/**
	 * Get the server side script contained in this app
	 * 
	 * @return the script inputstream
	 *         or null if this app has no script link
	 * @throws IOException
	 * @throws ServiceException
	 */
	public InputStream getScript() throws IOException, ServiceException {
		Link link = getScriptLink();
		if (link == null)
			return null;
		MediaSource ms = ((FormsService) getService()).getMedia(link.getHref());
		return ms.getInputStream();
	}

	/**
	 * Update/Insert a script to the application
	 * 
	 * @param script
	 * @throws IOException
	 * @throws ServiceException
	 */
	public void setScript(InputStream script) throws IOException, ServiceException {
		Helper.updateScript((FormsService) getService(), getScriptLink(), script);
	}

	/**
	 * Delete the script of the application
	 * 
	 * @throws IOException
	 * @throws ServiceException
	 */
	public void deleteScript() throws IOException, ServiceException {
		Helper.deleteScript((FormsService) getService(), getScriptLink());
	}

	/**
	 * Media updates always throw; to change an app, delete it and upload it again.
	 */
	@Override
	public ApplicationEntry updateMedia(boolean arg0) throws IOException, ServiceException {
		throw new UnsupportedOperationException(
		        "ApplicationEntry updates not supported at this point. Remove the entry and insert a new one instead");
	}
}
