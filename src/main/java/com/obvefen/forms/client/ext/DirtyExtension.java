/*
 * Carries a three-state dirty flag as an obvefen dirty element on an extension point, where null
 * means no flag at all. The static helpers read or attach the extension, and generate writes the
 * element only for a non-null flag. The inner Handler parses the value attribute back into a
 * Boolean.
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
 * Used to indicate whether an editing form has unsaved changes.
 * 
 */
public class DirtyExtension extends ExtensionPoint implements Extension {

	public static final String DIRTY_ELEMENT = "dirty";
	public static final String DIRTY_VALUE_ATTRIBUTE = "value";

	/**
	 * Null when unset; in that state generate writes nothing.
	 */
	protected Boolean dirty;

	public DirtyExtension() {
	}

	public DirtyExtension(Boolean value) {
		this.dirty = value;
	}

	/**
	 * Returns null both for a null point and when the point has no dirty extension, so null stays
	 * distinct from an explicit false.
	 */
	public static Boolean isDirty(ExtensionPoint extPoint) {
		if (extPoint == null) {
			return null;
		}

		DirtyExtension ext = extPoint.getExtension(DirtyExtension.class);

		if (ext == null) {
			return null;
		}

		return ext.isDirty();
	}

	public static void setIsDirty(ExtensionPoint extPoint, Boolean dirty) {
		if (extPoint == null) {
			return;
		}

		DirtyExtension ext = extPoint.getExtension(DirtyExtension.class);

		// Adds a new extension or updates the existing one; passing null keeps or adds an
		// extension whose generate output is empty.
		if (ext == null) {
			ext = new DirtyExtension(dirty);
			extPoint.addExtension(ext);
		} else {
			ext.setDirty(dirty);
		}
	}

	/**
	 * @return dirty flag or null
	 */
	public Boolean isDirty() {
		return dirty;
	}

	/**
	 * Set dirty flag
	 * 
	 * @param dirty true if the form has unsaved changes, otherwise false
	 */
	public void setDirty(Boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * @return default description of this extension
	 */
	public static ExtensionDescription getDefaultDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(DirtyExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(DIRTY_ELEMENT);
		desc.setAggregate(false);
		desc.setImmutable(true);
		desc.setRepeatable(false);

		return desc;
	}

	@Override
	public void generate(XmlWriter w, ExtensionProfile extProfile)
			throws IOException {

		// With dirty null the element is skipped entirely, so an unset flag and an absent
		// extension serialize the same way.
		if (dirty != null) {
			ArrayList<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
			attrs.add(new XmlWriter.Attribute(DIRTY_VALUE_ATTRIBUTE, dirty.booleanValue()));

			generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS,
					DIRTY_ELEMENT, attrs, null);

			generateExtensions(w, extProfile);

			w.endElement(FormsService.OBVEFEN_SCHEMA_NS, DIRTY_ELEMENT);
		}
	}

	@Override
	public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile,
			String namespace, String localName, Attributes attrs)
			throws ParseException {
		return new Handler(extProfile);
	}

	private class Handler extends ExtensionHandler {

		public Handler(ExtensionProfile extProfile) throws ParseException {
			super(extProfile, DirtyExtension.class);
		}

		@Override
		public void processAttribute(String namespace, String localName,
				String value) throws ParseException {
			if (namespace.equals("") && localName.equals(DIRTY_VALUE_ATTRIBUTE)) {
				// Boolean.valueOf yields true only for "true" in any letter case; "yes", "1" or a
				// missing value give false.
				dirty = Boolean.valueOf(value);
			}
		}
	}
}
