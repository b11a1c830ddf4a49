/*
 * Exercises the plug-in's form actions through the host that PluginHost sets up: saving the server
 * settings, adding forms and flows to a page, rendering the form macro, opening the designer, and
 * deleting a macro or a whole form type. Each test starts from a freshly configured host. It
 * checks the HTML the action answers, the markup left in host.page, and what FormManager reads
 * back from the server.
 */
package com.obvefen.forms.confluence;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class FormJobsTest extends PluginHost {

    /**
     * Answers the first formtypeid value in the markup; \w+ stops at a | or }. With no match the
     * test fails instead of getting null.
     */
    static String formTypeId(String content) {
        Matcher m = Pattern.compile("formtypeid=(\\w+)").matcher(content);
        assertTrue(m.find(), content);
        return m.group(1);
    }

    @Test
    void configureShowsRefusesAndVerifies() throws Exception {
        // With no parameters the action shows the saved settings, including the user name stored
        // during setup.
        assertTrue(host.action("configurePlugin", params()).contains("value=\"admin@acme\""));
        Map<String, String> s = settings();
        // Each refusal starts from fresh valid settings, so only one field is wrong at a time.
        s.put("formServerURL", " ");
        assertTrue(host.action("configurePlugin", s).contains("Please enter a obvefen Server URL."));
        s = settings();
        s.put("userName", "admin");
        assertTrue(host.action("configurePlugin", s).contains("The user name must be the tenant admin"));
        s = settings();
        s.put("password", "");
        assertTrue(host.action("configurePlugin", s).contains("Please enter the tenant admin user password."));
        s = settings();
        s.put("password", "wrong");
        String refused = host.action("configurePlugin", s);
        assertTrue(refused.contains("Could not connect to form server with supplied credentials"), refused);
        // A refused save keeps the password that was saved before.
        assertEquals("admin", FormManager.getManager().getPassword());
        assertTrue(host.action("configurePlugin", settings()).contains("Plugin configuration successfully updated"));
        assertEquals("http://127.0.0.1:" + server.getPort() + "/", FormManager.getManager().getFormServer());
    }

    @Test
    void addFormAndFlowToAPage() throws Exception {
        String select = host.action("addForm", params("pageId", pageId()));
        assertTrue(select.contains("result: select-form") && select.contains(">Contact</option>"), select);
        // select and create together make a new form type named Survey from template ft15, and the
        // answer sends the user to that form type's edit page.
        String created = host.action("addForm", params("pageId", pageId(), "select", "true", "create", "true",
                "formTypeName", "Survey", "templateId", "ft15"));
        assertTrue(created.contains("result: success-edit") && created.contains("editForm.action?pageId=1&formTypeId=ft"), created);
        // The new form type's id is read back from the macro that the action wrote into the page.
        String id = formTypeId(host.page.getContent());
        assertEquals("FORM", FormManager.getManager().getFormTypeEntry(id).getKind());
        assertEquals("ft15", FormManager.getManager().getFormTypeEntry(id).getTemplateId());
        assertTrue(host.action("addFlow", params("pageId", pageId(), "select", "true", "create", "true", "formTypeName", "Trip"))
                .contains("result: success-edit"));
        assertTrue(host.page.getContent().contains("{frevvoform:"));
        // Without select, addFlow lists the existing flows, which now include Trip marked as FLOW.
        assertTrue(host.action("addFlow", params("pageId", pageId())).contains("Trip (FLOW)"));

        // select with a formTypeId and no create embeds the existing form type ft4 rather than
        // making a new one.
        String existing = host.action("addForm", params("pageId", pageId(), "select", "true", "formTypeId", "ft4"));
        assertTrue(existing.contains("result: success"), existing);
        assertTrue(host.page.getContent().contains("formtypeurl=/obvefen/web/tn/acme/formtype/ft4/use.js"), host.page.getContent());

        // ann lacks designer rights. The next call, still made as ann, names a page that does not
        // exist.
        host.setUser("ann");
        String refused = host.action("addForm", params("pageId", pageId()));
        assertTrue(refused.contains("You do not have form-designer permissions"), refused);
        assertTrue(host.action("addForm", params("pageId", "99")).contains("Unable to locate page: 99"));
    }

    @Test
    void formMacroShowsTheForm() throws Exception {
        // The width parameter is passed on into the script's query string.
        host.action("addForm", params("pageId", pageId(), "select", "true", "formTypeId", "ft4", "width", "500"));
        String html = host.view(host.page);
        assertTrue(html.contains("<script type=\"text/javascript\" src=\"http://127.0.0.1:" + server.getPort()
                + "/obvefen/web/tn/acme/formtype/ft4/use.js?"), html);
        // _data carries the page id 1 in URL-encoded form.
        assertTrue(html.contains("width=500") && html.contains("_data=%28page.id%3A%271%27"), html);
        // One macro has no formtypeid and the other names a form type the server lacks, and each
        // renders its own message.
        host.page.setContent("{frevvoform:id=x}{frevvoform:formtypeid=nothing}");
        html = host.view(host.page);
        assertTrue(html.contains("Form identifier (formtypeid) not specified"), html);
        assertTrue(html.contains("Either the form/flow was deleted"), html);
    }

    @Test
    void editFormShowsTheDesigner() throws Exception {
        String edit = host.action("editForm", params("pageId", pageId(), "formTypeId", "ft4"));
        assertTrue(edit.contains("/formtype/ft4/design.js?") && edit.contains("_formActionUrl=http%3A%2F%2F127.0.0.1%3A8090"), edit);
        assertTrue(host.action("editForm", params("pageId", pageId())).contains("No form id specified"));
        // joe is refused because he is not a member.
        host.setUser("joe");
        assertTrue(host.action("editForm", params("pageId", pageId(), "formTypeId", "ft4")).contains("not a member"));
    }

    @Test
    void deleteTheMacroOrTheFormType() throws Exception {
        // Two macros go on the page: one for the new Doomed form type, then one for ft4.
        // formTypeId below relies on Doomed's macro coming first.
        host.action("addForm", params("pageId", pageId(), "select", "true", "create", "true", "formTypeName", "Doomed"));
        host.action("addForm", params("pageId", pageId(), "select", "true", "formTypeId", "ft4"));
        String doomed = formTypeId(host.page.getContent());
        // Deleting by macro id removes only the ft4 macro. The Doomed macro and its form type
        // stay, and the next call deletes that form type from the server.
        assertTrue(host.action("deleteForm", params("pageId", pageId(), "id", macroId(host.page.getContent(), "formtypeid=ft4")))
                .contains("result: success"));
        assertFalse(host.page.getContent().contains("ft4"), host.page.getContent());
        assertTrue(host.page.getContent().contains(doomed));
        assertNotNull(FormManager.getManager().getFormTypeEntry(doomed));
        assertTrue(host.action("deleteForm", params("pageId", pageId(), "formTypeId", doomed)).contains("result: success"));
        assertNull(FormManager.getManager().getFormTypeEntry(doomed));
    }
}
