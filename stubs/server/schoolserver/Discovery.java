/*
 * Stands in for the school platform's discovery: articles, specials, search, micro and sync classes (not the real server).
 */
package schoolserver;

public final class Discovery {
    private Discovery() {
    }

    static void register(SchoolServer server) throws Exception {
    }
}
