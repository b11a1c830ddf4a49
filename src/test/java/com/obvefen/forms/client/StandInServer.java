package com.obvefen.forms.client;

import formsserver.FormsServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts the forms server stand-in on a free port of 127.0.0.1 for a test class. */
public abstract class StandInServer {

    /**
     * Shared by every test of a class, so submissions made by one test are still on the server in
     * the next.
     */
    protected static FormsServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 leaves the choice of a free port to the server, so clients must ask getPort; the
        // tests rely on the Sales application and Order form this seed provides.
        server = new FormsServer(0, "stubs/seed.json");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    protected static FormsService login(String user, String password) throws Exception {
        FormsService service = new FormsService("127.0.0.1", server.getPort());
        service.login(user, password);
        return service;
    }

    protected static ApplicationEntry sales(FormsService service) throws Exception {
        ApplicationFeed apps = service.getFeed(service.getFeedURL(ApplicationFeed.class), ApplicationFeed.class);
        return Helper.findEntryByTitle(apps, "Sales");
    }

    /** A map of the given keys and values, e.g. for a form's _data. */
    protected static Map<String, Object> data(Object... keyValues) {
        Map<String, Object> data = new HashMap<String, Object>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException, a
        // non-String key ClassCastException, and a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    /** Submits an instance of the seed's Order form filled from the given control values. */
    protected static void submitOrder(FormsService service, Object... values) throws Exception {
        // The control values go under _data, nested one map deeper than the form instance data.
        Helper.submitInstance(service, formType(service, "Order").createFormInstance(data("_data", data(values)), null));
    }

    protected static FormTypeEntry formType(FormsService service, String title) throws Exception {
        FormTypeEntry ft = Helper.findEntryByTitle(sales(service).getFormTypeFeed(), title);
        // A title not found among the form types is looked up among the flow types.
        return ft != null ? ft : Helper.findEntryByTitle(sales(service).getFlowTypeFeed(), title);
    }
}
