/*
 * Models the fd:visibility element, which holds one of the Visibility constants as a lowercase
 * value attribute. The static helpers read or set the value on any extension point and create the
 * extension when it is absent. getDefaultDescription registers it as a single, non-repeatable
 * element. generate writes the constant's name in lowercase, and Handler upper-cases the attribute
 * back before Enum.valueOf, so PUBLICTENANT round-trips through publictenant.
 */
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

import org.xml.sax.Attributes;

/**
 * Describes a obvefen object (FormType) in terms of its visibility (fd:visibility).
 */
public class VisibilityExtension extends ExtensionPoint implements Extension {

	public static final String VISIBILITY_ELEMENT = "visibility";
	public static final String VALUE_ATTR = "value";

	protected Visibility visibility;

	public static Visibility getVisibility(ExtensionPoint extPoint) {
		if (extPoint == null) {
			return null;
		}
		VisibilityExtension ext = extPoint.getExtension(VisibilityExtension.class);
		if (ext == null) {
			return null;
		}
		return ext.getVisibility();
	}

	public static void setVisibility(ExtensionPoint extPoint, Visibility visibility) {
		if (extPoint == null) {
			return;
		}
		VisibilityExtension ext = extPoint.getExtension(VisibilityExtension.class);
		if (ext == null) {
			ext = new VisibilityExtension(visibility);
			extPoint.addExtension(ext);
		}
		// Also runs for a newly added extension, where it only repeats the value the constructor
		// stored.
		ext.setVisibility(visibility);
	}

	public VisibilityExtension() {
	}

	public VisibilityExtension(Visibility visibility) {
		this.visibility = visibility;
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}

	/**
	 * @return default description of this extension
	 */
	public static ExtensionDescription getDefaultDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(VisibilityExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(VISIBILITY_ELEMENT);
		desc.setAggregate(false);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}

	@Override
	public void generate(XmlWriter w, ExtensionProfile extProfile) throws IOException {
		// A null visibility writes no element at all.
		if (visibility != null) {
			ArrayList<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
			attrs.add(new XmlWriter.Attribute(VALUE_ATTR, visibility.name().toLowerCase()));
			generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, VISIBILITY_ELEMENT, attrs, null);
			generateExtensions(w, extProfile);
			w.endElement(FormsService.OBVEFEN_SCHEMA_NS, VISIBILITY_ELEMENT);
		}
	}

	@Override
	public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile, String namespace,
			String localName, Attributes attrs) throws ParseException {
		return new Handler(extProfile);
	}

	private class Handler extends ExtensionHandler {
		public Handler(ExtensionProfile extProfile) throws ParseException {
			super(extProfile, VisibilityExtension.class);
		}

		@Override
		public void processAttribute(String namespace, String localName, String value)
				throws ParseException {
			// The value is checked for null first. A value that names no constant, such as hidden,
			// makes valueOf throw IllegalArgumentException out of the parse. The one-argument call
			// reaches the enclosing extension's instance setter.
			if (namespace.equals("") && value != null && localName.equals(VALUE_ATTR)) {
				setVisibility(Visibility.valueOf(value.toUpperCase()));
			}
		}
	}
}
