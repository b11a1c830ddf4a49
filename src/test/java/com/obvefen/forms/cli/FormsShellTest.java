/*
 * Drives the FormsShell command shell the way a user at a console would and checks what it prints.
 * session swaps System.out and System.in for in-memory streams and hands the first command to a
 * console shell built by ShellFactory. Subshells opened by that command then read the remaining
 * lines from the typed text, and session returns everything printed. Assertions search that output
 * for fixed prompt and message texts, so they break if the shell's wording or prompt format
 * changes.
 */
package com.obvefen.forms.cli;

import static org.junit.jupiter.api.Assertions.*;

import asg.cliche.ShellFactory;

import com.obvefen.forms.client.ControlTypeEntry;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.Helper;
import com.obvefen.forms.client.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class FormsShellTest extends StandInServer {

    /** Types the first line through processLine and the rest at the subshells' prompts. */
    static String session(FormsService service, String first, String typed) throws Exception {
        // The real streams are kept so the finally block can restore them; without that, later
        // tests in the same JVM would write into this buffer and read from an exhausted input.
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        // Subshells opened by commands such as "themes" read their lines from System.in, so the
        // script must be in place before processLine runs.
        System.setIn(new ByteArrayInputStream(typed.getBytes("UTF-8")));
        try {
            ShellFactory.createConsoleShell("forms", "test", new FormsShell(service)).processLine(first);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return bytes.toString("UTF-8");
    }

    @Test
    void themesFeedShell() throws Exception {
        // The zip has one entry under the folder "Shelly", and the upload message asserted below
        // names the theme Shelly. The script lists themes, tries a missing file, uploads, prints,
        // tries "down", enters theme Blue and lists again.
        File zip = File.createTempFile("theme", ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("Shelly/theme.css"));
            zos.write("body{}".getBytes());
        }
        String out = session(login("admin@acme", "admin"), "themes", "list\nup /no/such.zip\nup " + zip + "\nprint\ndown\nexit\n"
                + "cd Blue\nprint\nexit\nlist\nexit\n");
        assertTrue(out.contains("Blue ("), out);
        assertTrue(out.contains("File /no/such.zip doesnt exist"), out);
        assertTrue(out.contains("forms/themes/Shelly> name: Shelly"), out);
        // "Not supported!" is the shell's answer to the "down" command in the script.
        assertTrue(out.contains("Not supported!"), out);
        assertTrue(out.contains("Theme Shelly successfully uploaded"), out);
        assertTrue(out.contains("forms/themes/Blue> name: Blue"), out);
        assertTrue(out.contains("Shelly ("), out);
        zip.delete();
    }

    @Test
    void controlTypeAndDocumentTypeShells() throws Exception {
        FormsService service = login("admin@acme", "admin");
        // The control type's id, taken from the Order form type's control feed, is the argument of
        // the "controltype" command.
        ControlTypeEntry amount = Helper.findEntryByTitle(formType(service, "Order").getControlTypeFeed(), "amount");
        String out = session(service, "controltype " + amount.getId(), "print\nexit\n");
        // The prompt "forms/amount>" shows that the subshell is named after the control type's
        // title; print writes the name line and then the id line.
        assertTrue(out.contains("forms/amount> name: amount\nid: " + amount.getId()), out);
        String doc = formType(service, "Order").getDocumentTypeFeed().getEntries().get(0).getId();
        out = session(service, "doctype " + doc, "print\nexit\n");
        assertTrue(out.contains("forms/Order> name: Order\nid: " + doc), out);
    }
}
