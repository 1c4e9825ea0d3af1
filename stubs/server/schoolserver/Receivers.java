/*
 * Stands in for the school platform's receivers of a school notice: teachers and students by course and class (not the real server).
 */
package schoolserver;

public final class Receivers {
    private Receivers() {
    }

    static void register(SchoolServer server) throws Exception {
    }
}
