// Stand-in for the host platform's API: a timing that fires periodically.
package emds.epi.decl.server.timer;

import emds.util.Duration;

public abstract class PeriodicallyTimerBase implements Cloneable {
    private final String name;
    private final int id;
    private Duration period;

    protected PeriodicallyTimerBase(String name, int id, Duration period) {
        this.name = name;
        this.id = id;
        this.period = period;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public Duration getPeriod() {
        return period;
    }

    public void setPeriod(Duration period) {
        this.period = period;
    }

    @Override
    public PeriodicallyTimerBase clone() throws CloneNotSupportedException {
        return (PeriodicallyTimerBase) super.clone();
    }
}
