// Stand-in for the host platform's API: counts a channel's invocations for the platform's key figures.
package emds.epi.impl.adapter.comon;

import java.util.concurrent.atomic.AtomicInteger;

public class KpiChannelManager {
    private final AtomicInteger started = new AtomicInteger();
    private final AtomicInteger succeeded = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final AtomicInteger resets = new AtomicInteger();

    public void onInvocationStart() {
        started.incrementAndGet();
    }

    public void onInvocationOk() {
        succeeded.incrementAndGet();
    }

    public void onInvocationErr() {
        failed.incrementAndGet();
    }

    public void onResetChannel() {
        resets.incrementAndGet();
    }

    public int getStarted() {
        return started.get();
    }

    public int getSucceeded() {
        return succeeded.get();
    }

    public int getFailed() {
        return failed.get();
    }

    public int getResets() {
        return resets.get();
    }
}
