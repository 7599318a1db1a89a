// Stand-in for the host platform's API: a transaction of the runtime.
package emds.epi.impl.context;

public class RuntimeContextHandle {
    public enum State {
        OPEN, COMMITTED, ROLLED_BACK
    }

    private State state = State.OPEN;
    private boolean closed;

    public void commit() {
        state = State.COMMITTED;
    }

    public void rollback() {
        state = State.ROLLED_BACK;
    }

    public void close() {
        closed = true;
    }

    public State getState() {
        return state;
    }

    public boolean isClosed() {
        return closed;
    }
}
