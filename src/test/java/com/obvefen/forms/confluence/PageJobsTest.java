/*
 * Checks the plug-in's page-side actions: the submissions and task-list macros, child pages built
 * from a posted form or from a template filled by a stored submission, and which menu items show
 * for each user and session flag. Real submissions are put on the server first through
 * StandInServer's helpers. Every action runs against the fresh host that PluginHost configures.
 */
package com.obvefen.forms.confluence;

import static org.junit.jupiter.api.Assertions.*;

import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.SubmissionFeed;
import com.obvefen.forms.client.SubmissionQuery;

import com.atlassian.confluence.pages.Page;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PageJobsTest extends PluginHost {

    /** Submits an order on the forms server and answers its submission id. */
    static String submitOrderOf(String customer) throws Exception {
        // Logs in as the tenant admin on every call and submits an Order for amount 5. It then
        // queries that form type's submission feed, filtered by customer, and answers the first
        // entry's id.
        FormsService service = login("admin@acme", "admin");
        submitOrder(service, "customer", customer, "amount", "5");
        SubmissionQuery query = new SubmissionQuery(new java.net.URL(formType(service, "Order").getSubmissionFeedLink().getHref()));
        query.setFilter("customer eq '" + customer + "'");
        return service.getFeed(query, SubmissionFeed.class).getEntries().get(0).getId();
    }

    @Test
    void submissionsOnAPage() throws Exception {
        // Without select, the action first asks which form to show.
        assertTrue(host.action("addSubmissions", params("pageId", pageId())).contains("result: select-form"));
        assertTrue(host.action("addSubmissions", params("pageId", pageId(), "select", "true", "formTypeId", "ft4"))
                .contains("result: success"));
        String html = host.view(host.page);
        // The admin's view has a Remove button; ann's view of the same page does not.
        assertTrue(html.contains("/formtype/ft4/submissions.js?") && html.contains("btnLabel0=Remove"), html);
        host.setUser("ann");
        assertFalse(host.view(host.page).contains("btnLabel0=Remove"));
        String id = macroId(host.page.getContent(), "formtypeid=ft4");
        // A macro naming a form type that no longer exists is appended after the real one.
        host.page.setContent(host.page.getContent() + "{frevvosubs:id=x|formtypeid=gone}");
        assertTrue(host.view(host.page).contains("Either the form/flow was deleted"));
        host.setUser("admin");
        // Deleting by macro id removes only the ft4 macro, so the broken macro is all that
        // remains.
        assertTrue(host.action("deleteSubmissions", params("pageId", pageId(), "id", id)).contains("result: success"));
        assertEquals("{frevvosubs:id=x|formtypeid=gone}", host.page.getContent());
        assertTrue(host.action("addSubmissions", params("pageId", pageId())).contains("Add Submissions"));
        // joe lacks designer rights, so he is refused where admin is not.
        host.setUser("joe");
        assertTrue(host.action("addSubmissions", params("pageId", pageId())).contains("You do not have form-designer permissions"));
    }

    @Test
    void taskListOnAPage() throws Exception {
        // addTasks needs no selection and writes a frevvotasks macro at the start of the page.
        assertTrue(host.action("addTasks", params("pageId", pageId())).contains("result: success"));
        assertTrue(host.page.getContent().startsWith("{frevvotasks:"), host.page.getContent());
        String html = host.view(host.page);
        assertTrue(html.contains("<iframe src=\"http://127.0.0.1:" + server.getPort() + "/obvefen/web/tn/acme/tasks/embed?"), html);
        assertTrue(html.contains("task.popup=true"), html);
        assertTrue(host.action("deleteTasks", params("pageId", pageId(), "id", macroId(host.page.getContent(), "frevvotasks")))
                .contains("result: success"));
        // Removing the only macro leaves the content empty.
        assertEquals("", host.page.getContent());

        // t1 is a prefix of t12, so deleting t1 must leave t12 in place, and an empty id must
        // remove nothing.
        host.page.setContent("{frevvotasks:id=t1}{frevvotasks:id=t12}");
        host.action("deleteTasks", params("pageId", pageId(), "id", "t1"));
        assertEquals("{frevvotasks:id=t12}", host.page.getContent());
        host.action("deleteTasks", params("pageId", pageId(), "id", ""));
        assertEquals("{frevvotasks:id=t12}", host.page.getContent());
    }

    @Test
    void formPostMakesAChildPageOfItsFilesAndFields() throws Exception {
        File file = File.createTempFile("order", ".xml");
        Files.write(file.toPath(), "<Order/>".getBytes());
        // The Order field's value is "@" followed by the temp file's path, which holds "<Order/>".
        String out = host.upload("addPage", params("pageId", pageId(), "customer", "Ann & Co", "Order", "@" + file));
        assertTrue(out.contains("result: success"), out);
        Page child = host.page.getChildren().get(0);
        assertTrue(child.getContent().contains("<li>Order</li>"), child.getContent());
        // The field value is HTML-escaped on the child page, so "Ann & Co" becomes "Ann &amp; Co".
        assertTrue(child.getContent().contains("<li>customer: Ann &amp; Co</li>"), child.getContent());
        // A plain action with no upload cannot be parsed as a submission.
        assertTrue(host.action("addPage", params("pageId", pageId())).contains("Unable to parse obvefen form submission"));
        file.delete();
    }

    @Test
    void formPostMakesOrMergesAPageFromATemplate() throws Exception {
        // _fid names Ann's stored submission. The "Order page" template fills in the title and the
        // amount 5.
        String ann = submitOrderOf("Ann");
        String made = host.action("addPageContent", params("pageId", pageId(), "_fid", ann, "page.title", "Order of Ann",
                "template.name", "Order page"));
        assertTrue(made.contains("<h2>Order of Ann</h2>\nOrder of Ann for 5"), made);
        Page child = host.page.getChildren().get(0);

        String again = host.action("addPageContent", params("pageId", pageId(), "_fid", ann, "page.title", "Order of Ann",
                "template.name", "Order page"));
        // The same title a second time is refused. The next three calls lack page.title, name an
        // unknown template, and lack _fid.
        assertTrue(again.contains("but this page already exists"), again);
        assertTrue(host.action("addPageContent", params("pageId", pageId(), "_fid", ann, "template.name", "Order page"))
                .contains("no name is specified for the page"));
        assertTrue(host.action("addPageContent", params("pageId", pageId(), "_fid", ann, "page.title", "X", "template.name", "Nope"))
                .contains("Could not find a page template with name: Nope"));
        assertTrue(host.action("addPageContent", params("pageId", pageId(), "page.title", "X")).contains("no submission form id"));

        String bob = submitOrderOf("Bob");
        // mergeToPage makes the Log page from the Note template with Bob's entry. The next call
        // merges Ann's entry into it, and display.page sets the answer's heading to Home.
        host.action("addPageContent", params("pageId", pageId(), "_fid", bob, "page.title", "Log", "template.name", "Note",
                "mergeToPage", "true"));
        String merged = host.action("addPageContent", params("pageId", pageId(), "_fid", ann, "page.title", "Log",
                "mergeToPage", "true", "display.page", "Home"));
        assertTrue(merged.contains("<h2>Home</h2>"), merged);
        // Child 0 is Ann's order page, so Log is child 1; Ann's note follows Bob's.
        String log = host.page.getChildren().get(1).getContent();
        assertTrue(log.startsWith("Note: BobNote: Ann{frevvoresolve}"), log);

        // edit.page.id rewrites the existing child page with Bob's data under a new title.
        String edited = host.action("addPageContent", params("pageId", pageId(), "_fid", bob, "edit.page.id",
                String.valueOf(child.getId()), "page.title", "Order of Bob", "template.name", "Order page"));
        assertTrue(edited.contains("<h2>Order of Bob</h2>\nOrder of Bob for 5"), edited);
        assertTrue(host.action("addPageContent", params("pageId", pageId(), "_fid", bob, "edit.page.id", "999"))
                .contains("Editing page that does not exist"));
        // A submission id the server does not know still reports success.
        assertTrue(host.action("addPageContent", params("pageId", pageId(), "_fid", "nothing", "page.title", "Gone",
                "template.name", "Order page")).contains("result: success"));
    }

    @Test
    void menuConditions() throws Exception {
        // The admin sees every item except add-tasks. The session flag obvefen.designer set to
        // "false" hides the three designer items, and "true" shows add-tasks. joe sees only
        // add-tasks and configure, and anonymous gains nothing from the flag.
        assertEquals("add-form: shown\nadd-flow: shown\nadd-submissions: shown\nadd-tasks: hidden\nconfigure: shown\n", host.menu());
        host.session.put("obvefen.designer", "false");
        assertEquals("add-form: hidden\nadd-flow: hidden\nadd-submissions: hidden\nadd-tasks: hidden\nconfigure: shown\n", host.menu());
        host.session.put("obvefen.designer", "true");
        assertTrue(host.menu().contains("add-tasks: shown"));
        host.session.clear();
        host.setUser("joe");
        assertEquals("add-form: hidden\nadd-flow: hidden\nadd-submissions: hidden\nadd-tasks: shown\nconfigure: shown\n", host.menu());
        host.setUser("ann");
        assertTrue(host.menu().startsWith("add-form: hidden\nadd-flow: hidden\nadd-submissions: hidden\nadd-tasks: hidden"));
        host.setUser("anonymous");
        host.session.put("obvefen.designer", "true");
        assertTrue(host.menu().startsWith("add-form: hidden\nadd-flow: hidden\nadd-submissions: hidden\nadd-tasks: hidden"));
    }
}
