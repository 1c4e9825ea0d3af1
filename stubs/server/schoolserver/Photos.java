/*
 * Stands in for the school platform's class photo albums and school photos (not the real server).
 */
package schoolserver;

public final class Photos {
    private Photos() {
    }

    static void register(SchoolServer server) throws Exception {
    }
}
