// Stand-in for the host platform's API: the details of a channel's state, by category and name.
package emds.epi.decl.server.communicationengine.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdapterDetailList {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public void addAdapterDetail(String category, String name, Object value) {
        data.put(category + "/" + name, value);
    }

    /** @return the details keyed "category/name" */
    public Map<String, Object> getData() {
        return data;
    }
}
