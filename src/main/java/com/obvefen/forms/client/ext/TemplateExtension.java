/*
 * Models a single fd:template element in the forms namespace that records the template id a form
 * type came from. getDefaultDescription registers it with an extension profile. The static helpers
 * read or set the id on any extension point and add the element when it is absent. generate writes
 * the element with its id attribute only when an id is set. On input, the inner Handler copies the
 * id attribute into the same object's field.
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
 * The template a form type is created from (fd:template).
 */
public class TemplateExtension extends ExtensionPoint implements Extension {

	public static final String TEMPLATE_ELEMENT = "template";

	public static final String TEMPLATE_ID_ATTRIBUTE = "id";

	/**
	 * Gets the default extension description for the template extension.
	 * 
	 * @return default extension description
	 */
	public static ExtensionDescription getDefaultDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(TemplateExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(TEMPLATE_ELEMENT);
		// Not aggregate and not repeatable, so an extension point carries at most one template
		// element.
		desc.setAggregate(false);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}

	protected String templateId;

	public TemplateExtension() {
	}

	public TemplateExtension(String templateId) {
		this.templateId = templateId;
	}

	public static String getTemplateId(ExtensionPoint extPoint) {
		// A null extension point and a missing element both give null, so callers cannot tell the
		// two apart.
		if (extPoint == null) return null;
		TemplateExtension ext = extPoint.getExtension(TemplateExtension.class);
		if (ext == null) return null;
		return ext.getTemplateId();
	}

	public static void setTemplateId(ExtensionPoint extPoint, String templateId) {
		// A null extension point is ignored without an error.
		if (extPoint == null) return;
		TemplateExtension ext = extPoint.getExtension(TemplateExtension.class);
		if (ext == null) {
			ext = new TemplateExtension(templateId);
			extPoint.addExtension(ext);
		} else {
			ext.setTemplateId(templateId);
		}
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	@Override
	public void generate(XmlWriter w, ExtensionProfile extProfile) throws IOException {
		// With no id, nothing is written, so setting the id to null drops the element from the
		// output.
		if (templateId != null) {
			ArrayList<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
			attrs.add(new XmlWriter.Attribute(TEMPLATE_ID_ATTRIBUTE, templateId));
			generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, TEMPLATE_ELEMENT, attrs, null);
			generateExtensions(w, extProfile);
			w.endElement(FormsService.OBVEFEN_SCHEMA_NS, TEMPLATE_ELEMENT);
		}
	}

	@Override
	public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile, String namespace,
			String localName, Attributes attrs) throws ParseException {
		return new Handler(extProfile);
	}

	private class Handler extends ExtensionHandler {

		public Handler(ExtensionProfile extProfile) throws ParseException {
			super(extProfile, TemplateExtension.class);
		}

		@Override
		public void processAttribute(String ns, String name, String value) throws ParseException {
			// Only the unqualified id attribute is read; other or namespaced attributes are
			// ignored. Handler is an inner class, so this assigns the enclosing extension's field
			// directly.
			if (ns.equals("") && name.equals(TEMPLATE_ID_ATTRIBUTE)) {
				templateId = value;
			}
		}
	}
}
