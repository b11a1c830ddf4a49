package com.obvefen.forms.client;

import formsserver.FormsServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts the forms server stand-in on a free port of 127.0.0.1 for a test class. */
public abstract class StandInServer {

    protected static FormsServer server;

    @BeforeAll
    static void startServer() throws Exception {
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

    protected static FormTypeEntry formType(FormsService service, String title) throws Exception {
        FormTypeEntry ft = Helper.findEntryByTitle(sales(service).getFormTypeFeed(), title);
        return ft != null ? ft : Helper.findEntryByTitle(sales(service).getFlowTypeFeed(), title);
    }
}
