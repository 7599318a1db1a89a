// Stand-in for the host platform's API: a service interface (an operation) of a channel with its parameters.
package emds.epi.decl.modell;

import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

public class ServiceInterface {
    private final String name;
    private final ServiceExchangePattern pattern;
    private List<Parameter> parameters = new ArrayList<>();

    public ServiceInterface(String name, ServiceExchangePattern pattern) {
        this.name = name;
        this.pattern = pattern;
    }

    public String getName() {
        return name;
    }

    public ServiceExchangePattern getPattern() {
        return pattern;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }
}
