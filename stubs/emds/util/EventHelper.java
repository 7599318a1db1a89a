// Stand-in for the host platform's API: builds the context texts of system events.
package emds.util;

import emds.epi.decl.modell.Reference;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class EventHelper {
    private EventHelper() {
    }

    public static String createElementContext(Reference<?> element) {
        return "element " + element;
    }

    public static String createScenarioContext(String action, String processScenarioID, String elementContext,
            Object detail) {
        return action + " in scenario " + processScenarioID + ", " + elementContext;
    }

    public static String createFromThrowable(String action, Throwable t) {
        StringWriter out = new StringWriter();
        out.append(action).append(": ");
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
