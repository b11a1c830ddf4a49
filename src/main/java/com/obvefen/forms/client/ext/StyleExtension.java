/*
 * Holds a form's style name for an fd:style element, defaulting to Inherit, and converts it to and
 * from GData XML through the value attribute. The static helpers resolve the style on an extension
 * point, falling back to the default when nothing is attached, and set it by updating or attaching
 * the extension. The handler overwrites the style only when a value attribute is present, so a
 * bare element keeps the style it started with.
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
 * A Form style extension (fd:style).
 */
public class StyleExtension extends ExtensionPoint implements Extension {

	/**
	 * Used both when no extension is attached and by the no-argument constructor, so an absent
	 * element and an instance built without an argument report the same style.
	 */
	public static final String STYLE_SCHEME_DFLT = "Inherit";

	public static final String STYLE_ELEMENT = "style";

	public static final String VALUE_ATTR = "value";

	/**
	 * For a null extPoint or a missing extension this returns the default rather than null. It can
	 * return null only if an attached extension had its style set to null.
	 */
	public static String getStyle(ExtensionPoint extPoint) {
		if (extPoint == null)
			return STYLE_SCHEME_DFLT;
		StyleExtension ext = extPoint.getExtension(StyleExtension.class);
		if (ext == null)
			return STYLE_SCHEME_DFLT;
		return ext.getStyle();
	}

	public static void setStyle(ExtensionPoint extPoint, String style) {
		if (extPoint == null)
			return;
		StyleExtension ext = extPoint.getExtension(StyleExtension.class);
		if (ext == null) {
			ext = new StyleExtension(style);
			extPoint.addExtension(ext);
		} else {
			ext.setStyle(style);
		}
	}

	protected String style;

	public StyleExtension() {
		this(STYLE_SCHEME_DFLT);
	}

	public StyleExtension(String style) {
		this.style = style;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String theStyle) {
		this.style = theStyle;
	}

	/**
	 * Gets the default extension description for the style extension.
	 * 
	 * @return default extension description
	 */
	public static ExtensionDescription getDefaultDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(StyleExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(STYLE_ELEMENT);
		desc.setAggregate(false);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}

	/**
	 * Generates XML for the extension and its contained extensions.
	 * 
	 * @param w
	 *            xml writer
	 * @param extProfile
	 *            extension profile for the extension
	 */
	@Override
	public void generate(XmlWriter w, ExtensionProfile extProfile)
			throws IOException {
		ArrayList<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
		// The value attribute is always written from the current style, for example Inherit for a
		// default instance.
		attrs.add(new XmlWriter.Attribute(VALUE_ATTR, getStyle()));
		generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, STYLE_ELEMENT, attrs, null);
		generateExtensions(w, extProfile);
		w.endElement(FormsService.OBVEFEN_SCHEMA_NS, STYLE_ELEMENT);
	}

	@Override
	public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile,
			String namespace, String localName, Attributes attrs)
			throws ParseException {
		return new Handler(extProfile);
	}

	private class Handler extends ExtensionHandler {

		public Handler(ExtensionProfile extProfile) throws ParseException {
			super(extProfile, StyleExtension.class);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.google.gdata.data.ExtensionPoint.ExtensionHandler#processAttribute
		 * (java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void processAttribute(String ns, String name, String value)
				throws ParseException {
			// Requires an unqualified value attribute with a non-null value; anything else leaves
			// the current style untouched, which is Inherit for a default-constructed instance.
			if (ns.equals("") && value != null && name.equals(VALUE_ATTR)) {
			    setStyle(value);
            }
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.google.gdata.data.ExtensionPoint.ExtensionHandler#
		 * processEndElement()
		 */
		@Override
		public void processEndElement() throws ParseException {
			// Adds no validation, so an fd:style element without a value attribute parses without
			// error.
			super.processEndElement();
		}

	}
}
