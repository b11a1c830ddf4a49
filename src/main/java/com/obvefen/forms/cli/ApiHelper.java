package com.obvefen.forms.cli;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.Link;

/**
 * Text views of feeds and entries for the shells.
 */
public class ApiHelper {

    /**
     * @return the plain-text title of the entry, or its id when it has no title
     */
    public static String getName(BaseEntry<?> entry) {
        // A title with no plain text falls back to the id, like a missing title.
        if (entry.getTitle() != null && entry.getTitle().getPlainText() != null) {
            return entry.getTitle().getPlainText();
        }
        return entry.getId();
    }

    /**
     * @return the entry's name, id and links, one a line
     */
    public static String print(BaseEntry<?> entry) {
        StringBuilder sb = new StringBuilder();
        sb.append("name: ").append(getName(entry)).append('\n');
        sb.append("id: ").append(entry.getId()).append('\n');
        sb.append("links:");
        for (Link link : entry.getLinks()) {
            // Each link goes on its own tab-indented line; a missing rel or type prints as "null".
            sb.append("\n\t").append(link.getRel()).append(" (").append(link.getType()).append("): ").append(link.getHref());
        }
        return sb.toString();
    }

    /**
     * @return the feed's entries, one a line with their name and id
     */
    public static String print(BaseFeed<?, ?> feed) {
        StringBuilder sb = new StringBuilder();
        for (BaseEntry<?> entry : feed.getEntries()) {
            // The separator goes before every entry but the first, so there is no trailing
            // newline.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getName(entry)).append(" (").append(entry.getId()).append(')');
        }
        // A feed with no entries prints "(empty)" rather than an empty string.
        return sb.length() > 0 ? sb.toString() : "(empty)";
    }
}
