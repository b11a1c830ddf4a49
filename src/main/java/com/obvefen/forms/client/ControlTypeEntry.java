/*
 * Models a control type read from the forms service: an Atom entry whose obvefen-namespace child
 * elements (required, readOnly, comment, type, options) are parsed straight into fields of the
 * entry itself. declareExtensions registers one description per element, each naming this class,
 * and getExtension hands back this instance for that class, so the parser routes those elements to
 * getHandler, whose anonymous handlers set the fields. generate writes the set fields back out as
 * the same elements. Categories give the control and display type, a parent link leads to the
 * parent type, and text content can be read as cached JSON; updates and deletes are refused.
 */
package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.KeysExtension;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.Category;
import com.google.gdata.data.Extension;
import com.google.gdata.data.ExtensionDescription;
import com.google.gdata.data.ExtensionPoint;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.Link;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.TextContent;
import com.google.gdata.util.ParseException;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.XmlParser;
import com.google.gdata.util.common.xml.XmlWriter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * Class representing a control type.
 */

public class ControlTypeEntry extends BaseEntry<ControlTypeEntry> implements Extension {

	public static final String REL_CONTROLTYPE = "controltype";
	public static final String REL_PARENTCONTROLTYPE = "parent";
	public static final String SCHEME_CONTROLTYPE = "http://schemas.obvefen.com/fdata/2008#controltype";
	public static final String SCHEME_DISPLAYTYPE = "http://schemas.obvefen.com/fdata/2008#displaytype";
	public static final String CONTROLTYPE_ENTRY_URL_FORMAT = "api/controltype/{0}";

	public static final String REQUIRED_ELEMENT = "required";
	public static final String READONLY_ELEMENT = "readOnly";
	public static final String COMMENTENABLED_ELEMENT = "comment";
	public static final String VALUE_ATTRIBUTE = "value";
	public static final String ID_ATTRIBUTE = "id";
	public static final String TYPE_ELEMENT = "type";
	public static final String OPTIONS_ELEMENT = "options";
	public static final String OPTION_ELEMENT = "option";
	public static final String OPTION_LABEL_ATTRIBUTE = "label";
	public static final String OPTION_VALUE_ATTRIBUTE = "value";
	public static final String OPTION_SELECTED_ATTRIBUTE = "selected";

	/**
	 * Boxed flags stay null until their element is parsed; null means the element was absent, so
	 * generate omits it, while the is-methods read null as false.
	 */
	private Boolean required;
	private Boolean readonly;
	/**
	 * Filled by the options handler with one OptionHandler per option element, in document order;
	 * null until the first option is seen.
	 */
	private List<Option> options;
	private Boolean commentEnabled;
	private String typeId;
	/**
	 * Cache for getJsonState, set on the first successful parse and reused afterwards.
	 */
	private JSONObject contentJson;

	/**
	 * Returns the URL of a {@link ControlTypeEntry} given its ID
	 * 
	 * @param baseUrl
	 *            the base
	 * @param id
	 * @return
	 * @throws MalformedURLException
	 */
	public static URL getEntryURL(URL baseUrl, String id)
			throws MalformedURLException {
		// An id of "42" becomes the relative path api/controltype/42, resolved against baseUrl by
		// standard URL rules, so a base ending in a slash keeps its last path segment and one
		// without a slash has it replaced.
		return new URL(baseUrl, MessageFormat.format(CONTROLTYPE_ENTRY_URL_FORMAT, id));
	}

	/**
	 * Each description binds a obvefen element to this class, so the parser gives the element to
	 * this entry's getHandler.
	 */
	public static ExtensionDescription getRequiredDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(ControlTypeEntry.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(REQUIRED_ELEMENT);
		desc.setAggregate(true);
		desc.setImmutable(true);
		// One such element per entry; the other four descriptions below share these settings and
		// differ only in local name.
		desc.setRepeatable(false);
		return desc;
	}

	public static ExtensionDescription getReadOnlyDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(ControlTypeEntry.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(READONLY_ELEMENT);
		desc.setAggregate(true);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}

	public static ExtensionDescription getCustomDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(ControlTypeEntry.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(TYPE_ELEMENT);
		desc.setAggregate(true);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}

	public static ExtensionDescription getCommentEnabledDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(ControlTypeEntry.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(COMMENTENABLED_ELEMENT);
		desc.setAggregate(true);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}

	public static ExtensionDescription getOptionsDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(ControlTypeEntry.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(OPTIONS_ELEMENT);
		desc.setAggregate(true);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}

	@Override
	public void declareExtensions(ExtensionProfile extProfile) {
		// These five local names must stay in step with the names checked in getHandler, since an
		// element declared here but not matched there falls to the superclass handler.
		extProfile.declare(getClass(), getRequiredDescription());
		extProfile.declare(getClass(), getReadOnlyDescription());
		extProfile.declare(getClass(), getOptionsDescription());
		extProfile.declare(getClass(), getCommentEnabledDescription());
		extProfile.declare(getClass(), getCustomDescription());
	}

	/**
	 * Returns the term of the first category whose scheme is the control-type scheme, or null;
	 * comparing from the constant lets categories without a scheme be skipped without error.
	 */
	public String getControlType() {
		for (Category category : getCategories()) {
			if (SCHEME_CONTROLTYPE.equals(category.getScheme())) {
				return category.getTerm();
			}
		}
		return null;
	}

	public String getDisplayType() {
		for (Category category : getCategories()) {
			if (SCHEME_DISPLAYTYPE.equals(category.getScheme())) {
				return category.getTerm();
			}
		}
		return null;
	}

	/**
	 * Get the reference (link) of this control's parent type
	 * 
	 * @return the parent link, or null if there is none
	 */
	public Link getParentEntryLink() {
		// Only a link with rel parent and type application/xml counts, and the first one found is
		// used.
		return Helper.getFirstLink(getLinks(), REL_PARENTCONTROLTYPE, "application/xml");
	}

	/**
	 * Get the parent control type entry
	 * 
	 * @return the parent entry, or null if there is none
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ServiceException
	 */
	public ControlTypeEntry getParentEntry() throws MalformedURLException, IOException, ServiceException {
		Link link = getParentEntryLink();
		if (link == null) {
			return null;
		}
		// Fetches through the service this entry came from, so the entry must be attached to one;
		// the result is a separately parsed ControlTypeEntry.
		return getService().getEntry(new URL(link.getHref()), ControlTypeEntry.class);
	}

	public boolean isRequired() {
		// An absent element and an explicit false both read as false.
		return required != null && required;
	}

	public boolean isReadonly() {
		return readonly != null && readonly;
	}

	public List<Option> getOptions() {
		if (options == null) {
			// With no parsed options this is the immutable empty list; otherwise it is the live
			// field, so a caller's changes alter what generate writes.
			return Collections.emptyList();
		}
		return options;
	}

	public boolean isCommentEnabled() {
		return commentEnabled != null && commentEnabled;
	}

	public String getTypeId() {
		return typeId;
	}

	@Override
	public ControlTypeEntry update() throws IOException, ServiceException {
		// Refused with an unchecked exception rather than a ServiceException.
		throw new UnsupportedOperationException(
				"ControlTypeEntry updates not supported at this point");
	}

	@Override
	public void delete() throws IOException, ServiceException {
		throw new UnsupportedOperationException(
				"ControlTypeEntry deletes not supported at this point");
	}

	/**
	 * Parses the text content as JSON on first call and caches it, synchronized so concurrent
	 * callers parse once. With no content or no text construct it returns null without caching, so
	 * a later call tries again. Content of another type fails the casts, and text that is not a
	 * JSON object throws JSONException.
	 */
	public synchronized JSONObject getJsonState() throws JSONException {
		if (contentJson == null) {
			TextContent tc = (TextContent) getContent();
			if (tc == null)
				return null;
			PlainTextConstruct ptc = (PlainTextConstruct) tc.getContent();
			if (ptc == null)
				return null;
			contentJson = new JSONObject(ptc.getText());
		}
		return contentJson;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Extension> T getExtension(Class<T> extensionClass) {
		// Asked for its own class, the entry returns itself, which is how the descriptions naming
		// ControlTypeEntry resolve to this instance and parsed values land in its fields.
		if (extensionClass == getClass()) {
			return (T) this;
		}
		return super.getExtension(extensionClass);
	}

	@Override
	public void generate(XmlWriter w, ExtensionProfile extProfile)
			throws IOException {
		// Each simple element is written only when its field was set; the value comes from the
		// boolean getter, so it is written as true or false.
		if (required != null) {
			List<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
			attrs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE, isRequired()));
			generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, REQUIRED_ELEMENT, attrs, null);
			w.endElement(FormsService.OBVEFEN_SCHEMA_NS, REQUIRED_ELEMENT);
		}
		if (readonly != null) {
			List<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
			attrs.add(new XmlWriter.Attribute(VALUE_ATTRIBUTE, isReadonly()));
			generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, READONLY_ELEMENT, attrs, null);
			w.endElement(FormsService.OBVEFEN_SCHEMA_NS, READONLY_ELEMENT);
		}
		if (typeId != null) {
			List<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
			attrs.add(new XmlWriter.Attribute(ID_ATTRIBUTE, getTypeId()));
			generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, TYPE_ELEMENT, attrs, null);
			w.endElement(FormsService.OBVEFEN_SCHEMA_NS, TYPE_ELEMENT);
		}
		// An empty list writes nothing rather than an empty options element; each option carries
		// value and selected attributes and its label as element text, which is where
		// OptionHandler reads the label back from.
		if (options != null && options.size() > 0) {
			List<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
			generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, OPTIONS_ELEMENT, attrs, null);
			for (Option option : getOptions()) {
				attrs = new ArrayList<XmlWriter.Attribute>();
				attrs.add(new XmlWriter.Attribute(OPTION_VALUE_ATTRIBUTE, option.getValue()));
				attrs.add(new XmlWriter.Attribute(OPTION_SELECTED_ATTRIBUTE, option.isSelected()));
				generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, OPTION_ELEMENT, attrs, null);
				w.characters(option.getLabel());
				w.endElement(FormsService.OBVEFEN_SCHEMA_NS, OPTION_ELEMENT);
			}
			w.endElement(FormsService.OBVEFEN_SCHEMA_NS, OPTIONS_ELEMENT);
		}
	}

	@Override
	public XmlParser.ElementHandler getHandler(ExtensionProfile p, String namespace,
			String localName, Attributes attrs) {
		// The namespace is matched by its literal string; other namespaces and other local names
		// go to the superclass handler.
		if (namespace.equals("http://schemas.obvefen.com/fdata/2008")) {
			if (localName.equals(REQUIRED_ELEMENT))
				return new Handler(p) {
					@Override
					public void processAttribute(String namespace, String localName,
							String value) throws ParseException {
						// Only the exact string "true" gives true; "TRUE", "1" or anything else
						// gives false, and an element without the attribute leaves the field null.
						if (VALUE_ATTRIBUTE.equals(localName))
							required = "true".equals(value);
					}
				};
			else if (localName.equals(READONLY_ELEMENT))
				return new Handler(p) {
					@Override
					public void processAttribute(String namespace, String localName,
							String value) throws ParseException {
						if (VALUE_ATTRIBUTE.equals(localName))
							readonly = "true".equals(value);
					}
				};
			else if (localName.equals(COMMENTENABLED_ELEMENT))
				return new Handler(p) {
					@Override
					public void processAttribute(String namespace, String localName,
							String value) throws ParseException {
						if (VALUE_ATTRIBUTE.equals(localName))
							commentEnabled = "true".equals(value);
					}
				};

			else if (localName.equals(TYPE_ELEMENT))
				return new Handler(p) {
					@Override
					public void processAttribute(String namespace, String localName,
							String value) throws ParseException {
						if (ID_ATTRIBUTE.equals(localName))
							typeId = value;
					}
				};
			else if (localName.equals(OPTIONS_ELEMENT))
				return new Handler(p) {
					@Override
					public XmlParser.ElementHandler getChildHandler(String namespace,
							String localName, Attributes attrs)
									throws ParseException, IOException {
						// Each option element gets its own OptionHandler, which is both the parser
						// for that element and the stored Option, so it joins the list before its
						// attributes and text are read; other child elements are not handled here.
						if (OPTION_ELEMENT.equals(localName)) {
							OptionHandler option = new OptionHandler(p);
							if (options == null) {
								options = new ArrayList<Option>();
							}
							options.add(option);
							return option;
						}
						return null;
					}
				};
		}
		return super.getHandler(p, namespace, localName, attrs);
	}

	private class Handler extends ExtensionPoint.ExtensionHandler {
		public Handler(ExtensionProfile profile) {
			super(profile, ControlTypeEntry.class);
		}
	}

	public interface Option {

		String getLabel();

		void setLabel(String label);

		String getValue();

		void setValue(String value);

		boolean isSelected();

		void setSelected(boolean selected);

	}

	/**
	 * Doubles as parse handler and option value: attributes set value, selected and label as they
	 * arrive, then processEndElement replaces the label with the element's text.
	 */
	protected class OptionHandler extends ExtensionPoint.ExtensionHandler implements Option {

		/**
		 * The label of an option is the text content of the option element.
		 */
		private String label;
		private String optionValue;
		private boolean selected;

		public OptionHandler(ExtensionProfile extProfile) {
			super(extProfile, KeysExtension.class);
		}


		public String getLabel() {
			return label;
		}


		public void setLabel(String label) {
			this.label = label;
		}


		public String getValue() {
			return optionValue;
		}

		public void setValue(String value) {
			this.optionValue = value;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		@Override
		public void processAttribute(String namespace, String localName,
				String value) throws ParseException {
			// Only the exact string "true" marks the option selected; a label set here is
			// overwritten when the element ends.
			if (localName.equals(OPTION_LABEL_ATTRIBUTE))
				setLabel(value);
			else if (localName.equals(OPTION_VALUE_ATTRIBUTE))
				setValue(value);
			else if (localName.equals(OPTION_SELECTED_ATTRIBUTE))
				setSelected(Boolean.TRUE.toString().equals(value));
		}

		@Override
		public void processEndElement() throws ParseException {
			super.processEndElement();
			// this.value holds the element's text collected during parsing. Example: text "  Yes "
			// gives label "Yes", while whitespace-only or no text gives null, which also discards
			// any label attribute.
			String l = this.value;
			if (l != null)
				l = l.trim();
			if (l != null && l.length() == 0)
				l = null;
			setLabel(l);
		}
	}

}
