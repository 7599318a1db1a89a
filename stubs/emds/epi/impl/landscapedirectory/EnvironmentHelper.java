// Stand-in for the host platform's API: the installation's default timeouts.
package emds.epi.impl.landscapedirectory;

import emds.util.TimeUnit;

public final class EnvironmentHelper {
    private EnvironmentHelper() {
    }

    /**
     * @param key the name of the setting; the stand-in has no settings file, so the default applies
     * @param defaultSpec a duration as "amount,UNIT", e.g. "40,SECOND"
     * @return the timeout in milliseconds
     */
    public static int getDefaultTimeoutMillis(String key, String defaultSpec) {
        String[] parts = defaultSpec.split(",");
        return (int) TimeUnit.valueOf(parts[1].trim()).toMillis(Integer.parseInt(parts[0].trim()));
    }
}
