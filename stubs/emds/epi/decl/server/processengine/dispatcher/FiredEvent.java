// Stand-in for the host platform's API: an event raised by an inbound channel, with its properties.
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.processengine.VariableContainer;

import javax.xml.namespace.QName;

public class FiredEvent {
    private final QName channelName;
    private final QualityOfService qos;
    private final Reference<?> channel;
    private final VariableContainer eventProperties = new VariableContainer();

    public FiredEvent(QName channelName, QualityOfService qos, Reference<?> channel) {
        this.channelName = channelName;
        this.qos = qos;
        this.channel = channel;
    }

    public QName getChannelName() {
        return channelName;
    }

    public QualityOfService getQos() {
        return qos;
    }

    public Reference<?> getChannel() {
        return channel;
    }

    public VariableContainer getEventProperties() {
        return eventProperties;
    }
}
