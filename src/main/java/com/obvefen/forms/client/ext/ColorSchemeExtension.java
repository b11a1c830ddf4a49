/*
 * Models a single fe:colorscheme element that carries one value attribute, read and written
 * through the GData extension framework. The static helpers read or set the scheme on any
 * ExtensionPoint: reading falls back to "Inherit" when the point or the element is missing, and
 * setting creates and attaches the element the first time. getDefaultDescription registers the
 * element in the Forms schema namespace. generate writes the element out, and getHandler supplies
 * the parser that copies the value attribute back into the field.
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
 * Describes an extension element representing a color scheme
 * within an atom feed, entry, or collection.
 *
 * Example:
 *
 * <fe:colorscheme value="azureblue"/>
 *
 */
public class ColorSchemeExtension extends ExtensionPoint implements Extension {

    public static final String COLOR_SCHEME_ELEMENT = "colorscheme";
    public static final String VALUE_ATTR = "value";

    public static final String COLOR_SCHEME_DFLT = "Inherit";

    /**
     * A null point and a point without this element both yield "Inherit", so callers cannot tell a
     * missing element from an explicit "Inherit".
     */
    public static String getColorScheme(ExtensionPoint extPoint) {
      if (extPoint == null)
	return COLOR_SCHEME_DFLT;
      ColorSchemeExtension ext = extPoint.getExtension(ColorSchemeExtension.class);
      if (ext == null)
	  return COLOR_SCHEME_DFLT;
      return ext.getColorScheme();
    }

    /**
     * A null point is ignored without any error. An existing element is updated in place rather
     * than replaced, so repeated calls never attach a second copy.
     */
    public static void setColorScheme(ExtensionPoint extPoint, String colorScheme) {
        if (extPoint != null) {
            ColorSchemeExtension ext = extPoint.getExtension(ColorSchemeExtension.class);
            if (ext == null) {
                ext = new ColorSchemeExtension(colorScheme);
                extPoint.addExtension(ext);
            } else {
                ext.setColorScheme(colorScheme);
            }
        }
    }

    /**
     * Both constructors assign this field, so the initializer only documents the default.
     */
    protected String colorScheme = COLOR_SCHEME_DFLT;

    /**
     * Constructs a color scheme of "Inherit".
     */
    public ColorSchemeExtension() {
	this(COLOR_SCHEME_DFLT);
    }

    /**
     * Constructs a color scheme with the specified
     * value.
     * @param colorScheme the color scheme value to be set
     */
    public ColorSchemeExtension(String colorScheme) {
	this.colorScheme = colorScheme;
    }

    public String getColorScheme() {
	return colorScheme;
    }

    public void setColorScheme(String colorScheme) {
	this.colorScheme = colorScheme;
    }

    /**
     * Returns the default description of this extension.
     */
    public static ExtensionDescription getDefaultDescription() {
	ExtensionDescription desc = new ExtensionDescription();
	desc.setExtensionClass(ColorSchemeExtension.class);
	desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
 	desc.setLocalName(COLOR_SCHEME_ELEMENT);
	// Declares a single, non-repeating element with no aggregation of multiple occurrences.
	desc.setAggregate(false);
	desc.setImmutable(true);
	desc.setRepeatable(false);

	return desc;
    }

    @Override
    public void generate(XmlWriter w, ExtensionProfile extProfile) throws IOException {
	ArrayList<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
	attrs.add(new XmlWriter.Attribute(VALUE_ATTR, getColorScheme()));
	generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, COLOR_SCHEME_ELEMENT,
			     attrs, null);
	// Nested extensions are written inside the element, so they must come before the end tag.
	generateExtensions(w, extProfile);
	w.endElement(FormsService.OBVEFEN_SCHEMA_NS, COLOR_SCHEME_ELEMENT);
    }

    @Override
    public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile, String namespace, String
             localName, Attributes attrs) throws ParseException {
	return new Handler(extProfile);
    }

    private class Handler extends ExtensionPoint.ExtensionHandler {

	public Handler(ExtensionProfile extProfile) throws ParseException {
	    super(extProfile, ColorSchemeExtension.class);
	}

	@Override
	public void processAttribute(String namespace, String localName, String value) throws ParseException {
	    // Only unqualified attributes are read, so a namespaced value attribute leaves the scheme
	    // unchanged. setColorScheme here updates the enclosing instance, because Handler is an
	    // inner class.
	    if (namespace.equals("") && value != null) {
		if (localName.equals(VALUE_ATTR)) {
		    setColorScheme(value);
		}
	    }
	}

	@Override
	public void processEndElement() throws ParseException {
	    super.processEndElement();
	}

    }
}
