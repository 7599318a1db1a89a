// Stand-in for the host platform's API: reads a message from a stream.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.Map;

public interface MessageDeSerializer {
    Message readMessage(InputStream in, Map<String, String> properties) throws EpiBaseException;
}
