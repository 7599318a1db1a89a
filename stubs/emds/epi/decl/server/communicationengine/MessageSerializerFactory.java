// Stand-in for the host platform's API: creates the serializers a serialization config names.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;

public interface MessageSerializerFactory {
    MessageSerializer createMessageSerializer(String processScenarioID, MessageSerializationConfig config)
            throws EpiBaseException;

    MessageDeSerializer createMessageDeSerializer(String processScenarioID, MessageSerializationConfig config)
            throws EpiBaseException;
}
