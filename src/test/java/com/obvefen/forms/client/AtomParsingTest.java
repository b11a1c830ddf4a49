/*
 * Checks how the client's Atom entry classes read the custom fd: extension elements, without
 * contacting a server. parse wraps a body in an entry element that declares the Atom and fd
 * namespaces and reads it with GData's readEntry. readEntry uses the extension profile of a
 * FormsService to map fd: elements to extension objects. Other tests cover the defaults when
 * elements are absent, option and JSON content on control types, how XMLContentHandler merges
 * repeated elements, and how an onSubmit parameter changes submission and task links.
 */
package com.obvefen.forms.client;

import static org.junit.jupiter.api.Assertions.*;

import com.obvefen.forms.client.ext.DeployState;
import com.obvefen.forms.client.ext.Visibility;
import com.google.gdata.data.ParseSource;

import com.google.gdata.data.Link;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.jupiter.api.Test;

class AtomParsingTest {

    private static final String HEAD = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:fd='http://schemas.obvefen.com/fdata/2008'>"
            + "<id>1</id><title>T</title>";

    /**
     * The FormsService is built here only to obtain its extension profile; without that profile,
     * the fd: elements would not be mapped to the entry's getters.
     */
    private <E extends com.google.gdata.data.BaseEntry<E>> E parse(Class<E> type, String body) throws Exception {
        FormsService service = new FormsService("127.0.0.1", 1);
        return com.google.gdata.data.BaseEntry.readEntry(new ParseSource(new StringReader(HEAD + body + "</entry>")), type,
                service.getExtensionProfile());
    }

    @Test
    void formTypeEntryReadsItsExtensions() throws Exception {
        // The kind comes from a category element with the "#kind" scheme, not from an fd: element.
        FormTypeEntry e = parse(FormTypeEntry.class, "<category scheme='http://schemas.obvefen.com/fdata/2008#kind' term='FLOW'/>"
                + "<fd:owner id='app1'/><fd:visibility value='publictenant'/><fd:deploystate value='production'/>"
                + "<fd:readOnly value='true'/><fd:template id='tpl'/>"
                + "<fd:keys><fd:key1 name='k' value='v'/></fd:keys>");
        assertEquals("FLOW", e.getKind());
        assertEquals("app1", e.getOwnerId());
        assertEquals(Visibility.PUBLICTENANT, e.getVisibility());
        // A visibility of PUBLICTENANT does not count as public for isPublic.
        assertFalse(e.isPublic());
        assertEquals(DeployState.PRODUCTION, e.getDeployState());
        assertTrue(e.isReadOnly());
        assertEquals("tpl", e.getTemplateId());
        assertEquals("v", e.getKeys().getKeyValue("k"));
        // getKey2 still returns an object when no key2 element was given; only its name is null.
        assertNull(e.getKeys().getKey2().getName());
    }

    @Test
    void formTypeEntryDefaults() throws Exception {
        FormTypeEntry e = parse(FormTypeEntry.class, "");
        assertEquals("FORM", e.getKind());
        assertEquals(DeployState.DEVELOPMENT, e.getDeployState());
        assertFalse(e.isReadOnly());
        // setKind rejects the lowercase "form" even though "FORM" is the default kind, so kind
        // values are case-sensitive.
        assertThrows(IllegalArgumentException.class, () -> e.setKind("form"));
    }

    @Test
    void controlTypeEntryReadsRequiredOptionsAndState() throws Exception {
        ControlTypeEntry e = parse(ControlTypeEntry.class, "<fd:required value='true'/><fd:type id='text'/><fd:comment value='true'/>"
                + "<fd:options><fd:option value='r' selected='true'> Red </fd:option><fd:option value='g'>  </fd:option></fd:options>"
                + "<content type='text'>{\"a\":1}</content>");
        assertTrue(e.isRequired());
        assertFalse(e.isReadonly());
        assertTrue(e.isCommentEnabled());
        assertEquals("text", e.getTypeId());
        List<ControlTypeEntry.Option> options = e.getOptions();
        assertEquals(2, options.size());
        // Option labels are trimmed (" Red " becomes "Red"), and a label made only of spaces
        // becomes null rather than an empty string.
        assertEquals("Red", options.get(0).getLabel());
        assertTrue(options.get(0).isSelected());
        assertNull(options.get(1).getLabel());
        // The entry's text content is parsed as a JSON object, so {"a":1} gives getInt("a") == 1.
        assertEquals(1, e.getJsonState().getInt("a"));
    }

    @Test
    void xmlContentHandlerReadsEmptyAndRepeatedElements() throws Exception {
        XMLContentHandler h = new XMLContentHandler();
        h.parse(new java.io.ByteArrayInputStream("<r><a/><b>ab</b><b>a</b><b>ab</b></r>".getBytes("UTF-8")));
        // An empty element maps to an empty string rather than null.
        assertEquals("", h.getParams().get("a"));
        // Repeated elements are joined with commas, and duplicate values are dropped in first-seen
        // order: ab, a, ab gives "ab,a".
        assertEquals("ab,a", h.getParams().get("b"));
    }

    @Test
    void submissionAndTaskFormLinksNormalizeOnSubmit() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("onSubmit", "close");
        SubmissionEntry submission = new SubmissionEntry();
        submission.getLinks().add(new Link("formtype", "text/javascript", "http://h/f.js"));
        // A javascript formtype link given onSubmit=close gets _browserdocs=true in its href,
        // while the html link of a task gets _method=get.
        assertTrue(submission.getFormTypeEmbedLink(params).getHref().contains("_browserdocs=true"));
        TaskEntry task = new TaskEntry();
        task.getLinks().add(new Link("formtype", "text/html", "http://h/f"));
        assertTrue(task.getFormTypeLink(new HashMap<String, Object>(Map.of("onSubmit", "close"))).getHref().contains("_method=get"));
    }
}
