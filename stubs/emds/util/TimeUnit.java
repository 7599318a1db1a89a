// Stand-in for the host platform's API: units of durations.
package emds.util;

public enum TimeUnit {
    MILLISECOND(1L), SECOND(1000L), MINUTE(60_000L), HOUR(3_600_000L), DAY(86_400_000L);

    private final long millis;

    TimeUnit(long millis) {
        this.millis = millis;
    }

    public long toMillis(long amount) {
        return amount * millis;
    }
}
