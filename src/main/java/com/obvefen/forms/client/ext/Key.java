package com.obvefen.forms.client.ext;

/**
 * A key with an id, a name and a value.
 */

public interface Key {
	/**
	 * Get the Key's Id
	 * 
	 * @return String
	 */
	public String getId();

	/**
	 * Get the Key's Name
	 * 
	 * @return String
	 */
	public String getName();

	/**
	 * Get the Key's Value
	 * 
	 * @return String
	 */
	public String getValue();
}
