/*
 * Runs form instances end to end through a FormsService signed in with the inherited login.
 * Instances are created from a form type, from XML documents and from a stored submission. Their
 * controls are read and changed through FormEntry and ControlEntry, and Helper saves, submits,
 * cancels or moves them between flow steps. formEntry turns an instance URL into its FormEntry and
 * is called again after each change, so assertions read fresh server state. Submitted and
 * cancelled instances are expected to refuse further state reads, and refused calls surface as
 * ServiceException.
 */
package com.obvefen.forms.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gdata.data.Link;
import com.google.gdata.util.ServiceException;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.activation.DataSource;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class InstanceJobsTest extends StandInServer {

    static FormEntry formEntry(FormsService service, URL instance) throws Exception {
        // The id that extractFormEntryId builds from the URL (submission!app!user) is the key for
        // getEntryURL; a URL lacking those segments throws IllegalArgumentException here.
        return service.getEntry(service.getEntryURL(FormEntry.class, Helper.extractFormEntryId(instance)), FormEntry.class);
    }

    @Test
    void fillInAFormAndSubmitIt() throws Exception {
        FormsService service = login("admin@acme", "admin");
        FormTypeEntry order = formType(service, "Order");
        // Values nested under "_data" prefill the new instance's controls; the '&' in the customer
        // name checks that values survive encoding.
        URL url = order.createFormInstance(data("_data", data("customer", "Bolt & Co", "amount", 12)), null);
        FormEntry form = formEntry(service, url);
        ControlEntry customer = Helper.findControlEntry(form, "customer");
        assertEquals("Bolt & Co", customer.getValue());
        assertEquals("text", customer.getControlType());

        Helper.findControlEntry(form, "amount", 0).setValue("15");
        // Control ids carry a '!'-separated suffix, and findControlEntryById is given only the
        // part before the first '!'. The two values show up as "Bolt,Nut" in the XHTML below,
        // while the submitted XML holds only "Nut".
        Helper.findControlEntryById(form, customer.getId().split("!")[0]).setValues("Bolt", "Nut");
        Helper.findControlEntry(form, "color").setControlState(new JSONObject().put("value", "g"));
        Helper.findControlEntry(form, "send").click();

        JSONObject state = new JSONObject(Helper.getInstanceState(service, url));
        // The state JSON lists the controls in order, and index 1 is expected to be amount.
        assertEquals("15", state.getJSONArray("controls").getJSONObject(1).getString("value"));
        assertEquals("g", Helper.findControlEntry(formEntry(service, url), "color").getValue());
        // A click is recorded in the control's state as clicked=true.
        assertTrue(Helper.findControlEntry(formEntry(service, url), "send").getControlState().getBoolean("clicked"));
        assertTrue(Helper.getInstanceXHTML(service, url).contains("value='Bolt,Nut'"));

        DataSource saved = Helper.saveInstance(service, url);
        // Saving returns the instance as a multipart/form-data body, while submitting returns the
        // XML document.
        assertTrue(saved.getContentType().startsWith("multipart/form-data"));
        DataSource submitted = Helper.submitInstance(service, url);
        String xml = new String(submitted.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(xml.contains("<amount>15</amount>") && xml.contains("<customer>Nut</customer>"), xml);
        // Once submitted, the instance no longer answers state reads.
        assertThrows(RuntimeException.class, () -> Helper.getInstanceState(service, url));
    }

    @Test
    void embedDocumentsEditCancelAndFlows() throws Exception {
        FormsService service = login("admin@acme", "admin");
        FormTypeEntry order = formType(service, "Order");
        // The document source's root element matches the Order document type, and its values
        // prefill the embedded instance.
        URL embed = order.createFormInstanceEmbed(null, Collections.singletonList(order.createDocumentSource("Order",
                new ByteArrayInputStream("<Order><customer>Doc Ltd</customer><amount>3</amount></Order>".getBytes("UTF-8")))));
        assertEquals("Doc Ltd", Helper.findControlEntry(formEntry(service, embed), "customer").getValue());
        Helper.submitInstance(service, embed);

        SubmissionQuery query = new SubmissionQuery(service.getFeedURL(SubmissionFeed.class));
        query.setFilter("customer eq 'Doc Ltd'");
        // Filtering on the customer finds the submission just made, since no other test uses "Doc
        // Ltd".
        SubmissionEntry submission = service.getFeed(query, SubmissionFeed.class).getEntries().get(0);
        URL again = submission.createFormInstance(null, null);
        Helper.findControlEntry(formEntry(service, again), "amount").setValue("4");
        // Opening a stored submission gives an editing instance; submitting it with true writes
        // the changed amount into the submission's stored document, which the next line reads
        // back.
        Helper.submitEditingInstance(service, again, true);
        String doc = new String(service.getMedia(submission.getDocumentLinks().get(0).getHref()).getInputStream().readAllBytes(), "UTF-8");
        assertTrue(doc.contains("<amount>4</amount>"), doc);

        URL cancelled = order.createFormInstance(null, null);
        Helper.cancelInstance(service, cancelled);
        assertThrows(RuntimeException.class, () -> Helper.getInstanceState(service, cancelled));

        URL flow = formType(service, "Approval").createFormInstance(null, null);
        // Approval is a flow; nextActivity and previousActivity move the state's "step" between
        // "request" and "approve".
        Helper.nextActivity(service, flow);
        assertEquals("approve", new JSONObject(Helper.getInstanceState(service, flow)).getString("step"));
        Helper.previousActivity(service, flow);
        assertEquals("request", new JSONObject(Helper.getInstanceState(service, flow)).getString("step"));
        // The value mixes '&', '=', '+', spaces and quotes to check that the update is encoded and
        // stored unchanged.
        Helper.updateControlValue(service, flow, "subject", "Leave & pay = 1+1 'now'");
        assertTrue(Helper.getInstanceState(service, flow).contains("\"Leave & pay = 1+1 'now'\""));
        assertNotNull(Helper.saveInstance(service, flow, true));
        // After a save with true, a plain save of the same flow is refused.
        assertThrows(ServiceException.class, () -> Helper.saveInstance(service, flow));
    }

    @Test
    void refusedInstanceCallsEndInServiceExceptions() throws Exception {
        FormsService service = login("admin@acme", "admin");
        FormTypeEntry order = formType(service, "Order");
        // The form type id in the link is replaced with "nothing", so creating an instance from it
        // must fail with a ServiceException instead of returning a URL.
        Link gone = new Link("formtype", "text/html", order.getFormTypeLink(null).getHref().replace(order.getId(), "nothing"));
        assertThrows(ServiceException.class, () -> Helper.createFormInstance(service, gone, null, null, false));

        URL url = order.createFormInstance(null, null);
        ControlEntry ref = Helper.findControlEntry(formEntry(service, url), "ref");
        // "ref" is a read-only control, so both a value update and a state update are refused.
        assertThrows(ServiceException.class, () -> ref.setValue("x"));
        assertThrows(ServiceException.class, () -> Helper.updateControlState(service, ref.getControlEditLink(), "{'value':'x'}"));
        assertThrows(ServiceException.class, () -> Helper.submitInstance(service, url));
    }

    @Test
    void querySubmissionsWithFilterOrderAndPages() throws Exception {
        FormsService service = login("admin@acme", "admin");
        FormTypeEntry order = formType(service, "Order");
        // The three orders are submitted out of alphabetical order, so the sort below is what puts
        // them in order.
        for (String customer : new String[] { "Pager C", "Pager A", "Pager B" }) {
            submitOrder(service, "customer", customer, "amount", "1", "color", "r");
        }
        SubmissionQuery query = new SubmissionQuery(new URL(order.getSubmissionFeedLink().getHref()));
        query.setFilter("color eq 'r' and amount eq '1'");
        query.setOrderby("customer desc");
        query.setMaxResults(2);
        // Sorting by customer descending gives C, B, A; with a page size of 2 and startIndex 1
        // (the first result), page one holds C and B, the next page holds A, and there is no page
        // after that.
        query.setStartIndex(1);
        SubmissionFeed page = service.getFeed(query, SubmissionFeed.class);
        List<SubmissionEntry> first = page.getEntries();
        assertEquals(2, first.size());
        assertEquals("Pager C", first.get(0).getKeys().getKeyValue("customer"));
        assertEquals("SUBMITTED", first.get(0).getState());
        assertEquals("FORM", first.get(0).getKind());
        SubmissionFeed next = page.getNext();
        assertEquals("Pager A", next.getEntries().get(0).getKeys().getKeyValue("customer"));
        assertNull(next.getNext());
        // Only text/xml document links are fetched, and the document starts with an XML
        // declaration.
        String doc = new String(service.getMedia(next.getEntries().get(0).getDocumentLinks("text/xml").get(0).getHref())
                .getInputStream().readAllBytes(), "UTF-8");
        assertTrue(doc.startsWith("<?xml") && doc.contains("<customer>Pager A</customer>"), doc);

        query.setFilter("customer = 'x'");
        // "=" is not an accepted filter operator, only "eq", so the server rejects the query.
        assertThrows(ServiceException.class, () -> service.getFeed(query, SubmissionFeed.class));
    }
}
