/*
 * Runs the command-line Main against the server that StandInServer starts for the class and checks
 * what it prints. run captures standard output and feeds one newline as input, and args puts the
 * connection prefix ahead of each command.
 */
package com.obvefen.forms.client.cli;

import static org.junit.jupiter.api.Assertions.*;

import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest extends StandInServer {

    /**
     * Swaps System.out for a UTF-8 buffer and System.in for a single newline, so the closing
     * "Press any key to logout:" prompt reads it and returns. The finally block restores both
     * streams even when main throws, so later tests print normally.
     */
    static String run(String... args) throws Exception {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        System.setIn(new ByteArrayInputStream("\n".getBytes()));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return bytes.toString("UTF-8");
    }

    String[] args(String... more) {
        String[] all = new String[4 + more.length];
        all[0] = "127.0.0.1";
        all[1] = String.valueOf(server.getPort());
        all[2] = "admin@acme";
        all[3] = "admin";
        System.arraycopy(more, 0, all, 4, more.length);
        return all;
    }

    @Test
    void tooFewArgumentsPrintUsage() throws Exception {
        // Two arguments are too few, so Main prints the usage text before anything else.
        assertTrue(run("127.0.0.1", "8080").startsWith("USAGE:"));
    }

    @Test
    void allListsApplicationsFormTypesAndControls() throws Exception {
        String out = run(args("all"));
        assertTrue(out.contains("name: Sales"), out);
        assertTrue(out.contains("\tname: Order") && out.contains("\tkind: FORM"), out);
        assertTrue(out.contains("/formtype/") && out.contains("submissions embed:"), out);
        assertTrue(out.contains("\t\tname:amount") && out.contains("select {http://schemas.obvefen.com/fdata/2008#controltype}"), out);
        assertTrue(out.endsWith("Press any key to logout:\n"), out);
    }

    @Test
    void submissionsArePrintedPageByPage() throws Exception {
        FormsService service = login("admin@acme", "admin");
        for (String customer : new String[] { "Main 1", "Main 2", "Main 3" }) {
            submitOrder(service, "customer", customer, "amount", "7");
        }
        // All three orders seeded above have amount 7, so the filter matches each of them, and the
        // output must also carry a page link with start-index=3.
        String out = run(args("submissions", "amount eq '7'", "$updated asc", "2", "1"));
        // Splitting yields one more piece than there are matches; the minus one leaves 3.
        assertEquals(3, out.split("Submitted on ").length - 1, out);
        assertTrue(out.startsWith("http://127.0.0.1:") && out.contains("start-index=3"), out);
        assertTrue(out.contains("\tEmbed URL: ") && out.contains("use.js?_fid="), out);
    }
}
