// Stand-in for the host platform's API: a list of messages, each with list properties of its own.
package emds.epi.decl.server.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageList {
    private final List<Message> messages = new ArrayList<>();
    private final List<Map<String, String>> properties = new ArrayList<>();

    public void add(Message message, Map<String, String> listProperties) {
        messages.add(message);
        properties.add(listProperties);
    }

    public int size() {
        return messages.size();
    }

    public Message get(int index) {
        return messages.get(index);
    }

    public Map<String, String> getProperties(int index) {
        return properties.get(index);
    }
}
