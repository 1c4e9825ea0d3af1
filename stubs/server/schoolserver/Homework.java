/*
 * Stands in for the school platform's parent homework: the list, submitting, the finished homework, parent-published homework (not the real server).
 */
package schoolserver;

public final class Homework {
    private Homework() {
    }

    static void register(SchoolServer server) throws Exception {
    }
}
