package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.Category;
import com.google.gdata.data.Link;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.TextContent;
import com.google.gdata.util.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a obvefen control
 * 
 */
public class ControlEntry extends BaseEntry<ControlEntry> {

	public static final String REL_USE = "use";
	public static final String REL_EDIT = "edit";

	/**
	 * Gets the link to use the control
	 * 
	 * @return link object
	 */
	public Link getControlUseLink() {
		// Only a link of type "text/html" with the matching rel counts; if none matches, the value
		// setters below receive a null link.
		return Helper.getFirstLink(getLinks(), REL_USE, "text/html");
	}

	/**
	 * Gets the link to edit the control
	 * 
	 * @return link object
	 */
	public Link getControlEditLink() {
		return Helper.getFirstLink(getLinks(), REL_EDIT, "text/html");
	}

	/**
	 * @return the name of the control
	 */
	public String getControlName() {
		if(getTitle() != null)
			return getTitle().getPlainText();
		return null;
	}

	/**
	 * @return the type of the control
	 */
	public String getControlType() {
		// The first category in the control type scheme wins; null if there is none.
		for (Category c : getCategories()) {
			if(ControlTypeEntry.SCHEME_CONTROLTYPE.equals(c.getScheme())) 
				return c.getTerm(); 
		}
		return null;
	}
	
	public String getDisplayType() {
		for (Category c : getCategories()) {
			if(ControlTypeEntry.SCHEME_DISPLAYTYPE.equals(c.getScheme())) 
				return c.getTerm(); 
		}
		return null;
	}

	private JSONObject controlState = null;

	/**
	 * @return the current state of the control as a json object 
	 * @throws JSONException if the content is not valid json
	 */
	public synchronized JSONObject getControlState() throws JSONException {
		if(controlState == null) {
			// The content must be text content; any other content type throws a
			// ClassCastException.
			TextContent tc = (TextContent) getContent();
			if(tc == null)
				return null;
			PlainTextConstruct ptc = (PlainTextConstruct) tc.getContent();
			if(ptc == null)
				return null;
			controlState = new JSONObject(ptc.getText());
		}
		return controlState;
	}

	/**
	 * Update the state of the control
	 * @param obj a control state json object
	 * @throws ServiceException
	 */
	public synchronized void setControlState(JSONObject obj) throws ServiceException {
		// The service's CSRF key is written into the caller's object, so the object passed in is
		// changed.
		try {
			obj.put("csrf_secret_key", ((FormsService) getService()).getCsrfSecretKey());
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		Helper.updateControlState(((FormsService) getService()), getControlEditLink(), obj.toString());
	}

	/**
	 * @return the value of the control (assumes the control is single-valued)
	 *         or null when the entry has no content
	 * @throws IllegalStateException if the control state cannot be parsed
	 */
	public String getValue() {
		// getValue reads the cached state, so a value written by setValue shows only once the
		// entry is fetched again.
		try {
			if(controlState == null)
				getControlState();
			// optString returns "" when there is no "value" key; without content, controlState
			// stays null and there is no value.
			return controlState == null ? null : controlState.optString("value");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Change the value of the control (calls the 'use' operation)
	 * @param newValue the new value of the control
	 * @throws ServiceException
	 */
	public void setValue(String newValue) throws ServiceException {
		Helper.updateControlValue(((FormsService) getService()), getControlUseLink(), newValue);
	}

	
	/**
	 * Change the value of a multiple/array control (calls the 'use' operation)
	 * @param values the new value of the control
	 * @throws ServiceException
	 */
	public void setValues(String...values) throws ServiceException {
		Helper.updateControlValues(((FormsService) getService()), getControlUseLink(), values);
	}
	
	
	/**
	 * Change the value of the control (calls the 'edit' operation directly)
	 * @param newValue the new value of the control
	 * @throws ServiceException
	 * @see #setValue(String)
	 */
	public void setValueInEditMode(String newValue) throws ServiceException {
		Helper.updateControlValue(((FormsService) getService()), getControlEditLink(), newValue);
	}

	/**
	 * Click the control (calls the 'use' operation)
	 * @throws ServiceException
	 */
	public void click() throws ServiceException {
		Helper.clickControl(((FormsService) getService()), getControlUseLink());
	}
	
}
