/*
 * Stands in for the school platform's accounts: login, identities, user info, SMS codes and passwords (not the real server).
 */
package schoolserver;

public final class Accounts {
    private Accounts() {
    }

    static void register(SchoolServer server) throws Exception {
    }
}
