// Stand-in for the host platform's API: runs a timer job, never twice at once.
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.timer.TimerJob;

public class SynchronizedTimerJob implements TimerJob {
    private static final long serialVersionUID = 1L;
    private final TimerJob job;

    /** @param owner the channel the job belongs to */
    public SynchronizedTimerJob(TimerJob job, Reference<?> owner) {
        this.job = job;
    }

    @Override
    public synchronized void execute() throws EpiBaseException {
        job.execute();
    }

    @Override
    public String getIdentifier() {
        return job.getIdentifier();
    }
}
