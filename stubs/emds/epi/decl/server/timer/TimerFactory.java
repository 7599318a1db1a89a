// Stand-in for the host platform's API: the timer services and the deployed timings.
package emds.epi.decl.server.timer;

import emds.epi.decl.common.QualityOfService;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public class TimerFactory {
    private final Map<QualityOfService, TimerService> services = new EnumMap<>(QualityOfService.class);
    private final Map<QName, PeriodicallyTimerBase> timings = new ConcurrentHashMap<>();

    public synchronized TimerService lookupService(QualityOfService qos) {
        return services.computeIfAbsent(qos, q -> new TimerService());
    }

    public void registerTiming(QName timing, PeriodicallyTimerBase timer) {
        timings.put(timing, timer);
    }

    public void removeTiming(QName timing) {
        timings.remove(timing);
    }

    public PeriodicallyTimerBase getTiming(QName timing) {
        return timings.get(timing);
    }
}
