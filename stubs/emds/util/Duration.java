// Stand-in for the host platform's API: an amount of time in a unit.
package emds.util;

public class Duration {
    private final int amount;
    private final TimeUnit unit;

    public Duration(int amount, TimeUnit unit) {
        this.amount = amount;
        this.unit = unit;
    }

    public int getAmount() {
        return amount;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public long toMillis() {
        return unit.toMillis(amount);
    }
}
