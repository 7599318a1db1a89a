// Stand-in for the host platform's API: creates and fills the service interfaces of channels.
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

public class ServiceInterfaceUtil {
    private final ProcessScenario scenario;

    public ServiceInterfaceUtil(ProcessScenario scenario) {
        this.scenario = scenario;
    }

    /** Creates the interface in the scenario and makes it the channel's default operation. */
    public ServiceInterface createDefaultServiceInterface(Channel channel, ServiceExchangePattern pattern, String name,
            boolean global, Object template) throws EpiBaseException {
        ServiceInterface serviceInterface = new ServiceInterface(name, pattern);
        Reference<ServiceInterface> reference = new Reference<>(scenario.getId(), scenario.newId());
        scenario.store(reference, serviceInterface);
        channel.setDefaultOperation(reference);
        return serviceInterface;
    }

    /** Sets the parameters of the interface. */
    public void prepareInterface(Reference<ServiceInterface> reference, List<Parameter> parameters)
            throws EpiBaseException {
        ((ServiceInterface) scenario.load(reference)).setParameters(new ArrayList<>(parameters));
    }
}
