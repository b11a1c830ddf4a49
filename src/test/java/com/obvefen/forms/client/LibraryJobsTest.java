/*
 * Exercises the library's administrative calls against the inherited server, using tenant acme and
 * the admin account. The calls cover signing in and acting as another user, and browsing users,
 * applications, form types, controls, document types and templates. They also upload, replace and
 * delete applications, form types, themes and schemas, list tasks and reset a flow task to an
 * earlier step. zip builds a one-entry archive in memory, the upload format these calls take.
 * Tests that create entries delete them again and check that the feed no longer lists them.
 */
package com.obvefen.forms.client;

import static org.junit.jupiter.api.Assertions.*;

import com.obvefen.forms.client.ext.DeployState;
import com.obvefen.forms.client.ext.Visibility;
import com.obvefen.forms.client.util.AutoLoginUserInfo;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.media.MediaStreamSource;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class LibraryJobsTest extends StandInServer {

    static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's central directory, so toByteArray must
        // run after this block; bytes taken earlier would be an incomplete zip.
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry(name));
            zos.write(content.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    @Test
    void signInActAsAnotherUserAndSignOut() throws Exception {
        FormsService service = login("admin@acme", "admin");
        AutoLoginUserInfo info = service.getAutoLoginUserInfo(service.getTenant());
        // The auto-login info for the service's own tenant reports the tenant id, designer rights,
        // edition and the security manager in use.
        assertEquals("acme", info.tenantId);
        assertTrue(info.designer);
        assertEquals("FLOWS", info.edition);
        assertTrue(info.securityManagerName.contains("DelegatingSecurityManager"));
        service.logout();

        FormsService asJoe = new FormsService("127.0.0.1", server.getPort());
        // loginAs signs in as joe@acme using the admin's credentials; joe is not a designer, and
        // his application feed is empty although he can read the user feed.
        AutoLoginUserInfo joe = asJoe.loginAs("joe@acme", "admin@acme", "admin");
        assertFalse(joe.designer);
        UserFeed users = asJoe.getFeed(asJoe.getFeedURL(UserFeed.class), UserFeed.class);
        assertNotNull(Helper.findEntryByTitle(users, "joe@acme"));
        assertTrue(asJoe.getFeed(asJoe.getFeedURL(ApplicationFeed.class), ApplicationFeed.class).getEntries().isEmpty());
    }

    @Test
    void wrongCredentialsAreRefused() throws Exception {
        // login with a wrong password does not fail by itself; the failure appears at the first
        // call as an AuthenticationException.
        FormsService service = login("admin@acme", "wrong");
        assertThrows(AuthenticationException.class, () -> service.getAutoLoginUserInfo("acme"));
        FormsService asJoe = new FormsService("127.0.0.1", server.getPort());
        assertThrows(ServiceException.class, () -> asJoe.loginAs("joe@acme", "admin@acme", "wrong"));
        // loginAs is refused for a wrong password and for an unknown user.
        assertThrows(ServiceException.class, () -> asJoe.loginAs("nobody@acme", "admin@acme", "admin"));
        // The long overload, with true as its fifth argument, returns info even for the unknown
        // user that the short form refused.
        assertNotNull(asJoe.loginAs("nobody@acme", "admin@acme", "admin", true, null, null, null, null, null));
    }

    @Test
    void browseUsersAppsFormTypesControlsAndTemplates() throws Exception {
        FormsService service = login("admin@acme", "admin");
        // The Sales application's owner id is the id of the admin user entry.
        UserEntry admin = service.getEntry(service.getEntryURL(UserEntry.class, sales(service).getOwnerId()), UserEntry.class);
        assertEquals("admin@acme", admin.getTitle().getPlainText());
        assertEquals(service.getEntryURL(UserEntry.class, "joe@acme"),
                UserEntry.getEntryURL(new java.net.URL(service.getBaseUrl(), "web/tn/acme"), "joe@acme"));
        assertEquals("Sales", admin.getApplicationFeed().getEntries().get(0).getTitle().getPlainText());
        assertFalse(admin.getThemeFeed().getEntries().isEmpty());
        assertNotNull(admin.getTaskFeed());
        assertEquals("admin@acme", sales(service).getOwnerEntry().getTitle().getPlainText());

        FormTypeEntry order = formType(service, "Order");
        assertEquals("FORM", order.getKind());
        // The form type's owner entry (getOnwerEntry, as spelled) is its application.
        assertEquals(sales(service).getId(), order.getOnwerEntry().getId());
        ControlTypeFeed controls = order.getControlTypeFeed();
        ControlTypeEntry amount = Helper.findEntryByTitle(controls, "amount");
        assertTrue(amount.isRequired());
        assertTrue(Helper.findEntryByTitle(controls, "ref").isReadonly());
        assertEquals("Red", Helper.findEntryByTitle(controls, "color").getOptions().get(0).getLabel());
        // A control type's JSON state carries its name.
        assertEquals("amount", amount.getJsonState().getString("name"));
        assertEquals("text", service.getEntry(service.getEntryURL(ControlTypeEntry.class, amount.getId()), ControlTypeEntry.class).getControlType());
        DocumentTypeEntry doc = order.getDocumentTypeFeed().getEntries().get(0);
        assertEquals("Order", service.getEntry(service.getEntryURL(DocumentTypeEntry.class, doc.getId()), DocumentTypeEntry.class).getTitle().getPlainText());
        // Entries in an application's flow type feed have the kind FLOW.
        assertEquals("FLOW", sales(service).getFlowTypeFeed().getEntries().get(0).getKind());
        FormTypeTemplateFeed templates = service.getFeed(service.getFeedURL(FormTypeTemplateFeed.class), FormTypeTemplateFeed.class);
        assertNotNull(Helper.findEntryByTitle(templates, "Contact"));
    }

    @Test
    void applicationsUploadDeleteAndScript() throws Exception {
        FormsService service = login("admin@acme", "admin");
        ApplicationFeed apps = service.getFeed(service.getFeedURL(ApplicationFeed.class), ApplicationFeed.class);
        // The uploaded zip holds an app.json that describes the application and its form types; a
        // second upload with the same title and false is refused.
        ApplicationEntry app = apps.uploadApplication(new ByteArrayInputStream(zip("app.json",
                "{\"title\":\"HR\",\"formtypes\":[{\"title\":\"Leave\",\"controls\":[{\"name\":\"days\"}]}]}")));
        assertEquals("HR", app.getTitle().getPlainText());
        assertEquals("Leave", app.getFormTypeFeed().getEntries().get(0).getTitle().getPlainText());
        assertThrows(ServiceException.class, () -> apps.uploadApplication(new ByteArrayInputStream(zip("app.json", "{\"title\":\"HR\"}")), false));

        app.setScript(new ByteArrayInputStream("var x = 1;".getBytes("UTF-8")));
        assertEquals("var x = 1;", new String(app.getScript().readAllBytes(), "UTF-8"));
        app.deleteScript();
        // After deleteScript, getScript throws ResourceNotFoundException, while an entry that was
        // never stored returns null.
        assertThrows(ResourceNotFoundException.class, () -> app.getScript());
        assertNull(new ApplicationEntry().getScript());

        app.delete();
        assertNull(Helper.findEntryByTitle(service.getFeed(service.getFeedURL(ApplicationFeed.class), ApplicationFeed.class), "HR"));
        // Deleting the application again fails because it is already gone.
        assertThrows(ResourceNotFoundException.class, () -> app.delete());
    }

    @Test
    void formTypesCreateReplaceFetchDeleteAndLinks() throws Exception {
        FormsService service = login("admin@acme", "admin");
        ApplicationEntry app = sales(service);
        FormTypeFeed feed = app.getFormTypeFeed();
        FormTypeTemplateFeed templates = service.getFeed(service.getFeedURL(FormTypeTemplateFeed.class), FormTypeTemplateFeed.class);
        FormTypeEntry entry = feed.createEntry();
        entry.setTitle(new PlainTextConstruct("Contact us"));
        entry.setKind("FORM");
        entry.setVisibility(Visibility.PUBLICTENANT);
        entry.setTemplateId(templates.getEntries().get(0).getId());
        entry.setReadOnly(true);
        entry.setDeployState(DeployState.PRODUCTION);
        // insert returns the server's copy, so the checks below read what the server stored,
        // including controls such as "email" that come from the template.
        FormTypeEntry created = feed.insert(entry);
        assertEquals(Visibility.PUBLICTENANT, created.getVisibility());
        assertEquals(DeployState.PRODUCTION, created.getDeployState());
        assertTrue(created.isReadOnly());
        assertEquals(templates.getEntries().get(0).getId(), created.getTemplateId());
        assertNotNull(Helper.findEntryByTitle(created.getControlTypeFeed(), "email"));
        assertEquals(created.getId(), created.getSelf(true).getId());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FormTypeEntry.FORMTYPE_ONINIT_PARAMETER, "popup");
        String form = created.getFormTypeLink(params).getHref();
        // The onInit parameter is added to the href alongside the _method=get and
        // _browserdocs=true parameters of the plain form link.
        assertTrue(form.contains("_method=get") && form.contains("_browserdocs=true") && form.contains("onInit=popup"), form);
        assertNotNull(created.getFormTypePopupLink(null));
        assertNotNull(created.getFormTypeEditorLink(null));
        assertNotNull(created.getFormTypeEmbedLink(null));
        assertTrue(created.getSubmissionsLink(params).getHref().contains("onInit=popup"));

        FormTypeEntry replaced = Helper.replaceFormType(service, app, created.getId(),
                new ByteArrayInputStream(zip("formtype.json", "{\"title\":\"Contact us\",\"controls\":[{\"name\":\"phone\"}]}")));
        assertNotNull(Helper.findEntryByTitle(replaced.getControlTypeFeed(), "phone"));
        // After the replacement, the old entry no longer resolves with getSelf(false).
        assertThrows(ResourceNotFoundException.class, () -> created.getSelf(false));
        replaced.delete();
        assertNull(Helper.findEntryByTitle(app.getFormTypeFeed(), "Contact us"));
    }

    @Test
    void themesUploadAndDelete() throws Exception {
        FormsService service = login("admin@acme", "admin");
        ThemeFeed themes = service.getFeed(service.getFeedURL(ThemeFeed.class), ThemeFeed.class);
        // The theme is named after the folder of the zip entry, so a second zip under "Green" is
        // refused, and inserting an entry without media is unsupported.
        ThemeEntry green = themes.insert(new MediaStreamSource(new ByteArrayInputStream(zip("Green/theme.css", "body{}")), "application/zip"));
        assertEquals("Green", green.getTitle().getPlainText());
        assertThrows(ServiceException.class, () -> themes.insert(new MediaStreamSource(new ByteArrayInputStream(zip("Green/x.css", "")), "application/zip")));
        assertThrows(UnsupportedOperationException.class, () -> themes.insert(new ThemeEntry()));
        green.delete();
        assertNull(Helper.findEntryByTitle(service.getFeed(service.getFeedURL(ThemeFeed.class), ThemeFeed.class), "Green"));
    }

    @Test
    void schemasUploadListDocumentTypesAndDelete() throws Exception {
        FormsService service = login("admin@acme", "admin");
        SchemaFeed schemas = sales(service).getSchemaFeed();
        String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='Invoice'/><xs:element name='Receipt'/></xs:schema>";
        InputStream is = new ByteArrayInputStream(zip("billing.xsd", xsd));
        // toSchemaMediaSource wraps the zip with its file name and title. The schema then lists
        // one document type per top-level element in declaration order: Invoice, then Receipt.
        SchemaEntry schema = schemas.insert(Helper.toSchemaMediaSource(is, "application/zip", "billing.xsd", "Billing"));
        assertEquals("Billing", schema.getTitle().getPlainText());
        assertEquals(sales(service).getId(), schema.getOwnerId());
        assertEquals(2, schema.getDocumentTypeFeed().getEntries().size());
        assertEquals("Receipt", schema.getDocumentTypeFeed().getEntries().get(1).getTitle().getPlainText());
        // An empty stream gives null instead of a media source.
        assertNull(Helper.toSchemaMediaSource(new ByteArrayInputStream(new byte[0]), "application/zip", null, null));
        // A bare XML body, not a zip, is refused.
        assertThrows(ServiceException.class, () -> schemas.insert(new MediaStreamSource(new ByteArrayInputStream("<a/>".getBytes()), "text/xml")));
        assertThrows(UnsupportedOperationException.class, () -> schemas.insert(new SchemaEntry()));
        schema.delete();
        assertTrue(sales(service).getSchemaFeed().getEntries().isEmpty());
    }

    @Test
    void tasksListLinksAndResetToStep() throws Exception {
        FormsService service = login("admin@acme", "admin");
        FormTypeEntry approval = formType(service, "Approval");
        java.net.URL flow = approval.createFormInstance(null, null);
        // Moving the flow to "approve" gives the owner a pending task titled "<form type> -
        // <step>", found by the submission id taken from the instance URL.
        Helper.nextActivity(service, flow);
        UserEntry me = sales(service).getOwnerEntry();
        TaskFeed tasks = me.getTaskFeed();
        TaskEntry task = Helper.findEntry(tasks, Helper.getSubmissionIdFromInstance(flow));
        assertEquals("Approval - approve", task.getTitle().getPlainText());
        assertEquals("FLOW", task.getKind());
        assertEquals("PENDING", task.getState());
        // The task list link ends with "tasks" plus the passed parameters, here "?_lang=en".
        assertTrue(tasks.getTaskListLink(new HashMap<String, Object>(Map.of("_lang", "en"))).getHref().endsWith("tasks?_lang=en"));
        assertNotNull(tasks.getTaskListEmbedLink(null));
        // A task's form link carries _fid set to the task id.
        assertTrue(task.getFormTypeLink(null).getHref().contains("_fid=" + task.getId()));
        assertEquals(1, task.getDocumentLink("text/xml").size());

        task.setResetToStep("request");
        // Resetting to "request" and updating returns the task at that step, and an unknown step
        // is refused.
        assertEquals("Approval - request", task.update().getTitle().getPlainText());
        TaskEntry again = Helper.findEntry(me.getTaskFeed(), task.getId());
        again.setResetToStep("nowhere");
        assertThrows(ServiceException.class, () -> again.update());
    }
}
