/*
 * Reads and writes an obvefen deploystate element that records whether an extension point is in
 * DEVELOPMENT or PRODUCTION. The static helpers look up or attach the extension on a point, and
 * generate writes the state as a lower-case value attribute. The inner Handler reads that
 * attribute back by upper-casing it into the enum. A point without the extension reports
 * DEVELOPMENT.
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
 * Used to describe a obvefen object (ControlType, FormType, Application) in terms of its
 * deployment state.
 * 
 * 
 */
public class DeployStateExtension extends ExtensionPoint implements Extension {

	public static final String DEPLOY_STATE_ELEMENT = "deploystate";
	public static final String VALUE_ATTR = "value";

	public static final String DEVELOPMENT_VALUE_ATTR = "DEVELOPMENT";
	public static final String PRODUCTION_VALUE_ATTR = "PRODUCTION";

	protected DeployState deployState;

	/**
	 * Returns DEVELOPMENT both for a null point and for a point that carries no deploystate
	 * extension, so neither case yields null.
	 */
	public static DeployState getDeployState(ExtensionPoint extPoint) {
		if (extPoint == null) {
			return DeployState.DEVELOPMENT; // default
		}

		DeployStateExtension ext = extPoint
				.getExtension(DeployStateExtension.class);

		if (ext == null) {
			return DeployState.DEVELOPMENT; // default
		}

		return ext.getDeployState();
	}

	public static void setDeployState(ExtensionPoint extPoint,
			DeployState deployState) {
		if (extPoint == null) {
			return;
		}

		DeployStateExtension ext = extPoint
				.getExtension(DeployStateExtension.class);

		// When absent, a new extension is attached; the setDeployState that follows then runs on
		// either the new or the existing one, so both paths leave the given state on the point's
		// extension.
		if (ext == null) {
			ext = new DeployStateExtension(deployState);
			extPoint.addExtension(ext);
		}

		ext.setDeployState(deployState);
	}

	/**
	 * Default ctor, initialize object with {@link DeployState#DEVELOPMENT}.
	 */
	public DeployStateExtension() {
		this(DeployState.DEVELOPMENT);
	}

	public DeployStateExtension(DeployState deployState) {
		this.deployState = deployState;
	}

	public DeployState getDeployState() {
		return deployState;
	}

	public void setDeployState(DeployState deployState) {
		this.deployState = deployState;
	}

	/**
	 * @return default description of this extension
	 */
	public static ExtensionDescription getDefaultDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(DeployStateExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(DEPLOY_STATE_ELEMENT);
		desc.setAggregate(false);
		// Marked non-repeatable, matching the static helpers, which look up and keep a single
		// instance per point.
		desc.setImmutable(true);
		desc.setRepeatable(false);

		return desc;
	}

	@Override
	public void generate(XmlWriter w, ExtensionProfile extProfile)
			throws IOException {

		ArrayList<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
		// The enum name is lower-cased, so PRODUCTION is written as value="production".
		attrs.add(new XmlWriter.Attribute(VALUE_ATTR, getDeployState().name()
				.toLowerCase()));
		generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS,
				DEPLOY_STATE_ELEMENT, attrs, null);
		generateExtensions(w, extProfile);

		w.endElement(FormsService.OBVEFEN_SCHEMA_NS, DEPLOY_STATE_ELEMENT);
	}

	@Override
	public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile,
			String namespace, String localName, Attributes attrs)
			throws ParseException {
		return new Handler(extProfile);
	}

	private class Handler extends ExtensionHandler {
		public Handler(ExtensionProfile extProfile) throws ParseException {
			super(extProfile, DeployStateExtension.class);
		}

		@Override
		public void processAttribute(String namespace, String localName,
				String value) throws ParseException {
			// Only attributes without a namespace are considered. valueOf on the upper-cased text
			// maps "production" back to PRODUCTION, and any text that names no constant makes
			// valueOf throw IllegalArgumentException.
			if (namespace.equals("")) {
				// assume only 1 relevant attr value
				if (value != null && localName.equals(VALUE_ATTR)) {
					setDeployState(DeployState.valueOf(value.toUpperCase()));
				}
			}
		}

		@Override
		public void processEndElement() throws ParseException {
			super.processEndElement();
		}
	}

}
