// Stand-in for the host platform's API: edits the period of a periodic timing.
package emds.util.swing;

import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class JPeriodicallyTiming extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JSpinner amount = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    private final JComboBox<TimeUnit> unit = new JComboBox<>(TimeUnit.values());
    private PeriodicallyTimerBase timing;

    public JPeriodicallyTiming() {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
        unit.setSelectedItem(TimeUnit.SECOND);
        add(amount);
        add(unit);
    }

    /** Shows the period of the timing; null leaves the shown period. */
    public void setPeriodicallyTiming(PeriodicallyTimerBase timing) {
        this.timing = timing;
        if (timing != null && timing.getPeriod() != null) {
            amount.setValue(timing.getPeriod().getAmount());
            unit.setSelectedItem(timing.getPeriod().getUnit());
        }
    }

    /** @return a copy of the timing given, or a new periodic timer, with the shown period */
    public PeriodicallyTimerBase getPeriodicallyTiming() {
        Duration period = new Duration((Integer) amount.getValue(), (TimeUnit) unit.getSelectedItem());
        if (timing != null) {
            try {
                PeriodicallyTimerBase copy = timing.clone();
                copy.setPeriod(period);
                return copy;
            } catch (CloneNotSupportedException e) {
                // a new timer below
            }
        }
        return new PeriodicallyTimer("PeriodicallyTiming", -1, period);
    }
}
