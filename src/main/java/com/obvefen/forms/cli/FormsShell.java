/*
 * Starts an interactive command shell against a forms server. main reads host, port, user and
 * password from the arguments, signs in, and runs a console command loop whose commands are the
 * annotated methods here. Each command fetches a feed or entry through the one shared FormsService
 * and opens a nested subshell on it. That subshell runs until the user leaves it, and then control
 * returns to this loop. The service stays signed in for the whole session, and main logs out when
 * the outer loop ends.
 */
package com.obvefen.forms.cli;

import asg.cliche.Command;
import asg.cliche.Shell;
import asg.cliche.ShellDependent;
import asg.cliche.ShellFactory;

import com.obvefen.forms.cli.shell.ControlTypeEntryShell;
import com.obvefen.forms.cli.shell.DocumentTypeEntryShell;
import com.obvefen.forms.cli.shell.ThemeFeedShell;
import com.obvefen.forms.client.ControlTypeEntry;
import com.obvefen.forms.client.DocumentTypeEntry;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.ThemeFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;

/**
 * The interactive shell: signs in and opens the root shell on the console.
 */
public class FormsShell implements ShellDependent {

    private final FormsService service;
    /**
     * Set by the shell library once the console shell is built, so enter() can hang subshells
     * under it; it is null until then.
     */
    private Shell shell;

    public FormsShell(FormsService service) {
        this.service = service;
    }

    public void cliSetShell(Shell shell) {
        this.shell = shell;
    }

    private void enter(String name, Object handler) throws IOException {
        // Blocks in the subshell's own command loop and returns only when the user leaves it. The
        // same name is given as the path element and the application name.
        ShellFactory.createSubshell(name, shell, name, handler).commandLoop();
    }

    @Command(name = "themes", description = "ENTER the themes feed (e.g. 'themes')")
    public void themes() throws IOException, ServiceException {
        enter(ThemeFeedShell.PATH_ELEMENT, new ThemeFeedShell(service.getFeed(service.getFeedURL(ThemeFeed.class), ThemeFeed.class)));
    }

    @Command(name = "controltype", description = "ENTER a control type by its id (e.g. 'controltype ct6')")
    public void controlType(String id) throws IOException, ServiceException {
        // The service turns the id into an entry URL. A failing fetch throws before any subshell
        // opens, so the user stays in this shell.
        ControlTypeEntryShell s = new ControlTypeEntryShell(service.getEntry(service.getEntryURL(ControlTypeEntry.class, id),
                ControlTypeEntry.class));
        enter(s.getName(), s);
    }

    @Command(name = "doctype", description = "ENTER a document type by its id (e.g. 'doctype dt5')")
    public void documentType(String id) throws IOException, ServiceException {
        DocumentTypeEntryShell s = new DocumentTypeEntryShell(service.getEntry(service.getEntryURL(DocumentTypeEntry.class, id),
                DocumentTypeEntry.class));
        enter(s.getName(), s);
    }

    public static void main(String[] args) throws IOException, ServiceException {
        // Fewer than four arguments print the usage and return without contacting the server; any
        // extra arguments are ignored.
        if (args.length < 4) {
            System.out.println("USAGE:\n\tcom.obvefen.forms.cli.FormsShell <host> <port> <user> <pwd>");
            return;
        }
        // A non-numeric port throws NumberFormatException here, before any login is tried.
        FormsService service = new FormsService(args[0], Integer.parseInt(args[1]));
        service.login(args[2], args[3]);
        // The finally block logs out even when the command loop ends with an exception.
        try {
            ShellFactory.createConsoleShell("forms", "Obvefen forms shell (type ?list for the commands)", new FormsShell(service))
                    .commandLoop();
        } finally {
            service.logout();
        }
    }
}
