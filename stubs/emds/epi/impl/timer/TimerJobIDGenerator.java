// Stand-in for the host platform's API: unique ids of timer jobs.
package emds.epi.impl.timer;

import java.util.concurrent.atomic.AtomicLong;

public final class TimerJobIDGenerator {
    private static final AtomicLong counter = new AtomicLong();

    private TimerJobIDGenerator() {
    }

    public static String generateID(String prefix) {
        return prefix + counter.incrementAndGet();
    }
}
