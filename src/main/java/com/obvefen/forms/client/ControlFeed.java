package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.OwnerExtension;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.media.MediaFeed;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class representing the controls resource
 */
public class ControlFeed extends MediaFeed<ControlFeed, ControlEntry> {

	public static final String CONTROLS_FEED_URL_FORMAT = "api/controls";

	/**
	 * Returns the URL for the controls resource
	 * @param baseUrl the base
	 * @return
	 * @throws MalformedURLException
	 */
	public static URL getFeedURL(URL baseUrl) throws MalformedURLException {
		// Resolves "api/controls" against the base, so the base needs a trailing slash to keep its
		// last path segment.
		return new URL(baseUrl, CONTROLS_FEED_URL_FORMAT);
	}

	public ControlFeed() {
		super(ControlEntry.class);
	}

	/**
	 * @return ID of the user that owns this feed
	 */
	public String getOwnerId() {
		OwnerExtension ownerExt = getExtension(OwnerExtension.class);
		if (ownerExt != null)
			return ownerExt.getOwnerId();
		return null;
	}

	@Override
	public void declareExtensions(ExtensionProfile extProfile) {
		// Declaring the owner extension lets the parser read the owner element that getOwnerId
		// relies on.
		extProfile.declare(getClass(), OwnerExtension.getDefaultDescription());
	}
}
