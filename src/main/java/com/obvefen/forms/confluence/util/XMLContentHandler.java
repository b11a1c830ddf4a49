/*
 * Collects the text of a SAX-parsed XML document into a map from element name to its list of
 * values, so a repeated element gives one entry per occurrence. startElement resets state and
 * records the name, characters gathers trimmed text, and endElement stores it. For names
 * registered with setHasComment, a non-empty comment attribute replaces the text.
 */
package com.obvefen.forms.confluence.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// parserhelper that parses the submission xml and creates an parameter map <variableKey, <list of values> >
// can be used to flatten repeats.
public class XMLContentHandler extends DefaultHandler {
	private Map<String,List<String>> params = new HashMap<String,List<String>>(4);
	private String name;
	private String value;
	private String commentValue;
	private List<String> hasComment;
	
	public void setHasComment(String name) {
		if (hasComment == null) {
			hasComment = new ArrayList<String>(1);
		}
		if (!hasComment.contains(name))
			hasComment.add(name);
	}
 	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (commentValue != null && commentValue.length() > 0) {
			return;
		}
		// Text can arrive in several chunks; each chunk is trimmed and appended to what was
		// already gathered.
		value = ((value != null && value.length() > 0) ? value + (new String(ch, start, length)).trim() : new String(ch, start, length).trim());
	}
 	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// name is cleared after each stored element, so an element that had children finds it null
		// and is not recorded; only elements without children produce values.
		if (name == null) {
			return;
		}
		List<String> s = params.get(name);
   	  	if (s == null) {
   	  		// The first occurrence is stored even when it is null or empty, and getKeyValue later
   	  		// turns that into ""; later occurrences are added only when non-empty.
   	  		params.put(name, (commentValue != null && commentValue.length() > 0)? Collections.singletonList(commentValue) : Collections.singletonList(value));
   	  	}
   	  	else {
			// comment value takes precedence
   	  		final String v = commentValue != null? commentValue : value;
   	  		if (v != null && v.length() > 0) {
   	  			// The first value sits in an immutable singleton list whose add throws, so the
   	  			// catch copies it into an ArrayList; from the second repeat on, plain adds
   	  			// succeed.
   	  			try {
   	  				s.add(v);
   	  			}
   	  			catch (Exception e) {
   	  				final List<String> ss = new ArrayList<String>(s);
   	  				ss.add(v);
   	  				params.put(name, ss);
   	  			}
   	  		}
   	  	}
    	name = null;
	}
 	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		commentValue = null;
		value = null; 
	    name = localName;
	    // Parsers that are not namespace aware report an empty local name, so the qualified name
	    // is used instead.
	    if ("".equals(name))
     	      name = qName;

	    if (hasComment != null && hasComment.contains(name)) {
	    	// look for the comment value..
	      	for (int i = 0; i < attributes.getLength(); i++) {
	      		if ("comment".equals(attributes.getQName(i))) {
	      			commentValue = attributes.getValue(i);
	      			if (commentValue.length() == 0)
	      				commentValue = null;
	      			return;
	      		}
	      	}
	    }
	}	
	
	public Map<String,List<String>> getParams() {
		return params;
	}
	
	public void printParams() {
		for (String param : getParams().keySet()) {
			System.out.println(param + " : " + getParams().get(param));
		}
	}
}
