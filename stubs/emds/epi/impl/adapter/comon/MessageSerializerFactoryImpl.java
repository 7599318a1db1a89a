// Stand-in for the host platform's API: the serializers of the platform. The stand-in knows the binary one, which passes the
// content's bytes as they are.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MessageSerializerFactoryImpl implements MessageSerializerFactory {
    private static final MessageSerializerFactoryImpl instance = new MessageSerializerFactoryImpl();

    public static MessageSerializerFactoryImpl getInstance() {
        return instance;
    }

    private static void checkBinary(MessageSerializationConfig config) throws ConfigurationException {
        if (config == null || !config.getSerializerId().endsWith("binary")) {
            throw new ConfigurationException("unknown serializer " + (config == null ? null : config.getSerializerId()));
        }
    }

    @Override
    public MessageSerializer createMessageSerializer(String processScenarioID, MessageSerializationConfig config)
            throws EpiBaseException {
        checkBinary(config);
        return (message, out) -> {
            try {
                out.write(message.getContent());
            } catch (IOException e) {
                throw new TechnicalException(e, true);
            }
        };
    }

    @Override
    public MessageDeSerializer createMessageDeSerializer(String processScenarioID, MessageSerializationConfig config)
            throws EpiBaseException {
        checkBinary(config);
        return (InputStream in, Map<String, String> properties) -> {
            try {
                Map<String, String> props = new HashMap<>(properties);
                props.putIfAbsent("Content-Type", config.getDefaultContentType());
                return new Message(in.readAllBytes(), props);
            } catch (IOException e) {
                throw new TechnicalException(e, true);
            }
        };
    }
}
