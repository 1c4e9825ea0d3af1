/*
 * Stands in for the school platform's collections (favourites) of a user (not the real server).
 */
package schoolserver;

public final class Collections {
    private Collections() {
    }

    static void register(SchoolServer server) throws Exception {
    }
}
