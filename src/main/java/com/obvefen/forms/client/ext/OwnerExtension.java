/*
 * Represents a single fd:owner element whose id attribute carries an owner id, for reading and
 * writing through GData's extension framework. The static helpers read the id from an extension
 * point or attach a new extension, generate writes the id when it is set, and the private handler
 * fills ownerId from the parsed attribute. Parsing fails at the end of the element if no id was
 * seen, so a successful parse leaves ownerId non-null.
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
 * An owner extension (fd:owner).
 */
public class OwnerExtension extends ExtensionPoint implements Extension {
	
	 /**
     * The owner element name (fd:owner).
     */
    public static final String OWNER_ELEMENT = "owner";

    public static final String OWNER_ID_ATTRIBUTE = "id";
    
	/**
	 * Gets the default extension description for the owner extension.
	 * 
	 * @return default extension description
	 */
	public static ExtensionDescription getDefaultDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(OwnerExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(OWNER_ELEMENT);
		desc.setAggregate(false);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}

    /**
     * Owner id; null until it is set by a constructor, a setter or parsing.
     */
    protected String ownerId;
    
    public OwnerExtension() {
    }
    
    public OwnerExtension(String id) {
    	this.ownerId = id;
    }
    
    /**
     * Returns null when extPoint is null or has no owner extension; otherwise returns that
     * extension's id, which may itself be null.
     */
    public static String getOwnerId(ExtensionPoint extPoint) {
    	if (extPoint == null) return null;
    	OwnerExtension ext = extPoint.getExtension(OwnerExtension.class);
    	if (ext == null) return null;
    	return ext.getOwnerId();
    }
    
    /**
     * Does nothing when extPoint is null; when no owner extension is attached, one is created
     * holding id and added.
     */
    public static void setOwnerId(ExtensionPoint extPoint, String id) {
    	if (extPoint == null) return;
    	OwnerExtension ext = extPoint.getExtension(OwnerExtension.class);
    	if (ext == null) {
    		ext = new OwnerExtension(id);
    		extPoint.addExtension(ext);
    	}
    }

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String id) {
		this.ownerId = id;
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
		// When ownerId is null the id attribute is left out entirely, producing a bare fd:owner
		// element.
		if (ownerId != null) attrs.add(new XmlWriter.Attribute(OWNER_ID_ATTRIBUTE, ownerId));
		generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, OWNER_ELEMENT, attrs, null);
		generateExtensions(w, extProfile);
		w.endElement(FormsService.OBVEFEN_SCHEMA_NS, OWNER_ELEMENT);
	}

	@Override
	public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile,
			String namespace, String localName, Attributes attrs)
			throws ParseException {
		return new Handler(extProfile);
	}
	
	private class Handler extends ExtensionHandler {
		
		public Handler(ExtensionProfile extProfile) throws ParseException {
			super(extProfile, OwnerExtension.class);
		}

		/* (non-Javadoc)
		 * @see com.google.gdata.data.ExtensionPoint.ExtensionHandler#processAttribute(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void processAttribute(String ns, String name, String value)
				throws ParseException {
			// Only an unqualified id attribute counts; an attribute with the same local name in
			// another namespace is ignored.
			if (ns.equals("") && name.equals(OWNER_ID_ATTRIBUTE)) {
				ownerId = value;
			}
		}

		/* (non-Javadoc)
		 * @see com.google.gdata.data.ExtensionPoint.ExtensionHandler#processEndElement()
		 */
		@Override
		public void processEndElement() throws ParseException {
			// Rejects an fd:owner element without an id, with the message fd:owner/@id is
			// required. The check runs at the end of the element, after every attribute has been
			// processed, and before the base end-element processing.
			if (ownerId == null)
				throw new ParseException(MessageFormat.format("fd:{0}/@{1} is required", OWNER_ELEMENT, OWNER_ID_ATTRIBUTE));
			super.processEndElement();
		}

	}

}
