/*
 * Command shell for one theme entry, named by the entry's plain-text title. Its down command only
 * replies that downloading is not supported, and printing goes through ApiHelper.
 */
package com.obvefen.forms.cli.shell;

import asg.cliche.Command;

import com.obvefen.forms.cli.ApiHelper;
import com.obvefen.forms.cli.core.EntryShell;
import com.obvefen.forms.client.ThemeEntry;
import com.google.gdata.util.ServiceException;

import java.io.IOException;

public class ThemeEntryShell extends EntryShell<ThemeEntry> {

    public static final String PATH_ELEMENT = null;

    public ThemeEntryShell(ThemeEntry entry) {
        super(entry.getTitle().getPlainText(), entry);
    }

    @Command(name = "down", description = "DOWNLOAD this theme (e.g. 'down')")
    public String download() throws IOException, ServiceException {
        return "Not supported!";
    }


    @Override
    protected String print(ThemeEntry entry) {
        // Prints the entry held by the shell, from getEntry(), instead of the entry passed in.
        return ApiHelper.print(getEntry());
    }
}
