/*
 * Command shell over the theme feed, placed under the "themes" path element. The up command reads
 * a local zip file and inserts it into the feed as application/zip media. It then moves into a
 * ThemeEntryShell for the new entry, built by createEntryShell. Failures come back as a message
 * string rather than as exceptions.
 */
package com.obvefen.forms.cli.shell;

import asg.cliche.Command;

import com.obvefen.forms.cli.ApiHelper;
import com.obvefen.forms.cli.core.FeedShell;
import com.obvefen.forms.client.ThemeEntry;
import com.obvefen.forms.client.ThemeFeed;
import com.google.gdata.data.media.MediaStreamSource;
import com.google.gdata.util.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ThemeFeedShell extends FeedShell<ThemeFeed, ThemeEntry, ThemeEntryShell> {

    public static final String PATH_ELEMENT = "themes";

    public ThemeFeedShell(ThemeFeed feed) {
        super(PATH_ELEMENT, feed, ThemeFeed.class);
    }

    @Command(name = "up", description = "UPLOAD a theme (e.g. 'up /var/blue_theme.zip')")
    public String upload(final String filePath) throws IOException, ServiceException {
        final File f = new File(filePath);
        // A missing file is reported before any stream is opened or any service call is made.
        if (!f.exists())
            return "File " + filePath + " doesnt exist";

        try {
            final ThemeFeed themes = getFeed();
            final ThemeEntry entry;
            // The try-with-resources closes the file stream once insert returns or fails, before
            // the shell changes to the new entry.
            try (final FileInputStream fis = new FileInputStream(f)) {
                final MediaStreamSource ms = new MediaStreamSource(fis, "application/zip");
                entry = themes.insert(ms);
            }
            // This is reached only after a successful insert, so the shell moves into the new
            // theme only when the upload worked.
            go(createEntryShell(entry));
            return "Theme " + ApiHelper.getName(entry) + " successfully uploaded";
        } catch (ServiceException ex) {
            return "Could not upload theme " + filePath + ": are you trying to upload a theme with an id that already exists";
        } catch (Exception ex) {
            return "Could not upload theme " + filePath + ": " + ex.getMessage();
        }
    }

    @Override
    protected ThemeEntry createEntry(String name, String description) throws IOException, ServiceException {
        return null;
    }

    @Override
    protected ThemeEntryShell createEntryShell(ThemeEntry entry) {
        return new ThemeEntryShell(entry);
    }

    @Override
    protected String print(ThemeFeed feed) {
        return ApiHelper.print(feed);
    }
}
