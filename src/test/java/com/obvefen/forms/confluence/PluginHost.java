/*
 * Base for the plug-in tests. Before each test it builds a new ConfluenceHost and saves valid
 * settings, so every test starts configured and on its own page. The forms server is shared by the
 * whole class through StandInServer.
 */
package com.obvefen.forms.confluence;

import com.obvefen.forms.client.StandInServer;

import confluencehost.ConfluenceHost;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;

/** The plug-in as the host example wires it, configured against the forms server stand-in. */
public abstract class PluginHost extends StandInServer {

    protected ConfluenceHost host;

    /**
     * Pairs keys with values in order, and the LinkedHashMap keeps that order. An odd count of
     * arguments throws ArrayIndexOutOfBoundsException for the last key.
     */
    static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** The id parameter of the first macro on the page whose markup holds the given text. */
    static String macroId(String content, String text) {
        // Matches each {frevvo...:...} macro in turn and keeps the id that follows a colon or a
        // bar. For "{frevvosubs:id=x|formtypeid=gone}" it answers "x"; with no matching macro it
        // answers null.
        Matcher m = Pattern.compile("\\{frevvo\\w+:[^}]*\\}").matcher(content);
        while (m.find()) {
            if (m.group().contains(text)) {
                return m.group().replaceAll(".*[:|]id=([^|}]*).*", "$1");
            }
        }
        return null;
    }

    protected Map<String, String> settings() {
        return params("action", "save", "formServerURL", "127.0.0.1:" + server.getPort(), "userName", "admin@acme",
                "password", "admin", "designerGroup", "form-designers", "usersGroup", "form-users");
    }

    @BeforeEach
    void startHost() throws Exception {
        host = new ConfluenceHost();
        host.action("configurePlugin", settings());
    }

    protected String pageId() {
        return String.valueOf(host.page.getId());
    }
}
