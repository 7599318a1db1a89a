// Stand-in for the host platform's API: the properties of a message.
package emds.epi.decl.server.message;

import java.util.HashMap;
import java.util.Map;

public class MessageProperties {
    private final Map<String, String> values;

    public MessageProperties(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    public String get(String name) {
        return values.get(name);
    }
}
