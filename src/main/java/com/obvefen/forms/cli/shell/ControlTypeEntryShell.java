/*
 * Wraps a ControlTypeEntry in a shell named after the plain text of its title, so the entry must
 * have a title; print renders the shell's own entry through ApiHelper.
 */
package com.obvefen.forms.cli.shell;

import com.obvefen.forms.cli.ApiHelper;
import com.obvefen.forms.cli.core.EntryShell;
import com.obvefen.forms.client.ControlTypeEntry;

public class ControlTypeEntryShell extends EntryShell<ControlTypeEntry> {

    public ControlTypeEntryShell(ControlTypeEntry entry) {
        super(entry.getTitle().getPlainText(), entry);
    }

    @Override
    protected String print(ControlTypeEntry entry) {
        return ApiHelper.print(getEntry());
    }


}
