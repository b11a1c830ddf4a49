package com.obvefen.forms.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper class that handles SAX callbacks to unmarshall XML docs to a name/name-value map.
 * 
 * The assumption is that an element's content contains a SINGLE string.
 * 
 * If a list of comment-extended elements is set, this class crawls the
 * specified elements for a single "comment" attribute. If a comment is found,
 * the normal element value is overwritten.
 */
public class XMLContentHandler extends DefaultHandler {
	/**
	 * Accumulates values across every element and every parse call; it is never cleared.
	 */
	private Map<String, String> params = new HashMap<String, String>(4);
	private String name;
	private String value;
	
	private String commentValue;
	private List<String> hasComment;

	public XMLContentHandler() {
		super();
	}

	public void setHasComment(String name) {
		if (hasComment == null) {
			hasComment = new ArrayList<String>(1);
		}

		if (!hasComment.contains(name)) {
			hasComment.add(name);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// Once a non-empty comment attribute was taken for this element, its text content is
		// ignored so the comment wins.
		if (commentValue != null && commentValue.length() > 0) {
			return;
		}

		// SAX may deliver one text node in several chunks, so the chunks are concatenated.
		value = ((value == null || value.length() <= 0) ? new String(ch, start,
				length) : (value + new String(ch, start, length)));
	}

	// stores the element value, appending distinct repeated values comma-separated
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Keyed by the most recently started element, not by the element that is ending.
		String s = params.get(name);

		if (s == null) {
			params.put(name, ((commentValue != null && commentValue.length() > 0) ? commentValue
					.trim() : value.trim()));
		} else {
			String v = (commentValue != null) ? commentValue.trim() : value
					.trim();

			// A repeated element is appended after a comma only if non-empty and not already one
			// of the stored values. For example, "a" then "b" gives "a,b", and a later "a" is
			// dropped, while "ab" then "a" gives "ab,a".
			if (v != null && v.length() > 0 && !Arrays.asList(s.split(",")).contains(v)) {
				s = s + "," + v;
				params.put(name, s);
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Reset per element so text or a comment from the previous element cannot carry over; an
		// element without text keeps the empty value.
		commentValue = null;
		value = "";
		name = localName;

		// localName is empty when the parser is not namespace aware (the factory default), so fall
		// back to the qualified name.
		if ("".equals(name)) {
			name = qName;
		}

		if (hasComment != null && hasComment.contains(name)) {
			for (int i=0; i < attributes.getLength(); ++i) {
				if ("comment".equals(attributes.getQName(i))) {
					commentValue = attributes.getValue(i);

					// An empty comment counts as absent, so the element text is used instead.
					if (commentValue.length() == 0) {
						commentValue = null;
					}

					break;
				}
			}
		}
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void parse(InputStream is) throws ParserConfigurationException,
			SAXException, IOException {
		// A new parser per call, built from the shared factory.
		SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();
		InputSource xmlSource = new InputSource(is);
		saxParser.parse(xmlSource, this);
	}

	public final static SAXParserFactory SAX_PARSER_FACTORY = newParserFactory();

	// parser factory that does not resolve external entities or DTDs
	private static SAXParserFactory newParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException | SAXException e) {
			// feature not supported by this parser; keep its defaults
		}
		return factory;
	}

}
