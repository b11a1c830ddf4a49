/*
 * Carries an activity name for an fd:resetToStep element, where the name sits in the value
 * attribute, and maps it to and from GData XML. The static helpers read the name from an extension
 * point or attach a new extension. Generate writes the attribute when the name is set, and the
 * handler captures it during parsing. A parsed element without the value attribute is rejected
 * when the element closes.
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
 * An Atom-Publishing resetToStep extension (fd:resetToStep).
 */
public class ResetToStepExtension extends ExtensionPoint implements Extension {

    public static final String RESET_TO_STEP_ELEMENT = "resetToStep";
    
    public static final String RESET_TO_STEP_VALUE_ATTRIBUTE = "value";
    
	/**
	 * Gets the default extension description for the resetToStep extension.
	 * 
	 * @return default extension description
	 */
	public static ExtensionDescription getDefaultDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(ResetToStepExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(RESET_TO_STEP_ELEMENT);
		desc.setAggregate(false);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}

	/**
	 * The activity name for the step to reset to; null until it is set.
	 */
	protected String activityName;
    
    public ResetToStepExtension() {
    }
    
    public ResetToStepExtension(String activityName) {
    	this.activityName = activityName;
    }
    
    /**
     * Gives null for a null extPoint, a missing extension or an unset name.
     */
    public static String getActivityName(ExtensionPoint extPoint) {
    	if (extPoint == null) return null;
    	ResetToStepExtension ext = extPoint.getExtension(ResetToStepExtension.class);
    	if (ext == null) return null;
    	return ext.getActivityName();
    }
    
    public static void setActivityName(ExtensionPoint extPoint, String name) {
    	if (extPoint == null) return;
    	ResetToStepExtension ext = extPoint.getExtension(ResetToStepExtension.class);
    	if (ext == null) {
    		ext = new ResetToStepExtension(name);
    		extPoint.addExtension(ext);
    	}
    }
    
	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String name) {
		this.activityName = name;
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
		// A null name omits the value attribute, and a later parse of that output would then fail
		// in processEndElement.
		if (activityName != null) attrs.add(new XmlWriter.Attribute(RESET_TO_STEP_VALUE_ATTRIBUTE, activityName));
		generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, RESET_TO_STEP_ELEMENT, attrs, null);
		generateExtensions(w, extProfile);
		w.endElement(FormsService.OBVEFEN_SCHEMA_NS, RESET_TO_STEP_ELEMENT);
	}

	@Override
	public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile,
			String namespace, String localName, Attributes attrs)
			throws ParseException {
		return new Handler(extProfile);
	}
	
	private class Handler extends ExtensionHandler {
		
		public Handler(ExtensionProfile extProfile) throws ParseException {
			super(extProfile, ResetToStepExtension.class);
		}

		/* (non-Javadoc)
		 * @see com.google.gdata.data.ExtensionPoint.ExtensionHandler#processAttribute(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void processAttribute(String ns, String name, String value)
				throws ParseException {
			// Matches only an unqualified value attribute; any other attribute is ignored.
			if (ns.equals("") && name.equals(RESET_TO_STEP_VALUE_ATTRIBUTE)) {
				activityName = value;
			}
		}

		/* (non-Javadoc)
		 * @see com.google.gdata.data.ExtensionPoint.ExtensionHandler#processEndElement()
		 */
		@Override
		public void processEndElement() throws ParseException {
			// The check sits at the end of the element because every attribute has been seen by
			// then. The error names fd:resetToStep/@value.
			if (activityName == null) 
				throw new ParseException(MessageFormat.format("fd:{0}/@{1} is required", 
						RESET_TO_STEP_ELEMENT, RESET_TO_STEP_VALUE_ATTRIBUTE));
			super.processEndElement();
		}

	}

}
