// Stand-in for the host platform's API: a channel that raises events for the process engine.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

import javax.xml.namespace.QName;

public interface InboundChannel {
    void setName(QName name);

    void init(Channel config) throws EpiBaseException;

    void assignEventPublisher(EventPublisher publisher);

    void setRequiredQOS(ChannelQOSLevel qosLevel);

    void reConfigure(Channel config) throws EpiBaseException;

    void start() throws EpiBaseException;

    void stop() throws EpiBaseException;

    AdapterState getState();

    void resetAdapterState();
}
