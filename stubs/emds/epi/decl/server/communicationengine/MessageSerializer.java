// Stand-in for the host platform's API: writes a message to a stream.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;

public interface MessageSerializer {
    void writeMessage(Message message, OutputStream out) throws EpiBaseException;
}
