/*
 * Stands in for the school platform's notices: system, school and class notices, school news, who read them (not the real server).
 */
package schoolserver;

public final class Notices {
    private Notices() {
    }

    static void register(SchoolServer server) throws Exception {
    }
}
