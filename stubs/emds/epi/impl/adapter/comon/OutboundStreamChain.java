// Stand-in for the host platform's API: writes a message to a stream through the channel's serializer.
// The stand-in has no stream step implementations: the steps are not applied.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class OutboundStreamChain {
    private final MessageSerializer serializer;

    public OutboundStreamChain(MessageSerializer serializer, List<StreamStepConfig> steps, Channel channel) {
        this.serializer = serializer;
    }

    /** @return the stream the message was written to, which the caller closes */
    public OutputStream writeMessageToStream(OutputStream out, Message message, Map<String, Object> variables,
            Object context) throws EpiBaseException {
        serializer.writeMessage(message, out);
        return out;
    }
}
