/*
 * Stands in for the school platform's evaluations of a student: the list, totals, weeks and rankings, marks (not the real server).
 */
package schoolserver;

public final class Evaluations {
    private Evaluations() {
    }

    static void register(SchoolServer server) throws Exception {
    }
}
