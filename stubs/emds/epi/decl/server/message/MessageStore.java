// Stand-in for the host platform's API: the message store that builds new messages.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

import javax.xml.namespace.QName;

public class MessageStore {
    private final MessageListFactory listFactory = new MessageListFactory();

    /** @return a builder of the requested type for an XML message with the given root element */
    public Object getMessageBuilder(QName root, Map<String, String> properties, Class<?> type, boolean optimizeForMassData)
            throws EpiBaseException {
        if (type != MessageConstructor.class) {
            throw new ConfigurationException("no message builder of type " + type.getName());
        }
        return new MessageConstructor(root, properties);
    }

    public MessageListFactory getMessageListFactory() {
        return listFactory;
    }
}
