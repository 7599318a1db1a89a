// Stand-in for the host platform's API: named values, such as the properties of an event.
package emds.epi.decl.server.processengine;

import java.util.HashMap;
import java.util.Map;

public class VariableContainer {
    private final Map<String, Object> variables = new HashMap<>();

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}
