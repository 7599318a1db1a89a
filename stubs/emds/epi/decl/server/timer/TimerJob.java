// Stand-in for the host platform's API: a job the timer service runs.
package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

public interface TimerJob extends Serializable {
    void execute() throws EpiBaseException;

    String getIdentifier();
}
