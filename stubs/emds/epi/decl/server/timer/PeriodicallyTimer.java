// Stand-in for the host platform's API: a timing that fires after each period.
package emds.epi.decl.server.timer;

import emds.util.Duration;

public class PeriodicallyTimer extends PeriodicallyTimerBase {
    public PeriodicallyTimer(String name, int id, Duration period) {
        super(name, id, period);
    }
}
