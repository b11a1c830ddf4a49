/*
 * Generic shell over one feed. list refetches the feed from its self link and replaces the held
 * copy, and cd finds an entry by name or id and opens a subshell for it. new builds an entry and
 * opens its subshell at once. Subclasses decide how entries are created, wrapped in an entry shell
 * and printed. cd searches only the copy held since construction or the last list, so entries
 * added on the server are not found by cd until list runs.
 */
package com.obvefen.forms.cli.core;

import asg.cliche.Command;
import asg.cliche.Shell;
import asg.cliche.ShellDependent;
import asg.cliche.ShellFactory;

import com.obvefen.forms.cli.ApiHelper;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

/**
 * A shell on a feed: lists its entries, enters an entry's shell, creates entries.
 *
 * @param <F> the feed type
 * @param <E> the entry type
 * @param <S> the shell of an entry
 */
public abstract class FeedShell<F extends BaseFeed<F, E>, E extends BaseEntry<E>, S extends EntryShell<E>>
        implements ShellDependent {

    private final String pathElement;
    private final Class<F> feedClass;
    private F feed;
    private Shell shell;

    public FeedShell(String pathElement, F feed, Class<F> feedClass) {
        this.pathElement = pathElement;
        this.feed = feed;
        this.feedClass = feedClass;
    }

    public String getPathElement() {
        return pathElement;
    }

    public F getFeed() {
        return feed;
    }

    public void cliSetShell(Shell shell) {
        this.shell = shell;
    }

    /**
     * Enters the entry's shell as a subshell, until its 'exit'.
     */
    protected void go(S entryShell) throws IOException {
        ShellFactory.createSubshell(entryShell.getName(), shell, entryShell.getName(), entryShell).commandLoop();
    }

    @Command(name = "list", description = "LIST the entries of this feed (e.g. 'list')")
    public String list() throws IOException, ServiceException {
        // The refetched feed replaces the held one, so a later cd searches the refreshed entries.
        feed = feed.getService().getFeed(new URL(feed.getSelfLink().getHref()), feedClass);
        return print(feed);
    }

    @Command(name = "cd", description = "ENTER an entry by its name or id (e.g. 'cd Blue')")
    public String enter(String name) throws IOException {
        for (E entry : feed.getEntries()) {
            // The match is exact and case-sensitive. The first entry in feed order whose name or
            // id equals the argument is entered, so with duplicate names only the earliest can be
            // reached by name.
            if (name.equals(ApiHelper.getName(entry)) || name.equals(entry.getId())) {
                go(createEntryShell(entry));
                // Reached only after the subshell's loop ends, so this reports that the user has
                // left the entry.
                return "Left " + name;
            }
        }
        return "No entry " + name;
    }

    @Command(name = "new", description = "CREATE an entry (e.g. 'new name description')")
    public String create(String name, String description) throws IOException, ServiceException {
        E entry = createEntry(name, description);
        // A subclass returns null to signal that its feed takes no new entries; no subshell is
        // opened then.
        if (entry == null) {
            return "Not supported!";
        }
        go(createEntryShell(entry));
        return "Created " + ApiHelper.getName(entry);
    }

    protected abstract E createEntry(String name, String description) throws IOException, ServiceException;

    protected abstract S createEntryShell(E entry);

    protected abstract String print(F feed);
}
