// Stand-in for the host platform's API: runs registered jobs on their timing until they are unregistered.
package emds.epi.decl.server.timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class TimerService {
    private static final Logger logger = Logger.getLogger("emds.timer");
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

    public void registerTimerJob(TimerJob job, QName owner, PeriodicallyTimerBase timer, QName timing) {
        long period = timer.getPeriod().toMillis();
        jobs.put(job.getIdentifier(), executor.scheduleWithFixedDelay(() -> {
            try {
                job.execute();
            } catch (Exception e) {
                logger.log(Level.WARNING, "timer job " + job.getIdentifier() + " of " + owner + " failed", e);
            }
        }, period, period, TimeUnit.MILLISECONDS));
    }

    public void unRegisterTimerEvent(String jobId) {
        ScheduledFuture<?> future = jobs.remove(jobId);
        if (future != null) {
            future.cancel(false);
        }
    }

    public java.util.Set<String> getJobIds() {
        return jobs.keySet();
    }
}
