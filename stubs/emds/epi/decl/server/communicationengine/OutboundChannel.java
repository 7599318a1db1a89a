// Stand-in for the host platform's API: a channel the process engine calls.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import java.util.Map;

public interface OutboundChannel {
    void init(Channel config) throws EpiBaseException;

    void reConfigure(Channel config) throws EpiBaseException;

    void start();

    void stop();

    Map<String, Object> serveMethod(Map<String, Object> arguments, boolean optimizeForMassData)
            throws EpiBaseException;

    AdapterState getState();

    void resetAdapterState();
}
