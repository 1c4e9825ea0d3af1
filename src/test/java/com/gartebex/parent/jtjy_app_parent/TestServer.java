package com.gartebex.parent.jtjy_app_parent;

import schoolserver.SchoolServer;

/** Starts a fresh stub school server (stubs/server, seeded from its seed file) for a test. */
public final class TestServer {

    private TestServer() {
    }

    public static SchoolServer start() throws Exception {
        SchoolServer server = new SchoolServer();
        server.start();
        return server;
    }
}
