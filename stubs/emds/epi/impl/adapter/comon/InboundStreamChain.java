// Stand-in for the host platform's API: reads a message from a stream through the channel's deserializer.
// The stand-in has no stream step implementations: the steps are not applied.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class InboundStreamChain {
    private final MessageDeSerializer deserializer;

    public InboundStreamChain(MessageDeSerializer deserializer, List<StreamStepConfig> steps, Channel channel) {
        this.deserializer = deserializer;
    }

    public Message readMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData,
            Object context) throws EpiBaseException {
        return deserializer.readMessage(in, properties);
    }
}
