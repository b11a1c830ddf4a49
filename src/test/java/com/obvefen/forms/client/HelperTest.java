/*
 * Checks the client Helper's URL and link functions, none of which needs a server. They merge
 * parameters into a link's query, remove or append a single parameter, write a map in a bracketed
 * data notation, derive form entry ids from instance URLs, and match links by rel and media type.
 */
package com.obvefen.forms.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gdata.data.Link;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HelperTest {

    @Test
    void setParametersMergesWithTheLinkQueryAndPassedValuesWin() throws Exception {
        Link link = new Link("formtype", "text/html", "http://h/f?a=1&b=2");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("b", "x y");
        Link out = Helper.setParameters(link, params);
        String query = new URL(out.getHref()).getQuery();
        // The query is split and compared as a set because the merge order is not fixed; the
        // passed b replaces the link's b=2, and its space is form-encoded as '+'.
        assertTrue(Arrays.asList(query.split("&")).containsAll(Arrays.asList("a=1", "b=x+y")), query);
        // Null parameters return the very same Link, and a null link with a name and value returns
        // null.
        assertSame(link, Helper.setParameters(link, null));
        assertNull(Helper.setParameters(null, "a", "b"));
        // A number value is written as its text, and the '?' is added when the href has no query.
        assertEquals("http://h/f?c=3", Helper.setParameters(new Link("r", "t", "http://h/f"), "c", 3).getHref());
    }

    @Test
    void stripAndAppendParameters() {
        assertEquals("http://h/f", Helper.stripParameter("http://h/f?apikey=1", "apikey"));
        // Removing the only parameter also drops the '?'; otherwise the remaining parameters are
        // kept without a leading '&'.
        assertEquals("http://h/f?a=1", Helper.stripParameter("http://h/f?apikey=1&a=1", "apikey"));
        assertEquals("http://h/f", Helper.stripParameter("http://h/f", "apikey"));
        // A null value writes the name alone, with no '='; an empty name leaves the URL unchanged.
        assertEquals("http://h/f?a=1&b", Helper.appendParameter("http://h/f?a=1", "b", null));
        assertEquals("http://h/f?b=2", Helper.appendParameter("http://h/f", "b", "2"));
        assertEquals("http://h/f", Helper.appendParameter("http://h/f", "", "2"));
    }

    @Test
    void generateDataWritesTheDataNotation() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("a", "x");
        data.put("c", new Object[] { "p", 1 });
        data.put("n", 5);
        // A map becomes a pair of parentheses around name:value pairs joined by commas; strings
        // are single-quoted, arrays are written as !(...!), and numbers stay bare. LinkedHashMap
        // fixes the key order the expected string relies on, and an empty map gives null.
        assertEquals("(a:'x',c:!('p',1!),n:5)", Helper.generateData(data));
        assertNull(Helper.generateData(new HashMap<String, Object>()));
    }

    @Test
    void formEntryIdsComeFromInstanceUrls() throws Exception {
        URL url = new URL("http://h/obvefen/web/tn/t1/user/u1/app/a1/form/s9");
        // The id joins the segments after form, app and user with '!', giving s9!a1!u1, while the
        // submission id is the form segment alone.
        assertEquals("s9!a1!u1", Helper.extractFormEntryId(url));
        assertEquals("s9", Helper.getSubmissionIdFromInstance(url));
        URL other = new URL("http://h/obvefen/web/tn/t1/api/apps");
        assertNull(Helper.getFormEntryIdFromInstance(other));
        // For a URL without those segments, getFormEntryIdFromInstance returns null but
        // extractFormEntryId throws.
        assertThrows(IllegalArgumentException.class, () -> Helper.extractFormEntryId(other));
    }

    @Test
    void linksMatchByRelAndTypeIgnoringTypeParameters() {
        Link atom = new Link("formtypes", "application/atom+xml; type=feed", "http://h/x");
        Link html = new Link("formtype", "text/html", "http://h/y");
        // Media type parameters after ';' are ignored, and a null rel or type matches any link; a
        // null link matches nothing.
        assertTrue(Helper.match(atom, "formtypes", "application/atom+xml"));
        assertTrue(Helper.match(atom, null, null));
        assertFalse(Helper.match(atom, "formtype", null));
        assertFalse(Helper.match(null, null, null));
        // getFirstLink returns the first matching link in list order, or null when none matches.
        assertSame(atom, Helper.getFirstLink(Arrays.asList(html, atom), "formtypes", "application/atom+xml"));
        assertSame(html, Helper.getFirstLink(Arrays.asList(atom, html), "formtype", "text/html"));
        assertNull(Helper.getFirstLink(Arrays.asList(atom, html), "formtype", "text/javascript"));
    }
}
