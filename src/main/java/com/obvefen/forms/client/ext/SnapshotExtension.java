/*
 * Wraps an optional save flag for an fd:snapshot element and converts it to and from GData XML
 * through the save attribute. The static helpers read the flag from an extension point or update
 * or attach the extension. Generate emits the element only for a non-null flag, and the handler
 * parses the attribute into the same field. Null means the flag was never given.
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
 * An Atom-Publishing snapshot extension (fd:snapshot).
 */
public class SnapshotExtension extends ExtensionPoint implements Extension {

    public static final String SNAPSHOT_ELEMENT = "snapshot";
    
    public static final String SAVE_SNAPSHOT_VALUE_ATTRIBUTE = "save";
    
	/**
	 * Gets the default extension description for the snapshot extension.
	 * 
	 * @return default extension description
	 */
	public static ExtensionDescription getDefaultDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(SnapshotExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(SNAPSHOT_ELEMENT);
		desc.setAggregate(false);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}

	/**
	 * Three-state flag: true, false, or null when absent. A null value suppresses the whole
	 * element on output.
	 */
	protected Boolean save;
    
    public SnapshotExtension() {
    }
    
    public SnapshotExtension(Boolean save) {
    	this.save = save;
    }
    
    /**
     * Returns null for a missing extPoint, a missing extension or an unset flag.
     */
    public static Boolean isSave(ExtensionPoint extPoint) {
    	if (extPoint == null) return null;
    	SnapshotExtension ext = extPoint.getExtension(SnapshotExtension.class);
    	if (ext == null) return null;
    	return ext.isSave();
    }
    
    /**
     * Reuses an existing extension by setting its flag; a new one is attached only when none
     * exists.
     */
    public static void setSave(ExtensionPoint extPoint, Boolean save) {
    	if (extPoint == null) return;
    	SnapshotExtension ext = extPoint.getExtension(SnapshotExtension.class);
    	if (ext == null) {
    		ext = new SnapshotExtension(save);
    		extPoint.addExtension(ext);
    	} else {
    		ext.setSave(save);
    	}
    }
    
	public Boolean isSave() {
		return save;
	}

	public void setSave(Boolean save) {
		this.save = save;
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
		// When save is null nothing is written, not even an empty element, so the extension
		// disappears from the output.
		if (save != null) {
			ArrayList<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
			attrs.add(new XmlWriter.Attribute(SAVE_SNAPSHOT_VALUE_ATTRIBUTE, save.booleanValue()));
			generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, 
					SNAPSHOT_ELEMENT, attrs, null);
			generateExtensions(w, extProfile);
			w.endElement(FormsService.OBVEFEN_SCHEMA_NS, SNAPSHOT_ELEMENT);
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
			super(extProfile, SnapshotExtension.class);
		}

		/* (non-Javadoc)
		 * @see com.google.gdata.data.ExtensionPoint.ExtensionHandler#processAttribute(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void processAttribute(String ns, String name, String value)
				throws ParseException {
			if (ns.equals("") && name.equals(SAVE_SNAPSHOT_VALUE_ATTRIBUTE)) {
				// Any text other than true, ignoring case, parses as false: save="TRUE" gives true
				// and save="no" gives false. Without the attribute, the flag keeps the value it
				// had before parsing.
				save = Boolean.valueOf(value);
			}
		}

	}

}
