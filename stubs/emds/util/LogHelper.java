// Stand-in for the host platform's API: logs errors of the platform.
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogHelper {
    private static final Logger logger = Logger.getLogger("emds");

    private LogHelper() {
    }

    public static void logError(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
