/*
 * Models a fixed set of up to five named keys held under one fd:keys element and moves them
 * between Java objects and GData XML. Parsing goes through getHandler, whose handler creates one
 * KeyHandler for each key1 to key5 child. Each KeyHandler reads its child's name and value
 * attributes and is also stored in the matching slot, so the parsed handler object itself becomes
 * the key. Readers use the getters, which substitute NULL_KEY for empty slots, or getKeyValue for
 * lookup by name, or iterate over the filled slots in slot order. Generation writes only the
 * fd:keys wrapper and any nested extensions.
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
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * An Atom-Publishing collection extension (fd:keys).
 */
public class KeysExtension extends ExtensionPoint implements Extension, Iterable<Key>{

    /**
     * Placeholder returned for an empty slot: all three accessors answer null, so callers can
     * chain getName() or getValue() without first checking the key itself for null.
     */
    public static final Key NULL_KEY = new Key() {
        public String getName() {return null;}
        public String getValue() {return null;}
		public String getId() {return null;}
    };

    /**
     * Maps null to NULL_KEY and returns any other key unchanged; the five slot getters rely on
     * this so they never return null.
     */
    public static Key key(Key k) {
    	if (k == null) return NULL_KEY;
    	return k;
    }
    
    /**
     * Looks up the fd:keys extension on extPoint; when create is set and none is present, a new
     * empty one is attached and returned. Returns null for a null extPoint, or when none exists
     * and create is false.
     */
    public static KeysExtension get(ExtensionPoint extPoint, boolean create) {
    	if (extPoint == null) return null;
    	KeysExtension ext = extPoint.getExtension(KeysExtension.class);
    	if (ext == null && create) {
    		ext = new KeysExtension();
    		extPoint.addExtension(ext);
    	}
    	return ext;
    }
    
    /**
     * The keys element name (fd:keys).
     */
    public static final String KEYS_ELEMENT = "keys";

    /**
     * Local names of the five child elements; while parsing, each one selects a fixed slot.
     */
    public static final String KEY1_ELEMENT = "key1";

    public static final String KEY2_ELEMENT = "key2";

    public static final String KEY3_ELEMENT = "key3";
    
    public static final String KEY4_ELEMENT = "key4";
    
    public static final String KEY5_ELEMENT = "key5";
	/**
	 * Gets the default extension description for the keys extension.
	 * 
	 * @return default extension description
	 */
	public static ExtensionDescription getDefaultDescription() {
		ExtensionDescription desc = new ExtensionDescription();
		desc.setExtensionClass(KeysExtension.class);
		desc.setNamespace(FormsService.OBVEFEN_SCHEMA_NS);
		desc.setLocalName(KEYS_ELEMENT);
		// Not aggregate and not repeatable, so the description allows only one fd:keys element per
		// extension point.
		desc.setAggregate(false);
		desc.setImmutable(true);
		desc.setRepeatable(false);
		return desc;
	}
    
	public static final String KEYNAME_ATTRIBUTE = "name";
	public static final String KEYVALUE_ATTRIBUTE = "value";
	
	/**
	 * Slots filled only by parsing; each holds the KeyHandler that read the matching keyN child,
	 * or null if that child was absent.
	 */
	private Key key1;
	private Key key2;
	private Key key3;
	private Key key4;
	private Key key5;

	/** 
	 * Allow access to the keys in this extension. 
	 * 
	 */
    public Iterator<Key> iterator() {
    	// Copies only the non-null slots into a fresh list, so the iterator skips gaps and
    	// removing through it leaves the slots untouched. For example, with key1 and key3 parsed,
    	// iteration yields those two in that order.
    	List<Key> keys = new ArrayList<Key>();
    	if (key1 != null) keys.add(key1);
       	if (key2 != null) keys.add(key2);
       	if (key3 != null) keys.add(key3);
       	if (key4 != null) keys.add(key4);
       	if (key5 != null) keys.add(key5);
    	return keys.iterator();
    }

	public Key getKey1() {
		return key(key1);
	}

	public Key getKey2() {
		return key(key2);
	}

	public Key getKey3() {
		return key(key3);
	}

	public Key getKey4() {
		return key(key4);
	}

	public Key getKey5() {
		return key(key5);
	}

	/**
	 * Compares keyName with each slot's name in order 1 to 5 and returns the value of the first
	 * match. Empty slots answer null through NULL_KEY, which never equals a non-null name, so they
	 * are skipped. A null or unmatched name gives null, and if two slots share a name the
	 * lower-numbered one wins.
	 */
	public String getKeyValue(String keyName) {
		if (keyName == null) return null;
		if (keyName.equals(getKey1().getName())) 
			return getKey1().getValue();
		else if (keyName.equals(getKey2().getName()))
			return getKey2().getValue();
		else if (keyName.equals(getKey3().getName()))
			return getKey3().getValue();
		else if (keyName.equals(getKey4().getName()))
			return getKey4().getValue();
		else if (keyName.equals(getKey5().getName()))
			return getKey5().getValue();
		else 
			return null;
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
		// The wrapper element carries no attributes of its own.
		List<XmlWriter.Attribute> attrs = new ArrayList<XmlWriter.Attribute>();
		generateStartElement(w, FormsService.OBVEFEN_SCHEMA_NS, KEYS_ELEMENT, attrs, null);
		generateExtensions(w, extProfile);
		w.endElement(FormsService.OBVEFEN_SCHEMA_NS, KEYS_ELEMENT);
	}

	@Override
	public XmlParser.ElementHandler getHandler(ExtensionProfile extProfile,
			String namespace, String localName, Attributes attrs)
			throws ParseException {
		// Each parse gets a fresh handler that is an inner instance of this object, so the parsed
		// keys land in this object's slots.
		return new KeysHandler(extProfile);
	}
	
	/**
	 * Handler for fd:keys itself; its only added work is routing the keyN children into slots.
	 */
	private class KeysHandler extends ExtensionHandler {
		
		public KeysHandler(ExtensionProfile extProfile) throws ParseException {
			super(extProfile, KeysExtension.class);
		}

		@Override
		public XmlParser.ElementHandler getChildHandler(String uri, String localName,
				Attributes attrs) throws ParseException, IOException {
			if (uri.equals("http://schemas.obvefen.com/fdata/2008")) {
				
				// The assignment stores the new KeyHandler in the slot as it is returned to the
				// parser, so the slot holds the same object that then receives the child's
				// attributes. A repeated keyN child replaces the earlier one.
				if (localName.equals(KEY1_ELEMENT)) return (XmlParser.ElementHandler) (key1 = new KeyHandler(extProfile, KEY1_ELEMENT));
				if (localName.equals(KEY2_ELEMENT)) return (XmlParser.ElementHandler) (key2 = new KeyHandler(extProfile, KEY2_ELEMENT));
				if (localName.equals(KEY3_ELEMENT)) return (XmlParser.ElementHandler) (key3 = new KeyHandler(extProfile, KEY3_ELEMENT));
				if (localName.equals(KEY4_ELEMENT)) return (XmlParser.ElementHandler) (key4 = new KeyHandler(extProfile, KEY4_ELEMENT));
				if (localName.equals(KEY5_ELEMENT)) return (XmlParser.ElementHandler) (key5 = new KeyHandler(extProfile, KEY5_ELEMENT));
				
			}
			// Any other local name, or any element outside that namespace, falls back to the base
			// handler.
			return super.getChildHandler(uri, localName, attrs);
		}

	}
	
	/**
	 * Serves both as the parse handler for one keyN element and as the stored Key, so parsed data
	 * needs no copying. The id is the element's local name, for example key2.
	 */
	protected class KeyHandler extends ExtensionHandler implements Key {

		private String id;
		private String name;
		private String value;
		
		public KeyHandler(ExtensionProfile extProfile, String id) throws ParseException {
			super(extProfile, KeysExtension.class);
			setId(id);
		}
		
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String keyName) {
			this.name = keyName;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String keyValue) {
			this.value = keyValue;
		}

		/* (non-Javadoc)
		 * @see com.google.gdata.data.ExtensionPoint.ExtensionHandler#processAttribute(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void processAttribute(String namespace, String localName,
				String value) throws ParseException {
			// Only the local name is checked, so name or value is accepted whatever its namespace,
			// and other attributes are ignored. A missing attribute leaves its field null.
			if (localName.equals(KEYNAME_ATTRIBUTE)) {
				setName(value);
			} else if (localName.equals(KEYVALUE_ATTRIBUTE)) {
				setValue(value);
			}
		}
	}

}
