package com.obvefen.forms.client.ext;

import com.obvefen.forms.client.FormsService;
import com.google.gdata.data.Extension;
import com.google.gdata.data.ExtensionDescription;
import com.google.gdata.data.ExtensionPoint;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.util.ParseException;
import com.google.gdata.util.XmlParser;
import com.google.gdata.util.common.xml.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Used to show custom roles of a user.
 * 
 */
public class CustomRolesExtension extends ExtensionPoint implements
		Extension, Iterable<String> {

	public static final String ROLES_ELEMENT = "roles";
	public static final String VALUE_ATTRIBUTE = "value";

	List<String> roles;

	/**
	 * @return default description of this extension
	 */
	public static ExtensionDescription getDefaultDescription() {

		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(CustomRolesExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);

		desc.setLocalName(ROLES_ELEMENT);
		// Registered as a single, non-repeatable roles element.
		desc.setAggregate(false);
		desc.setImmutable(true);
		desc.setRepeatable(false);

		return desc;
	}

	public CustomRolesExtension(String... customRoles) {
		if (customRoles != null) {
			// Arrays.asList gives a fixed-size list backed by the given array. A null argument
			// gives an immutable empty list.
			roles = Arrays.asList(customRoles);
		} else {
			roles = Collections.emptyList();
		}
	}

	/**
	 * {@link Iterable} implementation
	 * @return iterator
	 */
	public Iterator<String> iterator() {
		return roles.iterator();
	}

	/**
	 * @return user roles
	 */
	public Collection<String> getRoles() {
		return roles;
	}

	@Override
	public void generate(XmlWriter w, ExtensionProfile extProfile)
			throws IOException {

		// The roles are written comma-separated in the value attribute, as the handler reads them;
		// nested extensions go inside the element.
		ArrayList<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
		if (!roles.isEmpty())
			attrs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE, String.join(",", roles)));
		generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, ROLES_ELEMENT,
				attrs, null);

		generateExtensions(w, extProfile);

		w.endElement(FormsService.OBVEFEN_SCHEMA_NS, ROLES_ELEMENT);
	}

	@Override
	public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile,
			String namespace, String localName, Attributes attrs)
			throws ParseException {
		return new RolesHandler(extProfile);
	}

	private class RolesHandler extends ExtensionHandler {

		public RolesHandler(ExtensionProfile extProfile) throws ParseException {
			super(extProfile, CustomRolesExtension.class);
		}

		@Override
		public void processAttribute(String namespace, String localName,
				String value) throws ParseException {
			if (value != null && localName.equals(VALUE_ATTRIBUTE)) {
				// Replaces the whole list. Each role is trimmed, so "a, b" yields "a" and "b".
				roles = Arrays.asList(value.trim().split("\\s*,\\s*"));
			}
		}

	}
}
