/*
 * Attaches an external id to an extension point as an obvefen extId element whose value attribute
 * holds the id. The static helpers look up or attach the extension, and generate writes the
 * element. The inner Handler reads the attribute and, when the element ends, rejects an element
 * that lacks it.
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
import java.text.MessageFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Used to associate external ids with flows or forms.
 * 
 */
public class ExtIdExtension extends ExtensionPoint implements Extension {

	public static final String EXTID_ELEMENT = "extId";
	public static final String EXTID_ID_ATTRIBUTE = "value";

	protected String extId;

	public ExtIdExtension() {
	}

	public ExtIdExtension(String extId) {
		this.extId = extId;
	}

	/**
	 * Returns null both for a null point and for a point with no extId extension.
	 */
	public static String getExtId(ExtensionPoint extPoint) {
		if (extPoint == null) {
			return null;
		}

		ExtIdExtension ext = extPoint.getExtension(ExtIdExtension.class);

		if (ext == null) {
			return null;
		}

		return ext.getExtId();
	}

	public static void setExtId(ExtensionPoint extPoint, String extId) {
		if (extPoint == null) {
			return;
		}

		ExtIdExtension ext = extPoint.getExtension(ExtIdExtension.class);

		// A missing extension is created and added; the setExtId after it applies the id in both
		// paths.
		if (ext == null) {
			ext = new ExtIdExtension(extId);
			extPoint.addExtension(ext);
		}

		ext.setExtId(extId);
	}

	/**
	 * @return external id
	 */
	public String getExtId() {
		return extId;
	}

	/**
	 * Set the external id.
	 * 
	 * @param extId external id
	 */
	public void setExtId(String extId) {
		this.extId = extId;
	}

	/**
	 * @return default description of this extension
	 */
	public static ExtensionDescription getDefaultDescription() {

		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(ExtIdExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);

		desc.setLocalName(EXTID_ELEMENT);
		desc.setAggregate(false);
		// Marked non-repeatable, so the description allows one extId element per extension point,
		// matching the single instance the static helpers look up.
		desc.setImmutable(true);
		desc.setRepeatable(false);

		return desc;
	}

	@Override
	public void generate(XmlWriter w, ExtensionProfile extProfile)
			throws IOException {

		ArrayList<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();

		// With extId null the element is still written, only without its value attribute.
		if (extId != null) {
			attrs.add(new XmlWriter.Attribute(EXTID_ID_ATTRIBUTE, extId));
		}

		generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, EXTID_ELEMENT,
				attrs, null);

		generateExtensions(w, extProfile);

		w.endElement(FormsService.OBVEFEN_SCHEMA_NS, EXTID_ELEMENT);
	}

	@Override
	public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile,
			String namespace, String localName, Attributes attrs)
			throws ParseException {
		return new Handler(extProfile);
	}

	private class Handler extends ExtensionHandler {

		public Handler(ExtensionProfile extProfile) throws ParseException {
			super(extProfile, ExtIdExtension.class);
		}

		@Override
		public void processAttribute(String namespace, String localName,
				String value) throws ParseException {
			// Only the value attribute without a namespace is read; other attributes are ignored.
			if (namespace.equals("") && localName.equals(EXTID_ID_ATTRIBUTE)) {
				extId = value;
			}
		}

		@Override
		public void processEndElement() throws ParseException {
			// Checked at the end of the element, after its attributes have been processed, so an
			// extId element without a value attribute fails with the ParseException
			// "fd:extId/@value is required".
			if (extId == null) {
				throw new ParseException(MessageFormat.format(
						"fd:{0}/@{1} is required", EXTID_ELEMENT,
						EXTID_ID_ATTRIBUTE));
			}
			super.processEndElement();
		}
	}
}
