// Stand-in for the host platform's API: the dispatcher that an inbound channel hands its events to.
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.server.communicationengine.ChannelQOSLevel;

public interface EventPublisher {
    void publishEvent(FiredEvent event, ChannelQOSLevel qosLevel);
}
