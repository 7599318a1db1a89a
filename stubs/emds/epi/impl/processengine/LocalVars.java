// Stand-in for the host platform's API: the local variables of a process execution.
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.HashMap;
import java.util.Map;

public class LocalVars {
    private final Map<String, Object> variables = new HashMap<>();

    /** @return the value, or null for an unknown name */
    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) throws EpiBaseException {
        variables.put(name, value);
    }

    /** @return the variables, handed to serializers as their properties */
    public Map<String, Object> getProperties() {
        return variables;
    }
}
