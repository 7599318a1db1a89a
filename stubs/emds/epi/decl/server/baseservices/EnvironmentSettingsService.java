// Stand-in for the host platform's API: the groups of settings of the installation.
package emds.epi.decl.server.baseservices;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentSettingsService {
    private final Map<String, Map<String, String>> groups = new HashMap<>();

    public void setGroup(String name, Map<String, String> settings) {
        groups.put(name, settings);
    }

    /** @return the settings of the group, or null for an unknown group */
    public Map<String, String> getGroup(String name) {
        return groups.get(name);
    }
}
