/*
 * Stands in for the school platform's profile, logout, phone, account, family and points (not the real server).
 */
package schoolserver;

public final class Profiles {
    private Profiles() {
    }

    static void register(SchoolServer server) throws Exception {
    }
}
