/*
 * Base for shells that hold one fetched entry under a display name. Subclasses supply only how the
 * entry is rendered, and the inherited print command applies that to the stored entry. The shell
 * library sets the owning Shell through cliSetShell, and getShell exposes it to subclasses.
 */
package com.obvefen.forms.cli.core;

import asg.cliche.Command;
import asg.cliche.Shell;
import asg.cliche.ShellDependent;

/**
 * A shell on one entry, entered from its feed's shell.
 *
 * @param <E> the entry type
 */
public abstract class EntryShell<E> implements ShellDependent {

    private final String name;
    private final E entry;
    private Shell shell;

    public EntryShell(String name, E entry) {
        this.name = name;
        this.entry = entry;
    }

    public String getName() {
        return name;
    }

    public E getEntry() {
        return entry;
    }

    public Shell getShell() {
        return shell;
    }

    public void cliSetShell(Shell shell) {
        this.shell = shell;
    }

    @Command(name = "print", description = "PRINT this entry (e.g. 'print')")
    public String print() {
        return print(entry);
    }

    protected abstract String print(E entry);
}
