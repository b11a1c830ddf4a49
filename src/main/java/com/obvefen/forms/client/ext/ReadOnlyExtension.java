/*
 * Holds a three-state read-only flag for an fd:readOnly element and converts it to and from GData
 * XML. The static helpers read the flag from an extension point or update or attach the extension.
 * Generate writes the element only when the flag is set, and the handler sets the flag from the
 * value attribute while parsing. A null flag means no value, which is distinct from false.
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
 * An Atom-Publishing readOnly extension (fd:readOnly).
 */
public class ReadOnlyExtension extends ExtensionPoint implements Extension {

    public static final String READONLY_ELEMENT = "readOnly";
    
    public static final String READONLY_VALUE_ATTRIBUTE = "value";
    
	/**
	 * Gets the default extension description for the readOnly extension.
	 * 
	 * @return default extension description
	 */
	public static ExtensionDescription getDefaultDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(ReadOnlyExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(READONLY_ELEMENT);
		desc.setAggregate(false);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}

	/**
	 * Null when unset, and then generate writes nothing at all.
	 */
	protected Boolean readOnly;
    
    public ReadOnlyExtension() {
    }
    
    public ReadOnlyExtension(Boolean value) {
    	this.readOnly = value;
    }
    
    /**
     * Returns null for a missing extPoint, a missing extension and an unset flag alike, so callers
     * cannot tell these cases apart from the result.
     */
    public static Boolean isReadOnly(ExtensionPoint extPoint) {
    	if (extPoint == null) return null;
    	ReadOnlyExtension ext = extPoint.getExtension(ReadOnlyExtension.class);
    	if (ext == null) return null;
    	return ext.isReadOnly();
    }
    
    /**
     * Updates an existing extension in place or attaches a new one. Passing null clears the flag,
     * so the element drops out of generated XML.
     */
    public static void setReadOnly(ExtensionPoint extPoint, Boolean readOnly) {
    	if (extPoint == null) return;
    	ReadOnlyExtension ext = extPoint.getExtension(ReadOnlyExtension.class);
    	if (ext == null) {
    		ext = new ReadOnlyExtension(readOnly);
    		extPoint.addExtension(ext);
    	} else {
    		ext.setReadOnly(readOnly);
    	}
    }
    
	public Boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean value) {
		this.readOnly = value;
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
		if (readOnly != null) {
			ArrayList<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
			// This branch runs only with a non-null flag, so when the element is written its value
			// attribute is always present.
			attrs.add(new XmlWriter.Attribute(READONLY_VALUE_ATTRIBUTE, readOnly.booleanValue()));
			generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, READONLY_ELEMENT, attrs, null);
			generateExtensions(w, extProfile);
			w.endElement(FormsService.OBVEFEN_SCHEMA_NS, READONLY_ELEMENT);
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
			super(extProfile, ReadOnlyExtension.class);
		}

		/* (non-Javadoc)
		 * @see com.google.gdata.data.ExtensionPoint.ExtensionHandler#processAttribute(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void processAttribute(String ns, String name, String value)
				throws ParseException {
			if (ns.equals("") && name.equals(READONLY_VALUE_ATTRIBUTE)) {
				// Boolean.valueOf gives true only for the text true in any letter case; any other
				// text, such as yes or 1, becomes false rather than raising an error.
				readOnly = Boolean.valueOf(value);
			}
		}

	}

}
