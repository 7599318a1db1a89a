// Stand-in for the host platform's API: a message: its content and its properties.
package emds.epi.decl.server.message;

import java.util.Map;

public class Message {
    private final byte[] content;
    private final MessageProperties properties;

    public Message(byte[] content, Map<String, String> properties) {
        this.content = content;
        this.properties = new MessageProperties(properties);
    }

    public byte[] getContent() {
        return content;
    }

    public MessageProperties getProperties() {
        return properties;
    }
}
