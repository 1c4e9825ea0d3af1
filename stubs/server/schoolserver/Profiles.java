/*
 * Stands in for the school platform's profile, logout, phone, account, family and points (not the real server).
 * Loads stubs/server/seed-profiles.json (also the seed collections).
 */
package schoolserver;

public final class Profiles {
    private Profiles() {
    }

    static void register(SchoolServer server) throws Exception {
        server.seed("stubs/server/seed-profiles.json");
    }
}
